package com.welmerel.biztasks.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderSyncWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.ArrayList;
import java.util.List;

/**
 * The following class implements generic sync operations
 */
class TaskSyncHelper {

    private static final String LOG_TAG = "LOGGA2";

    protected String mAccountName;
    protected Tasks mService;
    protected Context mContext;
    /**
     * Queue of lists awaiting a tasklist batch response. Both callbacks consume index 0, so
     * entries must be appended in the same order the requests are queued. Every response consumes
     * its entry, a failed or empty one included.
     */
    protected List<BizTaskList> mCallbackTasklists = new ArrayList<>();

    protected JsonBatchCallback<TaskList> mCallbackTasklist_InsertUpdate;
    protected JsonBatchCallback<Void> mCallbackTasklist_Delete;

    /**
     * The callbacks are built once per helper and share mCallbackTasklists with it.
     */
    protected TaskSyncHelper(Context context) {
        mContext = context;
        initTaskListsJsonBatchCallbacks();
    }

    private void initTaskListsJsonBatchCallbacks() {
        mCallbackTasklist_InsertUpdate = new JsonBatchCallback<TaskList>() {
            @Override
            public void onSuccess(TaskList taskList, HttpHeaders responseHeaders) {
                // A null body writes nothing, but still consumes its entry.
                if (mCallbackTasklists.size() > 0) {
                    if (taskList != null) {
                        updateDBTasklist(taskList, mCallbackTasklists.get(0));
                    }
                    mCallbackTasklists.remove(0);
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                log("BatchRequest Failure: " + e.getMessage());
                if (mCallbackTasklists.size() > 0) {
                    mCallbackTasklists.remove(0);
                }
            }
        };

        mCallbackTasklist_Delete = new JsonBatchCallback<Void>() {
            @Override
            public void onSuccess(Void v, HttpHeaders responseHeaders) {
                if (mCallbackTasklists.size() > 0) {
                    ProviderSyncWrapper.deleteTasklist(mContext, mCallbackTasklists.get(0));
                    mCallbackTasklists.remove(0);
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                log("BatchRequest Failure: " + e.getMessage());
                if (mCallbackTasklists.size() > 0) {
                    mCallbackTasklists.remove(0);
                }
            }
        };
    }

    protected void log(String message) {
        Log.d(LOG_TAG, message);
    }


    //################################# -------------- Tasklist helper methods --------------------- #################################

    //this method is called when we receive the returned tasklist from google after inserting/updating
    protected void updateDBTasklist(TaskList taskList, BizTaskList bizTaskList) {

        // check if in the meantime we did change an entry on the device
        boolean titleChanged = false;
        BizTaskList checkList;
        // Re-read the stored list to catch edits made on the device while the request was in
        // flight.
        Cursor cursor = ProviderQueryWrapper.getTasklistCursor(
                mContext, bizTaskList.getId());
        if (cursor.moveToFirst()) {
            checkList = ModelCursorTransformer.cursorToTasklist(cursor);
        } else {
            checkList = null;
        }
        cursor.close();

        // If the list no longer exists locally, nothing is written.
        if (checkList != null) {
            // check if task was changed, if yes keep data for next sync
            if (bizTaskList.getUpdated() < checkList.getUpdated()) {
                // The stored row holds the newer edit, so it is the one written back.
                bizTaskList = checkList;
                if (bizTaskList.getGoogleId() == null
                        || bizTaskList.getGoogleId() != null
                        && !bizTaskList.getGoogleId().equals(taskList.getId())) {
                    bizTaskList.setGoogleId(taskList.getId());
                    int syncStatus = checkList.getSyncStatus();
                    // Clears bit 4, the added bit. A stored status of 5 becomes 1, leaving only
                    // the edited bit.
                    syncStatus &= ~SyncState.ADDED;
                    bizTaskList.clearSyncStatus();
                    bizTaskList.setSyncStatus(syncStatus);
                    long updated;
                    if (taskList.getUpdated() != null) {
                        // One past the server time, so the local copy still counts as newer
                        // (server 1000 gives 1001). With no server time, Long.MAX_VALUE makes the
                        // local copy always newer.
                        updated = taskList.getUpdated().getValue() + 1;
                    } else {
                        updated = Long.MAX_VALUE;
                    }
                    bizTaskList.setUpdated(updated);
                }
            } else {
                // The title is compared only on this path, where the server copy replaces the
                // local one.
                titleChanged = !bizTaskList.getTitle().equals(taskList.getTitle());
                bizTaskList.setGoogleTaskList(taskList);
                bizTaskList.clearSyncStatus();
            }

            ProviderSyncWrapper.updateGoogleTasklist(mContext, bizTaskList, bizTaskList.getId(), titleChanged);
        }
    }

    //################################# -------------- Tasks helper methods --------------------- #################################
    //this method is called when we receive the returned task from google after inserting/updating
    protected void updateDBTask(Task task, BizTask bizTask, boolean isSyncby_Position, boolean wasUpdate) {

        bizTask.getPosition();
        // Stays true unless a newer local edit is kept below.
        boolean underProgress = true;
        if (wasUpdate) {
            // check if in the meantime we did change an entry on the device
            BizTask checkTask;
            Cursor cursor_task = ProviderQueryWrapper.getTaskCursorById(mContext, bizTask.getId());
            checkTask = ModelCursorTransformer.cursorToTask(cursor_task);
            cursor_task.close();

            // check if task was changed, if yes keep data for next sync
            if (bizTask.getUpdated() < checkTask.getUpdated()) {
                checkTask.setUpdated(task.getUpdated().getValue() + 1);
                underProgress = false;
                bizTask = checkTask;
            } else {
                bizTask.setUpdated(task.getUpdated().getValue());
                bizTask.clearSyncStatus();
            }
            // The remote id and position always come from the server response, even when the local
            // copy wins.
            bizTask.setGoogleId(task.getId());
            bizTask.setPosition(task.getPosition());
        } else {
            // For an insert, all fields come from the server task.
            bizTask.setGoogleTask(task, bizTask.getTaskListId(), mAccountName);
            bizTask.clearSyncStatus();
        }

        //set a proper parentId (using internal BizTask ID)
        String parentId = task.getParent();
        // The server's parent id is replaced by the internal id of the top-level parent.
        bizTask.setParentId(ProviderSyncWrapper.getTopLevelParent(mContext, parentId));

        ProviderSyncWrapper.updateTask(mContext, bizTask, underProgress);
    }
}
