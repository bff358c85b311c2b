/*
 * Routes reminder actions and arms one alarm for the next pending reminder. Work comes in two
 * ways: through enqueueWork into onHandleWork, or by direct calls to handleIntentAction from
 * ReminderReceiver and ReminderActionService. Each action maps to ReminderUtil calls. The alarm
 * action shows the notification and popup and then calls scheduleAlarm again, so each firing arms
 * the next one. Snooze and cancel carry the affected tasks as a JSON array in EXTRA_TASKS.
 */
package com.welmerel.biztasks.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;

import java.util.Calendar;

// used up to API 25 to handle the actions received by the ReminderReceiver
public class ReminderService extends JobIntentService {
    /**
     * Key of the Gson JSON array of BizTask that showNotification puts on the snooze and delete
     * intents. The snooze and cancel branches read it back.
     */
    static final String EXTRA_TASKS = "tasksarray";

    private static final String ACTION_ALARM = "alarm";
    static final String ACTION_SNOOZE = "snooze";
    static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_SCHEDULE = "schedule";

    public static void enqueueWork(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);

        // JobIntentService requires one fixed job id for all work enqueued to this class, so every
        // action uses 1004.
        enqueueWork(context, ReminderService.class, 1004, intent);
    }

    /**
     * Enqueues the "schedule" action, which arms the alarm for the next reminder.
     */
    public static void startServiceToSchedule(Context context) {
        enqueueWork(context, ACTION_SCHEDULE);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        handleIntentAction(this, intent);
    }

    public static void handleIntentAction(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            // The notification is built before the popup, and the next alarm is armed last, after
            // showNotification has updated the due tasks' reminder state.
            case ACTION_ALARM:
                ReminderUtil.showNotification(context, true);
                ReminderUtil.showPopup(context);

                ReminderService.scheduleAlarm(context);
                break;
            case ACTION_SNOOZE:
                // The tasks come from the JSON snapshot taken when the notification was posted,
                // not from a new query.
                BizTask[] tasks = GsonSingleton.get().fromJson(intent.getStringExtra(ReminderService.EXTRA_TASKS), BizTask[].class);

                ReminderUtil.snoozeTasks(context, tasks);
                break;
            case ACTION_CANCEL:
                tasks = GsonSingleton.get().fromJson(intent.getStringExtra(ReminderService.EXTRA_TASKS), BizTask[].class);

                ReminderUtil.dismissTasks(context, tasks);
                break;
            case ACTION_SCHEDULE:
                ReminderService.scheduleAlarm(context);
                break;
        }
    }

    public static void scheduleAlarm(Context context) {
        // A null cursor or an empty result leaves whatever alarm was armed before.
        Cursor c = ProviderQueryWrapper.getUndoneTasksByReminder(context, 0, Long.MAX_VALUE);
        if (c == null) {
            return;
        }

        if (c.getCount() == 0) {
            c.close();
            //no more reminders, no alarm to be set
            return;
        }

        // Only the first row is used as the next reminder, so the result depends on the query's
        // row order.
        c.moveToFirst();
        BizTask nextTask = ModelCursorTransformer.cursorToTask(c);
        c.close();
        long taskReminder = nextTask.getReminder();

        Calendar nextReminder = Calendar.getInstance();
        nextReminder.setTimeInMillis(taskReminder);

        //schedule the pending intent, with a receiver if above API 25, with a service otherwise
        final int ALARM_REQUEST_CODE = 123000;
        // On API 26+ the alarm targets ReminderReceiver, and below that ReminderActionService.
        // getPendingIntent uses the same cutoff to choose getBroadcast or getService, so the two
        // must stay in step.
        Intent intent = new Intent(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ReminderReceiver.class : ReminderActionService.class);
        intent.setAction(ACTION_ALARM);
        // The fixed request code together with FLAG_UPDATE_CURRENT yields an equal PendingIntent
        // on each call, so AlarmManager.set replaces the previously armed alarm instead of adding
        // another.
        PendingIntent pendingIntent = ReminderUtil.getPendingIntent(context, ALARM_REQUEST_CODE, intent);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A SecurityException is swallowed, and no alarm is set for that reminder.
                try {
                    // From KitKat on, set() is inexact, and the system may deliver the alarm
                    // somewhat after taskReminder.
                    am.set(AlarmManager.RTC_WAKEUP, taskReminder, pendingIntent);
                } catch (SecurityException ignored) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, taskReminder, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, taskReminder, pendingIntent);
            }
        }
    }
}
