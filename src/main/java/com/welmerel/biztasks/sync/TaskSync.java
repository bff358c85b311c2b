package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderSyncWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.ui.EditTaskFragment;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Two-way sync of one Google account's task lists and tasks with Google Tasks. The maps, the batch
 * and the changed-list collection are instance fields filled during a run.
 */
public class TaskSync extends TaskSyncHelper {
	/**
	 * A value of 0 means the account was never synced. Otherwise it is the time in ms at which the
	 * last full sync started.
	 */
	private long mLastUpdate;

	private final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();
	private final JsonFactory mJsonFactory = new GsonFactory();

	private BatchRequest mBatch;
	private String mDefaultTasklistID = null;

	private ArrayList<TaskList> mChangedTasklists = new ArrayList<TaskList>();
	private HashMap<String, BizTask> mBizTasksFromDB;
	private HashMap<String, BizTaskList> mBizTaskListsFromDB;

    /**
     * Sync states are tested from the highest value down, so each check depends on the ones above
     * it. 12 is added and deleted (8 plus 4), 8 to 11 are deletions, 4 to 7 are additions, 3 is
     * modified and moved (2 plus 1), 2 is moved, 1 is modified and 0 is in sync.
     */
    private static final int SYNCSTATE_ADDED_DELETED = 12;
    private static final int SYNCSTATE_MODIFIED_MOVED = 3;

	/**
	 * Items updated within 10 seconds before the last sync count as changed again. With a last
	 * sync at t, anything updated after t - 10000 ms is processed.
	 */
	private static final long SYNC_TIME_BUFFER = 10000;

	private SharedPreferences mSharedPreferences;

	//counts the nested methods to avoid infinity loops
	private int mSyncUpCounter = 10;

