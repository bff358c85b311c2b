/*
 * Robolectric tests of how the app reacts to system broadcasts and scheduled jobs. The first test
 * drops the pending jobs, then checks that the boot broadcast re-arms the reminder alarm and
 * raises the local list count from zero to one. It also checks that the date-change broadcast arms
 * an RTC alarm for the next local midnight, aimed at BootReceiver, which arms another when fired.
 * The second test checks BizTasksJobService's content trigger, its re-registration and the alarm
 * it arms, and when the EMUI update job is scheduled.
 */
package com.welmerel.biztasks;

import static com.welmerel.biztasks.reminder.ReminderTest.saveDueTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.model.BizTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads all task lists through the provider wrapper, takes the count held by the first element
     * of the transformed array, and closes the cursor.
     */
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
        // Saving a task makes the app schedule jobs 1001 and 1004 from other threads, so both are
        // awaited before being dropped.
        Await.until("jobs", () -> jobs.getPendingJob(1001) != null && jobs.getPendingJob(1004) != null);
        jobs.cancelAll(); // the device restarts before the jobs ran
        // No local list exists yet, so the count of 1 asserted after boot comes from the boot
        // handling.
        assertEquals(0, localListCount());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("positions", jobs.getPendingJob(1002));
        // Host.settle runs the queued job work and waits for background threads before the alarm
        // and the list count are checked.
        Host.settle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(task.getReminder(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, localListCount());

        // The date change arms the day-change alarm for the coming midnight.
        app.getSystemService(AlarmManager.class).cancelAll();
        // Alarms were cleared just before, so the next scheduled alarm checked below can only be
        // the one the date change arms.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected trigger is local midnight plus one day; e.g. at 15:00 on the 4th it is
        // 00:00 on the 5th.
        Calendar midnight = Utils.setToMidnight(Calendar.getInstance());
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().getType());
        // Android 8 and later deliver it to the manifest's receiver only when it names the receiver.
        assertEquals(BootReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // At midnight that alarm reaches the receiver, which arms the next one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing takes the alarm off the schedule, and the receiver has not run yet, so nothing is
        // scheduled until the looper is idled.
        assertEquals(0, alarms.getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void jobServicesWatchTheTasksAndRearmTheAlarm() {
        BizTask task = saveDueTask(app, "Pay the rent");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        BizTasksJobService.scheduleJob(app);
        // Job 1000 is triggered by the provider's base URI together with its descendants, so a
        // change to any task URI under it starts the job.
        JobInfo.TriggerContentUri trigger = jobs.getPendingJob(1000).getTriggerContentUris()[0];
        assertEquals(TaskContentProvider.BASE_URI, trigger.getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, trigger.getFlags());

        // A task change starts the job: it arms the alarm and watches again.
        jobs.cancel(1000);
        // Job 1000 was cancelled just before, so a pending 1000 found afterwards shows that
        // onStartJob scheduled it again.
        BizTasksJobService service = Robolectric.buildService(BizTasksJobService.class).create().get();
        // A false return from onStartJob means no work continues after it returns, and the job is
        // reported finished.
        assertFalse(service.onStartJob(null));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertNotNull(jobs.getPendingJob(1000));
        assertEquals(task.getReminder(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The EMUI refresh job is scheduled on EMUI only, at most once in two hours.
        HuaweiUpdateService.scheduleHuaweiUpdateJob(app);
        // Without the EMUI system property, no job is scheduled.
        assertNull(jobs.getPendingJob(1003));
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        HuaweiUpdateService.scheduleHuaweiUpdateJob(app);
        // With the property set, the job is periodic with a 15-minute interval, 900000 ms.
        assertEquals(15 * 60000, jobs.getPendingJob(1003).getIntervalMillis());
        jobs.cancel(1003);
        HuaweiUpdateService.scheduleHuaweiUpdateJob(app);
        // After a cancel, scheduling again right away adds no job.
        assertNull(jobs.getPendingJob(1003));
        app.getSystemService(AlarmManager.class).cancelAll();
        // Alarms are cleared first, so the alarm checked next is the one this job's start arms;
        // onStartJob returns true.
        assertTrue(Robolectric.buildService(HuaweiUpdateService.class).create().get().onStartJob(null));
        assertEquals(task.getReminder(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
