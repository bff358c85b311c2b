/*
 * Serves the app's SQLite data as a content provider: URIs for tasks, task lists, smart lists,
 * accounts and locations each map to one table, and the tasks_copy path carries two special
 * actions, copying a task on insert and checking one on update. One writable database, opened in
 * onCreate, serves every call. Task writes also queue reminder scheduling and counting and refresh
 * widgets; among writes only the copy insert sends its own change notice. Unknown URIs throw
 * IllegalArgumentException.
 */
package com.welmerel.biztasks.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welmerel.biztasks.Utils;
import com.welmerel.biztasks.appwidget.ListWidgetProvider;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.reminder.ReminderService;
import com.welmerel.biztasks.sync.SyncState;
import com.welmerel.biztasks.ui.EditTaskFragment;

import java.util.Calendar;
import java.util.UUID;

import javax.annotation.Nonnull;

public class TaskContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.welmerel.biztasks.taskprovider";

    public static final Uri BASE_URI = Uri.parse("content://"+AUTHORITY);
    public static final Uri TASK_CONTENT_URI = BASE_URI.buildUpon().appendPath("tasks").build();
    public static final Uri TASKLIST_CONTENT_URI =
            BASE_URI.buildUpon().appendPath("tasklists").build();
    public static final Uri SMARTLIST_CONTENT_URI =
            BASE_URI.buildUpon().appendPath("smartlists").build();
    public static final Uri ACCOUNT_CONTENT_URI =
            BASE_URI.buildUpon().appendPath("accounts").build();
    public static final Uri LOCATION_CONTENT_URI =
            BASE_URI.buildUpon().appendPath("locations").build();


    /**
     * Each table is matched bare and with one extra path segment; the segment never changes the
     * table, so tasklists/<account> reaches the same table and rows are picked only by selection.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The codes only need to be distinct; tasks_copy has its own code so it is handled apart from
     * plain task writes.
     */
    private static final int CODE_TASK = 10;
    private static final int CODE_TASK_COPY = 11;
    private static final int CODE_TASKLIST = 20;
    private static final int CODE_SMARTLIST = 30;
    private static final int CODE_ACCOUNT = 40;
    private static final int CODE_LOCATION = 50;

    /**
     * Opened once in onCreate and used by every operation that follows.
     */
    private SQLiteDatabase database;
    private Context mContext;

    static {
        uriMatcher.addURI(AUTHORITY, "tasks", CODE_TASK);
        uriMatcher.addURI(AUTHORITY, "tasks/*", CODE_TASK);
        uriMatcher.addURI(AUTHORITY, "tasks_copy", CODE_TASK_COPY);
        uriMatcher.addURI(AUTHORITY, "tasks_copy/*", CODE_TASK_COPY);
        uriMatcher.addURI(AUTHORITY, "tasklists", CODE_TASKLIST);
        uriMatcher.addURI(AUTHORITY, "tasklists/*", CODE_TASKLIST);
        uriMatcher.addURI(AUTHORITY, "smartlists", CODE_SMARTLIST);
        uriMatcher.addURI(AUTHORITY, "smartlists/*", CODE_SMARTLIST);
        uriMatcher.addURI(AUTHORITY, "accounts", CODE_ACCOUNT);
        uriMatcher.addURI(AUTHORITY, "accounts/*", CODE_ACCOUNT);
        uriMatcher.addURI(AUTHORITY, "locations", CODE_LOCATION);
        uriMatcher.addURI(AUTHORITY, "locations/*", CODE_LOCATION);
    }



    @Override
    public boolean onCreate() {
        // The writable database is opened here, before the first request arrives; returning true
        // reports a successful start.
        mContext = getContext();
        TaskDatabaseHelper helper = new TaskDatabaseHelper(mContext);
        database = helper.getWritableDatabase();

        return true;

    }

    @Override
    public Cursor query(@Nonnull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        // tasks_copy has no query table and falls to the default, throwing.
        int code = uriMatcher.match(uri);

        switch(code) {
            case CODE_TASK:
                table = "tasks";
                break;
            case CODE_TASKLIST:
                table = "tasklists";
                break;
            case CODE_SMARTLIST:
                table = "smartlists";
                break;
            case CODE_ACCOUNT:
                table = "accounts";
                break;
            case CODE_LOCATION:
                table = "locations";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }

        Cursor cursor;

        // The cursor is registered for change notices on the requested URI and moved to its first
        // row, so callers can test isFirst or read at once. An IllegalArgumentException or
        // StackOverflowError yields null instead of a cursor, so callers must handle null.
        try {
            cursor = database.query(table, projection, selection, selectionArgs, null, null,
                                    sortOrder);
            cursor.setNotificationUri(mContext.getContentResolver(), uri);
            cursor.moveToFirst();
        } catch (IllegalArgumentException | StackOverflowError e) {
            cursor = null;
        }

        return cursor;
    }

    @Override
    public String getType(@Nonnull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@Nonnull Uri uri, ContentValues values) {
        int code = uriMatcher.match(uri);

        switch(code) {
            case CODE_TASK_COPY:
                // A copy request needs t_id and due in the values; the task with that id is read,
                // given a new UUID, no Google id and an ADDED sync state, and moved to the new due
                // date.
                String taskId = values.getAsString("t_id");
                long due = values.getAsLong("due");
                String selection = "t_id= ?";
                String[] selectionArgs = {taskId};
                Cursor cursor = database.query("tasks", ITaskTable.COLUMNS, selection,
                        selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    BizTask task = ModelCursorTransformer.cursorToTask(cursor);
                    task.setId(UUID.randomUUID().toString());
                    task.setGoogleId(null);
                    task.clearSyncStatus();
                    task.setSyncStatus(SyncState.ADDED);
                    task.setDue(due);

                    //weekDay isn't updated otherwise
                    Calendar calendar = Utils.setToMidnight(Calendar.getInstance(), due);
                    // Calendar numbers days from SUNDAY (1) to SATURDAY (7), so that is the range
                    // stored.
                    int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                    task.setDueWeekDay(weekday);

                    // time is optional; without it the source task's time is kept. The reminder is
                    // then recomputed from the new due date, the time and the days-before setting.
                    if (values.containsKey("time")) {
                        task.setTime(values.getAsInteger("time"));
                    }

                    task.setReminder(
                            EditTaskFragment.calculateReminder(task.getDue(), task.getTime(),
                                task.getReminderDaysBefore()));

                    ContentValues cv = ModelCursorTransformer.taskToValues(task);
                    database.insert("tasks", null, cv);
                    // The app's own writes notify through its wrappers; a copy made by another
                    // app is told to the open task cursors here.
                    mContext.getContentResolver().notifyChange(TASK_CONTENT_URI, null, false);
                    // values is replaced so CountService gets the copy's values rather than the
                    // request's.
                    values = cv;

                    ReminderService.enqueueWork(mContext, "schedule");
                    ListWidgetProvider.updateWidgets(mContext);
                    CountService.enqueueWork(mContext, values);
                }
                // If no task has the id, nothing is inserted and the request URI is still
                // returned.
                cursor.close();
                break;

            // A plain task insert only queues reminder scheduling and counting and refreshes
            // widgets.
            case CODE_TASK:
                database.insert("tasks", null, values);
                ReminderService.enqueueWork(mContext, "schedule");
                ListWidgetProvider.updateWidgets(mContext);
                CountService.enqueueWork(mContext, values);
                break;

            case CODE_TASKLIST:
                database.insert("tasklists", null, values);
                break;

            case CODE_SMARTLIST:
                database.insert("smartlists", null, values);
                // A new smart list queues counting with null values, while task inserts pass their
                // values.
                CountService.enqueueWork(mContext, null);
                break;

            case CODE_ACCOUNT:
                database.insert("accounts", null, values);
                break;

            case CODE_LOCATION:
                database.insert("locations", null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
        return uri;
    }


    @Override
    public int update(@Nonnull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updates;
        int code = uriMatcher.match(uri);

        switch(code) {
            // Every task update, silent or not for observers, queues rescheduling, widget refresh
            // and counting with the new values.
            case CODE_TASK:
                updates = database.update("tasks", values, selection, selectionArgs);
                // update alarm after changing tasks
                ReminderService.enqueueWork(mContext, "schedule");
                ListWidgetProvider.updateWidgets(mContext);
                CountService.enqueueWork(mContext, values);
                break;
            case CODE_TASKLIST:
                updates = database.update("tasklists", values, selection, selectionArgs);
                break;
            case CODE_TASK_COPY:
                // The status value must be present; the first task matching selection is passed
                // with it to ProviderWrapper.checkTask, and the call reports one update even when
                // no task matched.
                boolean status = values.getAsBoolean("status");
                Cursor cursor = database.query("tasks", ITaskTable.COLUMNS, selection,
                        selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    BizTask task = ModelCursorTransformer.cursorToTask(cursor);
                    ProviderWrapper.checkTask(mContext, task, status, false, true);
                }
                cursor.close();
                updates = 1;
                break;

            case CODE_SMARTLIST:
                updates = database.update("smartlists", values, selection, selectionArgs);
                break;
            case CODE_ACCOUNT:
                updates = database.update("accounts", values, selection, selectionArgs);
                break;
            case CODE_LOCATION:
                updates = database.update("locations", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
        return updates;
    }



    @Override
    public int delete(@Nonnull Uri uri, String selection, String[] selectionArgs) {
        int deletions;
        int code = uriMatcher.match(uri);

        switch(code) {
            case CODE_TASK:
                // Task deletions queue counting with null values.
                deletions = database.delete("tasks", selection, selectionArgs);
                ReminderService.enqueueWork(mContext, "schedule");
                ListWidgetProvider.updateWidgets(mContext);
                CountService.enqueueWork(mContext, null);
                break;
            case CODE_TASKLIST:
                deletions = database.delete("tasklists", selection, selectionArgs);
                break;
            case CODE_SMARTLIST:
                deletions = database.delete("smartlists", selection, selectionArgs);
                break;
            case CODE_ACCOUNT:
                deletions = database.delete("accounts", selection, selectionArgs);
                break;
            case CODE_LOCATION:
                deletions = database.delete("locations", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }

        return deletions;
    }
}
