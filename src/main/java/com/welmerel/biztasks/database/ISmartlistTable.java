/*
 * Defines the smartlists table: its column names, the projection COLUMNS and the create statement.
 * Several names match ITasklistTable (tl_id, ownerAccount, favorite, default_tasklist, list_color,
 * list_count), so both tables expose those fields under identical keys.
 */
package com.welmerel.biztasks.database;

public interface ISmartlistTable {
    String TABLE_NAME = "smartlists";
    String ROW_ID = "_id";
    /**
     * Holds the list's text id, not the _id row key.
     */
    String ID = "tl_id";
    String TITLE = "title";
    String OWNER = "ownerAccount";
    String FAVORITE = "favorite";
    /**
     * All filter columns are nullable text, unlike the other non-key columns, which are declared
     * not null.
     */
    String FILTER_DUEDATE = "filter_DueDate";
    String FILTER_TITLE = "filter_Title";
    String FILTER_STATE = "filter_State";
    String FILTER_HIDDEN = "filter_HIDDEN";
    String FILTER_REMINDER = "filter_Reminder";
    String FILTER_TASKLIST = "filter_Tasklist";
    String FILTER_ACCOUNT = "filter_Account";
    String FILTER_NOTES = "filter_Notes";
    String FILTER_PRIORITY = "filter_Priority";
    String FILTER_WEEKDAY = "filter_Weekday";
    String DEFAULT = "default_tasklist";
    String EMPTY_HIDDEN = "hide_when_empty";
    String COLOR = "list_color";
    /**
     * Defaults to 0, so an insert without a count stores zero.
     */
    String COUNT = "list_count";

    /**
     * Lists every column except _id, in the same order as the create statement.
     */
    String[] COLUMNS = {ID, TITLE, OWNER, FAVORITE,
            FILTER_DUEDATE, FILTER_TITLE, FILTER_STATE, FILTER_HIDDEN, FILTER_REMINDER, FILTER_TASKLIST, FILTER_ACCOUNT,
            FILTER_NOTES, FILTER_PRIORITY, FILTER_WEEKDAY, DEFAULT, EMPTY_HIDDEN, COLOR, COUNT};

    String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            ROW_ID + " integer primary key autoincrement, " +
            ID + " text not null, " +
            TITLE + " text not null, " +
            OWNER + " text not null, " +
            FAVORITE + " integer not null, " +
            FILTER_DUEDATE + " text, " +
            FILTER_TITLE + " text, " +
            FILTER_STATE + " text, " +
            FILTER_HIDDEN + " text, " +
            FILTER_REMINDER + " text, " +
            FILTER_TASKLIST + " text, " +
            FILTER_ACCOUNT +" text, "+
            FILTER_NOTES + " text, " +
            FILTER_PRIORITY + " text, " +
            FILTER_WEEKDAY + " text, " +
            DEFAULT + " integer not null, " +
            EMPTY_HIDDEN + " integer not null, " +
            COLOR + " integer not null, " +
            COUNT + " integer not null default 0);";
}
