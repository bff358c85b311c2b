package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.colorpicker.ColorPicker;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderSyncWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.toodledo.ToodleDoAuthenticator;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SyncHelper for the ToodleDo provider. Resposible for syncing data in the background.
 */
public class ToodleDoSyncHelper {

    /**
     * Added (4) plus deleted (8), following the bit table in compareTasklists.
     */
    private static final int SYNCSTATE_ADDED_DELETED = 12;

    private String key;
    private Context context;
    private Account account;
    private String userID;
    /**
     * Stored in seconds (see the end of synchronizeAccount); 0 means no sync has completed yet.
     */
    private long lastUpdate = 0;
    private long lastEdit_task = 0;
    private long lastEdit_list = 0;
    private long lastDelete_task = 0;
    private ArrayList<BizTaskList> bizTaskLists;
    private SharedPreferences prefs;

    public ToodleDoSyncHelper(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @SuppressWarnings("unused")
    public void synchronizeAccount() throws IOException, NetworkErrorException {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AccountManager am = AccountManager.get(context);
        userID = am.getUserData(account, "USERID");
        lastUpdate = prefs.getLong("lastsynchronization" + userID, 0);
        long nowTimeStamp_synchronize = System.currentTimeMillis();

        //get the current session key. (always needed to perform an ToodleDo call)
        getToken();

        //read the last edit/delete timestamps of the account
        getInfo();

        //before we can start our first sync we have to setup our default tasklist
        checkAndSetDefaultTasklist();

        syncTasklists();

        syncTasks();

        //save lastsynctime (in seconds): the time the sync started, so that changes made on the
        //server while it ran are pulled next time
        // Milliseconds divided by 1000, e.g. 1234567 ms is stored as 1234.
        prefs.edit().putLong("lastsynchronization" + userID,
                nowTimeStamp_synchronize / 1000).commit();
    }

    private void getInfo() throws IOException {
        Long[] acountInfos = ToodleDoSyncUtils.getAccountInfo(key);

        // With no info, the timestamps keep their previous values (0 on the first run), so the
        // task pulls are skipped.
        if (acountInfos != null) {
            lastEdit_list = acountInfos[0];
            lastEdit_task = acountInfos[1];
            lastDelete_task = acountInfos[2];
        }
    }

    private void getToken() throws NetworkErrorException, IOException {
        Bundle bundle = new ToodleDoAuthenticator(context).getAuthToken(null, account,
                "Full access", null);
        key = bundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * Looks up by remote id. Returns null when the lists are not loaded yet or nothing matches.
     */
    private BizTaskList getBizTaskList(String googleId) {

        if (bizTaskLists != null) {
            for (BizTaskList taskList : bizTaskLists) {
                if (taskList.getGoogleId() != null && taskList.getGoogleId().equals(googleId)) {
                    return taskList;
                }
            }
        }
        return null;
    }

    //---------------------toodit-do folder work----------------------

    //the default folder of toodledo is called "No folder" (we use now instead of 0 a external id "toodleDo_noFolder")
    private void checkAndSetDefaultTasklist() throws IOException {

        //check if we already went through the "default tasklsit write in marked" process at least once
        boolean isDefaultTasklistAlreadyAdded = prefs.getInt("is_the_default_tasklist_already_marked" + userID, 0) != 0;

        //If we didnt set the default tasklist we add it now
        if (!isDefaultTasklistAlreadyAdded) {
            BizTaskList bizTaskList = new BizTaskList();

            //basic informations of tasklist
            bizTaskList.setOwnerAccount(userID);
            bizTaskList.setId(UUID.randomUUID().toString());  //always generate a unique id if we are creating a new tasklist
            // The remote "no folder" is represented locally by this id. Tasks in it are sent as
            // folder "0".
            bizTaskList.setGoogleId("toodleDo_noFolder" + userID);
            bizTaskList.setTitle("No Folder");
            bizTaskList.setColor(0);
            // Inserted as already synced, so it is never pushed as a new folder.
            bizTaskList.clearSyncStatus();
            bizTaskList.setDefaultTasklist(true);
            bizTaskList.setUpdated(System.currentTimeMillis());

            //Insert default tasklist
            ProviderSyncWrapper.insertTasklist(context, bizTaskList);

            //Flag this process for that we dont run again the same procedure
            prefs.edit().putInt("is_the_default_tasklist_already_marked" + userID, 1).commit();
        }
    }

    private void syncTasklists() throws IOException {
        List<TaskList> googleTasklists = ToodleDoSyncUtils.getFolders(key);
        BizTaskList taskList;

        //get all tasklists from db
        Cursor bizListCursor = ProviderQueryWrapper.getAllTasklistsOfAccountCursor(
                context, userID);
        // Working set. Lists matched to a remote folder are removed from it, so the second loop
        // sees only lists with no remote counterpart.
        bizTaskLists = ModelCursorTransformer.cursorToTasklistsArrayList(bizListCursor);
        bizListCursor.close();

        // combine local tasklists with ToodDo tasklists
        if (googleTasklists != null) {
            final int[] colors = ColorPicker.getHoloColors(context);
            for (int i = 0; i < googleTasklists.size(); i++) {
                TaskList taskList_google = googleTasklists.get(i);

                taskList = getBizTaskList(taskList_google.getId());
                if (taskList == null) {
                    taskList = new BizTaskList(taskList_google);
                    taskList.setOwnerAccount(userID);
                    taskList.setColor(0);
                    taskList.clearSyncStatus();
                    taskList.setUpdated(System.currentTimeMillis());
                    // Colours rotate over the first six entries by remote position; the 8th folder
                    // (i = 7) gets colors[1]. This needs at least six colours.
                    taskList.setColor(colors[i % 6]);
                    // insert new list into db
                    ProviderSyncWrapper.insertTasklist(context, taskList);
                } else {
                    // Every remote folder is stamped with the account-wide list edit time (seconds,
                    // turned into milliseconds), and compareTasklists compares the local updated
                    // value against it.
                    taskList_google.setUpdated(new DateTime(lastEdit_list * 1000));
                    compareTasklists(taskList_google, taskList);
                    bizTaskLists.remove(taskList);
                }
            }
        }

        //check local tasklists and update changes
        if (bizTaskLists != null) {
            for (int i = 0; i < bizTaskLists.size(); i++) {
                taskList = bizTaskLists.get(i);
                boolean clearList = false;

                int syncStatus = taskList.getSyncStatus();

                // For statuses 2 to 7, XOR strips the ghost bit (6 becomes 4, 3 becomes 1) and
                // marks the list for clearing. Statuses of 8 and above keep it.
                if (syncStatus >= SyncState.MOVED_CLEARED && syncStatus < SyncState.DELETED) {
                    // remove the ghost bit and set boolean to true
                    syncStatus ^= SyncState.MOVED_CLEARED;
                    clearList = true;
                }

                // Added and deleted before ever reaching the server: delete locally only. Statuses
                // 8 to 11 match neither branch here and are left as they are.
                if (syncStatus >= SYNCSTATE_ADDED_DELETED) {
                    // case 6: added + deleted = dont add folder remotely, but delete locally
                    ProviderSyncWrapper.deleteTasklist(context, taskList);
                } else if (syncStatus < SyncState.DELETED) {
                    // Statuses 4 to 7: the list was added locally and has no remote folder, so it
                    // is created remotely.
                    if (syncStatus >= SyncState.ADDED) {
                        // case 3: add folder  (added + updated)
                        TaskList googleList = taskList.getGoogleTaskList();

                        googleList = ToodleDoSyncUtils
                                .addFolderRemote(key, taskList.getTitle(), googleList);
                        updateDBTasklist(googleList, taskList);
                    } else if (syncStatus == SyncState.MODIFIED) {
                        // case 2: edit folder

                        if (taskList.isDefaultTasklist()) {
                            // Default Tasklist
                            // no insert remote, just clear the sync state bits
                            taskList.clearSyncStatus();
                            taskList.setUpdated(System.currentTimeMillis());
                            ProviderSyncWrapper.updateTasklist(context, taskList, "toodleDo_noFolder" + userID);
                        } else {
                            TaskList googleList = taskList.getGoogleTaskList();
                            //push the list to toodledo
                            googleList = ToodleDoSyncUtils.addFolderRemote(key, taskList.getTitle(), googleList);

                            //update the local db with the information we received from toodledo
                            updateDBTasklist(googleList, taskList);
                        }
                    } else if (syncStatus == SyncState.SYNCED && !taskList.isDefaultTasklist()) {
                        // case 0: synced folder no longer exists remotely => remove folder in DB (except it is our default tasklist)
                        ProviderSyncWrapper.deleteTasklist(context, taskList);
                    }
                }
                if (clearList) {
                    clearTasklist(taskList.getId());
                }
            }
        }
    }

    /**
     * Local and remote are resolved by timestamp. Ties go to the local copy (>=).
     */
    private void compareTasklists(TaskList googleList, BizTaskList taskList) throws IOException {
        boolean clearList = false;

        int syncStatus = taskList.getSyncStatus();
        if (syncStatus >= SyncState.MOVED_CLEARED && syncStatus < SyncState.DELETED) {
            // remove the ghost bit and set boolean to true
            syncStatus ^= SyncState.MOVED_CLEARED;
            clearList = true;
        }

        /* +#++++++++++++++++++++++++++++++++++++++++++++ binary bit compare +++++++++++++++++
        - Sync states are:
            0 = sync
            1 = edited
            2 = ghost
            4 = added
            8 = deleted
        */
        if (syncStatus >= SyncState.DELETED) {
            // case 5: deleted = delete remotely and locally
            if (taskList.getUpdated() >= googleList.getUpdated().getValue()) {
                // If the remote delete throws, the local list and its status stay, so the delete
                // is attempted again on the next sync.
                try {
                    // list already marked deleted, just delete it remote and clear it from db
                    ToodleDoSyncUtils.deleteFolderRemote(key, googleList.getId());
                    ProviderSyncWrapper.deleteTasklist(context, taskList);
                } catch (IOException e) {
                    // a failed remote delete is ignored
                }
            } else {
                // remote is newer. update DB with remote tasklist
                updateDBTasklist(googleList, taskList);
            }
        } else if (syncStatus >= SyncState.ADDED) {
            if (taskList.getUpdated() >= googleList.getUpdated().getValue()) {
                // case 3: local wins (added & updated)
                googleList = taskList.getGoogleTaskList();
                googleList = ToodleDoSyncUtils.addFolderRemote(key, googleList.getTitle(), googleList);

                // update local tasklist with new google id and clear sync state
                updateDBTasklist(googleList, taskList);
            } else {
                // case 6: remote wins
                // overwrite taskList with googleList
                updateDBTasklist(googleList, taskList);
            }
        } else if (syncStatus == SyncState.MODIFIED) {
            if (taskList.getUpdated() >= googleList.getUpdated().getValue()) {
                // case 1: local wins (edited)
                googleList = ToodleDoSyncUtils.editFolderRemote(key, taskList.getTitle(), taskList);

                updateDBTasklist(googleList, taskList);
            } else {
                // case 4: remote wins (edited on server too)
                updateDBTasklist(googleList, taskList);
            }
        } else if (syncStatus == SyncState.SYNCED) {
            // case 0: no changes local, overwrite
            // overwrite taskList with googleList
            updateDBTasklist(googleList, taskList);
        }

        if (clearList) {
            clearTasklist(taskList.getId());
        }
    }

    //store the remote tasklist data in the local db tasklist
    private void updateDBTasklist(TaskList googleList, BizTaskList taskList) {

        //not all taskList objects got a external google id. to be sure what kind of list we selected we store a internal id
        String id = taskList.getId();

        //we store the new data and set a new status clearing the default status
        taskList.setGoogleTaskList(googleList);
        // Every path through here ends with the list marked synced and stamped with device time.
        taskList.clearSyncStatus();
        taskList.setUpdated(System.currentTimeMillis());

        //edit the existing tasklist with the parameters we changed above
        ProviderSyncWrapper.updateTasklist(context, taskList, id);
    }

    //---------------------toodit-do task work----------------------

    private void syncTasks() throws IOException {
        // get all local tasks
        Cursor bizTaskCursor = ProviderQueryWrapper.getAllTasksOfAccountCursor(
                context, userID);
        ArrayList<BizTask> localBizTasks = ModelCursorTransformer.cursorToTasks(bizTaskCursor);
        bizTaskCursor.close();

        //first iteration - first local changes to toodledo
        for (BizTask localTask : localBizTasks) {

            // push added tasks to toodledo (first push local changes)
            if (localTask.getSyncStatus() >= SyncState.ADDED
                    && localTask.getSyncStatus() < SyncState.DELETED) {

                // get list id that ToodleDo returned earlier
                String folderId;
                // The local default list maps to ToodleDo folder "0".
                if (("toodleDo_noFolder" + userID).equals(ProviderQueryWrapper.getTasklistGoogleId(
                        context, localTask.getTaskListId()))) {
                    // local default list
                    folderId = "0";
                } else {
                    // all other lists, get google list id
                    folderId = ProviderQueryWrapper.getTasklistGoogleId(
                            context, localTask.getTaskListId());
                }

                //add the task to the provider webservice
                BizTask googleTask = ToodleDoSyncUtils.addTaskRemote(key, localTask, folderId);

                //if we don't get a return value we got a error so we can't update the task afterwards
                if (googleTask != null) {

                    // set required information that we lossed in the addTaskRemote method
                    googleTask.setTaskListId(localTask.getTaskListId());
                    googleTask.setListColor(localTask.getListColor());
                    googleTask.setBizPosition(localTask.getBizPosition());
                    googleTask.setAccountId(userID);
                    googleTask.clearSyncStatus();

                    //we need to keep our BizTaskId
                    googleTask.setId(localTask.getId());

                    //update local data
                    ProviderSyncWrapper.updateTask(context, googleTask, true);
                }
            } else if (localTask.getSyncStatus() >= SyncState.DELETED) {
                //call here the delete webservice for the task
                ToodleDoSyncUtils.deleteTaskRemote(key, localTask.getGoogleId());

                //delete the task from the database if it is not marked as deleted
                if (!localTask.getDeleted()) {
                    localTask.clearSyncStatus();
                    ProviderWrapper.deleteFromTrash(context, localTask, false);
                } else {
                    ProviderSyncWrapper.clearTaskSyncState(context, localTask);
                }
            }
        }

        int position = 0;
        // pull tasks edited since last update from server
        if (lastEdit_task > lastUpdate) {
            ArrayList<BizTask> updatedRemoteTasks =
                    ToodleDoSyncUtils.getTasks(context, key, lastUpdate, userID);

            for (BizTask remoteTask : updatedRemoteTasks) {

                String googleTaskId = remoteTask.getGoogleTask().getId();
                Cursor cursor_task = ProviderQueryWrapper.getTaskByGoogleId(
                        context, googleTaskId);

                BizTask localTask;
                if (cursor_task.getCount() == 0) {
                    localTask = null;
                } else {
                    localTask = ModelCursorTransformer.cursorToTask(cursor_task);
                }
                cursor_task.close();

                if (localTask == null) {
                    // task does not exist locally
                    remoteTask.clearSyncStatus();

                    if (lastUpdate == 0) {
                        // first run, no position yet, get it the old way
                        position += (Integer.MAX_VALUE - position) / 2;
                        remoteTask.setBizPosition(position);
                    } else {
                        // calculate the position from the db
                        remoteTask.setBizPosition(ProviderSyncWrapper
                                .calculateBizPosition(context, remoteTask));
                    }

                    ProviderSyncWrapper.insertTask(context, remoteTask, true);
                } else {
                    // The task exists locally, so timestamps decide which side wins.
                    compareTasks(remoteTask, localTask);
                }
            }
        }

        // pull tasks deleted since last update from server
        if (lastDelete_task > lastUpdate) {
            List<String> deletedGoogleIds = ToodleDoSyncUtils.getDeletedTasks(key, lastUpdate);

            for (String googleTaskId : deletedGoogleIds) {

                BizTask local_deleted_task;
                Cursor cursor_task = ProviderQueryWrapper.getTaskByGoogleId(
                        context, googleTaskId);

                if (cursor_task.getCount() == 0) {
                    local_deleted_task = null;
                } else {
                    local_deleted_task = ModelCursorTransformer.cursorToTask(cursor_task);
                }
                cursor_task.close();

                //We permanently delete a local task if there is
                if (local_deleted_task != null) {
                    // Server deletions remove the local task permanently, whatever its local
                    // status.
                    ProviderWrapper.deleteFromTrash(context, local_deleted_task, true);
                }
            }
        }

        // send edited tasks to toodledo (second push local changes)
        for (BizTask localTask : localBizTasks) {

            // Statuses 1 to 3 (edited, possibly with the ghost bit) are pushed as the task is
            // stored now: the pull may have replaced it with a newer remote copy, which is in
            // sync, or removed it.
            if (localTask.getSyncStatus() >= SyncState.MODIFIED && localTask.getSyncStatus() < SyncState.ADDED) {
                localTask = ProviderQueryWrapper.getTaskById(context, localTask.getId());
            }
            if (localTask != null && localTask.getSyncStatus() >= SyncState.MODIFIED && localTask.getSyncStatus() < SyncState.ADDED) {
                Task googleTask = ToodleDoSyncUtils.editTaskRemote(key, localTask);

                // update local data and clear sync state
                localTask.setGoogleTask(googleTask, localTask.getTaskListId(), userID);
                localTask.clearSyncStatus();

                //update local data
                ProviderSyncWrapper.updateTask(context, localTask, true);
            }
        }
    }

    //comparing a existing local task with a added/edited toodledo task
    private void compareTasks(BizTask remoteTask, BizTask localTask) throws IOException {

        // Only a strictly newer remote copy wins. Equal timestamps keep the local data.
        if (remoteTask.getUpdated() > localTask.getUpdated()) {
            //the remote task is newer than the local one

            if (remoteTask.getTaskListId().equals("0")) {
                remoteTask.setTaskListId("toodleDo_noFolder" + userID);
            }
            // remote wins, overwrite local data
            remoteTask.setId(localTask.getId());
            ProviderSyncWrapper.updateTask(context, remoteTask, true);
        } else {
            // A local task with status 0 and a remote copy that is not newer needs nothing.
            if (localTask.getSyncStatus() != SyncState.SYNCED) {
                // local wins, push changes to toodledo
                if (localTask.getTaskListId().equals("toodleDo_noFolder" + userID)) {
                    // Sent as folder "0", then mapped back after the call so the stored row keeps
                    // the local id.
                    localTask.setTaskListId("0");
                }

                //update the toodledo data
                Task googleTask = ToodleDoSyncUtils.editTaskRemote(key, localTask);
                localTask.setGoogleTask(googleTask, localTask.getTaskListId(), userID);

                if (localTask.getTaskListId().equals("0")) {
                    localTask.setTaskListId("toodleDo_noFolder" + userID);
                }

                //update local data with the changed copy
                ProviderSyncWrapper.updateTask(context, localTask, true);
            }
        }
    }

    //---------------------Toodledo Tasklist ---------------------
    private void clearTasklist(String tasklistId) throws IOException {
    }
}
