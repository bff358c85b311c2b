/*
 * Tests the popup that lists due tasks when a reminder fires, using ReminderTest's helpers to save
 * tasks and fire the alarm. The first test follows the intent the alarm starts into
 * NotificationActivity. It ticks one task, snoozes one with the per-row picker across a
 * recreation, and snoozes the rest with the screen's own button. The second test opens the popup
 * directly and checks opening one task and dismissing the rest. Each step reloads tasks from the
 * provider by id to see what was stored, and rows() waits for the list to reach the expected size
 * before the next click.
 */
package com.welmerel.biztasks.ui;

import static com.welmerel.biztasks.reminder.ReminderTest.fireAlarm;
import static com.welmerel.biztasks.reminder.ReminderTest.saveDueTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Throws rather than returning null, so a missing row fails with its title in the
            // message.
            if (title.equals(((TextView) row.findViewById(R.id.notify_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static ListView rows(NotificationActivity activity, int count) {
        ListView list = activity.findViewById(R.id.notify_list);
        // Both the adapter count and the laid-out child count must match, so the row views exist
        // before a test looks them up or clicks them.
        Await.until(count + " rows", () -> list.getCount() == count && list.getChildCount() == count);
        return list;
    }

    private BizTask task(BizTask task) {
        return ProviderQueryWrapper.getTaskById(app, task.getId());
    }

    @Test
    public void popupListsDueTasksTicksAndSnoozesThem() {
        // rem_popup turns the popup on, which the started activity below requires. rem_snooze is
        // 15 minutes in milliseconds, and the screen's snooze button is expected to add that to
        // the current time.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("rem_popup", true).putInt("rem_snooze", 15 * 60000).apply();
        BizTask rent = saveDueTask(app, "Pay the rent");
        BizTask call = saveDueTask(app, "Call mum");
        BizTask plants = saveDueTask(app, "Water the plants");
        Host.settle();
        fireAlarm(app);

        Intent popup = shadowOf(app).getNextStartedActivity();
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class, popup).setup();
        NotificationActivity activity = screen.get();
        ListView list = rows(activity, 3);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The expectation shows that saveDueTask's tasks are due the day before. Calendar months
        // start at 0, hence the plus one in the M/D text.
        assertEquals("Due: " + (yesterday.get(Calendar.MONTH) + 1) + "/" + yesterday.get(Calendar.DAY_OF_MONTH),
                ((TextView) row(list, "Pay the rent").findViewById(R.id.notify_due)).getText().toString());

        row(list, "Pay the rent").findViewById(R.id.notify_status).performClick();
        assertEquals(BizTask.STATUS_COMPLETED, task(rent).getStatus());
        // The completed task leaves the list, which drops from three rows to two.
        list = rows(activity, 2);

        // The row's own snooze: the picker, still open after a rotation, sets the reminder to a week
        // after the due day at 10:30.
        row(list, "Call mum").findViewById(R.id.notify_snoozeitem).performClick();
        Await.until("picker", () -> activity.getSupportFragmentManager().getFragments().size() == 1);
        // recreate() replays a rotation; the picker fragment must survive it in the new activity's
        // fragment manager.
        NotificationActivity rotated = screen.recreate().get();
        DialogFragment picker = (DialogFragment) rotated.getSupportFragmentManager().getFragments().get(0);
        ((Spinner) picker.getDialog().findViewById(R.id.notify_pickdaysbefore)).setSelection(EditTaskFragment.getDayItem(-7));
        TimePicker time = picker.getDialog().findViewById(R.id.notify_picktime);
        time.setCurrentHour(10);
        time.setCurrentMinute(30);
        picker.getDialog().findViewById(R.id.done).performClick();
        // 630 minutes is 10:30, matching the time picker; the stored offset must also be -7.
        assertEquals(EditTaskFragment.calculateReminder(call.getDue(), 630, -7), task(call).getReminder());
        assertEquals(-7, task(call).getReminderDaysBefore());
        list = rows(rotated, 1);

        // The current time floored to the minute; the snooze is checked against this plus 15
        // minutes, within one minute either way.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        rotated.findViewById(R.id.notify_snooze).performClick();
        assertEquals(minute + 15 * 60000, task(plants).getReminder(), 60000);
        Await.until("popup closes", rotated::isFinishing);
    }

    @Test
    public void popupOpensATaskAndDismissesTheRest() {
        BizTask rent = saveDueTask(app, "Pay the rent");
        BizTask call = saveDueTask(app, "Call mum");

        // Started without the alarm's intent, the popup still lists both due tasks.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = rows(activity, 2);
        View row = row(list, "Pay the rent");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TaskListActivity.ACTION_VIEW, open.getAction());
        assertEquals(rent.getId(), open.getStringExtra(TaskListActivity.EXTRA_TASK_ID));
        assertEquals(rent.getTaskListId(), open.getStringExtra(TaskListActivity.EXTRA_LIST));
        // Opening a task sets its reminder state to 2, and the popup finishes at once.
        assertEquals(2, task(rent).getReminderState());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Only the second task is left, since the opened one no longer shows.
        rows(activity, 1);
        activity.findViewById(R.id.notify_dismiss).performClick();
        assertEquals(2, task(call).getReminderState());
        Await.until("popup closes", activity::isFinishing);
    }
}
