/*
 * Static write helpers for accounts, task lists, smart lists and tasks, all sent through
 * TaskContentProvider URIs on the ContentResolver. Most public methods start a background-priority
 * thread and then do the same steps: stamp the model object's updated time and sync state, convert
 * it with ModelCursorTransformer, write it, notify observers, and for task and task-list changes
 * usually ask SyncUtil to sync the owning account. The *Synchronously variants, repeatTask and the
 * counting helpers do their work on the caller's thread. Task order is an integer biz_position,
 * placed relative to the list's first or last task according to the positiondefault preference
 * ("bot" when unset). Completing a repeating task stores it as a finished one-off, inserts a fresh
 * copy with a new id and the next due date, and then moves its open children under the copy.
 */
package com.welmerel.biztasks.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.sync.SyncState;
import com.welmerel.biztasks.sync.SyncUtil;
import com.welmerel.biztasks.ui.EditTaskFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds no state of its own: each method reads what it needs from the passed Context, model object
 * and default shared preferences, so calls from different threads share only the provider's rows
 * and those preferences.
 */
public class ProviderWrapper {

    /**
     * Private so the class is used only through its static methods.
     */
    private ProviderWrapper() {

    }

    /**
     * Returns at once; the insert and the account URI notification run later on a new thread, so a
     * caller that queries right after may not yet see the row.
     */
    public static void insertAccount(final Context context, final BizAccount account) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Lowers the worker thread to background priority so database writes compete less
                // with the UI thread; the same step opens each threaded method below.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Uri uri = TaskContentProvider.ACCOUNT_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.accountToValues(account);
                context.getContentResolver().insert(uri, values);
                // No sync is requested for a new account here, only the account observers are
                // told.
                context.getContentResolver().notifyChange(TaskContentProvider.ACCOUNT_CONTENT_URI, null, false);
            }
        }).start();
    }

    /**
     * Removes an account's preferences, then its account row, its task lists and its tasks, and
     * only then notifies the task, task-list and account URIs, so observers reload once all three
     * deletes are done.
     */
    public static void deleteAccount(final Context context, final BizAccount account) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // remove the account's sync preferences
                SharedPreferences.Editor prefs_edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The preference keys are the fixed prefixes plus the account title, so they must
                // be built the same way wherever they are written; apply() saves them
                // asynchronously.
                prefs_edit.remove("lastsynchronization" + account.getTitle()).
                        remove("is_the_default_tasklist_already_marked" + account.getTitle()).
                        apply();

                Uri uri = TaskContentProvider.ACCOUNT_CONTENT_URI;
                String where = "id= ?";
                String[] selectionArgs = new String[]{account.getId()};
                context.getContentResolver().delete(uri, where, selectionArgs);

                uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" + account);
                where = "ownerAccount= ?";
                selectionArgs = new String[]{account.getId()};
                // Task lists are matched by ownerAccount and tasks by their account column, both
                // against the account id, so the account's lists and tasks are removed as rows
                // rather than flagged for sync.
                context.getContentResolver().delete(uri, where, selectionArgs);

                uri = TaskContentProvider.TASK_CONTENT_URI;
                where = "account= ?";
                selectionArgs = new String[]{account.getId()};
                context.getContentResolver().delete(uri, where, selectionArgs);

                context.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
                context.getContentResolver().notifyChange(TaskContentProvider.TASKLIST_CONTENT_URI, null, false);
                context.getContentResolver().notifyChange(TaskContentProvider.ACCOUNT_CONTENT_URI, null, false);
            }
        }).start();
    }

    /**
     * Stamps the list as newly added with the current time, inserts it under the task-list base
     * URI plus the owner account, and requests a sync of that account.
     */
    public static void insertTasklist(final Context context, final BizTaskList tasklist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                tasklist.setUpdated(System.currentTimeMillis());
                tasklist.setSyncStatus(SyncState.ADDED);

                // perform database operation
                Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" + tasklist.getOwnerAccount());
                ContentValues values = ModelCursorTransformer.tasklistToValues(tasklist);
                context.getContentResolver().insert(uri, values);
                // The base task-list URI is notified here, not the account-specific one used for
                // the insert.
                context.getContentResolver().notifyChange(TaskContentProvider.TASKLIST_CONTENT_URI, null, false);
                SyncUtil.requestAutomaticSync(context, tasklist.getOwnerAccount());
            }
        }).start();
    }

    /**
     * changeOfListColor copies the list's color into its tasks; updatedField decides whether the
     * updated time is refreshed, the list marked MODIFIED and a sync requested, so passing false
     * stores the values locally without scheduling a sync.
     */
    public static void updateTasklist(final Context context, final BizTaskList tasklist, final boolean changeOfListColor, final boolean updatedField) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (updatedField) {
                    tasklist.setUpdated(System.currentTimeMillis());
                    tasklist.setSyncStatus(SyncState.MODIFIED);
                }

                // perform database operation
                Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" + tasklist.getOwnerAccount());
                ContentValues values = ModelCursorTransformer.tasklistToValues(tasklist);
                // Rows are matched by tl_id, and every column from tasklistToValues overwrites the
                // stored row.
                String selection = "tl_id= ?";
                String[] selectionArgs = new String[]{tasklist.getId()};
                context.getContentResolver().update(uri, values, selection, selectionArgs);

                // update the list color of the list's tasks
                if (changeOfListColor) {
                    ContentValues colorValues = new ContentValues();
                    // Tasks keep their own copy of the list color in listcolor, matched by
                    // ownerList, so without this update they would keep the old color.
                    colorValues.put("listcolor", tasklist.getColor());
                    String where_color = "ownerList= ?";
                    String[] selectionArgs_color = new String[]{tasklist.getId()};
                    context.getContentResolver().update(TaskContentProvider.TASK_CONTENT_URI, colorValues, where_color, selectionArgs_color);
                }
                // Only the account-specific task-list URI built above is notified here.
                context.getContentResolver().notifyChange(uri, null, false);

                if (updatedField)
                    SyncUtil.requestAutomaticSync(context, tasklist.getOwnerAccount());
            }
        }).start();
    }

    /**
     * Soft-deletes the list: its row stays, with sync state DELETED and a fresh updated time,
     * while its tasks are deleted from the table outright.
     */
    public static void deleteTasklist(final Context context, final BizTaskList tasklist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                tasklist.setUpdated(System.currentTimeMillis());
                tasklist.setSyncStatus(SyncState.DELETED);

                // perform database operation
                Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" + tasklist.getOwnerAccount());
                ContentValues values = ModelCursorTransformer.tasklistToValues(tasklist);
                String selection = "tl_id= ?";
                String[] selectionArgs = new String[]{tasklist.getId()};
                context.getContentResolver().update(uri, values, selection, selectionArgs);

                // remove tasks in this tasklist from DB
                uri = TaskContentProvider.TASK_CONTENT_URI;
                selection = "ownerList= ?";
                selectionArgs = new String[]{tasklist.getId()};
                // Task rows of the list are deleted, not flagged, so they get no sync state of
                // their own; only the list row carries the deletion.
                context.getContentResolver().delete(uri, selection, selectionArgs);
                context.getContentResolver().notifyChange(TaskContentProvider.TASKLIST_CONTENT_URI, null, false);

                SyncUtil.requestAutomaticSync(context, tasklist.getOwnerAccount());
            }
        }).start();
    }

    /**
     * Smart lists go only through SMARTLIST_CONTENT_URI: none of the three smart-list methods sets
     * a sync state or requests a sync.
     */
    public static void insertSmartlist(final Context context, final SmartTaskList tasklist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // perform database operation
                Uri uri = TaskContentProvider.SMARTLIST_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.smartlistToValues(tasklist);
                context.getContentResolver().insert(uri, values);
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }).start();
    }

    /**
     * The whole row is rewritten by tl_id; when changed_fields is true, CountService work is
     * enqueued with a null second argument after the notification, otherwise only the row changes.
     */
    public static void updateSmartlist(final Context context, final SmartTaskList tasklist, final boolean changed_fields) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // perform database operation
                Uri uri = TaskContentProvider.SMARTLIST_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.smartlistToValues(tasklist);
                String selection = "tl_id= ?";
                String[] selectionArgs = new String[]{tasklist.getId()};
                context.getContentResolver().update(uri, values, selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null, false);

                if (changed_fields) {
                    // update count numbers
                    CountService.enqueueWork(context, null);
                }
            }
        }).start();
    }

    /**
     * Removes the smart-list row by tl_id outright and notifies the smart-list URI.
     */
    public static void deleteSmartlist(final Context context, final SmartTaskList tasklist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Uri uri = TaskContentProvider.SMARTLIST_CONTENT_URI;
                String selection = "tl_id= ?";
                String[] selectionArgs = new String[]{tasklist.getId()};
                context.getContentResolver().delete(uri, selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }).start();
    }

    /**
     * Places a new top-level task, and optionally its sub-tasks, in the list, stamps each as ADDED
     * and inserts them one by one. subtasks may be null; notify controls one task-URI notification
     * after all inserts, while the sync request always happens.
     */
    public static void insertTask(final Context context, final BizTask task, final BizTask[] subtasks, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                int biz_position;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // "bot", which is also the default when unset, places the task after the list's
                // last task; any other value places it before the first task.
                String pos = prefs.getString("positiondefault", "bot");
                if (pos.equals("bot")) {
                    //add to bottom
                    BizTask latest_task = ProviderQueryWrapper.getLastTask(context, task.getTaskListId());
                    // On an empty list the base is 536870911, so a bottom insert gets 536880911;
                    // otherwise the new task sits 10000 above the last task's biz_position.
                    int last_position = 536870911;
                    if (latest_task != null)
                        last_position = latest_task.getBizPosition();
                    biz_position = last_position + 10000;
                } else {
                    //add to top
                    BizTask first_task = ProviderQueryWrapper.getFirstTask(context, task.getTaskListId());
                    // On an empty list the base is 1610612733, so a top insert gets 1610602733
                    // before room for sub-tasks is taken off.
                    int first_position = 1610612733;
                    if (first_task != null)
                        first_position = first_task.getBizPosition();
                    biz_position = first_position - 10000;

                    // leave room for the sub-tasks, 1000 for each
                    biz_position = biz_position - (subtasks == null ? 0 : subtasks.length) * 1000;
                }
                task.setBizPosition(biz_position);
                // The string position is Integer.MAX_VALUE zero-padded to 20 digits,
                // 00000000002147483647; this class itself orders tasks by biz_position.
                task.setPosition(String.format("%020d", Integer.MAX_VALUE));
                // The task is always inserted as top-level here, whatever parent it carried.
                task.setParentId(null);
                task.setUpdated(System.currentTimeMillis());
                task.setSyncStatus(SyncState.ADDED);

                // perform database operation
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.taskToValues(task);
                context.getContentResolver().insert(uri, values);

                // insert sub-tasks
                if (subtasks != null) {
                    for (BizTask subtask : subtasks) {
                        // Each sub-task takes its parent's id, list, account and list color, so
                        // the parent's id must be final before this loop.
                        subtask.setParentId(task.getId());
                        subtask.setTaskListId(task.getTaskListId());
                        subtask.setAccountId(task.getAccountId());
                        subtask.setListColor(task.getListColor());
                        subtask.setPosition(String.format("%020d", Integer.MAX_VALUE));

                        // biz_position keeps counting from the parent's value, so children follow
                        // the parent in their array order.
                        biz_position = biz_position + 1000;
                        subtask.setBizPosition(biz_position);

                        subtask.setUpdated(System.currentTimeMillis());
                        subtask.setSyncStatus(SyncState.ADDED);

                        values = ModelCursorTransformer.taskToValues(subtask);
                        context.getContentResolver().insert(uri, values);
                    }
                }
                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                // The sync is requested for the parent's account, which every sub-task also
                // received.
                SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Unlike insertTask, the sub-task's parent, list, account and biz_position are kept as the
     * caller set them; only the string position, updated time and ADDED state are filled in.
     */
    public static void insertSubTask(final Context context, final BizTask subtask, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                subtask.setPosition(String.format("%020d", Integer.MAX_VALUE));

                subtask.setUpdated(System.currentTimeMillis());
                subtask.setSyncStatus(SyncState.ADDED);

                // perform database operation
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.taskToValues(subtask);
                context.getContentResolver().insert(uri, values);
                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                SyncUtil.requestAutomaticSync(context, subtask.getAccountId());
            }
        }).start();
    }

    /**
     * Runs the same steps as updateTaskSynchronously on a background thread.
     */
    public static void updateTask(final Context context, final BizTask task, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                // Keeps the updated time strictly increasing even when the clock lags or the task
                // was stamped in the same millisecond: stored 5000 with now 5000 gives 5001, while
                // now 7000 gives 7000.
                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                task.setSyncStatus(SyncState.MODIFIED);

                // perform database update
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.taskToValues(task);
                String selection = "t_id= ?";
                String[] selectionArgs = new String[]{task.getId()};
                // The row is matched by t_id and overwritten with every column from taskToValues,
                // so any stale field on the object is written back too.
                context.getContentResolver().update(uri, values, selection, selectionArgs);

                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and returns only after the update, the optional notification and
     * the sync request.
     */
    public static void updateTaskSynchronously(final Context context, final BizTask task, final boolean notify) {
        long currentTime = System.currentTimeMillis();

        if (currentTime <= task.getUpdated())
            task.setUpdated(task.getUpdated() + 1);
        else task.setUpdated(currentTime);

        task.setSyncStatus(SyncState.MODIFIED);

        // perform database update
        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        ContentValues values = ModelCursorTransformer.taskToValues(task);
        String selection = "t_id= ?";
        String[] selectionArgs = new String[]{task.getId()};
        context.getContentResolver().update(uri, values, selection, selectionArgs);

        if (notify)
            context.getContentResolver().notifyChange(uri, null, false);

        SyncUtil.requestAutomaticSync(context, task.getAccountId());
    }

    /**
     * Runs checkTaskSynchronously on a background thread and drops its returned URI.
     */
    public static void checkTask(final Context context, final BizTask task, final boolean checked, final boolean sub_tasks, final boolean notify) {
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            checkTaskSynchronously(context, task, checked, sub_tasks, notify);
        }).start();
    }

    /**
     * Sets a task's done state and, with sub_tasks, applies it to its children; returns
     * TASK_CONTENT_URI. A repeating task is written by repeatTask, which gives the task a new id,
     * so the original id is kept and compared at the end to detect that a repeat happened.
     */
    public static Uri checkTaskSynchronously(final Context context, final BizTask task, final boolean checked, final boolean sub_tasks, final boolean notify) {
        String status = checked ? "completed" : "needsAction";

        // Long.MAX_VALUE is the completed value of an open task; repeatTask also resets the copy
        // to it.
        long completed = Long.MAX_VALUE;
        if (checked) {
            // completion date is today's date at midnight UTC
            Calendar now = Calendar.getInstance();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The local calendar date's year, month and day are set into a UTC calendar at
            // 00:00:00, so a task checked late on a local day still gets that day; MILLISECOND is
            // cleared separately because set() leaves it alone.
            cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            completed = cal.getTimeInMillis();
        }
        task.setStatus(status);
        task.setCompleted(completed);
        task.setUpdated(System.currentTimeMillis());
        task.setSyncStatus(SyncState.MODIFIED);
        // perform database operation
        Uri uri = TaskContentProvider.TASK_CONTENT_URI;

        // Must be read before repeatTask, which replaces the task's id with a random one.
        String parent_id = task.getId();

        // a repeating task is stored and then copied with its next due date
        if (task.getRepeatField() != 0) {
            // repeatTask also stores the task itself, so no separate update is done on this path.
            repeatTask(context, task);
        } else {
            // update the task itself
            String where = "t_id= ?";
            String[] selectionArgs = new String[]{task.getId()};
            ContentValues values = ModelCursorTransformer.taskToValues(task);
            context.getContentResolver().update(uri, values, where, selectionArgs);
        }

        if (notify)
            context.getContentResolver().notifyChange(uri, null, false);

        // apply the new status to the sub-tasks
        if (sub_tasks) {
            // first the non-repeating sub-tasks
            String where = "parent=? AND deleted=0 AND repeatfield=0";
            // Non-repeating children are changed in one bulk update matched by the original id;
            // updated_flag is put directly because these rows skip taskToValues, and trashed
            // children (deleted=1) are left alone.
            String[] selectionArgs = new String[]{parent_id};
            ContentValues sub_values = new ContentValues();
            sub_values.put("status", status);
            sub_values.put("completed", completed);
            sub_values.put("updated", task.getUpdated());
            sub_values.put("updated_flag", 1);
            context.getContentResolver().update(uri, sub_values, where, selectionArgs);

            // then the repeating sub-tasks, one by one
            where = "parent=? AND deleted=0 AND repeatfield>0";
            String sort = "biz_position ASC";
            // Repeating children are loaded in biz_position order and checked one at a time so
            // each goes through repeatTask and gets its own copy.
            Cursor sub_cursor = context.getContentResolver().query(uri, ITaskTable.COLUMNS, where, selectionArgs, sort);

            if (sub_cursor != null) {
                List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(sub_cursor);
                for (BizTask subtask : tasks) {
                    // sub_tasks is false here, so the recursion reaches only one level below the
                    // task.
                    checkTaskSynchronously(context, subtask, checked, false, notify);
                    Log.i("aaaaa", "child1: " + subtask.getTitle() + " " + subtask.getBizPosition());
                }
                sub_cursor.close();
            }
        }

        if (notify)
            context.getContentResolver().notifyChange(uri, null, false);

        // the task was repeated: its open children move to the new copy
        if (checked && !parent_id.equals(task.getId())) {
            ContentValues values = new ContentValues();
            values.put("parent", task.getId());
            values.put("moved_flag", 1);
            int i = 0;
            int step = 1000;
            Cursor child_cursor = ProviderQueryWrapper.getChildTasksOfTask(context, parent_id);
            child_cursor.moveToFirst();
            // Child positions count up from the copy's biz_position.
            i = task.getBizPosition();
            // when inserting at the top, fit all children into the space of one step
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pos = prefs.getString("positiondefault", "bot");
            if (!pos.equals("bot"))
                step = 10000 / (child_cursor.getCount() + 1);

            while (!child_cursor.isAfterLast()) {
                // move only ongoing child tasks
                if (child_cursor.getString(child_cursor.getColumnIndex("status")).equals("needsAction")) {
                    // Only needsAction children advance i, so open children get consecutive slots
                    // with no gaps for completed siblings.
                    i = i + step;
                    values.put("biz_position", i);
                    String child_id = child_cursor.getString(child_cursor.getColumnIndex("t_id"));
                    Log.i("aaaaa", "child: " + child_cursor.getString(child_cursor.getColumnIndex("title")));
                    String where = "t_id=?";
                    String[] selectionArgs = new String[]{child_id};
                    // values is reused, so each put of biz_position replaces the previous child's
                    // value while parent and moved_flag stay the same.
                    context.getContentResolver().update(uri, values, where, selectionArgs);
                }
                child_cursor.moveToNext();
            }
            child_cursor.close();
        }

        if (notify)
            context.getContentResolver().notifyChange(uri, null, false);

        // Each recursive call for a repeating child also requests a sync, so one check can issue
        // several requests.
        SyncUtil.requestAutomaticSync(context, task.getAccountId());

        return uri;
    }

    /**
     * Sets status and completed date like checkTaskSynchronously, but always hands the task to
     * repeatTask, with no sub-task handling and no change notifications.
     */
    public static void checkTaskSynchronouslyFromSync(final Context context, final BizTask task, final boolean checked) {
        String status = checked ? "completed" : "needsAction";
        long completed = Long.MAX_VALUE;
        if (checked) {
            // completion date is today's date at midnight UTC
            Calendar now = Calendar.getInstance();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            completed = cal.getTimeInMillis();
        }
        task.setStatus(status);
        task.setCompleted(completed);
        task.setUpdated(System.currentTimeMillis());
        task.setSyncStatus(SyncState.MODIFIED);

        repeatTask(context, task);

        SyncUtil.requestAutomaticSync(context, task.getAccountId());
    }

    /**
     * Expects a completed task that still holds its repeat settings. It mutates taskToRepeat in
     * place, so afterwards the caller's object describes the new copy (new id, next due date, open
     * status), not the stored finished task.
     */
    public static void repeatTask(Context context, BizTask taskToRepeat) {
        // store the task without its repeat settings, then insert a copy
        // with a new id, the next due date and the repeat settings restored
        int repeat_field = taskToRepeat.getRepeatField();
        // The four repeat settings are kept in locals because they are cleared on the object for
        // the stored row and restored before the copy is inserted.
        int repeat_interval = taskToRepeat.getRepeatInterval();
        boolean repeat_use_completion = taskToRepeat.isRepeatUseCompletion();
        String repeat_weekly_days = taskToRepeat.getRepeatWeeklyDays();

        // update the current task & simultaneously remove repeat config
        taskToRepeat.setRepeatField(0);
        // The finished row is stored as a one-off: repeat field 0, interval 1, use-completion true
        // and no weekdays, so checking it again takes the plain update path.
        taskToRepeat.setRepeatInterval(1);
        taskToRepeat.setRepeatUseCompletion(true);
        taskToRepeat.setRepeatWeeklyDays("");
        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        String where = "t_id= ?";
        String[] selectionArgs = new String[]{taskToRepeat.getId()};
        ContentValues values = ModelCursorTransformer.taskToValues(taskToRepeat);
        // Writes the task with whatever status and completed date the caller set, which is how the
        // completed state reaches the database on the repeat path.
        context.getContentResolver().update(uri, values, where, selectionArgs);

        // date to calculate the next due date from
        long from_date_which_due;
        // The next date counts from the due date only when use-completion is off and a due date
        // exists; otherwise it counts from the completed date, which the check methods set to the
        // local date at UTC midnight.
        if (!repeat_use_completion && taskToRepeat.getDue() != Long.MAX_VALUE)
            from_date_which_due = taskToRepeat.getDue();
        else from_date_which_due = taskToRepeat.getCompleted();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(from_date_which_due);
        // weekly repeat on selected weekdays
        if (repeat_field == Calendar.WEEK_OF_YEAR && !repeat_weekly_days.equals("")) {
            int weekOfCurrentDue = cal.get(Calendar.WEEK_OF_YEAR);
            // Used only to learn the week number of the next repeat period; the date is reset
            // right after.
            cal.add(repeat_field, repeat_interval);
            int weekOfNextDueDate = cal.get(Calendar.WEEK_OF_YEAR);
            // weekly date field
            ArrayList<String> selectedWeeklyDays = new ArrayList<>(Arrays.asList(repeat_weekly_days.split(",")));
            // go back to the start date & step forward day by day
            cal.setTimeInMillis(from_date_which_due);
            while (true)
            {
                // Starts one day after the base date, so that day is never chosen again. With
                // interval 1 and "2,4", a Tuesday base reaches Wednesday of the same week first;
                // from a Thursday the walk passes Friday, Saturday and Sunday and stops at the
                // next Monday.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                // only days in the current or the next repeat week count
                if (cal.get(Calendar.WEEK_OF_YEAR) != weekOfCurrentDue && cal.get(Calendar.WEEK_OF_YEAR) != weekOfNextDueDate)
                    continue;
                if (selectedWeeklyDays.contains(Integer.toString(cal.get(Calendar.DAY_OF_WEEK)))) {
                    break;
                }
            }
            // now due date is the first selected weekday found
        } else cal.add(repeat_field, repeat_interval);
        // set current due date as this due date for future copy
        taskToRepeat.setDue(cal.getTimeInMillis());
        // The due weekday is stored with the due date and read from the UTC calendar.
        taskToRepeat.setDueWeekDay(cal.get(Calendar.DAY_OF_WEEK));

        // The reminder is rebuilt from the new due date with the task's time and days-before
        // settings.
        taskToRepeat.setReminder(EditTaskFragment.calculateReminder(taskToRepeat.getDue(), taskToRepeat.getTime(), taskToRepeat.getReminderDaysBefore()));
        // a missing or past reminder gets a different state than a pending one
        if (taskToRepeat.getReminder() == 0 || taskToRepeat.getReminder() <= System.currentTimeMillis())
            taskToRepeat.setReminderState(2);
        else
            taskToRepeat.setReminderState(0);

        // now update current task for future copy
        taskToRepeat.setRepeatField(repeat_field);
        // The saved repeat settings are put back so the copy keeps repeating.
        taskToRepeat.setRepeatInterval(repeat_interval);
        taskToRepeat.setRepeatUseCompletion(repeat_use_completion);
        taskToRepeat.setRepeatWeeklyDays(repeat_weekly_days);
        // reset fields except due_date which UPDATED HERE
        taskToRepeat.setStatus("needsAction");
        // The copy starts open with no completed date.
        taskToRepeat.setCompleted(Long.MAX_VALUE);

        // The copy gets a new random id, a null googleId and its sync state reset to ADDED, so it
        // is inserted as its own row rather than replacing the finished one.
        taskToRepeat.setId(UUID.randomUUID().toString());
        taskToRepeat.setGoogleId(null);
        taskToRepeat.clearSyncStatus();
        taskToRepeat.setSyncStatus(SyncState.ADDED);

        // position of the copy depends on the position mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pos = prefs.getString("positiondefault", "bot");
        int biz_position;
        // A repeated sub-task keeps its parent and lands 50 after the finished one, e.g.
        // 1610601733 becomes 1610601783; top-level copies use insertTask's bottom or top placement
        // without room for sub-tasks.
        if (taskToRepeat.getParentId() != null) // if is subtask then just next
            biz_position = taskToRepeat.getBizPosition() + 50;
        else if (pos.equals("bot")) {
            //add to bottom
            BizTask latest_task = ProviderQueryWrapper.getLastTask(context, taskToRepeat.getTaskListId());
            int last_position = 536870911;
            if (latest_task != null)
                last_position = latest_task.getBizPosition();
            biz_position = last_position + 10000;
        } else {
            //add to top
            BizTask first_task = ProviderQueryWrapper.getFirstTask(context, taskToRepeat.getTaskListId());
            int first_position = 1610612733;
            if (first_task != null)
                first_position = first_task.getBizPosition();
            biz_position = first_position - 10000;
        }
        taskToRepeat.setBizPosition(biz_position);

        // An insert, not an update: the finished row written above stays and the copy is added
        // beside it; repeatTask itself sends no change notification.
        context.getContentResolver().insert(uri, ModelCursorTransformer.taskToValues(taskToRepeat));
    }

    /**
     * Stores a task whose fields the caller has already changed, marking it MOVED_CLEARED instead
     * of MODIFIED; only the task's own row is written.
     */
    public static void moveTask(final Context context, final BizTask task, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                task.setSyncStatus(SyncState.MOVED_CLEARED);

                // perform database update
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;
                ContentValues values = ModelCursorTransformer.taskToValues(task);
                String where = "t_id= ?";
                String[] selectionArgs = new String[]{task.getId()};
                context.getContentResolver().update(uri, values, where, selectionArgs);

                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Rewrites the task row from the object, then re-parents to the task each child of parentId
     * whose biz_position is greater than the task's.
     */
    public static void moveTaskLeft(final Context context, final BizTask task, final String parentId, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                task.setSyncStatus(SyncState.MOVED_CLEARED);

                // perform database update
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;

                ContentValues values = ModelCursorTransformer.taskToValues(task);
                String where = "t_id= ?";
                String[] selectionArgs = new String[]{task.getId()};

                // following siblings of the former parent become children of the task
                ContentValues children_values = new ContentValues();
                children_values.put("moved_flag", 1);
                children_values.put("updated", task.getUpdated());
                children_values.put("parent", task.getId());
                String children_where = "parent=? AND biz_position>?";
                // Example: with children of parentId at 2000 and 3000 and the task at 1500, both
                // get the task as parent, while one at 1000 stays.
                String[] children_args = new String[]{parentId, Integer.toString(task.getBizPosition())};

                // The task row is written first, then its new children; both carry the same
                // updated time.
                context.getContentResolver().update(uri, values, where, selectionArgs);
                context.getContentResolver().update(uri, children_values, children_where, children_args);

                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Rewrites the task row from the object and hands all of its direct children over to parentId,
     * so the task keeps no direct children.
     */
    public static void moveTaskRight(final Context context, final BizTask task, final String parentId, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                task.setSyncStatus(SyncState.MOVED_CLEARED);

                // perform database update
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;

                ContentValues values = ModelCursorTransformer.taskToValues(task);
                String where = "t_id= ?";
                String[] selectionArgs_current = new String[]{task.getId()};

                // children of the task move to the new parent
                ContentValues children_values = new ContentValues();
                children_values.put("moved_flag", 1);
                children_values.put("updated", task.getUpdated());
                children_values.put("parent", parentId);
                String children_where = "parent=?";
                String[] children_args = new String[]{task.getId()};

                context.getContentResolver().update(uri, values, where, selectionArgs_current);
                context.getContentResolver().update(uri, children_values, children_where, children_args);

                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Soft-deletes a task: the row stays, with deleted set and sync state DELETED, the task is
     * detached from any parent, and its direct children are re-parented. sync false skips the sync
     * request.
     */
    public static void moveToTrash(final Context context, final BizTask task, final boolean notify, final boolean sync) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                task.setSyncStatus(SyncState.DELETED);

                task.setDeleted(true);
                if (task.getParentId() != null)
                    task.setParentId(null);

                // perform database update
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;

                ContentValues values = ModelCursorTransformer.taskToValues(task);
                String where = "t_id= ?";
                String[] selectionArgs = new String[]{task.getId()};

                // detach the children of the task
                ContentValues child_values = new ContentValues();
                child_values.put("updated", task.getUpdated());
                // parentId was cleared just above, so this is always null and the children become
                // top-level tasks rather than going into the trash.
                child_values.put("parent", task.getParentId());
                child_values.put("moved_flag", 1);
                String child_where = "parent=?";
                String[] child_args = new String[]{task.getId()};

                context.getContentResolver().update(uri, values, where, selectionArgs);
                context.getContentResolver().update(uri, child_values, child_where, child_args);

                if (notify)
                    context.getContentResolver().notifyChange(uri, null, false);

                if (sync)
                    SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Tasks whose sync state is below DELETED lose their row at once; others are rewritten with
     * deleted cleared and their sync state unchanged. No sync is requested on either path.
     */
    public static void deleteFromTrash(final Context context, final BizTask task, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Uri uri;
                if (task.getSyncStatus() < SyncState.DELETED) {
                    uri = TaskContentProvider.TASK_CONTENT_URI;
                    String where = "t_id= ?";
                    String[] selectionArgs = new String[]{task.getId()};

                    context.getContentResolver().delete(uri, where, selectionArgs);
                } else {
                    task.setDeleted(false);

                    uri = TaskContentProvider.TASK_CONTENT_URI;

                    ContentValues values = ModelCursorTransformer.taskToValues(task);
                    String where = "t_id= ?";
                    String[] selectionArgs = new String[]{task.getId()};

                    context.getContentResolver().update(uri, values, where, selectionArgs);
                }

                if (notify)
                    context.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
            }
        }).start();
    }

    public static void restoreFromTrash(final Context context, final BizTask task, final boolean notify, final boolean sync) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Puts the restored task after the list's last task: with none, 0 + 10000 gives
                // 10000; above 2000000000 the step drops to 1000, so 2000005000 becomes 2000006000
                // and the value grows more slowly toward Integer.MAX_VALUE.
                int step = 10000;
                BizTask latest_task = ProviderQueryWrapper.getLastTask(context, task.getTaskListId());
                int last_position = 0;
                if (latest_task != null)
                    last_position = latest_task.getBizPosition();
                if (last_position > 2000000000) // smaller step near the upper limit
                    step = 1000;
                int biz_position = last_position + step;
                // restored task is placed after the last task of its list
                task.setBizPosition(biz_position);

                Uri uri;
                // A sync state below DELETED takes the ADDED path with googleId cleared, so the
                // task is stored as a new one; otherwise the state is reset by the test below.
                if (task.getSyncStatus() < SyncState.DELETED) {
                    task.setDeleted(false);
                    task.setSyncStatus(SyncState.ADDED);
                    task.setGoogleId(null);

                    uri = TaskContentProvider.TASK_CONTENT_URI;

                    ContentValues values = ModelCursorTransformer.taskToValues(task);
                    String where = "t_id= ?";
                    String[] selectionArgs = new String[]{task.getId()};

                    context.getContentResolver().update(uri, values, where, selectionArgs);
                } else {
                    task.setDeleted(false);

                    // States of 12 or more are reset to ADDED; lower ones are cleared and then
                    // given MODIFIED and MOVED_CLEARED, in that order.
                    if (task.getSyncStatus() >= 12) {
                        task.clearSyncStatus();
                        task.setSyncStatus(SyncState.ADDED);
                    } else {
                        task.clearSyncStatus();

                        task.setSyncStatus(SyncState.MODIFIED);
                        task.setSyncStatus(SyncState.MOVED_CLEARED);
                    }

                    uri = TaskContentProvider.TASK_CONTENT_URI;

                    ContentValues values = ModelCursorTransformer.taskToValues(task);
                    String where = "t_id= ?";
                    String[] selectionArgs = new String[]{task.getId()};

                    context.getContentResolver().update(uri, values, where, selectionArgs);
                }

                if (notify)
                    context.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);

                if (sync)
                    SyncUtil.requestAutomaticSync(context, task.getAccountId());
            }
        }).start();
    }

    /**
     * Moves a task and its sub-tasks to another list by flagging the old rows and inserting fresh
     * copies through insertTask.
     */
    public static void changeListOfTask(final Context context, final BizTask task, final BizTask[] subtasks, final String oldGoogleId, final String oldAccountId, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                long currentTime = System.currentTimeMillis();

                if (currentTime <= task.getUpdated())
                    task.setUpdated(task.getUpdated() + 1);
                else task.setUpdated(currentTime);

                // flag the task and its sub-tasks in the old list as deleted
                Uri uri = TaskContentProvider.TASK_CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put("deleted_flag", 1);
                values.put("updated", task.getUpdated());
                String where = "(t_id= ? OR parent= ?)";
                String[] selectionArgs = new String[]{task.getId(), task.getId()};

                // The old task and its direct children that are not in the trash get deleted_flag
                // 1 and the new updated time, and a sync of oldAccountId is requested at once,
                // since the new rows may belong to another account.
                context.getContentResolver().update(uri, values, where + " AND deleted= 0", selectionArgs);
                SyncUtil.requestAutomaticSync(context, oldAccountId);

                // set current values in "task[s]" for insertTask()
                task.clearSyncStatus();

                // New random ids and null googleIds keep the moved task and sub-tasks from sharing
                // a t_id with the flagged rows.
                task.setId(UUID.randomUUID().toString());
                task.setGoogleId(null);

                // The loop dereferences subtasks, so unlike insertTask this method needs a
                // non-null array, even if empty.
                for (BizTask subtask : subtasks) {
                    subtask.clearSyncStatus();

                    subtask.setId(UUID.randomUUID().toString());
                    subtask.setUpdated(task.getUpdated());
                    subtask.setListColor(task.getListColor());
                    subtask.setGoogleId(null);
                }
                // insertTask starts its own thread, so this thread ends before the new rows are
                // written; insertTask then assigns new positions and copies the task's list,
                // account and color into the sub-tasks.
                insertTask(context, task, subtasks, notify);
            }
        }).start();
    }

    /**
     * Spreads a list's tasks evenly over a range of 1073741822 above 536870911, in cursor order:
     * with 4 tasks the step is 268435455 and the positions become 805306366, 1073741821,
     * 1342177276 and 1610612731. An empty cursor never enters the loop, so the division never sees
     * a count of 0. Runs on the caller's thread.
     */
    static void recalculateBizPositionOfTasks(ContentResolver resolver, String listId) {
        int step = 1073741822;

        Cursor tasks = ProviderQueryWrapper.getTasksByListCursor(resolver, listId);
        if (tasks != null) {
            tasks.moveToFirst();
            int count = tasks.getCount();
            // recalculate all position & store it in bizposition
            int i = 536870911;
            while (!tasks.isAfterLast()) {
                // spread the tasks evenly over the range
                i += step / count;
                String taskId = tasks.getString(tasks.getColumnIndex("t_id"));
                ContentValues sub_values = new ContentValues();
                sub_values.put("biz_position", i);
                String where = "t_id= ?";
                String[] selectionArgs = new String[]{taskId};
                resolver.update(TaskContentProvider.TASK_CONTENT_URI, sub_values, where, selectionArgs);
                tasks.moveToNext();
            }
            tasks.close();
        }
        // Observers are notified even if the cursor was null and nothing changed.
        resolver.notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
    }

    /**
     * Recomputes list_count for each task list whose deleted_flag is 0, counting the rows
     * getTasksByListCursorToCountTasks returns and writing that number into the list's row.
     * Returns quietly on a null context, resolver or list cursor; runs on the caller's thread.
     */
    public static void countTasksOfTasklists(Context context) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        String[] columns = new String[]{"tl_id", "ownerAccount", "deleted_flag"};
        String selection = "deleted_flag= 0";
        Cursor tasklist_cursor = ProviderQueryWrapper.getAllTasklistsCursor(resolver, columns, selection, null);
        if (tasklist_cursor == null)
            return;

        tasklist_cursor.moveToFirst();

        while (!tasklist_cursor.isAfterLast()) {
            String list_id = tasklist_cursor.getString(tasklist_cursor.getColumnIndex("tl_id"));
            String account_id = tasklist_cursor.getString(tasklist_cursor.getColumnIndex("ownerAccount"));

            // moveToNext must come before continue, or the loop would stay on the same row
            // forever.
            if (TextUtils.isEmpty(list_id)) {
                tasklist_cursor.moveToNext();
                continue;
            }

            Cursor task_cursor = ProviderQueryWrapper.getTasksByListCursorToCountTasks(resolver, list_id);
            if (task_cursor == null) {
                tasklist_cursor.moveToNext();
                continue;
            }

            int count_tasks = task_cursor.getCount();

            task_cursor.close();

            // The update goes through the account-specific task-list URI, and that URI is notified
            // once per list, so one call can send many notifications.
            Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" + account_id);
            ContentValues values = new ContentValues();
            values.put("tl_id", list_id);
            values.put("list_count", count_tasks);
            resolver.update(uri, values, "tl_id= ?", new String[]{list_id});
            resolver.notifyChange(uri, null, false);

            tasklist_cursor.moveToNext();
        }

        tasklist_cursor.close();
    }

    /**
     * Lets callers refresh task observers without writing anything.
     */
    public static void notifyChangeTasks(Context context) {
        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        context.getContentResolver().notifyChange(uri, null, false);
    }

    /**
     * Lets callers refresh observers of the base task-list URI without writing anything.
     */
    public static void notifyChangeTasklists(Context context) {
        Uri uri = TaskContentProvider.TASKLIST_CONTENT_URI;
        context.getContentResolver().notifyChange(uri, null, false);
    }
}
