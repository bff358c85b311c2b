/*
 * Builds and runs queries against the app's content provider for tasks, tasklists, smartlists,
 * locations and accounts. Its methods come in three shapes. Some run a query at once, turn one row
 * into a BizTask with ModelCursorTransformer and close the cursor. Some return an open Cursor that
 * the caller must close, often already moved to its first row. Others return a CursorLoader that
 * runs the same kind of query later. The only shared state is the constant selection and sort
 * strings, and getTasksSortString maps a sort code to one of them for the list, search and smart
 * queries.
 */
package com.welmerel.biztasks.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.ui.TaskListFragment;

import javax.annotation.Nullable;

/**
 * Holds only static methods and constants; the private constructor keeps it from being
 * instantiated.
 */
public class ProviderQueryWrapper {

    /**
     * Manual order: every neighbour, first/last and child lookup below sorts by biz_position, so
     * moveToFirst and moveToLast on those cursors give the lowest and highest position.
     */
    static final String SORT_ORDER_TASK_USER = "biz_position ASC";
    /**
     * Earliest due date first, then earliest time; ties go to higher priority, then to title
     * compared with SQLite's case-insensitive NOCASE collation.
     */
    static final String SORT_ORDER_TASK_DATE = "due ASC, time ASC, priority DESC, title COLLATE NOCASE ASC";
    /**
     * Reverses only the due and time keys; the priority and title tie-breakers keep the same
     * direction as the forward date sort.
     */
    static final String SORT_ORDER_TASK_DATE_REVERSED = "due DESC, time DESC, priority DESC, title COLLATE NOCASE ASC";
    static final String SORT_ORDER_TASK_ALPHABETIC = "title COLLATE NOCASE ASC";
    /**
     * Highest priority first; tasks with equal priority fall back to the date order and then to
     * title.
     */
    static final String SORT_ORDER_TASK_PRIORITY = "priority DESC, due ASC, time ASC, title COLLATE NOCASE ASC";
    /**
     * Most recently updated first; used for the deleted-task views, where the caller's sort code
     * is not applied.
     */
    static final String SORT_ORDER_TASK_UPDATED = "updated DESC";
    /**
     * Groups tasklists by owning account, then orders each group by title.
     */
    static final String SORT_ORDER_TASKLIST = "ownerAccount ASC, title ASC";
    static final String SORT_ORDER_SMARTLIST = "title ASC";
    static final String SORT_ORDER_ACCOUNT = "type ASC, title ASC";

    /**
     * Public filter for live tasks: a row is hidden if either deleted or deleted_flag is set, so
     * both must be 0.
     */
    public static final String SELECTION_TASK = "deleted= 0 AND deleted_flag= 0";
    private static final String SELECTION_TASK_TRASH = "deleted= 1";
    /**
     * Matches a task carrying any of the four pending-change flags; a row with none of them set is
     * left out.
     */
    private static final String SELECTION_TASK_SYNC = "(updated_flag= 1 OR moved_flag= 1 OR created_flag= 1 OR deleted_flag= 1)";
    private static final String SELECTION_TASKLIST = "deleted_flag= 0";
    private static final String SELECTION_TASKLIST_ACCOUNT = "ownerAccount=? AND deleted_flag= 0";
    private static final String SELECTION_TASKLIST_FAV = "favorite=1 AND deleted_flag= 0";
    private static final String SELECTION_TASKLIST_NOFAV_ACCOUNT = "favorite=0 AND ownerAccount=? AND deleted_flag= 0";
    /**
     * Same idea as the task sync filter, but tasklists use cleared_flag where tasks use
     * moved_flag.
     */
    private static final String SELECTION_TASKLIST_SYNC = "(updated_flag= 1 OR cleared_flag= 1 OR created_flag= 1 OR deleted_flag= 1)";

    private ProviderQueryWrapper() {

    }

