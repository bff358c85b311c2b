/*
 * Writes locations, task lists and tasks through the task content provider and computes ordering
 * positions for tasks. Each write turns a model into ContentValues, sends it to the resolver under
 * the matching URI and then, always or when asked, notifies observers of that URI. Several methods
 * change the passed object first (new ids, color, cleared sync state, resolved parent), so callers
 * see those values afterwards. Position and parent lookups walk the task tree with recursive
 * queries.
 */
package com.welmerel.biztasks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.biztasks.colorpicker.ColorPicker;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.Location;

import java.util.Random;
import java.util.UUID;

public class ProviderSyncWrapper {

    private ProviderSyncWrapper() {}


    /**
     * Returns the locations URI that was written to, not a URI for the new row; the provider sends
     * no change notice for locations, so the notifyChange here is what tells observers.
     */
    public static Uri insertLocation(Context context, Location location) {
        Uri uri = Uri.parse(TaskContentProvider.LOCATION_CONTENT_URI + "/");
        ContentValues cv = ModelCursorTransformer.locationToValues(location);

        context.getContentResolver().insert(uri, cv);
        context.getContentResolver().notifyChange(uri, null, false);

        return uri;


    }

    /*
     * Inserting a tasklist. The tasklist gets a random holo color and a new id.
     */
    public static Uri insertTasklist(Context context, BizTaskList taskList) {
        // The color (one of the first six holo colors) and a fresh UUID are set on the caller's
        // object before it is turned into values.
        taskList.setColor(ColorPicker.getHoloColors(context)[new Random().nextInt(6)]);
        taskList.setId(UUID.randomUUID().toString());

        Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" +
                            taskList.getOwnerAccount());
        ContentValues cv = ModelCursorTransformer.tasklistToValues(taskList);

        context.getContentResolver().insert(uri, cv);
        context.getContentResolver().notifyChange(uri, null, false);

