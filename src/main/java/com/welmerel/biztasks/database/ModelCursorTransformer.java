/*
 * Converts between Android Cursor rows and the app's model objects, and from model objects to
 * ContentValues for inserts and updates. Each single-row reader looks up columns by name on the
 * cursor's current row without moving it. The multi-row helpers walk the cursor from its first row
 * and call the single-row reader once per row. The writers put values under the column names the
 * readers look up, with _id left out so SQLite assigns it on insert. Booleans travel as 1 or 0,
 * and task and task-list sync status is split into four 0/1 flag columns.
 */
package com.welmerel.biztasks.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.Location;
import com.welmerel.biztasks.model.SmartTaskList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless: every member is static, and the private constructor blocks instances.
 */
public class ModelCursorTransformer {

    private ModelCursorTransformer() {
        // Utility class
    }

    /**
     * When hash is non-null, also maps each task id to its index in the returned list; a repeated
     * id keeps the later index. Example: ids a, b, a give a→2 and b→1. Starts at moveToFirst, so
     * the cursor's prior position is ignored. An empty cursor yields an empty list because
     * moveToFirst fails and isAfterLast is then true. The cursor ends after its last row.
     */
    public static List<BizTask> cursorToTasks(Cursor cursor, HashMap<String, Integer> hash) {
        List<BizTask> tasks = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BizTask task = cursorToTask(cursor);
            tasks.add(task);
            if (hash != null) hash.put(task.getId(), tasks.size()-1);
            cursor.moveToNext();
        }
        return tasks;
    }

    /**
     * Same walk as the overload above, but with no id map and typed as ArrayList.
     */
    public static ArrayList<BizTask> cursorToTasks(Cursor cursor) {
        ArrayList<BizTask> tasks = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BizTask task = cursorToTask(cursor);
            tasks.add(task);
            cursor.moveToNext();
        }
        return tasks;
    }

    /**
     * Sized from getCount up front, so row i lands at index i; an empty cursor gives a zero-length
     * array.
     */
    public static BizTask[] cursorToTasksArray(Cursor cursor) {
        BizTask[] tasks = new BizTask[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            BizTask task = cursorToTask(cursor);
            tasks[i++] = task;
            cursor.moveToNext();
        }
        return tasks;
    }

    /**
     * Reads the current row only. A null cursor returns a BizTask on which no setter was called.
     * The cursor's projection must include every column named here, since getColumnIndex returns
     * -1 for an absent one.
     */
    public static BizTask cursorToTask(Cursor cursor) {
        BizTask task = new BizTask();
        if (cursor != null) {
            task.setId(cursor.getString(cursor.getColumnIndex("t_id")));
            task.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            task.setUpdated(cursor.getLong(cursor.getColumnIndex("updated")));
            task.setParentId(cursor.getString(cursor.getColumnIndex("parent")));
            task.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            task.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
            task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            task.setDue(cursor.getLong(cursor.getColumnIndex("due")));
            task.setCompleted(cursor.getLong(cursor.getColumnIndex("completed")));
            // Only a stored 1 reads as true; 0 or any other number reads as false.
            task.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
            task.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
            // taskToValues stores the list id under ownerList, the same key
            // CountService.enqueueWork looks for in its ContentValues.
            task.setTaskListId(cursor.getString(cursor.getColumnIndex("ownerList")));
            task.setAccountId(cursor.getString(cursor.getColumnIndex("account")));
            task.setReminder(cursor.getLong(cursor.getColumnIndex("reminder")));
            // The four flag columns are shifted to bits 0 to 3 (updated, moved, created, deleted),
            // the same positions taskToValues splits them from.
            task.setSyncStatus(cursor.getInt(cursor.getColumnIndex("updated_flag")));
            task.setSyncStatus(cursor.getInt(cursor.getColumnIndex("moved_flag")) << 1);
            task.setSyncStatus(cursor.getInt(cursor.getColumnIndex("created_flag")) << 2);
            task.setSyncStatus(cursor.getInt(cursor.getColumnIndex("deleted_flag")) << 3);
            task.setBizPosition(cursor.getInt(cursor.getColumnIndex("biz_position")));
            task.setListColor(cursor.getInt(cursor.getColumnIndex("listcolor")));
            task.setGoogleId(cursor.getString(cursor.getColumnIndex("google_id")));
            task.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
            task.setRepeatField(cursor.getInt(cursor.getColumnIndex("repeatfield")));
            task.setRepeatInterval(cursor.getInt(cursor.getColumnIndex("repeatinterval")));
            task.setRepeatUseCompletion(cursor.getInt(cursor.getColumnIndex("repeatusecompletiondate")) == 1);
            task.setReminderDaysBefore(cursor.getInt(cursor.getColumnIndex("daysbefore")));
            task.setTime(cursor.getInt(cursor.getColumnIndex("time")));
            task.setReminderState(cursor.getInt(cursor.getColumnIndex("reminderstate")));
            task.setRepeatWeeklyDays(cursor.getString(cursor.getColumnIndex("repeatweeklydays")));
            task.setDueWeekDay(cursor.getInt(cursor.getColumnIndex("duedate_dayofweek")));
            task.setLocation(cursor.getString(cursor.getColumnIndex("location_id")));
            task.setContactPhone(cursor.getString(cursor.getColumnIndex("contact_numbers")));
        }
        return task;
    }

    /**
     * Puts every field under the column name cursorToTask reads it from, plus dontshow. Booleans
     * become 1 or 0.
     */
    public static ContentValues taskToValues(BizTask task) {
        ContentValues values = new ContentValues();
        values.put("t_id", task.getId());
        values.put("title", task.getTitle());
        values.put("updated", task.getUpdated());
        values.put("parent", task.getParentId());
        values.put("position", task.getPosition());
        values.put("notes", task.getNotes());
        values.put("status", task.getStatus());
        values.put("due", task.getDue());
        values.put("completed", task.getCompleted());
        values.put("deleted", task.getDeleted() ? 1 : 0);
        values.put("hidden", task.getHidden() ? 1 : 0);
        values.put("ownerList", task.getTaskListId());
        values.put("account", task.getAccountId());
        values.put("reminder", task.getReminder());
        // Sync status is split into one 0/1 column per bit. Example: status 5, binary 0101, gives
        // updated_flag 1, moved_flag 0, created_flag 1 and deleted_flag 0.
        values.put("updated_flag", task.getSyncStatus() % 2);
        values.put("moved_flag", (task.getSyncStatus() >> 1) % 2);
        values.put("created_flag", (task.getSyncStatus() >> 2) % 2);
        values.put("deleted_flag", (task.getSyncStatus() >> 3) % 2);
        values.put("biz_position", task.getBizPosition());
        values.put("listcolor", task.getListColor());
        values.put("google_id", task.getGoogleId());
        values.put("priority", task.getPriority());
        values.put("repeatfield", task.getRepeatField());
        values.put("repeatinterval", task.getRepeatInterval());
        values.put("repeatusecompletiondate", task.isRepeatUseCompletion() ? 1 : 0);
        values.put("daysbefore", task.getReminderDaysBefore());
        values.put("time", task.getTime());
        values.put("reminderstate", task.getReminderState());
        values.put("repeatweeklydays", task.getRepeatWeeklyDays());
        values.put("duedate_dayofweek", task.getDueWeekDay());
        values.put("location_id", task.getLocation());
        values.put("contact_numbers", task.getContactPhone());
        // Written as 0 on every call; cursorToTask does not read it back.
        values.put("dontshow", 0);
        return values;
    }

    /**
     * Array form of the task-list reader, where row i becomes element i.
     */
    public static BizTaskList[] cursorToTasklists(Cursor cursor) {
        BizTaskList[] tasklists = new BizTaskList[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            BizTaskList tasklist = cursorToTasklist(cursor);
            tasklists[i] = tasklist;
            i++;
            cursor.moveToNext();
        }
        return tasklists;
    }

    /**
     * Same walk, collected into an ArrayList; an empty cursor gives an empty list.
     */
    public static ArrayList<BizTaskList> cursorToTasklistsArrayList(Cursor cursor) {
        ArrayList<BizTaskList> tasklists = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BizTaskList tasklist = cursorToTasklist(cursor);
            tasklists.add(tasklist);
            cursor.moveToNext();
        }
        return tasklists;
    }

    /**
     * Builds an array of smart lists, one element per row, in cursor order.
     */
    public static SmartTaskList[] cursorToSmartlists(Cursor cursor) {
        SmartTaskList[] smartlists = new SmartTaskList[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            SmartTaskList smartlist = cursorToSmartlist(cursor);
            smartlists[i] = smartlist;
            i++;
            cursor.moveToNext();
        }
        return smartlists;
    }

    /**
     * Reads the current row by ITasklistTable names. Unlike cursorToTask, it makes no null check,
     * so the cursor must not be null.
     */
    public static BizTaskList cursorToTasklist(Cursor cursor) {
        BizTaskList tasklist = new BizTaskList();
        // ID is tl_id, the list's text id; the _id row key is never read.
        tasklist.setId(cursor.getString(cursor.getColumnIndex(ITasklistTable.ID)));
        tasklist.setTitle(cursor.getString(cursor.getColumnIndex(ITasklistTable.TITLE)));
        tasklist.setUpdated(cursor.getLong(cursor.getColumnIndex(ITasklistTable.UPDATED)));
        tasklist.setOwnerAccount(cursor.getString(cursor.getColumnIndex(ITasklistTable.OWNER)));
        tasklist.setFavorite(cursor.getInt(cursor.getColumnIndex(ITasklistTable.FAVORITE)) == 1);
        // Here bit 1 comes from cleared_flag, where tasks use moved_flag; bits 0, 2 and 3 are
        // updated, created and deleted, as for tasks.
        tasklist.setSyncStatus(cursor.getInt(cursor.getColumnIndex(ITasklistTable.UPDATED_FLAG)));
        tasklist.setSyncStatus((cursor.getInt(cursor.getColumnIndex(ITasklistTable.CLEARED_FLAG)) << 1));
        tasklist.setSyncStatus((cursor.getInt(cursor.getColumnIndex(ITasklistTable.CREATED_FLAG)) << 2));
        tasklist.setSyncStatus((cursor.getInt(cursor.getColumnIndex(ITasklistTable.DELETED_FLAG)) << 3));
        tasklist.setDefaultTasklist(cursor.getInt(cursor.getColumnIndex(ITasklistTable.DEFAULT)) == 1);
        tasklist.setColor(cursor.getInt(cursor.getColumnIndex(ITasklistTable.COLOR)));
        tasklist.setCount(cursor.getInt(cursor.getColumnIndex(ITasklistTable.COUNT)));
        tasklist.setGoogleId(cursor.getString(cursor.getColumnIndex(ITasklistTable.GOOGLE_ID)));
        return tasklist;
    }

    /**
     * Reads the current row by ISmartlistTable names. Each filter column is nullable text and is
     * passed to its setter as read.
     */
    public static SmartTaskList cursorToSmartlist(Cursor cursor) {
        SmartTaskList smartlist = new SmartTaskList();
        smartlist.setId(cursor.getString(cursor.getColumnIndex(ISmartlistTable.ID)));
        smartlist.setTitle(cursor.getString(cursor.getColumnIndex(ISmartlistTable.TITLE)));
        smartlist.setOwnerAccount(cursor.getString(cursor.getColumnIndex(ISmartlistTable.OWNER)));
        smartlist.setFavorite(cursor.getInt(cursor.getColumnIndex(ISmartlistTable.FAVORITE)) == 1);
        smartlist.setFilterDueDate(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_DUEDATE)));
        smartlist.setFilterTitle(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_TITLE)));
        smartlist.setFilterState(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_STATE)));
        smartlist.setFilterReminder(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_REMINDER)));
        smartlist.setFilterTasklist(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_TASKLIST)));
        smartlist.setFilterAccount(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_ACCOUNT)));
        smartlist.setFilterNote(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_NOTES)));
        smartlist.setFilterPriority(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_PRIORITY)));
        smartlist.setFilterWeekDay(cursor.getString(cursor.getColumnIndex(ISmartlistTable.FILTER_WEEKDAY)));
        smartlist.setDefaultTasklist(cursor.getInt(cursor.getColumnIndex(ISmartlistTable.DEFAULT)) == 1);
        smartlist.setHiddenWhenEmpty(cursor.getInt(cursor.getColumnIndex(ISmartlistTable.EMPTY_HIDDEN)) == 1);
        smartlist.setColor(cursor.getInt(cursor.getColumnIndex(ISmartlistTable.COLOR)));
        smartlist.setCount(cursor.getInt(cursor.getColumnIndex(ISmartlistTable.COUNT)));
        return smartlist;
    }

    /**
     * Inverse of cursorToTasklist: same column names, with booleans as 1 or 0. Example: sync
     * status 10, binary 1010, writes updated 0, cleared 1, created 0 and deleted 1.
     */
    public static ContentValues tasklistToValues(BizTaskList tasklist) {
        ContentValues values = new ContentValues();
        values.put(ITasklistTable.ID, tasklist.getId());
        values.put(ITasklistTable.TITLE, tasklist.getTitle());
        values.put(ITasklistTable.UPDATED, tasklist.getUpdated());
        values.put(ITasklistTable.OWNER, tasklist.getOwnerAccount());
        values.put(ITasklistTable.UPDATED_FLAG, tasklist.getSyncStatus() % 2);
        values.put(ITasklistTable.CLEARED_FLAG, (tasklist.getSyncStatus() >> 1) % 2);
        values.put(ITasklistTable.CREATED_FLAG, (tasklist.getSyncStatus() >> 2) % 2);
        values.put(ITasklistTable.DELETED_FLAG, (tasklist.getSyncStatus() >> 3) % 2);
        values.put(ITasklistTable.FAVORITE, tasklist.isFavorite() ? 1 : 0);
        values.put(ITasklistTable.DEFAULT, tasklist.isDefaultTasklist() ? 1 : 0);
        values.put(ITasklistTable.COLOR, tasklist.getColor());
        values.put(ITasklistTable.COUNT, tasklist.getCount());
        values.put(ITasklistTable.GOOGLE_ID, tasklist.getGoogleId());
        // Without a value, an insert would fail the not null constraint on the color column, which
        // nothing here reads, so an empty string is put.
        values.put(ITasklistTable.UNUSED_COLOR, "");
        return values;
    }

    /**
     * Inverse of cursorToSmartlist: same column names, with booleans as 1 or 0. The due-date
     * filter is written from getFilterDueDateDB, while cursorToSmartlist passes the stored text to
     * setFilterDueDate.
     */
    public static ContentValues smartlistToValues(SmartTaskList smartlist) {
        ContentValues values = new ContentValues();
        values.put(ISmartlistTable.ID, smartlist.getId());
        values.put(ISmartlistTable.TITLE, smartlist.getTitle());
        values.put(ISmartlistTable.OWNER, smartlist.getOwnerAccount());
        values.put(ISmartlistTable.FAVORITE, smartlist.isFavorite() ? 1 : 0);
        values.put(ISmartlistTable.FILTER_DUEDATE, smartlist.getFilterDueDateDB());
        values.put(ISmartlistTable.FILTER_TITLE, smartlist.getFilterTitle());
        values.put(ISmartlistTable.FILTER_STATE, smartlist.getFilterState());
        values.put(ISmartlistTable.FILTER_REMINDER, smartlist.getFilterReminder());
        values.put(ISmartlistTable.FILTER_TASKLIST, smartlist.getFilterTasklist());
        values.put(ISmartlistTable.FILTER_ACCOUNT, smartlist.getFilterAccount());
        values.put(ISmartlistTable.FILTER_NOTES, smartlist.getFilterNote());
        values.put(ISmartlistTable.FILTER_PRIORITY, smartlist.getFilterPriority());
        values.put(ISmartlistTable.FILTER_WEEKDAY, smartlist.getFilterWeekDay());
        values.put(ISmartlistTable.DEFAULT, smartlist.isDefaultTasklist() ? 1 : 0);
        values.put(ISmartlistTable.EMPTY_HIDDEN, smartlist.isHiddenWhenEmpty() ? 1 : 0);
        values.put(ISmartlistTable.COLOR, smartlist.getColor());
        values.put(ISmartlistTable.COUNT, smartlist.getCount());
        return values;
    }

    /**
     * Writes four columns; enabled becomes 1 or 0, matching the == 1 test in cursorToAccount.
     */
    public static ContentValues accountToValues(BizAccount account) {
        ContentValues values = new ContentValues();
        values.put(IAccountTable.ID, account.getId());
        values.put(IAccountTable.TITLE, account.getTitle());
        values.put(IAccountTable.TYPE, account.getType());
        values.put(IAccountTable.ENABLED, account.isEnabled() ? 1 : 0);
        return values;
    }

    /**
     * Writes id, name, description and the coordinates; lat and lon go into the real columns that
     * cursorToLocation reads back with getDouble.
     */
    public static ContentValues locationToValues(Location location) {
        ContentValues values = new ContentValues();
        values.put(ILocationTable.ID, location.getId());
        values.put(ILocationTable.NAME, location.getName());
        values.put(ILocationTable.DESCRIPTION, location.getDescription());
        values.put(ILocationTable.LAT, location.getLat());
        values.put(ILocationTable.LON, location.getLon());
        return values;
    }

    /**
     * Reads the current row and builds the account through its four-argument constructor rather
     * than setters.
     */
    public static BizAccount cursorToAccount(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(IAccountTable.ID));
        String title = cursor.getString(cursor.getColumnIndex(IAccountTable.TITLE));
        int type = cursor.getInt(cursor.getColumnIndex(IAccountTable.TYPE));
        boolean enabled = cursor.getInt(cursor.getColumnIndex(IAccountTable.ENABLED)) == 1;
        return new BizAccount(id, title, type, enabled);
    }

    /**
     * Reads the current row by ILocationTable names, reading the coordinates with getDouble.
     */
    public static Location cursorToLocation(Cursor cursor) {
        Location location = new Location();
        location.setId(cursor.getString(cursor.getColumnIndex(ILocationTable.ID)));
        location.setName(cursor.getString(cursor.getColumnIndex(ILocationTable.NAME)));
        location.setDescription(cursor.getString(cursor.getColumnIndex(ILocationTable.DESCRIPTION)));
        location.setLat(cursor.getDouble(cursor.getColumnIndex(ILocationTable.LAT)));
        location.setLon(cursor.getDouble(cursor.getColumnIndex(ILocationTable.LON)));
        return location;
    }

    /**
     * Positions the cursor by index with moveToPosition instead of moveToFirst and moveToNext, so
     * row i becomes element i. The cursor is left on the last row, or unmoved when empty.
     */
    public static BizAccount[] cursorToAccounts(Cursor cursor) {
        int size = cursor.getCount();
        BizAccount[] accounts = new BizAccount[size];
        for(int i=0; i<size; i++) {
            cursor.moveToPosition(i);
            accounts[i] = cursorToAccount(cursor);
        }
        return accounts;
    }

    /**
     * Same indexed walk as cursorToAccounts, building Location objects.
     */
    public static Location[] cursorToLocations(Cursor cursor) {
        int size = cursor.getCount();
        Location[] locations = new Location[size];
        for(int i=0; i<size; i++) {
            cursor.moveToPosition(i);
            locations[i] = cursorToLocation(cursor);
        }
        return locations;
    }
}
