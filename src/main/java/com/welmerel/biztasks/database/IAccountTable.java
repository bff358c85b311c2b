/*
 * Names the columns of the accounts table and builds its create statement. COLUMNS leaves out the
 * autoincrement _id key, which SQLite assigns on insert.
 */
package com.welmerel.biztasks.database;

public interface IAccountTable {
    String TABLE_NAME = "accounts";
    String ROW_ID = "_id";
    String ID = "id";
    String TITLE = "title";
    String TYPE = "type";
    String ENABLED = "enabled";


    String[] COLUMNS = {ID, TITLE, TYPE, ENABLED};

    String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            ROW_ID + " integer primary key autoincrement, " +
            ID + " text not null, " +
            TITLE + " text not null, " +
            TYPE + " integer not null, " +
            ENABLED + " integer not null);";
}