        return uri;
    }


    /**
     * Updates every row whose tl_id equals tasklistId, returns that count and always notifies
     * observers.
     */
    public static int updateTasklist(Context context, BizTaskList taskList, String tasklistId) {
        Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" +
                            taskList.getOwnerAccount());
        ContentValues cv = ModelCursorTransformer.tasklistToValues(taskList);

        String selection = "tl_id= ?";
        String[] selectionArgs = {tasklistId};

        int updates = context.getContentResolver().update(uri, cv, selection, selectionArgs);

        context.getContentResolver().notifyChange(uri, null, false);

        return updates;
    }


    /**
     * Builds the values by hand so the flag columns come from the packed sync status; because
     * tl_id is among the values while rows are matched by id, a row can be given the list's
     * current id.
     */
    public static int updateGoogleTasklist(Context context, BizTaskList taskList,
                                           String id, boolean forceUpdate) {
        Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI + "/" +
                            taskList.getOwnerAccount());
        ContentValues cv = new ContentValues();
        cv.put("tl_id", taskList.getId());
        cv.put("title", taskList.getTitle());
        cv.put("updated", taskList.getUpdated());
        cv.put("ownerAccount", taskList.getOwnerAccount());
        // Each flag is one bit of the sync status: bit 0 updated, bit 1 cleared, bit 2 created,
        // bit 3 deleted. Status 5 (binary 0101) stores updated 1, cleared 0, created 1, deleted 0.
        cv.put("updated_flag", taskList.getSyncStatus()%2);
        cv.put("cleared_flag", (taskList.getSyncStatus() >> 1)%2);
        cv.put("created_flag", (taskList.getSyncStatus() >> 2)%2);
        cv.put("deleted_flag", (taskList.getSyncStatus() >> 3)%2);
        cv.put("default_tasklist", taskList.isDefaultTasklist() ? 1 : 0);
        cv.put("google_id", taskList.getGoogleId());

        String selection = "tl_id= ?";
        String[] selectionArgs = {id};

        int updates = context.getContentResolver().update(uri, cv, selection, selectionArgs);

        // Observers are told of the change only when forceUpdate is set.
        if (forceUpdate) {
            context.getContentResolver().notifyChange(uri, null, false);
        }

        return updates;
    }


    /*
     * Deleting a tasklist.
     * Attention: Also deletes all tasks that have the tasklist as their owner.
     */
    public static int deleteTasklist(Context context, BizTaskList taskList) {
        // Returns only the number of tasklist rows removed; the tasks deleted afterwards are not
        // counted.
        Uri uri = Uri.parse(TaskContentProvider.TASKLIST_CONTENT_URI+"/"+
                            taskList.getOwnerAccount());

        String selection = "tl_id= ?";
        String[] selectionArgs = {taskList.getId()};

        int deletions = context.getContentResolver().delete(uri, selection, selectionArgs);

        // Tasks whose ownerList is the list id are removed through the provider's task branch,
        // which also reschedules reminders, refreshes widgets and queues counting.
        Uri taskUri = TaskContentProvider.TASK_CONTENT_URI;
        selection = "ownerList= ?";
        selectionArgs = new String[] {taskList.getId()};

        context.getContentResolver().delete(taskUri, selection, selectionArgs);
        context.getContentResolver().notifyChange(uri, null, false);

        return deletions;
    }


    /**
     * Keeps taking the last child until a task has none and returns that one; a task without
     * children is returned itself.
     */
    public static BizTask getLastChildTask(Context context, BizTask task) {
        BizTask lastTask = ProviderQueryWrapper.getLastChildTask(context, task);

        if (lastTask != null) {
            return getLastChildTask(context, lastTask);
        }

        return task;
    }


    /**
     * The task above is the previous task, replaced by its deepest last descendant so the position
     * lands after that whole subtree; failing that it is the parent, and with neither the task
     * goes before the list's first task.
     */
    public static int calculateBizPosition(Context context, BizTask task) {
        BizTask afterTask = ProviderQueryWrapper.getPreviousTask_gPos(context, task);
        BizTask beforeTask;

        // If there is no task above this one, then use the parent task as the task above
        if (afterTask == null) {
            if (task.getParentId() != null) {
                Cursor cursor = ProviderQueryWrapper.getTaskCursorById(context,
                        task.getParentId());
                // isFirst is true only when the cursor already sits on its first row, so an empty
                // cursor leaves afterTask null.
                if (cursor.isFirst()) {
                    afterTask = ModelCursorTransformer.cursorToTask(cursor);
                }
                cursor.close();
            }

            // If there is no parent, it's above the first one
            if (afterTask == null) {
                beforeTask = ProviderQueryWrapper.getFirstTask(context, task.getTaskListId());
            }
            // If there is a parent task the task below this one is the parent's next child task.
            else {
                beforeTask = ProviderQueryWrapper.getFirstChildTask(context, afterTask);

                // If there is no next child task, then use the parent's next task.
                if (beforeTask == null) {
                    beforeTask = ProviderQueryWrapper.getNextTask(context, afterTask);
                }
            }

        // If there is a task above the moved task:
        } else {
            afterTask = getLastChildTask(context, afterTask);
            beforeTask = ProviderQueryWrapper.getNextTask(context, afterTask);
        }

        return bizPositionAlgorithm(afterTask, beforeTask);
    }


    /* this method retrieves the parent task of the subtask, that has no parent
     * itself --> this will be the "real" parent task and all subtask and
     *            subsubtasks should be assigned to this task
     */
    public static String getTopLevelParent(Context context, String taskId) {
        if (taskId == null) {
            return null;
        }

        Cursor cursor = ProviderQueryWrapper.getTaskByGoogleId(context, taskId);
        BizTask parent;

        if (cursor.isFirst()) {
            parent = ModelCursorTransformer.cursorToTask(cursor);
            cursor.close();
        } else {
            cursor.close();
            return null;
        }
        if (parent == null) {
            return null;
        }

        return getTopLevelParent(context, parent);
    }


    /**
     * Walks up by local parent id; a task with no parent is its own root. A parent id with no
     * matching row gives null, while a row that converts to null gives the current task's id.
     */
    private static String getTopLevelParent(Context context, BizTask taskDto) {
        if (taskDto.getParentId() == null) {
            return taskDto.getId();
        } else {
            Cursor cursor = ProviderQueryWrapper.getTaskCursorById(context, taskDto.getParentId());
            BizTask parent;

            if (cursor.isFirst()) {
                parent = ModelCursorTransformer.cursorToTask(cursor);
                cursor.close();
            } else {
                cursor.close();
                return null;
            }

            if (parent == null) {
                return taskDto.getId();
            }

            if (parent.getParentId() == null) {
                return parent.getId();
            } else {
                return getTopLevelParent(context, parent);
            }
        }
    }


    /**
     * Returns the midpoint between neighbour positions, using 0 with no task above and
     * Integer.MAX_VALUE with none below. Above 100, below 200 give 100 + 100/2 = 150; no above and
     * below 10 give 5; no neighbours give 1073741823. Integer division makes neighbours 100 and
     * 101 give 100, equal to the task above.
     */
    public static int bizPositionAlgorithm(BizTask aboveTaskDto, BizTask belowTaskDto) {
        int basePosition = 0;
        int addPosition;

        if (aboveTaskDto != null) {
            basePosition = aboveTaskDto.getBizPosition();
        }

        if (belowTaskDto != null) {
            addPosition = belowTaskDto.getBizPosition() - basePosition;
        } else {
            addPosition = Integer.MAX_VALUE - basePosition;
        }

        addPosition = addPosition / 2;

        return addPosition + basePosition;
    }


    /*
     * Inserting a task with a new id. If resolveParent is set, the parent id (a Google id)
     * is replaced by the id of the top-level parent task.
     */
    public static Uri insertTask(Context context, BizTask task, boolean resolveParent) {
        // A null parent id stays null, since getTopLevelParent returns null for it.
        if (resolveParent) {
            task.setParentId(getTopLevelParent(context, task.getParentId()));
        }

        // The caller's task receives the new UUID; the returned URI is the tasks URI, not a row
        // URI.
        task.setId(UUID.randomUUID().toString());

        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        ContentValues cv = ModelCursorTransformer.taskToValues(task);

        context.getContentResolver().insert(uri, cv);
        context.getContentResolver().notifyChange(uri, null, false);

        return uri;
    }


    /**
     * Observers are notified only with forceUpdate, but the provider's task update still
     * reschedules reminders, refreshes widgets and queues counting either way.
     */
    public static int updateTask(Context context, BizTask task, boolean forceUpdate) {
        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        ContentValues cv = ModelCursorTransformer.taskToValues(task);

        String selection = "t_id= ?";
        String[] selectionArgs = {task.getId()};

        int updates = context.getContentResolver().update(uri, cv, selection, selectionArgs);

        if (forceUpdate) {
            context.getContentResolver().notifyChange(uri, null, false);
        }
        return updates;
    }


    public static int clearTaskSyncState(Context context, BizTask task) {
        // The sync status is cleared on the passed task in memory first, then the whole task is
        // written back by t_id.
        task.clearSyncStatus();

        Uri uri = TaskContentProvider.TASK_CONTENT_URI;
        ContentValues cv = ModelCursorTransformer.taskToValues(task);

        String selection = "t_id= ?";
        String[] selectionArgs = {task.getId()};

        int update = context.getContentResolver().update(uri, cv, selection, selectionArgs);
        context.getContentResolver().notifyChange(uri, null, false);

        return update;
    }
}
