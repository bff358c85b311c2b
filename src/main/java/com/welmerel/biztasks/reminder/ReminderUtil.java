/*
 * Posts, refreshes and clears the reminder notification and popup, and applies snooze or dismiss
 * to tasks. showNotification loads the due tasks, marks each one with reminder state 1, and posts
 * a single grouped notification with id 111333. Its delete and snooze intents carry those tasks as
 * JSON to ReminderActionService, which routes them back through ReminderService into dismissTasks
 * or snoozeTasks. Those two close the popup and the notification and then write a new reminder and
 * state for each task. Settings come from the default SharedPreferences under the rem_* keys.
 */
package com.welmerel.biztasks.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.preferences.PreferenceKeys;
import com.welmerel.biztasks.ui.NotificationActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReminderUtil {
    /**
     * The channel is registered before each post so that it exists on API 26+. A null notification
     * only registers the channel, and a SecurityException from notify is swallowed.
     */
    private static void notify(Context context, int id, Notification notification, String ringtoneUri, boolean hasVibration, boolean hasLight) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannelUtil.createNotificationChannel(context, notificationManager, ringtoneUri, hasVibration, hasLight);
            if (notification != null) {
                try {
                    notificationManager.notify(id, notification);
                } catch (SecurityException ignore) {
                }
            }
        }
    }

    static void showPopup(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The popup is off unless the user enabled rem_popup.
        boolean showPopup = sp.getBoolean("rem_popup", false);
        if (!showPopup) {
            return;
        }

        Intent popupIntent = new Intent(context, NotificationActivity.class);
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT plus the immediate send below means this PendingIntent is only used to
        // launch NotificationActivity once, right away, from a non-activity context.
        PendingIntent popupPendingIntent = PendingIntent.getActivity(
                context,
                74341,
                popupIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        try {
            // A cancelled PendingIntent is only logged, and no popup appears.
            popupPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 26 this returns a service PendingIntent and from API 26 on a broadcast one, so the
     * intent must target a component of the matching kind. FLAG_UPDATE_CURRENT reuses an equal
     * existing PendingIntent and swaps in the new extras.
     */
    public static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }

    public static void showNotification(Context context, boolean playAudio) {
        // With no due tasks, any visible reminder notification is cancelled and nothing is posted.
        Cursor c = ProviderQueryWrapper.getUndoneTasksByReminder(context, 1, System.currentTimeMillis());
        BizTask[] tasks = ModelCursorTransformer.cursorToTasksArray(c);
        if (tasks.length == 0) {
            dismissNotification(context);
            return;
        } else {
            for (BizTask task : tasks) {
                // Only tasks whose state is not yet 1 are written back, which avoids a database
                // update for tasks already shown.
                if (task.getReminderState() != 1) {
                    task.setReminderState(1);
                    ProviderWrapper.updateTaskSynchronously(context, task, false);
                }
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ringtoneUriString = sp.getString("rem_ringtone", PreferenceKeys.DEF_RINGTONE);
        boolean hasVibration = sp.getBoolean("rem_vibration", false);
        boolean hasLight = sp.getBoolean("rem_led", false);

        Notification notification;
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        // Due dates are formatted in UTC, not in the device's time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelUtil.CHANNEL_REMINDERS_ID);
        builder.setTicker(context.getString(R.string.rem_ticker));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_stat_reminder);
        builder.setCategory(Notification.CATEGORY_EVENT);

        builder.setGroup("com.welmerel.biztasks.REMINDER");
        // The notification is its own group summary. On API 24+, playAudio picks
        // GROUP_ALERT_SUMMARY, which lets it alert, or GROUP_ALERT_CHILDREN, which silences the
        // summary. That is how refreshes after a snooze or dismiss post without sound.
        builder.setGroupSummary(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setOnlyAlertOnce(false);
            if (playAudio) {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            }
        }

        // These builder settings apply below API 26. From API 26 on, the channel's sound and
        // vibration apply instead.
        if (playAudio) {
            builder.setSound(Uri.parse(ringtoneUriString));
            if (hasVibration) {
                builder.setVibrate(new long[]{0, 500, 250, 500});
            }
        }

        if (hasLight) {
            // For changing the default green to blue
            builder.setLights(context.getResources().getColor(R.color.holo_blue), 1000, 1000);
        }

        // The JSON snapshot of the shown tasks, with state already set to 1. The snooze and delete
        // actions act on exactly this list.
        String tasksJson = GsonSingleton.get().toJson(tasks);

        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        builder.setContentIntent(getClickPendingIntent(context));
        Intent deleteIntent = new Intent(context, ReminderActionService.class);
        deleteIntent.setAction(ReminderService.ACTION_CANCEL);
        deleteIntent.putExtra(ReminderService.EXTRA_TASKS, tasksJson);
        //noinspection UnnecessaryLocalVariable
        PendingIntent pendingIntentDelete = PendingIntent.getService(context, 123122, deleteIntent, flags);
        // Swiping the notification away sends ACTION_CANCEL, which dismisses every task in the
        // snapshot.
        builder.setDeleteIntent(pendingIntentDelete);
        Intent snoozeIntent = new Intent(context, ReminderActionService.class);
        snoozeIntent.setAction(ReminderService.ACTION_SNOOZE);
        snoozeIntent.putExtra(ReminderService.EXTRA_TASKS, tasksJson);
        PendingIntent pendingIntentSnooze = PendingIntent.getService(context, 123121, snoozeIntent, flags);
        builder.addAction(R.drawable.ic_action_snooze_dark, context.getString(R.string.rem_snooze), pendingIntentSnooze);

        // One task gets its title and due date as content. For example, three tasks get the
        // rem_multititle title formatted with 3 and an inbox line "title - date" for each task.
        if (tasks.length == 1) {
            BizTask task = tasks[0];

            builder.setContentTitle(task.getTitle());
            builder.setContentText(String.format(context.getString(R.string.rem_singlecontent), df.format(new Date(task.getDue()))));
            notification = builder.build();
        } else {
            builder.setContentTitle(String.format(context.getString(R.string.rem_multititle), tasks.length));

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
            for (BizTask task : tasks) {
                String streamItem = task.getTitle() + " - " + df.format(new Date(task.getDue()));
                style.addLine(streamItem);
            }
            notification = style.build();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // A fixed id, shared with dismissNotification, so each post replaces the previous
            // reminder notification.
            notify(context, 111333, notification, ringtoneUriString, hasVibration, hasLight);
        }
    }

    protected static PendingIntent getClickPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT drops any earlier click PendingIntent, and FLAG_ONE_SHOT lets this
        // one be used once.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 74341, intent, flags);
    }

    public static void snoozeTasks(Context context, BizTask[] tasks) {
        dismissPopup(context);
        dismissNotification(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // snoozeTime is added to a millisecond timestamp, so it is treated as milliseconds.
        int snoozeTime = sp.getInt("rem_snooze", PreferenceKeys.DEF_SNOOZE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are cleared first. For example, 10:07:42.500 with a snooze of
        // 600000 ms gives 10:17:00.000.
        long newReminderTime = calendar.getTimeInMillis() + snoozeTime;

        for (BizTask task : tasks) {
            // Every task gets the same new time. The notification is not refreshed because it was
            // just cancelled.
            snoozeReminder(context, task, newReminderTime, false);
        }


    }

    public static void dismissTasks(Context context, BizTask[] tasks) {
        dismissPopup(context);
        dismissNotification(context);

        for (BizTask task : tasks) {
            dismissReminder(context, task, false, false);
        }
    }

    /**
     * State 0 is written along with the new reminder time. With updateNotification set, the
     * notification is rebuilt silently so that it drops this task.
     */
    public static void snoozeReminder(Context context, BizTask task, long newReminder, boolean updateNotification) {
        task.setReminder(newReminder);
        task.setReminderState(0);

        ProviderWrapper.updateTaskSynchronously(context, task, true);
        if (updateNotification) {
            showNotification(context, false);
        }
    }

    public static void dismissReminder(Context context, BizTask task, boolean setCompleted, boolean updateNotification) {
        // State 2 is written either way. setCompleted decides whether the task is also checked off
        // through checkTaskSynchronously or just updated.
        task.setReminderState(2);

        if (setCompleted) {
            ProviderWrapper.checkTaskSynchronously(context, task, true, false, true);
        } else {
            ProviderWrapper.updateTaskSynchronously(context, task, true);
        }
        if (updateNotification) {
            showNotification(context, false);
        }
    }

    private static void dismissPopup(Context context) {
        // Local broadcast with action "dismisspopup", received by the open popup to close it.
        Intent dismissPopupIntent = new Intent("dismisspopup");
        // LocalBroadcastManager only delivers within this process, so only a popup that is open
        // and registered for "dismisspopup" closes.
        LocalBroadcastManager.getInstance(context).sendBroadcast(dismissPopupIntent);
    }

    private static void dismissNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The same id that showNotification posts under.
            notificationManager.cancel(111333);
        }
    }
}
