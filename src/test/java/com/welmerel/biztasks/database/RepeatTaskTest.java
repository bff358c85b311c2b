/*
 * Tests the next due date of a repeating task. next() inserts the task through the content
 * resolver and checks it with checkTaskSynchronously. It then reads the completed original and its
 * new copy and returns the copy's due date. utc() builds the UTC midnights the results are
 * compared with.
 */
package com.welmerel.biztasks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.welmerel.biztasks.model.BizTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/** Checking a repeating task (as the detail screen's box does) stores a copy with the next due date */
@RunWith(RobolectricTestRunner.class)
public class RepeatTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nextDueDateFollowsFieldIntervalAndWeekdays() {
        // Monday 10 March 2031, every 2 weeks on Monday and Wednesday: the Wednesday of that week
        assertEquals(utc(2031, Calendar.MARCH, 12), next(utc(2031, Calendar.MARCH, 10), Calendar.WEEK_OF_YEAR, 2, "2,4", false));
        // on Mondays only: the Monday two weeks later
        assertEquals(utc(2031, Calendar.MARCH, 24), next(utc(2031, Calendar.MARCH, 10), Calendar.WEEK_OF_YEAR, 2, "2", false));
        // A monthly repeat from 31 January lands on 28 February, the last day of that month in
        // 2031, not in March.
        assertEquals(utc(2031, Calendar.FEBRUARY, 28), next(utc(2031, Calendar.JANUARY, 31), Calendar.MONTH, 1, "", false));
        // A yearly repeat keeps the same day and month.
        assertEquals(utc(2032, Calendar.MARCH, 10), next(utc(2031, Calendar.MARCH, 10), Calendar.YEAR, 1, "", false));
        // counted from the completion day (today) instead of the due date
        Calendar now = Calendar.getInstance();
        // Today is built as midnight UTC of the local date. With a 3-day repeat counted from
        // completion, the result is today plus 3 × 86400000 ms, whatever the old due date was.
        long today = utc(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertEquals(today + 3 * 86400000L, next(utc(2031, Calendar.MARCH, 10), Calendar.DAY_OF_YEAR, 3, "", true));
    }

    /**
     * The id is saved before checking because task.getId() is read again afterwards. It must then
     * name the new copy, so the check changes the id inside the passed object.
     */
    long next(long due, int field, int interval, String weekdays, boolean fromCompletion) {
        BizTask task = new BizTask();
        String id = UUID.randomUUID().toString();
        task.setId(id);
        task.setTitle("Water the plants");
        task.setTaskListId("list");
        task.setAccountId("account");
        task.setDue(due);
        task.setRepeatField(field);
        task.setRepeatInterval(interval);
        task.setRepeatWeeklyDays(weekdays);
        task.setRepeatUseCompletion(fromCompletion);
        // The row is written straight through the content resolver, using taskToValues, before the
        // check reads it.
        context.getContentResolver().insert(TaskContentProvider.TASK_CONTENT_URI, ModelCursorTransformer.taskToValues(task));

        ProviderWrapper.checkTaskSynchronously(context, task, true, true, true);
        BizTask done = ProviderQueryWrapper.getTaskById(context, id);
        assertEquals("completed", done.getStatus());
        // The completed original has its repeat field cleared to 0. The copy keeps the field and
        // weekdays it was given.
        assertEquals(0, done.getRepeatField());
        BizTask copy = ProviderQueryWrapper.getTaskById(context, task.getId());
        assertNotEquals(id, copy.getId());
        assertEquals("needsAction", copy.getStatus());
        assertEquals(field, copy.getRepeatField());
        assertEquals(weekdays, copy.getRepeatWeeklyDays());
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(copy.getDue());
        // The stored weekday must match the new due date's UTC day of the week, so it is
        // recomputed along with the date.
        assertEquals(calendar.get(Calendar.DAY_OF_WEEK), copy.getDueWeekDay());
        return copy.getDue();
    }

    /**
     * clear() wipes the time of day, so the result is midnight UTC of the date. The month is
     * zero-based, as the Calendar constants are.
     */
    static long utc(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }
}