    protected TaskSync(Context context) {
		super(context);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void synchronizeAccount(Account account, String token) throws IOException {
		if (account != null && account.type.equals("com.google")) {
			//save current system time as lastUpdate for next sync
			long newTimeStamp = System.currentTimeMillis();

			// newTimeStamp is taken before any network work. Changes made during this run are
			// therefore newer than the stored value and are fetched again next time.
			mAccountName = account.name;

			//check if we should sync everything or only updated elements
			mLastUpdate = mSharedPreferences.getLong("lastsynchronization" + mAccountName, 0);

			useGoogleAPI(token);
			checkAndSetDefaultTasklist();
			
			// Lists go up before they come down, so locally created lists have Google ids before
			// the down pass matches by id. Tasks go up only after that, because tasks whose list
			// has no Google id are skipped. A first sync, with no stored time, only downloads.
			if(mLastUpdate > 0) {				
				//synchronize Up
				syncTasklistsUp();
				syncTasklistsDown();
				
				mContext.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
	
				syncTasksUp();
				mContext.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
				syncTasksDown();
				
			} else {
				//synchronize Down
				syncTasklistsDown();
				syncTasksDown();
			}

            //reset counters of the tasklist
            ProviderWrapper.countTasksOfTasklists(mContext);
	
			//save current system time as lastUpdate for next sync
			mSharedPreferences.edit().putLong("lastsynchronization" + mAccountName, newTimeStamp).commit();

			// Observers are notified only when no further sync for this account and authority is
			// pending.
			if(!ContentResolver.isSyncPending(account, "com.welmerel.biztasks.taskprovider")) {
				mContext.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
			}
		}
	}

	/**
	 * This sends local changes only. The stored sync time is not updated, so the next full sync
	 * still fetches everything changed since the last full one. Without a stored time it runs a
	 * full sync instead.
	 */
	public void synchronizeAccountUp(Account account, String token) throws IOException {
		if(account != null && account.type.equals("com.google")) {
			mAccountName = account.name;
			mLastUpdate = mSharedPreferences.getLong("lastsynchronization" + mAccountName, 0);

			//full synchronization, if we were never synced before
			if(mLastUpdate == 0) {
				synchronizeAccount(account, token);
			} else {
				useGoogleAPI(token);

				//synchronize Up
				syncTasklistsUp();
				syncTasksUp();

				//reset counters of the tasklist
				ProviderWrapper.countTasksOfTasklists(mContext);

				if(!ContentResolver.isSyncPending(account, "com.welmerel.biztasks.taskprovider")) {
					mContext.getContentResolver().notifyChange(TaskContentProvider.TASK_CONTENT_URI, null, false);
				}
			}
		}
	}

	//*********************************************************
    // Initialization before synchronisation up and down
    //*********************************************************

	private void useGoogleAPI(String authToken)
	{
		// Only the access token is set, with no refresh data, so it has to stay valid for the
		// whole run.
		GoogleCredential credential  = new GoogleCredential();
        credential.setAccessToken(authToken);

		mService = new com.google.api.services.tasks.Tasks
				.Builder(mTransport, mJsonFactory, credential)
				.setRootUrl(mSharedPreferences.getString("google_tasks_root_url", Tasks.DEFAULT_ROOT_URL))
				.setApplicationName("BizTasks/1.0.0")
				.build();

		// One batch serves both list passes. Each pass executes what it queued, and only when
		// something was queued.
		mBatch = mService.batch();
	}

	/**
	 * check and set default tasklist in background SyncService, which saves the value in the preferences
	 * */

	private void checkAndSetDefaultTasklist() throws IOException {
		// The default list is fetched only once per account. On later runs mDefaultTasklistID
		// stays null, so lists inserted then are never flagged as default.
		if(mSharedPreferences.getInt("is_the_default_tasklist_already_marked" + mAccountName, 0) == 0) {
			log("checkAndSetDefaultTasklist");
			mDefaultTasklistID = mService.tasklists().get("@default").execute().getId();
			mSharedPreferences.edit().putInt("is_the_default_tasklist_already_marked" + mAccountName, 1).commit();
		}
	}

	//*********************************************************
    // Synchronization Up
    //*********************************************************

	private void syncTasklistsUp() throws IOException {
		log(mAccountName + " syncTasklistsUp()");

		Cursor bizTasklistCursor = ProviderQueryWrapper.getAllNotSyncedTasklistsCursor(mContext, mAccountName);
		List<BizTaskList> bizTaskLists = ModelCursorTransformer.cursorToTasklistsArrayList(bizTasklistCursor);
		bizTasklistCursor.close();

		if(bizTaskLists != null && bizTaskLists.size() > 0) {
			for(BizTaskList bizTaskList : bizTaskLists) {
				int syncState = bizTaskList.getSyncStatus();

				// A list added and deleted before it reached the server is only removed locally.
				// States 2 and 3 queue nothing for lists.
				if(syncState >= SYNCSTATE_ADDED_DELETED) { //tasklist added and deleted
					ProviderSyncWrapper.deleteTasklist(mContext, bizTaskList);
				} else if(syncState >= SyncState.DELETED) { //tasklist deleted
					mService.tasklists().delete(bizTaskList.getGoogleId()).queue(mBatch, mCallbackTasklist_Delete);
					mCallbackTasklists.add(bizTaskList);
				} else if(syncState >= SyncState.ADDED) { //tasklist added
					mService.tasklists().insert(bizTaskList.getGoogleTaskList().setId(null)).queue(mBatch, mCallbackTasklist_InsertUpdate);
					mCallbackTasklists.add(bizTaskList);
				} else if(syncState == SyncState.MODIFIED) { //tasklist renamed, color changed
					mService.tasklists().update(bizTaskList.getGoogleId(), bizTaskList.getGoogleTaskList()).queue(mBatch, mCallbackTasklist_InsertUpdate);
					mCallbackTasklists.add(bizTaskList);
				}
			}

			if(mBatch.size() > 0)
				mBatch.execute();
		}
	}

	//*********************************************************
    // Synchronization Down
    //*********************************************************

	private void syncTasklistsDown() throws IOException {
		log(mAccountName + " syncTasklistsDown()");
		
		TaskList googleTasklist;
		
		String nextPageToken = null;

		getAllBizTaskListsFromDatabase();

		do {
			TaskLists taskLists = mService.tasklists().list().setPageToken(nextPageToken).execute();
			nextPageToken = taskLists.getNextPageToken();
			
			List<TaskList> items = taskLists.getItems();
			
			if(items != null && items.size() > 0) {
				for (Iterator<TaskList> iterator = items.iterator(); iterator.hasNext();) {
					googleTasklist = iterator.next();
					BizTaskList dbTasklist = mBizTaskListsFromDB.get(googleTasklist.getId());

					//only sync down changed tasklists
					if(googleTasklist.getUpdated().getValue() > (mLastUpdate - SYNC_TIME_BUFFER)) {
						//collect changed tasklists for synchronization of the tasks

						mChangedTasklists.add(googleTasklist);

						if(dbTasklist == null) { //loading a tasklist into the database for first time
							BizTaskList newTasklist = new BizTaskList(googleTasklist);
							newTasklist.setOwnerAccount(mAccountName);
							newTasklist.clearSyncStatus();

							if(mDefaultTasklistID != null && mDefaultTasklistID.equals(newTasklist.getGoogleId()))
								newTasklist.setDefaultTasklist(true);

							ProviderSyncWrapper.insertTasklist(mContext, newTasklist);
						} else {
							// A changed list with local changes pending sends the local version,
							// and only a list in state 0 takes the server's values. Handled lists
							// leave the map, so the pass after the loop sees only what is left.
							int syncState = dbTasklist.getSyncStatus();

							if(syncState >= SyncState.DELETED) { //tasklist deleted
								mService.tasklists().delete(googleTasklist.getId()).queue(mBatch, mCallbackTasklist_Delete);
								mCallbackTasklists.add(dbTasklist);

								mBizTaskListsFromDB.remove(googleTasklist.getId());
							} else if(syncState >= SyncState.ADDED) { //tasklist added
								mService.tasklists().insert(dbTasklist.getGoogleTaskList().setId(null)).queue(mBatch, mCallbackTasklist_InsertUpdate);
								mCallbackTasklists.add(dbTasklist);

								mBizTaskListsFromDB.remove(googleTasklist.getId());
							} else if(syncState == SyncState.MODIFIED) { //tasklist renamed, color changed
								mService.tasklists().update(dbTasklist.getGoogleId(), dbTasklist.getGoogleTaskList()).queue(mBatch, mCallbackTasklist_InsertUpdate);
								mCallbackTasklists.add(dbTasklist);

								mBizTaskListsFromDB.remove(googleTasklist.getId());
							} else if(syncState == SyncState.SYNCED) {
								updateDBTasklist(googleTasklist, dbTasklist);
								mBizTaskListsFromDB.remove(googleTasklist.getId());
							}
						}
					} else {
						//tasklist unchanged, it does not need to be processed later
						mBizTaskListsFromDB.remove(googleTasklist.getId());
					}
				}
			}
		} while (nextPageToken != null);

		//process collect tasklists of DB, which could not be found on Google Tasks
		if(mBizTaskListsFromDB != null && mBizTaskListsFromDB.size() > 0) {
			// Lists still in the map were either not reported by the server or were changed lists
			// whose state matched no branch above. Unchanged ones are deleted locally, and lists
			// in state 1 or 4 to 7 are inserted again as new lists. Lists in state 8 to 11, 2 or 3
			// need nothing here.
			for (Map.Entry<String, BizTaskList> entry : mBizTaskListsFromDB.entrySet())
			{
				BizTaskList dbBizTaskList = entry.getValue();
				int syncState = dbBizTaskList.getSyncStatus();

				if(syncState >= SYNCSTATE_ADDED_DELETED) { //tasklist was deleted
					ProviderSyncWrapper.deleteTasklist(mContext, dbBizTaskList);
				} else if(syncState >= SyncState.DELETED) { //tasklist was deleted
					//from downsync: do nothing, because the tasklists of the API does not contain any tasklists of bizTasks to be deleted
				} else if(syncState >= SyncState.ADDED) { //tasklist was deleted, tasklist should be added again online
					mService.tasklists().insert(dbBizTaskList.getGoogleTaskList().setId(null)).queue(mBatch, mCallbackTasklist_InsertUpdate);
					mCallbackTasklists.add(dbBizTaskList);
				} else if(syncState == SyncState.MODIFIED) { //tasklist was deleted, tasklist should be added again online
					mService.tasklists().insert(dbBizTaskList.getGoogleTaskList().setId(null)).queue(mBatch, mCallbackTasklist_InsertUpdate);
					mCallbackTasklists.add(dbBizTaskList);
				} else if(syncState == SyncState.SYNCED) {
					ProviderSyncWrapper.deleteTasklist(mContext, dbBizTaskList);
				}
			}
		}

		if(mBatch.size() > 0)
			mBatch.execute();
	}
	
	private void getAllBizTaskListsFromDatabase() {
		// The map is keyed by Google id. Lists without one are left out, so local-only lists are
		// never treated as missing on the server.
		mBizTaskListsFromDB = new HashMap<String, BizTaskList>();

		Cursor bizTasklistCursor = ProviderQueryWrapper.getAllTasklistsOfAccountCursor(mContext, mAccountName);
		BizTaskList bizTasklist;

		bizTasklistCursor.moveToFirst();
		while (!bizTasklistCursor.isAfterLast()) {
			bizTasklist = ModelCursorTransformer.cursorToTasklist(bizTasklistCursor);
			
			if(bizTasklist.getGoogleId() != null)
				mBizTaskListsFromDB.put(bizTasklist.getGoogleId(), bizTasklist);
			
			bizTasklistCursor.moveToNext();
		}

		bizTasklistCursor.close();
	}

	//*********************************************************
    // Synchronization Up
    //*********************************************************

	private void syncTasksUp() throws IOException {
		log(mAccountName + " syncTasksUp()");
		BizTask bizTask;
		String googleTaskListId;
		
		Cursor bizTaskCursor = ProviderQueryWrapper.getAllNotSyncedTasksFromAccountCursor(mContext, mAccountName);
		List<BizTask> bizTasks = ModelCursorTransformer.cursorToTasks(bizTaskCursor);
		bizTaskCursor.close();
		
		if(bizTasks != null && bizTasks.size() > 0) {
			for(Iterator<BizTask> iterator = bizTasks.iterator(); iterator.hasNext();) {
				bizTask = iterator.next();
				
				// Tasks in a list without a Google id are skipped and keep their state.
				googleTaskListId = ProviderQueryWrapper.getTasklistGoogleId(mContext, bizTask.getTaskListId());
				
				if(googleTaskListId != null)
					compareTasksUp(googleTaskListId, bizTask);	
			}

			//repeat this method, if we have more to sync up
			//WARNING: Do not synchronize up more than 'x' times, because this could result in an infinite loop!
			if(mSyncUpCounter > 0) {
				// Tasks whose state survived this pass, for example because they were edited
				// meanwhile, are queried and sent again. The counter goes down first, so the
				// passes end even when a task keeps its state.
				mSyncUpCounter--;
				syncTasksUp();
			} 
		}
	}

	private void compareTasksUp(String googleTaskListId, BizTask bizTask) throws IOException {
		if(bizTask == null)
			return;

		log("compareTasksUP(): " + (new Date(bizTask.getDue()).toString()));

		int syncState = bizTask.getSyncStatus();

        // The task was added and deleted before reaching the server, so nothing is sent and it is
        // only removed or cleared locally.
        if(syncState >= SYNCSTATE_ADDED_DELETED) {
            log("compareTasksUP(): SYNCSTATE_ADDED_DELETED: " + syncState);
            if(!bizTask.getDeleted()) { //check if the task is in trash
                bizTask.clearSyncStatus();
                ProviderWrapper.deleteFromTrash(mContext, bizTask, false); //do not send wipe-out event
            } else {
                //clear sync state, because it was deleted anyway
                ProviderSyncWrapper.clearTaskSyncState(mContext, bizTask);
            }
        } else if(syncState >= SyncState.DELETED) {
			log("compareTasksUP(): SyncState.DELETED: " + syncState);
			// The delete runs at once, not batched. If it throws, the local change below is
			// skipped and the task keeps its state for the next sync.
			mService.tasks().delete(googleTaskListId, bizTask.getGoogleId()).execute();

			if(!bizTask.getDeleted()) { //check if the task is in trash
				bizTask.clearSyncStatus();
				ProviderWrapper.deleteFromTrash(mContext, bizTask, false); //do not send wipe-out event
			} else {
				//clear sync state, because it was deleted anyway
				ProviderSyncWrapper.clearTaskSyncState(mContext, bizTask);
			}
		} else if(syncState >= SyncState.ADDED) {
			log("compareTasksUP(): SyncState.ADDED: " + syncState);
			Task newTask = addTaskUp(bizTask, googleTaskListId);

			clearSyncStateAfterUpSync(bizTask, newTask, syncState);
		} else if(syncState == SYNCSTATE_MODIFIED_MOVED) {
			log("compareTasksUP(): SYNCSTATE_MODIFIED_MOVED: " + syncState);

			// Field changes are patched first, then the task is moved. The move result decides
			// whether the state is cleared, so a task without a Google id keeps state 3.
			patchTask(bizTask, googleTaskListId);
			Task newTask = moveTask(bizTask, googleTaskListId);

			clearSyncStateAfterUpSync(bizTask, newTask, syncState);
		} else if(syncState == SyncState.MOVED_CLEARED) {
			log("compareTasksUP(): SyncState.MOVED_CLEARED: " + syncState);

			Task newTask = moveTask(bizTask, googleTaskListId);

			clearSyncStateAfterUpSync(bizTask, newTask, syncState);
		} else if(syncState == SyncState.MODIFIED) {
			log("compareTasksUP(): SyncState.MODIFIED: " + syncState);

			Task newTask = patchTask(bizTask, googleTaskListId);

			clearSyncStateAfterUpSync(bizTask, newTask, syncState);
		}
	}

	/**
	 * This runs after a server call. A null newTask leaves the stored state untouched, so the task
	 * is picked up again. The row is read again so that edits made while the request was running
	 * keep a sync state instead of being cleared.
	 */
	private void clearSyncStateAfterUpSync(BizTask bizTask, Task newTask, int syncState) {
		//check for null
		if(bizTask == null || newTask == null)
			return;

		//get the current task in the database, in case of overlapping syncs
		Cursor bizTaskCursor = ProviderQueryWrapper.getTaskCursorById(mContext, bizTask.getId());
		BizTask dbTask = ModelCursorTransformer.cursorToTask(bizTaskCursor);
		if(bizTaskCursor != null)
			bizTaskCursor.close();

		// Only a task that had no Google id takes the id from the response.
		if(bizTask.getGoogleId() == null) {
			dbTask.setGoogleId(newTask.getId());
		}

		//check, if someone changed the task while the sync was running
		if(bizTask.getUpdated() < dbTask.getUpdated()) {
            if((syncState >= SyncState.ADDED && syncState < SyncState.DELETED) || syncState >= SYNCSTATE_ADDED_DELETED)
			    dbTask.replaceSyncStatus(SyncState.ADDED); //if BizTask was added, it will be only have an googleId after this, even if it was changed in the meanwhile

			//set the updated field so it is clear that we synchronized the task before, even if it was changed in the meanwhile
			if(newTask.getUpdated() != null)
				dbTask.setUpdated(newTask.getUpdated().getValue() + 1); //add 1 to prevent, that we will receive an change update on next sync, because newTask will be updated again by an concurrent modification of itself
			else
				dbTask.setUpdated(Long.MAX_VALUE);
		} else {
			//clear the SyncState, because we finished our Sync Up of this task
			//(Sync Up is the final step of synchronizing a task, every changes and additions are now on google
			dbTask.clearSyncStatus();
		}

		log("compareTasksUP(): dbTask().syncState: " + dbTask.getSyncStatus());

		ProviderSyncWrapper.updateTask(mContext, dbTask, false);
	}

	/**
	 * A task in an added state that already has a Google id is patched instead of inserted. A new
	 * task is placed after its local predecessor and under its parent.
	 */
	private Task addTaskUp(BizTask bizTask, String googleTaskListId) throws IOException {
		if(bizTask.getGoogleId() == null) {		// create task
			Tasks.TasksOperations.Insert insert = mService.tasks().insert(googleTaskListId, bizTask.getGoogleTask());

			BizTask previousTask = ProviderQueryWrapper.getPreviousTask_bizPos_gstyle(mContext, bizTask);

			if(previousTask != null)
				insert.setPrevious(previousTask.getGoogleId());

			insert.setParent(bizTask.getGoogleParent(mContext));

			return insert.execute();
		} else { // update task
			return patchTask(bizTask, googleTaskListId);
		}
	}

	/**
	 * patches the modified task on Google Tasks
	 * @param changedTask modified bizTask
	 * @return the patched task, or null if the task has no google id
	 * @throws IOException
	 */
	private Task patchTask(BizTask changedTask, String googleTaskListId) throws IOException {
		Task newTask = null;

		if(changedTask != null) {
			if(changedTask.getGoogleId() != null && googleTaskListId != null) {
				Task googleTaskToPatch = changedTask.getGoogleTask();

				// Data.NULL_DATE_TIME is serialized as an explicit JSON null, so the patch clears
				// the completed date on the server, whereas a plain Java null would be left out
				// and keep the old value. The same applies to a local due of Long.MAX_VALUE.
				if (changedTask.getStatus().equals("needsAction"))
					googleTaskToPatch.setCompleted(Data.NULL_DATE_TIME);

				if(changedTask.getDue() == Long.MAX_VALUE)
					googleTaskToPatch.setDue(Data.NULL_DATE_TIME);

				newTask = mService.tasks().patch(googleTaskListId, changedTask.getGoogleId(), googleTaskToPatch).execute();
			}
		}

		return newTask;
	}

	private Task moveTask(BizTask movedTask, String googleSourceTaskListId) throws IOException {
		Task newTask = null;
		
		if(movedTask != null) {
			if(movedTask.getGoogleId() != null && googleSourceTaskListId != null) {
				Tasks.TasksOperations.Move move = mService.tasks().move(googleSourceTaskListId, movedTask.getGoogleId());
				
				BizTask previousTask = ProviderQueryWrapper.getPreviousTask_bizPos_gstyle(mContext, movedTask);

				if(previousTask != null)
					move.setPrevious(previousTask.getGoogleId());

				move.setParent(movedTask.getGoogleParent(mContext));
				
				newTask = move.execute();
			}
		}

		return newTask;
	}
	
	//*********************************************************
    // Synchronization Down
    //*********************************************************
	
	private void syncTasksDown() throws IOException {
		log(mAccountName + " syncTasksDown()");
		BizTaskList bizTaskList;
		BizTask bizTask;

		if(mChangedTasklists != null && mChangedTasklists.size() > 0) {
			for (TaskList changedTasklist : mChangedTasklists) {
				String googleTaskListId = changedTasklist.getId();
				String nextPageToken;

				Cursor bizTaskListCursor = ProviderQueryWrapper.getTasklistCursor_byGoogleId(mContext, googleTaskListId);
				bizTaskList = null;

				if (bizTaskListCursor != null) {
					if (bizTaskListCursor.isFirst()) {
						bizTaskList = ModelCursorTransformer.cursorToTasklist(bizTaskListCursor);
					}
					bizTaskListCursor.close();
				}

				if (bizTaskList != null) {

					//check, if the tasklist still exists
					boolean taskListExists = true;

					//check, if we deleted the default tasklist
					if (bizTaskList.isDefaultTasklist()) {
						// The default list is queried with deleted and hidden tasks, limited to
						// updates since the last sync minus the buffer. If any page comes back
						// empty, none of its tasks are synced down in this pass.
						String nextPageToken2 = null;

						do {
							Tasks.TasksOperations.List listRequest = mService.tasks().list(googleTaskListId);
							listRequest.setPageToken(nextPageToken2);
							listRequest.setShowDeleted(true);
							listRequest.setShowHidden(true);

							if (mLastUpdate > 0)
								listRequest.setUpdatedMin(new DateTime(mLastUpdate - SYNC_TIME_BUFFER).toStringRfc3339());

							com.google.api.services.tasks.model.Tasks tasksObject = listRequest.execute();

							List<Task> taskList = tasksObject.getItems();

							if (taskList == null || taskList.size() <= 0) {
								taskListExists = false;
							}

							nextPageToken2 = tasksObject.getNextPageToken();

						} while (nextPageToken2 != null);
					}

					if (taskListExists) {
						getAllBizTasksFromDatabase(bizTaskList.getId());

						// Server order becomes local order, because each task on a page adds
						// usedValue / (page size + 1) to the position. On the first page usedValue
						// is 1073741822: for a page of 3 tasks the step is 268435455, which gives
						// the positions 805306366, 1073741821 and 1342177276. rootPosition is not
						// reset between pages, so later pages continue above the earlier ones;
						// each later page takes half of the room left below Integer.MAX_VALUE, so
						// no position overflows.
						int rootPosition = 536870911;
						int usedValue = 1073741822;

						nextPageToken = null;

						do {
							Tasks.TasksOperations.List listRequest = mService.tasks().list(googleTaskListId);
							listRequest.setPageToken(nextPageToken);
							listRequest.setShowDeleted(false);
							listRequest.setShowHidden(false);

							// A page holding only one task with no title, no notes and no due date
							// is skipped entirely. That task then stays in the map like a task
							// that was not returned.
							com.google.api.services.tasks.model.Tasks tasksObject = listRequest.execute();

							List<Task> taskList = tasksObject.getItems();

							//skip a page, which contains only one empty task
							if (taskList != null && taskList.size() > 0
									&& (!checkIfTaskIsEmpty(taskList.get(0)) || taskList.size() != 1)) {
								int rootChildren = taskList.size() + 1;
								String lastParentGoogleID = null;
								String lastParentBizID = null;

								for (Iterator<Task> iterator = taskList.iterator(); iterator.hasNext(); ) {
									Task googleTask = iterator.next();

									bizTask = mBizTasksFromDB.get(googleTask.getId());

									if (bizTask == null) {
										bizTask = new BizTask(googleTask, bizTaskList.getId(), mAccountName);
										bizTask.clearSyncStatus();
                                        bizTask.setListColor(bizTaskList.getColor());
										bizTask.setPriority(1);

										String googleParent = googleTask.getParent();
										String bizParent = null;
										if (googleParent != null) {
											// The last parent lookup is reused while consecutive
											// tasks name the same Google parent, and a top-level
											// task resets it. The stored parent is the one
											// getTopLevelParent returns, not necessarily the
											// direct Google parent.
											if (lastParentGoogleID != null && lastParentGoogleID.equals(googleParent)) {
												bizParent = lastParentBizID;
											} else {
												//check if the parent is a subtask
												bizParent = ProviderSyncWrapper.getTopLevelParent(mContext, googleParent);

												lastParentGoogleID = googleParent;
												lastParentBizID = bizParent;
											}
										} else {
											lastParentGoogleID = null;
											lastParentBizID = null;
										}

										//add the top parent
										bizTask.setParentId(bizParent);

										rootPosition += usedValue / rootChildren;
										bizTask.setBizPosition(rootPosition);

                                        // A new task gets the default reminder from the
                                        // preferences only if that reminder lies in the future.
                                        // Otherwise it gets the same values these preferences fall
                                        // back to. A non-numeric rem_defdays makes parseInt throw.
                                        int newReminderTime = mSharedPreferences.getInt("rem_deftime", -1);
                                        int newReminderDays = Integer.parseInt(mSharedPreferences.getString("rem_defdays", "" + (-1000)));
										long date = EditTaskFragment.calculateReminder(bizTask.getDue(), newReminderTime, newReminderDays);

										if(date > System.currentTimeMillis()) {
											bizTask.setReminder(date);
											bizTask.setReminderDaysBefore(newReminderDays);
											bizTask.setTime(newReminderTime);
                                        } else {
											bizTask.setReminderDaysBefore(-1000);
											bizTask.setTime(-1);
										}

										log("insert: bizTask == null");
										ProviderSyncWrapper.insertTask(mContext, bizTask, false);
									} else {
										mBizTasksFromDB.remove(googleTask.getId());
										String googleParent = googleTask.getParent();
										String bizParent = null;
										if (googleParent != null) {
											if (lastParentGoogleID != null && lastParentGoogleID.equals(googleParent)) {
												bizParent = lastParentBizID;
											} else {
												//check if the parent is a subtask
												bizParent = ProviderSyncWrapper.getTopLevelParent(mContext, googleParent);

												lastParentGoogleID = googleParent;
												lastParentBizID = bizParent;
											}
										} else {
											lastParentGoogleID = null;
											lastParentBizID = null;
										}

										//add the top parent
										bizTask.setParentId(bizParent);

										rootPosition += usedValue / rootChildren;
										bizTask.setBizPosition(rootPosition);

										compareTasksDown(googleTask, bizTask);
									}
								}
							}

							usedValue = (Integer.MAX_VALUE - rootPosition) / 2;

							nextPageToken = tasksObject.getNextPageToken();

						} while (nextPageToken != null);

						//move not found bizTasks, which appear now on another device, to trash
						if (mBizTasksFromDB != null && mBizTasksFromDB.size() > 0) {
							// Tasks still here were not returned by the server, which lists
							// neither deleted nor hidden tasks. Only tasks that are in sync and
							// not already deleted go to trash, and tasks with pending local
							// changes are kept.
							for (Map.Entry<String, BizTask> entry : mBizTasksFromDB.entrySet()) {
								BizTask bizTaskToDelete = entry.getValue();

								if (bizTaskToDelete != null && !bizTaskToDelete.getDeleted() && bizTaskToDelete.getSyncStatus() == SyncState.SYNCED)
									ProviderWrapper.moveToTrash(mContext, bizTaskToDelete, true, false);

							}
						}
					}
				}
			}
		}
	}
	
	private void getAllBizTasksFromDatabase(String taskListId) {
		// Tasks without a Google id are left out, so local-only tasks are never moved to trash by
		// the sweep after the download.
		mBizTasksFromDB = new HashMap<String, BizTask>();

		Cursor bizTasksCursor = ProviderQueryWrapper.getTasksByListCursor(mContext, taskListId, true);
		BizTask bizTask;
		
		bizTasksCursor.moveToFirst();
		while (!bizTasksCursor.isAfterLast()) {
			bizTask = ModelCursorTransformer.cursorToTask(bizTasksCursor);
			
			if(bizTask.getGoogleId() != null)
				mBizTasksFromDB.put(bizTask.getGoogleId(), bizTask);
			
			bizTasksCursor.moveToNext();
		}

		bizTasksCursor.close();
	}
	
	private boolean checkIfTaskIsEmpty(Task googleTask) {
		if((googleTask.getTitle() == null || googleTask.getTitle().equals("")) &&
				(googleTask.getNotes() == null || googleTask.getNotes().equals("")) &&
				(googleTask.getDue() == null)) {
			return true;
		}

		return false;
	}

	/**
	 * Server values are applied only if the stored row is not newer than the copy loaded before
	 * the page loop. Otherwise the local edit wins and true is returned.
	 */
	private boolean compareTasksDown(Task googleTask, BizTask bizTask) {
		Cursor bizTaskCursor = ProviderQueryWrapper.getTaskCursorById(mContext, bizTask.getId());
		BizTask dbTask = ModelCursorTransformer.cursorToTask(bizTaskCursor);
		bizTaskCursor.close();

		//check, if someone changed the task while the sync was running
		if(bizTask.getUpdated() >= dbTask.getUpdated()) {	//prevent, that sync loads old database entries from syncs, which were out of time
			// The old status is saved before setGoogleTask overwrites it. A recurring task
			// completed elsewhere then goes through checkTaskSynchronouslyFromSync instead of a
			// plain update.
			String oldStatus = bizTask.getStatus();

			bizTask.setGoogleTask(googleTask, bizTask.getTaskListId(), mAccountName);
			bizTask.clearSyncStatus();

            //handle recurring tasks, which are checked as done on another device
            if(bizTask.getRepeatField() > 0 && oldStatus.equals("needsAction") && googleTask.getStatus().equals("completed"))
                ProviderWrapper.checkTaskSynchronouslyFromSync(mContext, bizTask, true);
            else
			    ProviderSyncWrapper.updateTask(mContext, bizTask, false);
		} else {
			//still a sync needed
			return true;
		}

		return false;
	}

}
