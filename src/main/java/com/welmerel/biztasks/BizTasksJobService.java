package com.welmerel.biztasks;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.reminder.ReminderService;

@TargetApi(26)
public class BizTasksJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        ReminderService.scheduleAlarm(this);

        scheduleJob(this);

        // All work is done synchronously, so the job is finished right away and no reschedule is
        // requested.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void scheduleJob(Context context) {
        if(context==null) return;

        JobScheduler js = context.getSystemService(JobScheduler.class);
        if(js==null) return;

        JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context, BizTasksJobService.class));
        // Descendant notifications make a change to any URI below BASE_URI trigger the job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(TaskContentProvider.BASE_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Content-URI triggers fire only once, so the job is re-registered on every run to keep
        // watching for task changes.
        builder.setTriggerContentUpdateDelay(500); //If we receive many notifications at once, delay the job by half a second to collect all changes.
        builder.setTriggerContentMaxDelay(10000); //But make sure we only delay for 10 seconds in total.

        js.schedule(builder.build());
    }

}
