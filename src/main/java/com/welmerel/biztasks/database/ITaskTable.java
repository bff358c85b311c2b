/*
 * Column names of the tasks table, kept as shared constants so that queries, projections and
 * cursor reads all use the same strings. COLUMNS gathers the data columns into one projection;
 * each name here must match the table's schema, and renaming a constant's value changes the column
 * every user of the constant reads or writes.
 */
package com.welmerel.biztasks.database;

public interface ITaskTable {
    String TABLE_NAME = "tasks";
    /**
     * "_id" is the row id name that Android's CursorAdapter needs in a cursor. It is not part of
     * COLUMNS, so a query with that projection returns no "_id" column.
     */
    String ROW_ID = "_id";
    String ID = "t_id";
    String TITLE = "title";
    String UPDATED = "updated";
    String PARENT = "parent";
    String POSITION = "position";
    String NOTES = "notes";
    String STATUS = "status";
    String DUE = "due";
    String COMPLETED = "completed";
    String DELETED = "deleted";
    String HIDDEN = "hidden";
    String OWNER_LIST = "ownerList";
    String ACCOUNT = "account";
    String REMINDER = "reminder";
    String BIZ_POSITION = "biz_position";
    String UPDATED_FLAG = "updated_flag";
    String CREATED_FLAG = "created_flag";
    String DELETED_FLAG = "deleted_flag";
    String MOVED_FLAG = "moved_flag";
    String LIST_COLOR = "listcolor";
    String GOOGLE_ID = "google_id";
    String PRIORITY = "priority";
    String REPEAT_FIELD = "repeatfield";
    String REPEAT_INTERVAL = "repeatinterval";
    String REPEAT_USE_COMPLETION = "repeatusecompletiondate";
    String TIME = "time";
    String DAYS_BEFORE = "daysbefore";
    String REMINDER_STATE = "reminderstate";
    String REPEAT_WEEKLY_DAYS = "repeatweeklydays";
    String DUE_WEEKDAY = "duedate_dayofweek";
    String LOCATION = "location_id";
    String CONTACT_NUMBERS = "contact_numbers";

    /**
     * Projection used by cursorToTask: every column it reads.
     */
    String[] COLUMNS = {ID, TITLE, UPDATED, PARENT, POSITION, NOTES, STATUS, DUE, COMPLETED, DELETED,
    HIDDEN, OWNER_LIST, ACCOUNT, REMINDER, BIZ_POSITION, UPDATED_FLAG, CREATED_FLAG, DELETED_FLAG,
    MOVED_FLAG, LIST_COLOR, GOOGLE_ID, PRIORITY, REPEAT_FIELD, REPEAT_INTERVAL, REPEAT_USE_COMPLETION,
    TIME, DAYS_BEFORE, REMINDER_STATE, REPEAT_WEEKLY_DAYS, DUE_WEEKDAY, LOCATION, CONTACT_NUMBERS};
}