    /**
     * Maps a sort code from TaskListFragment to an ORDER BY clause. Any code that matches none of
     * the four compared constants falls back to the manual biz_position order, so an unknown value
     * still gives a valid sort.
     */
    public static String getTasksSortString(int sortType) {
        String order_by = SORT_ORDER_TASK_USER;
        if (sortType == TaskListFragment.SORT_DATE) {
            order_by = SORT_ORDER_TASK_DATE;
        } else if (sortType == TaskListFragment.SORT_DATE_REVERSED) {
            order_by = SORT_ORDER_TASK_DATE_REVERSED;
        } else if (sortType == TaskListFragment.SORT_ALPHABETIC) {
            order_by = SORT_ORDER_TASK_ALPHABETIC;
        } else if (sortType == TaskListFragment.SORT_PRIORITY) {
            order_by = SORT_ORDER_TASK_PRIORITY;
        }
        return order_by;
    }

    /**
     * Finds the live task just before the given one in the same list by biz_position, across all
     * parents. Rows with a smaller biz_position are sorted ascending and the last one is taken,
     * e.g. positions 1, 3, 5 with the task at 5 give rows 1 and 3, and 3 is returned. Returns null
     * when no row is earlier or the query gives no cursor; the given task object itself is not
     * changed.
     */
    public static BizTask getPreviousTask_bizPos(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        // The position is bound as a string; the list id restricts the search to the task's own
        // list, and the deleted checks skip tasks that are gone or marked for removal.
        String selection = "biz_position<? AND ownerList=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                Integer.toString(task.getBizPosition()),
                task.getTaskListId()
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            // moveToLast picks the largest biz_position below the task's, which is its immediate
            // predecessor in manual order.
            if(cTask.moveToLast()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Finds an earlier sibling under the same parent by the position column rather than
     * biz_position. Only rows with a smaller position that share the parent, or that are also
     * top-level, are kept. The result is the last of them by biz_position, since the sort still
     * uses the manual order. Returns null when none match.
     */
    public static BizTask getPreviousTask_gPos(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        // A top-level task has no parent id, so the query must use IS null; "parent =?" with a
        // null value would match nothing.
        if(task.getParentId() == null) {
            selection = "position<? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent IS null";
            selectionArgs = new String[]{
                    task.getPosition(),
                    task.getTaskListId()
            };
        } else {
            selection = "position<? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent =?";
            selectionArgs = new String[]{
                    task.getPosition(),
                    task.getTaskListId(),
                    task.getParentId()
            };
        }
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            if(cTask.moveToLast()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Same sibling-scoped search as the position variant, but both the filter and the sort use
     * biz_position. Among the rows sharing the task's parent (or also top-level), the one with the
     * greatest biz_position below the task's is returned, or null.
     */
    public static BizTask getPreviousTask_bizPos_gstyle(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        // Top-level tasks need IS null here for the same reason: a bound null never compares equal
        // in SQL.
        if(task.getParentId() == null) {
            selection = "biz_position<? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent IS null";
            selectionArgs = new String[]{
                    Integer.toString(task.getBizPosition()),
                    task.getTaskListId()
            };
        } else {
            selection = "biz_position<? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent =?";
            selectionArgs = new String[]{
                    Integer.toString(task.getBizPosition()),
                    task.getTaskListId(),
                    task.getParentId()
            };
        }
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            if(cTask.moveToLast()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Looks up a single task by t_id. A null id returns null without touching the provider. With
     * no sort order given, moveToFirst takes whichever matching row the provider returns first;
     * deleted rows are not excluded. The cursor is closed before returning.
     */
    @Nullable
    public static BizTask getTaskById(Context context, @Nullable String taskId) {
        BizTask task = null;
        if(taskId != null) {
            String selection = "t_id=?";
            String[] selectionArgs = new String[]{
                    taskId
            };
            Cursor cTask = context.getContentResolver().query(
                    TaskContentProvider.TASK_CONTENT_URI,
                    ITaskTable.COLUMNS,
                    selection,
                    selectionArgs,
                    null
            );
            if(cTask != null) {
                if(cTask.moveToFirst()) {
                    task = ModelCursorTransformer.cursorToTask(cTask);
                }
                cTask.close();
            }
        }
        return task;
    }

    /**
     * Finds the live task right after the given one in its list by biz_position, ignoring parents.
     * Rows with a larger position are sorted ascending and the first is taken: positions 1, 3, 5
     * with the task at 3 give 5. Returns null at the end of the list or when the query gives no
     * cursor.
     */
    public static BizTask getNextTask(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        selection = "biz_position>? AND ownerList=? AND deleted= 0 AND deleted_flag= 0";
        selectionArgs = new String[]{
                Integer.toString(task.getBizPosition()),
                task.getTaskListId()
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            if(cTask.moveToFirst()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Sibling-scoped counterpart of getNextTask: filters on position greater than the task's and
     * on the same parent, or on parent IS null for a top-level task. The first row in biz_position
     * order is returned, or null when none match.
     */
    public static BizTask getNextTask_gstyle(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        // A null parent id selects the IS null form, since binding null to "parent =?" would match
        // no rows.
        if(task.getParentId() == null) {
            selection = "position>? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent IS null";
            selectionArgs = new String[]{
                    task.getPosition(),
                    task.getTaskListId()
            };
        } else {
            selection = "position>? AND ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent =?";
            selectionArgs = new String[]{
                    task.getPosition(),
                    task.getTaskListId(),
                    task.getParentId()
            };
        }
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            if(cTask.moveToFirst()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        }
        else {
            task = null;
        }
        return task;
    }

    /**
     * Returns the live child of the given task, within the same list, with the highest
     * biz_position, using the task's own id as the parent value. Returns null when the task has no
     * live children.
     */
    public static BizTask getLastChildTask(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        selection = "ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent=?";
        selectionArgs = new String[]{
                task.getTaskListId(),
                task.getId()
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            // moveToLast on the ascending order yields the child that sits lowest in manual order.
            if(cTask.moveToLast()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Returns the child with the lowest biz_position, found the same way as getLastChildTask but
     * reading the first row. A task with no live children gives null.
     */
    public static BizTask getFirstChildTask(Context context, BizTask task) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection;
        String[] selectionArgs;
        selection = "ownerList=? AND deleted= 0 AND deleted_flag= 0 AND parent=?";
        selectionArgs = new String[]{
                task.getTaskListId(),
                task.getId()
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        if(cTask != null) {
            if(cTask.moveToFirst()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Returns the live task with the highest biz_position in the list, whatever its parent, or
     * null for an empty list or a missing cursor.
     */
    public static BizTask getLastTask(Context context, String tasklistId) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection = "ownerList=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                tasklistId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        BizTask task;
        if(cTask != null) {
            if(cTask.moveToLast()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Returns the live task with the lowest biz_position in the list, or null when the list has
     * none.
     */
    public static BizTask getFirstTask(Context context, String tasklistId) {
        String sortOrder = SORT_ORDER_TASK_USER;
        String selection = "ownerList=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                tasklistId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
        BizTask task;
        if(cTask != null) {
            if(cTask.moveToFirst()) {
                task = ModelCursorTransformer.cursorToTask(cTask);
            } else {
                task = null;
            }
            cTask.close();
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Returns the account's tasklists that carry any pending-change flag, including rows marked
     * deleted through deleted_flag, since the sync filter checks that flag too. The caller owns
     * and must close the cursor.
     */
    public static Cursor getAllNotSyncedTasklistsCursor(Context context, String account) {
        String[] selectionArgs = new String[]{
                account
        };
        Cursor cTasklist = context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                "ownerAccount= ? AND " + SELECTION_TASKLIST_SYNC,
                selectionArgs,
                null
        );
        if(cTasklist != null) {
            // The result of moveToFirst is ignored, so an empty result still comes back as a
            // cursor with no current row; callers should check the count.
            cTasklist.moveToFirst();
        }
        return cTasklist;
    }

    /**
     * Returns every tasklist whose deleted_flag is 0, unsorted and not moved to a row; the caller
     * closes it.
     */
    public static Cursor getAllTasklists(Context context) {
        return context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST,
                null,
                null
        );
    }

    /**
     * Unlike the loader versions, this matches on ownerAccount alone, so tasklists with
     * deleted_flag set are included.
     */
    public static Cursor getAllTasklistsOfAccountCursor(Context context, String account) {
        String[] selectionArgs = new String[]{
                account
        };
        Cursor cTasklist = context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                "ownerAccount= ?",
                selectionArgs,
                null
        );
        if(cTasklist != null) {
            cTasklist.moveToFirst();
        }
        return cTasklist;
    }

    /**
     * Looks up a tasklist by tl_id and leaves the cursor on that row if found; the caller must
     * close it.
     */
    public static Cursor getTasklistCursor(Context context, String id) {
        String selection = "tl_id=?";
        String[] selectionArgs = new String[]{
                id
        };
        Cursor cTasklist = context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        if(cTasklist != null) {
            cTasklist.moveToFirst();
        }
        return cTasklist;
    }

    /**
     * Same lookup as getTasklistCursor, keyed on the google_id column instead of tl_id.
     */
    public static Cursor getTasklistCursor_byGoogleId(Context context, String googleId) {
        String selection = "google_id=?";
        String[] selectionArgs = new String[]{
                googleId
        };
        Cursor cTasklist = context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        if(cTasklist != null) {
            cTasklist.moveToFirst();
        }
        return cTasklist;
    }

    /**
     * Reads the google_id of one tasklist and closes the cursor itself. Returns null when there is
     * no matching row or no cursor; a row whose google_id is NULL also yields null.
     */
    public static String getTasklistGoogleId(Context context, String tasklistId) {
        String selection = "tl_id=?";
        String[] selectionArgs = new String[]{
                tasklistId
        };
        Cursor cTasklist = context.getContentResolver().query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        String ret = null;
        if(cTasklist != null) {
            if(cTasklist.moveToFirst()) {
                // The column index is looked up by name, so this depends on ITasklistTable.COLUMNS
                // containing google_id.
                ret = cTasklist.getString(cTasklist.getColumnIndex("google_id"));
            }
            cTasklist.close();
        }
        return ret;
    }

    /**
     * Loader form of the tl_id lookup; the loader runs the query itself and owns the cursor it
     * delivers.
     */
    public static CursorLoader getTasklistCursorLoader(Context context, String tasklistId) {
        String selection = "tl_id=?";
        String[] selectionArgs = new String[]{
                tasklistId
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
    }

    /**
     * Returns the tasks of one list that carry any pending-change flag, in manual order. Deleted
     * rows are included, as the sync filter matches deleted_flag.
     */
    public static Cursor getAllNotSyncedTasksCursor(Context context, String ownerList) {
        String[] selectionArgs = new String[]{
                ownerList
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                "ownerList= ? AND " + SELECTION_TASK_SYNC,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Same sync filter as getAllNotSyncedTasksCursor, but scoped by the task's account column, so
     * it covers every list of that account.
     */
    public static Cursor getAllNotSyncedTasksFromAccountCursor(Context context, String account) {
        String[] selectionArgs = new String[]{
                account
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                "account= ? AND " + SELECTION_TASK_SYNC,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Returns a list's tasks in manual order, moved to the first row. With includeDeleted false,
     * rows with deleted or deleted_flag set are dropped; with true, every row of the list is
     * returned.
     */
    public static Cursor getTasksByListCursor(Context context, String tasklistId, boolean includeDeleted) {
        String selection;
        if(!includeDeleted) {
            selection = "ownerList=? AND deleted= 0 AND deleted_flag= 0";
        } else {
            selection = "ownerList=?";
        }
        String[] selectionArgs = new String[]{
                tasklistId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Returns the cursor for the task with the given t_id, moved to its row if one exists; deleted
     * tasks are not excluded.
     */
    public static Cursor getTaskCursorById(Context context, String taskId) {
        String selection = "t_id=?";
        String[] selectionArgs = new String[]{
                taskId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Cursor version of the google_id lookup for tasks; the caller reads and closes it.
     */
    public static Cursor getTaskByGoogleId(Context context, String googleId) {
        String selection = "google_id=?";
        String[] selectionArgs = new String[]{
                googleId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Returns every row of the location table, with no filter or sort order.
     */
    public static Cursor getAllLocations(Context context) {
        return context.getContentResolver().query(
                TaskContentProvider.LOCATION_CONTENT_URI,
                ILocationTable.COLUMNS,
                null,
                null,
                null
        );
    }

    /**
     * Loader form of getTaskCursorById, with the same t_id filter and no sort order.
     */
    public static CursorLoader getTaskCursorLoader(Context context, String taskId) {
        String selection = "t_id=?";
        String[] selectionArgs = new String[]{
                taskId
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
    }

    /**
     * Returns the live direct children of a task in manual order, across all lists, since only
     * parent is matched.
     */
    public static Cursor getChildTasksOfTask(Context context, String taskId) {
        String selection = "parent=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                taskId
        };
        Cursor cTask = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Loader form of getChildTasksOfTask with the same filter and manual sort.
     */
    public static CursorLoader getChildTasksOfTaskLoader(Context context, String taskId) {
        String selection = "parent=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                taskId
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
    }

    /**
     * Loads every tasklist without deleted_flag, grouped by account and sorted by title.
     */
    public static CursorLoader getAllTasklistsCursorLoader(Context context) {
        return new CursorLoader(
                context,
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST,
                null,
                SORT_ORDER_TASKLIST
        );
    }

    /**
     * Loads only favourite tasklists that are not flagged for deletion, across all accounts.
     */
    public static CursorLoader getFavoriteTasklistsCursorLoader(Context context) {
        return new CursorLoader(
                context,
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST_FAV,
                null,
                SORT_ORDER_TASKLIST
        );
    }

    /**
     * Loads the account's non-favourite tasklists; together with the favourites loader this splits
     * an account's lists into two groups.
     */
    public static CursorLoader getNonFavoriteTasklistsByOwnerCursorLoader(Context context, String account) {
        String[] selectionArgs = new String[]{
                account
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST_NOFAV_ACCOUNT,
                selectionArgs,
                SORT_ORDER_TASKLIST
        );
    }

    /**
     * Loads every tasklist of the account whose deleted_flag is 0, favourite or not.
     */
    public static CursorLoader getTasklistsByOwnerCursorLoader(Context context, String account) {
        String[] selectionArgs = new String[]{
                account
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASKLIST_CONTENT_URI,
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST_ACCOUNT,
                selectionArgs,
                SORT_ORDER_TASKLIST
        );
    }

    /**
     * Builds the loader for a list's task view. When isActive is true it shows live tasks, sorted
     * by the caller's sort code and narrowed by filter: 1 keeps needsAction tasks, 2 keeps
     * completed ones, any other value keeps all. When false it shows the list's deleted tasks,
     * most recently updated first, and both filter and sort are ignored.
     */
    public static CursorLoader getTasksByListCursorLoader(Context context, String tasklistId, int filter, int sort, boolean isActive) {
        String selection;
        String sortOrder;
        if(isActive) {
            sortOrder = getTasksSortString(sort);
            selection = "ownerList= ? AND deleted= 0 AND deleted_flag= 0";
            // The base condition is wrapped in parentheses before the status test is appended, so
            // the status check applies to the whole condition.
            if(filter == 1) {
                selection = "(" + selection + ") AND status='needsAction'";
            } else if(filter == 2) {
                selection = "(" + selection + ") AND status='completed'";
            }
        } else {
            // The deleted view matches only deleted= 1 and does not look at deleted_flag.
            selection = "ownerList= ? AND deleted= 1";
            sortOrder = SORT_ORDER_TASK_UPDATED;
        }
        String[] selectionArgs = new String[]{
                tasklistId
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    /**
     * Searches all live tasks by a title substring, sorted by the given sort code.
     */
    public static CursorLoader getSearchTasksCursorLoader(Context context, int sort, String title) {
        // A null title is treated as empty, making the pattern "%%", which matches every non-null
        // title.
        if(title == null) {
            title = "";
        }
        String selection = "title LIKE ? AND deleted= 0 AND deleted_flag= 0";
        // The text is wrapped in % on both sides, e.g. "milk" becomes "%milk%"; any % or _ in the
        // text also acts as a LIKE wildcard.
        String[] selectionArgs = new String[]{
                '%' + title + '%'
        };
        String sortOrder = getTasksSortString(sort);
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    /**
     * Convenience form that passes the standard tasklist columns, the deleted_flag filter and the
     * account/title order to the ContentResolver overload.
     */
    public static Cursor getAllTasklistsCursor(Context context) {
        return getAllTasklistsCursor(
                context.getContentResolver(),
                ITasklistTable.COLUMNS,
                SELECTION_TASKLIST,
                SORT_ORDER_TASKLIST
        );
    }
    /**
     * Runs the tasklist query with no selection arguments, so any selection passed in must not
     * contain ? placeholders.
     */
    public static Cursor getAllTasklistsCursor(ContentResolver contentResolver, String[] columns, String selection, String sortOrder) {
        return contentResolver.query(
                TaskContentProvider.TASKLIST_CONTENT_URI,
                columns,
                selection,
                null,
                sortOrder
        );
    }

    /**
     * Loads smartlists sorted by title. With hide_if_empty false every row is returned; with true,
     * a list marked hide_when_empty=1 is kept only if list_count is above 0, e.g. a marked list
     * with count 0 is dropped, while any list with hide_when_empty=0 is always kept.
     */
    public static CursorLoader getAllSmartlistsCursorLoader(Context context, boolean hide_if_empty) {
        String selection = null;
        if(hide_if_empty == true) {
            selection = "(hide_when_empty=1 AND list_count>0) OR hide_when_empty=0";
        }
        return new CursorLoader(
                context,
                TaskContentProvider.SMARTLIST_CONTENT_URI,
                ISmartlistTable.COLUMNS,
                selection,
                null,
                SORT_ORDER_SMARTLIST
        );
    }

    /**
     * Cursor version of getAllSmartlistsCursorLoader with the same hide-when-empty filter; the
     * caller closes the cursor.
     */
    public static Cursor getAllSmartlistsCursor(Context context, boolean hide_if_empty) {
        String selection = null;
        if(hide_if_empty == true) {
            selection = "(hide_when_empty=1 AND list_count>0) OR hide_when_empty=0";
        }
        return context.getContentResolver().query(
                TaskContentProvider.SMARTLIST_CONTENT_URI,
                ISmartlistTable.COLUMNS,
                selection,
                null,
                SORT_ORDER_SMARTLIST
        );
    }

    /**
     * Looks up a smartlist by its tl_id column and returns the cursor unmoved.
     */
    public static Cursor getSmartListById(Context context, String smartlistId) {
        String selection = "tl_id=?";
        String[] selectionArgs = {
            smartlistId
        };
        return context.getContentResolver().query(
                TaskContentProvider.SMARTLIST_CONTENT_URI,
                ISmartlistTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_SMARTLIST
        );
    }

    /**
     * Cursor counterpart of the list loader, with a difference: the status filter (1 for
     * needsAction, 2 for completed) and the caller's sort code apply in both modes. In the deleted
     * view it does not switch to the updated order.
     */
    public static Cursor getTasksByListCursor(Context context, int filter, int sort, boolean isActive, String tasklistId) {
        String selection;
        if(isActive) {
            selection = "ownerList= ? AND deleted= 0 AND deleted_flag= 0";
        } else {
            selection = "ownerList= ? AND deleted= 1";
        }
            // The parentheses keep the status condition attached to the whole base selection.
            if(filter == 1) {
                selection = "(" + selection + ") AND status='needsAction'";
            } else if(filter == 2) {
                selection = "(" + selection + ") AND status='completed'";
            }

        String[] selectionArgs = new String[]{
                tasklistId
        };
        return context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                getTasksSortString(sort)
        );
    }

    /**
     * Returns the list's live tasks whose status is needsAction, projecting only five columns so
     * the cursor stays small. No sort order is applied and the cursor is not moved.
     */
    public static Cursor getTasksByListCursorToCountTasks(ContentResolver contentResolver, String tasklistId) {
        String selection = "ownerList= ? AND deleted= 0 AND deleted_flag= 0";
        selection = "(" + selection + ") AND status='needsAction'";

        String[] selectionArgs = new String[]{
                tasklistId
        };
        // Only identification and filter columns are requested; rows from this cursor carry too
        // few columns to become a full BizTask.
        String[] columns = {
                "t_id",
                "ownerList",
                "status",
                "deleted",
                "deleted_flag"
        };
        return contentResolver.query(
                TaskContentProvider.TASK_CONTENT_URI,
                columns,
                selection,
                selectionArgs,
                null
        );
    }

    /**
     * Returns a list's live tasks in manual order with only identification and deletion columns,
     * moved to the first row.
     */
    public static Cursor getTasksByListCursor(ContentResolver contentResolver, String tasklistId) {
        String selection = "ownerList= ? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                tasklistId
        };
        String[] columns = {
                "t_id",
                "ownerList",
                "deleted",
                "deleted_flag"
        };
        Cursor cTask = contentResolver.query(
                TaskContentProvider.TASK_CONTENT_URI,
                columns,
                selection,
                selectionArgs,
                SORT_ORDER_TASK_USER
        );
        if(cTask != null) {
            cTask.moveToFirst();
        }
        return cTask;
    }

    /**
     * Returns live needsAction tasks whose reminder has fallen due, earliest first. With
     * currentTime 1000, reminders of 0, 500 and 1500 give only the 500 row: 0 means none is set,
     * and 1500 is still ahead.
     */
    public static Cursor getUndoneTasksByReminder(Context context, int reminderState, long currentTime) {
        // reminderstate <= ? keeps tasks whose reminder state has not passed the given level; the
        // status is bound as an argument rather than written into the string.
        String selection = "reminder> 0 AND reminder<=? AND reminderstate<= ? AND status=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                Long.toString(currentTime),
                Integer.toString(reminderState),
                "needsAction"
        };
        return context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                "reminder ASC"
        );
    }

    /**
     * Loader form of getUndoneTasksByReminder with identical filter, arguments and reminder order.
     */
    public static CursorLoader getUndoneTasksByReminderLoader(Context context, int reminderState, long currentTime) {
        String selection = "reminder> 0 AND reminder<=? AND reminderstate<= ? AND status=? AND deleted= 0 AND deleted_flag= 0";
        String[] selectionArgs = new String[]{
                Long.toString(currentTime),
                Integer.toString(reminderState),
                "needsAction"
        };
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                "reminder ASC"
        );
    }

    /**
     * Builds the loader for a smartlist's tasks from a caller-supplied selection, bound with no
     * arguments. The deleted condition is appended without wrapping the caller's text, so that
     * selection should be a single condition or already parenthesized for the added terms to cover
     * every row.
     */
    public static CursorLoader getSmartCursorLoader(Context context, String selection, int filter, int sort, boolean isActive) {
        if(isActive) {
            // Active mode keeps live rows; otherwise only rows with deleted= 1 are shown.
            selection = selection + " AND deleted= 0 AND deleted_flag= 0";
        } else {
            selection = selection + " AND deleted= 1";
        }
        // The updated order is the default and is kept for the deleted view; only the active view
        // reads the sort code and applies the status filter.
        String sortOrder = SORT_ORDER_TASK_UPDATED;
        if(isActive) {
            sortOrder = getTasksSortString(sort);
            if (filter == 1) {
                selection = "(" + selection + ") AND status='needsAction'";
            } else if (filter == 2) {
                selection = "(" + selection + ") AND status='completed'";
            }
        }
        return new CursorLoader(
                context,
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                null,
                sortOrder
        );
    }

    /**
     * Cursor version of the smartlist query. Unlike the loader, it applies the status filter and
     * the caller's sort code whether or not isActive is set, and the caller must close the result.
     */
    public static Cursor getSmartCursor(Context context, String selection, int filter, int sort, boolean isActive) {
        if(isActive) {
            selection = selection + " AND deleted= 0 AND deleted_flag= 0";
        } else {
            selection = selection + " AND deleted= 1";
        }
        // Filter 1 keeps needsAction, 2 keeps completed, any other value adds no status condition.
        if (filter == 1) {
            selection = "(" + selection + ") AND status='needsAction'";
        } else if (filter == 2) {
            selection = "(" + selection + ") AND status='completed'";
        }
        String sortOrder = getTasksSortString(sort);
        return context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                null,
                sortOrder
        );
    }

    /**
     * Returns every task of the account, deleted ones included, unsorted and moved to the first
     * row.
     */
    public static Cursor getAllTasksOfAccountCursor(Context context, String account) {
        String selection = "account = ?";
        String[] selectionArgs = new String[]{
                account
        };
        Cursor cTasks = context.getContentResolver().query(
                TaskContentProvider.TASK_CONTENT_URI,
                ITaskTable.COLUMNS,
                selection,
                selectionArgs,
                null
        );
        if(cTasks != null) {
            cTasks.moveToFirst();
        }
        return cTasks;
    }

    /**
     * Returns accounts sorted by type and title. A null or empty type array applies no filter and
     * returns all accounts; otherwise one placeholder is built per type, e.g. three types give
     * "type IN (?,?,?)" with the array bound as arguments.
     */
    public static Cursor getAccounts(Context context, String[] accountTypes) {
        String selection = null;
        String[] selectionArgs = null;
        // The length check also keeps makePlaceholders from being called with 0.
        if(accountTypes != null && accountTypes.length > 0) {
            String placeholders = makePlaceholders(accountTypes.length);
            selection = "type IN (" + placeholders + ")";
            selectionArgs = accountTypes;
        }
        return context.getContentResolver().query(
                TaskContentProvider.ACCOUNT_CONTENT_URI,
                IAccountTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_ACCOUNT
        );
    }

    /**
     * Loader form of getAccounts with the same optional type filter.
     */
    public static CursorLoader getAccountsLoader(Context context, String[] accountTypes) {
        String selection = null;
        String[] selectionArgs = null;
        if(accountTypes != null && accountTypes.length > 0) {
            String placeholders = makePlaceholders(accountTypes.length);
            selection = "type IN (" + placeholders + ")";
            selectionArgs = accountTypes;
        }
        return new CursorLoader(
                context,
                TaskContentProvider.ACCOUNT_CONTENT_URI,
                IAccountTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_ACCOUNT
        );
    }

    /**
     * Looks up an account by its id column; the cursor is returned unmoved.
     */
    public static Cursor getAccount(Context context, String id) {
        String selection = "id=?";
        String[] selectionArgs = new String[]{
                id
        };
        return context.getContentResolver().query(
                TaskContentProvider.ACCOUNT_CONTENT_URI,
                IAccountTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_ACCOUNT
        );
    }

    /**
     * Matches an account by title and numeric type; the type is bound as its decimal string.
     */
    public static Cursor getAccount(Context context, String title, int type) {
        String selection = "title=? AND type=?";
        String[] selectionArgs = new String[]{
                title,
                Integer.toString(type)
        };
        return context.getContentResolver().query(
                TaskContentProvider.ACCOUNT_CONTENT_URI,
                IAccountTable.COLUMNS,
                selection,
                selectionArgs,
                SORT_ORDER_ACCOUNT
        );
    }

    // Helper function for accounts selection query
    private static String makePlaceholders(int len) {
        // Capacity is exactly the output length: len question marks plus len - 1 commas, e.g. 3
        // gives "?,?,?" of 5 chars. len must be at least 1, because 0 would give a negative
        // capacity and throw.
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        // The first ? is written before the loop, so each later one brings its own leading comma
        // and no trailing comma is left.
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
