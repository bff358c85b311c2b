/*
 * Runs a periodic job that refreshes the list widgets and re-arms the reminder alarm. It schedules
 * that job only when Utils.deviceHasEmuiRom() is true, and at most once per two-hour window, using
 * a timestamp kept in default shared preferences.
 */
package com.welmerel.biztasks;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.appwidget.ListWidgetProvider;
import com.welmerel.biztasks.preferences.PreferenceKeys;
import com.welmerel.biztasks.reminder.ReminderService;

public class HuaweiUpdateService extends JobService {

    /**
     * Minimum gap between two scheduling calls: 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    private static final long SCHEDULE_INTERVAL = 2 * 60 * 60 * 1000L;  //2h
    /**
     * Job period of 900,000 ms, the platform's minimum for periodic jobs.
     */
    private static final long JOB_INTERVAL_LIST_WIDGETS = 15 * 60 * 1000L;   //15min

    @Override
    public boolean onStartJob(JobParameters params) {
        ListWidgetProvider.updateWidgets(this);

        ReminderService.scheduleAlarm(this);

        // Returning true tells the system the job is still running.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry a job that was stopped early.
        return true;
    }

    @TargetApi(26)
    public static void scheduleHuaweiUpdateJob(Context context) {
        if(Utils.deviceHasEmuiRom()) {
            final long currentTime = System.currentTimeMillis();
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            long lastTimeJobScheduled = sp.getLong("huawei_update_service_scheduled", PreferenceKeys.DEF_LAST_TIME_HUAWEI_UPDATE_SERVICE_SCHEDULED);

            // Example: stored 10:00 and now 11:30 gives a threshold of 9:30, so nothing is
            // scheduled. At 12:30 the threshold is 10:30, so the job is scheduled again. A null
            // scheduler also skips the timestamp write.
            if(jobScheduler!=null && lastTimeJobScheduled < (currentTime - SCHEDULE_INTERVAL)) {
                sp.edit().putLong("huawei_update_service_scheduled", currentTime).apply();

                ComponentName serviceComponent = new ComponentName(context, HuaweiUpdateService.class);
                // Fixed id 1003, so scheduling again replaces the pending job instead of adding
                // another.
                JobInfo.Builder builder = new JobInfo.Builder(1003, serviceComponent);

                builder.setPeriodic(JOB_INTERVAL_LIST_WIDGETS);

                jobScheduler.schedule(builder.build());
            }
        }
    }

}
