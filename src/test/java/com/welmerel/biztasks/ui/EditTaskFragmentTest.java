/*
 * Checks EditTaskFragment's two static reminder helpers. calculateReminder runs under a fixed time
 * zone and is compared with local instants built by local(). getDayItem is checked against the
 * app's string arrays of reminder offsets.
 */
package com.welmerel.biztasks.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.welmerel.biztasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditTaskFragmentTest {

    @Test
    public void reminderFallsOnTheLocalDueDayMinusItsOffset() {
        // The default zone is saved so the finally block can put it back; without that, the zone
        // set next would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(2031, Calendar.MARCH, 14); // stored due: midnight UTC
            long due = utc.getTimeInMillis();
            // 870 minutes is 14:30, the time local() sets, so offset 1 lands at 14:30 local on the
            // day before the due day.
            assertEquals(local(2031, Calendar.MARCH, 13), EditTaskFragment.calculateReminder(due, 870, 1));
            // Offset 0 lands on the due day itself, so the day is taken from the stored UTC date.
            // In this zone, midnight UTC is still the evening before locally.
            assertEquals(local(2031, Calendar.MARCH, 14), EditTaskFragment.calculateReminder(due, 870, 0));
            assertEquals(local(2031, Calendar.FEBRUARY, 28), EditTaskFragment.calculateReminder(due, 870, 14));
            assertEquals(local(2031, Calendar.JANUARY, 14), EditTaskFragment.calculateReminder(due, 870, 62));
            assertEquals(local(2030, Calendar.MARCH, 14), EditTaskFragment.calculateReminder(due, 870, 365));
            // A negative offset counts forward, so -2 gives two days after the due day.
            assertEquals(local(2031, Calendar.MARCH, 16), EditTaskFragment.calculateReminder(due, 870, -2));
            // Each of these three calls expects 0: an offset of -1000 days, a time of -1 minutes,
            // and a due of Long.MAX_VALUE.
            assertEquals(0, EditTaskFragment.calculateReminder(due, 870, -1000));
            assertEquals(0, EditTaskFragment.calculateReminder(due, -1, 1));
            assertEquals(0, EditTaskFragment.calculateReminder(Long.MAX_VALUE, 870, 1));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Each reminder offset the spinner offers maps back to its own position */
    @Test
    public void reminderSpinnerPositionsMatchTheirOffsets() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // days_before_values holds the offsets as integer strings, in step with the labels of
        // days_before. Both arrays must keep the same length and order, and each entry must parse
        // as an int.
        String[] values = resources.getStringArray(R.array.days_before_values);
        assertEquals(resources.getStringArray(R.array.days_before).length, values.length);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], i, EditTaskFragment.getDayItem(Integer.parseInt(values[i])));
        }
    }

    /**
     * Builds the given day at 14:30 in the current default zone, so under the test's zone it
     * matches what calculateReminder returns for 870 minutes.
     */
    static long local(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 14, 30);
        return calendar.getTimeInMillis();
    }
}
