/*
 * Turns a missed call into a task. PhoneStateChangedReceiver stores the ringing number under
 * "incoming_number" and starts this service once the line is idle. After a pause, the service
 * looks in the call log for a new missed call from that number in the last three minutes, picks a
 * task list and builds a task due today with the default reminder settings. The missedcall_mode
 * preference then decides whether it opens MissedCallActivity with the task as JSON or inserts the
 * task. The stored number is removed at the end whether or not a task was made.
 */
package com.welmerel.biztasks.reminder;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.text.TextUtils;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.ui.EditTaskFragment;
import com.welmerel.biztasks.ui.MissedCallActivity;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class PhoneStateChangedIntentService extends IntentService {

	/**
	 * IntentService runs onHandleIntent on a worker thread, so the sleep below does not block the
	 * main thread.
	 */
	public PhoneStateChangedIntentService() {
		super(PhoneStateChangedIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Wait for the call log to be updated
		SystemClock.sleep(3000);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Only a ringing number saved by the receiver leads anywhere; when it is null or empty,
		// only the removal at the end runs.
		String incomingNumber = settings.getString("incoming_number", null);
		if (!TextUtils.isEmpty(incomingNumber)) {
			// Check if call was missed
			Cursor cursor = getContentResolver().query(
					CallLog.Calls.CONTENT_URI,
					new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME},
					CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?" ,
					new String[] {incomingNumber, Integer.toString(CallLog.Calls.MISSED_TYPE), "1"},
					CallLog.Calls.DATE + " DESC");
			// Rows are newest first, so this is the latest new missed call from that number; with
			// no row, no task is made.
			if (cursor.moveToFirst()) {
				long timestamp = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
				// Only calls within 3 * 60 * 1000 = 180000 ms count; a call logged 200 seconds ago
				// is skipped.
				if ((System.currentTimeMillis() - timestamp) <= (3 * 60 * 1000)) {
					BizTaskList taskList = null;

					// Missed call task should be created in this list
					String listId = settings.getString("missedcall_list", "");
					// An empty missedcall_list means no list was chosen, so the search goes
					// straight to the fallback below.
					if (!listId.equals("")) {
				        Cursor listCursor = ProviderQueryWrapper.getTasklistCursor(this, listId);
				        if (listCursor.moveToFirst()) {
						    taskList = ModelCursorTransformer.cursorToTasklist(listCursor);
						} else {
							// Not found, fall back to the default list
							String listdefaultpref = settings.getString("tasklistdefault", "");
							if (!listdefaultpref.equals("")) {
								Cursor listcur = ProviderQueryWrapper.getTasklistCursor(this, listdefaultpref);
								if (listcur.moveToFirst()) {
									taskList = ModelCursorTransformer.cursorToTasklist(listcur);
								}
								listcur.close();
							}
						}
						listCursor.close();
					}

					// Reached when no list is configured or neither the chosen nor the default
					// list exists; the first of all lists is used, so at least one list must
					// exist.
					if (taskList == null) {
						Cursor allListsCursor = ProviderQueryWrapper.getAllTasklists(this);
						allListsCursor.moveToFirst();
						taskList = ModelCursorTransformer.cursorToTasklist(allListsCursor);
						allListsCursor.close();
					}

                    Calendar todayCal = Calendar.getInstance();
                    // The due value is today's local date at midnight UTC: at 22:30 local time on
                    // day D it is D at 00:00 UTC, even where UTC has already reached D+1.
                    Calendar todayEpoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    todayEpoch.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    todayEpoch.set(Calendar.MILLISECOND, 0);

                    BizTask bizTask = new BizTask();
                    bizTask.setId(UUID.randomUUID().toString());
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    // The number stands in for the name when the call log has no cached contact
                    // name.
                    if (TextUtils.isEmpty(name))
                        name = incomingNumber;
                    bizTask.setTitle(String.format(getString(R.string.missed_call_by), name));
                    bizTask.setTaskListId(taskList.getId());
                    bizTask.setAccountId(taskList.getOwnerAccount());
                    bizTask.setListColor(taskList.getColor());
                    bizTask.setDue(todayEpoch.getTimeInMillis());
                    bizTask.setTime(settings.getInt("rem_deftime", -1));
                    // rem_defdays is stored as a string and parsed here, so a non-numeric value
                    // throws NumberFormatException; -1 and -1000 go to calculateReminder as they
                    // are when the settings are unset.
                    bizTask.setReminderDaysBefore(Integer.parseInt(settings.getString("rem_defdays", "-1000")));
                    bizTask.setReminder(EditTaskFragment.calculateReminder(bizTask.getDue(), bizTask.getTime(), bizTask.getReminderDaysBefore()));
                    bizTask.setContactPhone(incomingNumber);

					String mode = settings.getString("missedcall_mode", "missedcall_show_popup");
					// In popup mode the user decides in MissedCallActivity, and
					// missedcall_create_task inserts at once; any other value builds the task but
					// neither shows nor stores it.
					if (mode.equals("missedcall_show_popup")) {
						Intent dialogIntent = new Intent(this, MissedCallActivity.class);
                        dialogIntent.putExtra("extra_task", GsonSingleton.get().toJson(bizTask));
						// FLAG_UPDATE_CURRENT puts this task's extras in an earlier PendingIntent of this code.
						PendingIntent pendingDialog = PendingIntent.getActivity(this, 754321, dialogIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
						try {
							// A cancelled PendingIntent is only logged, so the popup is lost
							// without a retry.
							pendingDialog.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					} else if (mode.equals("missedcall_create_task")) {
						ProviderWrapper.insertTask(this, bizTask, null, true);
					}
				}
			}
			cursor.close();
		}

		// Remove the temporary saved number
		settings.edit().remove("incoming_number").commit();
	}
}
