package com.welmerel.biztasks;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Runs work the app enqueued to a JobIntentService, as the job scheduler would: waits for the
 * pending job, ends it and hands the work to the service. Robolectric keeps only the job, so the
 * caller names the work. Call reset before each test: JobIntentService keeps its enqueuers, and
 * with them an earlier test's job scheduler, in a static map.
 */
public final class Jobs {

    private Jobs() {
    }

    public static void reset() {
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Context context, int jobId, Class<? extends JobIntentService> service, Intent work) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        Await.until("job " + jobId, () -> jobs.getPendingJob(jobId) != null);
        jobs.cancel(jobId);
        try {
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(Robolectric.buildService(service).create().get(), work);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
