/*
 * Recounts tasks per list in the background and stores each count on its list. If the
 * ContentValues given to enqueueWork holds an ownerList id, only that task list is recounted;
 * otherwise all task lists are. In both cases every smart list is then recounted by running its
 * own filter query. Each count is the row count of a task query, written back through
 * ProviderWrapper.
 */
package com.welmerel.biztasks.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;

import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.ui.TaskListFragment;

public class CountService extends JobIntentService {
    private static final String EXTRA_LIST = "extralist";


    /**
     * A null context enqueues nothing. Without an ownerList key, the intent carries no extra.
     */
    public static void enqueueWork(Context pContext, ContentValues pData) {
        if (pContext != null) {
            Intent service = new Intent();
            if (pData != null && pData.containsKey("ownerList")) {
                service.putExtra(EXTRA_LIST, pData.getAsString("ownerList"));
            }
            enqueueWork(pContext, CountService.class, 1001, service);
        }
    }

    @Override
    protected void onHandleWork(Intent pIntent) {
        // The extra may exist yet hold null, because a null ownerList value is still put into the
        // intent; that case also falls through to a full recount.
        if (pIntent.hasExtra(EXTRA_LIST) && pIntent.getStringExtra(EXTRA_LIST) != null) {
            updateTaskList(pIntent.getStringExtra(EXTRA_LIST));
        } else {
            updateAllTaskLists();
        }
        updateAllSmartLists();
    }


    private void updateAllTaskLists() {
        ProviderWrapper.countTasksOfTasklists(this);
    }

    private void updateTaskList(String pListId) {
        Cursor tasklistCursor = ProviderQueryWrapper.getTasklistCursor(this, pListId);
        if(tasklistCursor != null){
            if (tasklistCursor.getCount() > 0) {
                tasklistCursor.moveToFirst();
                final BizTaskList tasklist = ModelCursorTransformer.cursorToTasklist(tasklistCursor);

                // Only this query's row count is used, and it becomes the list's stored count.
                Cursor tasksCursor = ProviderQueryWrapper.getTasksByListCursor(this, 1, TaskListFragment.SORT_DATE, true, tasklist.getId());
                if(tasksCursor != null) {
                    tasklist.setCount(tasksCursor.getCount());
                    ProviderWrapper.updateTasklist(this, tasklist, false, false);
                    tasksCursor.close();
                }
            }
            // Closed even when no row matched, so an unknown id writes nothing and still releases
            // the cursor.
            tasklistCursor.close();
        }

    }

    private void updateAllSmartLists() {
        Cursor smartlistCursor = ProviderQueryWrapper.getAllSmartlistsCursor(this, false);
        if(smartlistCursor != null){
            smartlistCursor.moveToFirst();
            final SmartTaskList[] smartlists = ModelCursorTransformer.cursorToSmartlists(smartlistCursor);

            for (SmartTaskList smartlist : smartlists) {
                // Runs one task query per smart list, filtered by the SQL selection that list
                // stores.
                Cursor tasksCursor = ProviderQueryWrapper.getSmartCursor(this, smartlist.getFilterSQLSelection(), 1, TaskListFragment.SORT_DATE, true);

                if(tasksCursor != null) {
                    smartlist.setCount(tasksCursor.getCount());

                    ProviderWrapper.updateSmartlist(this, smartlist, false);
                    tasksCursor.close();
                }
            }
            smartlistCursor.close();
        }

    }

}
