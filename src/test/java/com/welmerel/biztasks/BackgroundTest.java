package com.welmerel.biztasks;

import static com.welmerel.biztasks.reminder.ReminderTest.runScheduleJob;
import static com.welmerel.biztasks.reminder.ReminderTest.saveDueTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.welmerel.biztasks.database.CountService;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int localListCount() {
        Cursor lists = ProviderQueryWrapper.getAllTasklistsCursor(app);
        int count = ModelCursorTransformer.cursorToTasklists(lists)[0].getCount();
        lists.close();
        return count;
    }

    @Test
    public void bootReschedulesTheAlarmAndRecounts() {
        BizTask task = saveDueTask(app, "Pay the rent");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        Await.until("jobs", () -> jobs.getPendingJob(1001) != null && jobs.getPendingJob(1004) != null);
        jobs.cancelAll(); // the device restarts before the jobs ran
        assertEquals(0, localListCount());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runScheduleJob(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(task.getReminder(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        Jobs.run(app, 1001, CountService.class, new Intent());
        assertEquals(1, localListCount());
        Await.until("positions", () -> jobs.getPendingJob(1002) != null);

        // The date change arms the day-change alarm for the coming midnight.
        app.getSystemService(AlarmManager.class).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Calendar midnight = Utils.setToMidnight(Calendar.getInstance());
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().getType());
        // At midnight that alarm reaches the receiver, which arms the next one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(0, alarms.getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
