/*
 * Names the columns of the locations table and builds its create statement. Id and name are
 * required, while description, lat and lon may be null. COLUMNS omits the _id key.
 */
package com.welmerel.biztasks.database;

public interface ILocationTable {
    String TABLE_NAME = "locations";
    String ROW_ID = "_id";
    String ID = "id";
    String NAME = "name";
    String DESCRIPTION = "description";
    String LAT = "lat";
    String LON = "lon";

    String[] COLUMNS = {ID, NAME, DESCRIPTION, LAT, LON};

    String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            ROW_ID + " integer primary key autoincrement, " +
            ID + " text not null, " +
            NAME + " text not null, " +
            DESCRIPTION + " text, " +
            LAT + " real, " +
            LON + " real " + ");";
}
