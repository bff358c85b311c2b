/*
 * Defines the tasklists table: its column names, the projection COLUMNS and the create statement.
 * The table includes four sync flag columns and has defaults for count and calendar visibility.
 */
package com.welmerel.biztasks.database;

public interface ITasklistTable {
    String TABLE_NAME = "tasklists";
    String ROW_ID = "_id";
    String ID = "tl_id";
    String TITLE = "title";
    String UPDATED = "updated";
    String OWNER = "ownerAccount";
    /**
     * Created as text not null but absent from COLUMNS, so every insert must still supply a value
     * for it.
     */
    String UNUSED_COLOR = "color";
    String FAVORITE = "favorite";
    String UPDATED_FLAG = "updated_flag";
    String CLEARED_FLAG = "cleared_flag";
    String CREATED_FLAG = "created_flag";
    String DELETED_FLAG = "deleted_flag";
    String DEFAULT = "default_tasklist";
    String COLOR = "list_color";
    String COUNT = "list_count";
    String GOOGLE_ID = "google_id";
    /**
     * Defaults to 1 when an insert omits it.
     */
    String CALENDAR_VISIBILTY = "calendar_visibility";

    /**
     * Omits _id and the color column; the four flags appear here in a different order than in the
     * create statement.
     */
    String[] COLUMNS = {ID, TITLE, UPDATED, OWNER, FAVORITE, UPDATED_FLAG, CREATED_FLAG, DELETED_FLAG, CLEARED_FLAG, DEFAULT, COLOR,
    COUNT, GOOGLE_ID, CALENDAR_VISIBILTY};

    String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            ROW_ID + " integer primary key autoincrement, " +
            ID + " text not null, " +
            TITLE + " text not null, " +
            UPDATED + " integer not null, " +
            OWNER + " text not null, " +
            UNUSED_COLOR + " text not null, " +
            FAVORITE + " integer not null, " +
            UPDATED_FLAG + " integer not null, " +
            CREATED_FLAG + " integer not null, " +
            DELETED_FLAG + " integer not null, " +
            CLEARED_FLAG + " integer not null, " +
            DEFAULT + " integer not null, " +
            COLOR + " integer not null, " +
            COUNT + " integer not null default 0, " +
            GOOGLE_ID + " text, " +
            CALENDAR_VISIBILTY + " integer not null default 1" + ");";
}
