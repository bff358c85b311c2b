/*
 * Checks the task reminder path end to end under Robolectric. saveDueTask stores a task due
 * yesterday with its reminder time worked out by EditTaskFragment.calculateReminder, and fireAlarm
 * fires the next scheduled alarm and returns the notification it posts. The tests then send the
 * notification's Snooze and delete actions through ReminderActionService and read the task's
 * stored reminder and reminder state back from the provider. They also check which tasks the
 * summary notification lists, and work through calculateReminder and the days-before picker values
 * case by case.
 */
package com.welmerel.biztasks.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.ui.EditTaskFragment;
import com.welmerel.biztasks.ui.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves a task due yesterday, reminding at 9:00 that day, the way the task editor saves it. */
    public static BizTask saveDueTask(Context context, String title) {
        Cursor lists = ProviderQueryWrapper.getAllTasklistsCursor(context);
        BizTaskList list = ModelCursorTransformer.cursorToTasklists(lists)[0];
        lists.close();
        Calendar today = Calendar.getInstance();
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.clear();
        // The date fields are read in local time but set on a UTC calendar cleared to midnight, so
        // due holds UTC midnight of yesterday's local date. On the 1st, day 0 is accepted by the
        // lenient Calendar and rolls back to the last day of the previous month.
        due.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - 1);
        BizTask task = new BizTask();
        task.setId(UUID.randomUUID().toString());
        task.setTitle(title);
        task.setTaskListId(list.getId());
        task.setAccountId(list.getOwnerAccount());
        task.setDue(due.getTimeInMillis());
        // Time is minutes after midnight: 540 is 9 × 60, matching the 9:00 in the doc comment,
        // just as 870 gives 14:30 in reminderTimeFollowsDueDayTimeAndOffset.
        task.setTime(540);
        task.setReminderDaysBefore(0);
        // The reminder is derived from the values already set on the task, so it lands at 9:00 on
        // the due day, which is already past when the test runs.
        task.setReminder(EditTaskFragment.calculateReminder(task.getDue(), task.getTime(), task.getReminderDaysBefore()));
        task.setCompleted(Long.MAX_VALUE);
        ProviderWrapper.insertTask(context, task, new BizTask[0], true);
        // The test does not rely on the insert having landed when the call returns; it polls the
        // provider until the row can be read, because callers go on to read it or to expect its
        // alarm.
        Await.until(title, () -> ProviderQueryWrapper.getTaskById(context, task.getId()) != null);
        return task;
    }

    /** Fires the reminder alarm and waits for its notification. */
    public static Notification fireAlarm(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Fires whichever alarm is scheduled soonest, so callers must have scheduled the reminder
        // first, which is why the tests settle the host after saving a task.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The notification is posted off the calling path, so the helper polls for it under the
        // same id that every assertion in this class reads.
        Await.until("notification", () -> shadowOf(nm).getNotification(111333) != null);
        return shadowOf(nm).getNotification(111333);
    }

    /** Sends a notification action and runs the service it starts. */
    private void runAction(android.app.PendingIntent action) throws Exception {
        action.send();
        // Sending the PendingIntent only records the service start, so the started intent is taken
        // back and ReminderActionService is built and run with it by hand.
        Robolectric.buildService(ReminderActionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void alarmShowsNotificationWhoseActionsSnoozeAndClear() throws Exception {
        // The snooze length is stored in milliseconds; 15 × 60000 is fifteen minutes, and the
        // check on the snoozed reminder below depends on this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rem_snooze", 15 * 60000).apply();
        BizTask task = saveDueTask(app, "Pay the rent");
        Host.settle();
        // The alarm the app schedules must trigger exactly at the reminder time that
        // calculateReminder gave the task.
        assertEquals(task.getReminder(), shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());

        Notification notification = fireAlarm(app);
        assertEquals("Pay the rent", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationChannelUtil.CHANNEL_REMINDERS_ID, notification.getChannelId());
        assertEquals("Snooze", notification.actions[0].title.toString());
        assertEquals(NotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Once shown, the reminder state reads 1; the snooze below resets it to 0 and the
        // dismissal to 2.
        assertEquals(1, ProviderQueryWrapper.getTaskById(app, task.getId()).getReminderState());

        // Floors the current time to the whole minute, for example 10:07:42.500 becomes
        // 10:07:00.000, so the expected snooze time is that minute plus fifteen minutes, within
        // one minute either way.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        runAction(notification.actions[0].actionIntent);
        // Polls until the stored reminder differs from the original, which shows the action
        // service has written the snoozed time.
        Await.until("snooze", () -> ProviderQueryWrapper.getTaskById(app, task.getId()).getReminder() != task.getReminder());
        BizTask snoozed = ProviderQueryWrapper.getTaskById(app, task.getId());
        assertEquals(minute + 15 * 60000, snoozed.getReminder(), 60000);
        // The snoozed reminder must fall on a whole minute, with no seconds or milliseconds
        // carried over from the moment of the snooze.
        assertEquals(0, snoozed.getReminder() % 60000);
        assertEquals(0, snoozed.getReminderState());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(111333));

        // A second task comes due: its notification lists it alone and deleting it clears it.
        BizTask other = saveDueTask(app, "Water the plants");
        Host.settle();
        notification = fireAlarm(app);
        assertEquals("Water the plants", notification.extras.getString(Notification.EXTRA_TITLE));
        // The delete intent is what Android sends when the notification is swiped away; here it
        // must mark the task dismissed, state 2, and remove the notification.
        runAction(notification.deleteIntent);
        Await.until("dismiss", () -> ProviderQueryWrapper.getTaskById(app, other.getId()).getReminderState() == 2);
        assertNull(shadowOf(nm).getNotification(111333));
    }

    @Test
    public void notificationListsOnlyDueUndoneUndismissedTasks() {
        saveDueTask(app, "Pay the rent");
        saveDueTask(app, "Call mum");
        // Of five tasks due, one is completed, one is dismissed and one is snoozed an hour ahead,
        // so only "Pay the rent" and "Call mum" may be listed.
        ProviderWrapper.checkTaskSynchronously(app, saveDueTask(app, "Done"), true, false, false);
        ReminderUtil.dismissReminder(app, saveDueTask(app, "Dismissed"), false, false);
        ReminderUtil.snoozeReminder(app, saveDueTask(app, "Later"), System.currentTimeMillis() + 3600000, false);

        ReminderUtil.showNotification(app, false);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(111333);
        // With two tasks the title is a count rather than a task title, and the expanded text
        // holds one line per task.
        assertEquals("2 tasks due", notification.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // The order of the two tasks is not fixed, so either may come first; each line starts with
        // the title followed by " - ".
        assertTrue(lines[0].toString().startsWith("Pay the rent - ") || lines[0].toString().startsWith("Call mum - "));
    }

    @Test
    public void reminderTimeFollowsDueDayTimeAndOffset() {
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.clear();
        due.set(2024, Calendar.MARCH, 15);
        // The due day is midnight UTC, and the expected reminders are built in local time at
        // 14:30, which is what the time argument 870 (14 × 60 + 30) stands for.
        long day = due.getTimeInMillis();
        // Each case is {days before, year, zero-based month, day}. 3 gives 12 March and 14 gives 1
        // March. 62 expects 15 January and 365 expects 15 March 2023, the same day of the month
        // two months and a year back, not a count of 62 or 365 days. -2 moves the reminder to two
        // days after the due day.
        int[][] cases = {{0, 2024, 2, 15}, {3, 2024, 2, 12}, {14, 2024, 2, 1}, {62, 2024, 0, 15}, {365, 2023, 2, 15}, {-2, 2024, 2, 17}};
        for (int[] c : cases) {
            Calendar expected = Calendar.getInstance();
            expected.clear();
            expected.set(c[1], c[2], c[3], 14, 30);
            assertEquals("days before " + c[0], expected.getTimeInMillis(), EditTaskFragment.calculateReminder(day, 870, c[0]));
        }
        // A due value of Long.MAX_VALUE, a negative time or an offset of -1000 days each give 0
        // instead of a reminder time.
        assertEquals(0, EditTaskFragment.calculateReminder(Long.MAX_VALUE, 870, 0));
        assertEquals(0, EditTaskFragment.calculateReminder(day, -1, 0));
        assertEquals(0, EditTaskFragment.calculateReminder(day, 870, -1000));

        // The pickers read days_before_values at the position getDayItem gives for a value.
        String[] values = app.getResources().getStringArray(R.array.days_before_values);
        assertEquals(app.getResources().getStringArray(R.array.days_before).length, values.length);
        for (int i = 0; i < values.length; i++) {
            // getDayItem must return, for each stored value, the index at which that value sits in
            // days_before_values, so it can be used as a picker position.
            assertEquals(values[i], i, EditTaskFragment.getDayItem(Integer.parseInt(values[i])));
        }
    }
}
