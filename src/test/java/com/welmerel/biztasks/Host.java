package com.welmerel.biztasks;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.IContentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part: starts the app as the launcher does, and between two events runs the main
 * looper, lets the app's background threads finish and runs the work the app enqueued for its
 * JobIntentServices, as the job scheduler (Scheduler, set in robolectric.properties) queued it.
 */
public final class Host {

    private Host() {
    }

    /** Starts the activity that the manifest names the launcher's (MAIN, LAUNCHER) and lets it settle. */
    public static Activity launch() throws ClassNotFoundException {
        contentService();
        settle();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        settle();
        return activity;
    }

    /** Android's content service, which Robolectric lacks: takes sync status listeners, reports no sync pending */
    public static void contentService() {
        ShadowServiceManager.addBinderService("content", IContentService.class,
                ReflectionHelpers.createNullProxy(IContentService.class));
    }

    /** Lets at least a second pass, frame by frame, until the app is idle. */
    public static void settle() {
        Scheduler scheduler = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class));
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")
                    || t.getName().startsWith("ModernAsyncTask") && t.getState() == Thread.State.RUNNABLE);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawing a frame moves the views' animations on (View.computeScroll)
            for (View window : windows()) {
                if (window.getWidth() > 0) window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            busy |= run(scheduler.start());
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The app's windows from the bottom up, as Android stacks them: an activity's under its dialogs */
    public static List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> windows = new ArrayList<>();
        for (String name : global.getViewRootNames()) windows.add(global.getRootView(name));
        windows.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        return windows;
    }

    /** Runs each started job's work items through its service's onHandleWork, as JobIntentService does */
    private static boolean run(Map<JobInfo, List<Intent>> jobs) {
        try {
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            for (Map.Entry<JobInfo, List<Intent>> job : jobs.entrySet()) {
                ServiceController<? extends JobIntentService> service = Robolectric.buildService(
                        Class.forName(job.getKey().getService().getClassName()).asSubclass(JobIntentService.class)).create();
                for (Intent intent : job.getValue()) work.invoke(service.get(), intent);
                service.destroy();
            }
            return !jobs.isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Android's job scheduler: keeps the work items enqueued to a job (Robolectric's drops them) until the job starts */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Scheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @RealObject
        private JobScheduler real;
        private final Map<Integer, List<Intent>> work = new LinkedHashMap<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // JobIntentService keeps its enqueuers in a static map, here from test to test: the work goes to this run of the app
            JobScheduler running = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
            if (running != real) return running.enqueue(job, item);
            synchronized (this) {
                work.computeIfAbsent(job.getId(), id -> new ArrayList<>()).add(item.getIntent());
                return super.enqueue(job, item);
            }
        }

        @Implementation
        public synchronized void cancel(int jobId) {
            work.remove(jobId);
            super.cancel(jobId);
        }

        @Implementation
        public synchronized void cancelAll() {
            work.clear();
            super.cancelAll();
        }

        /** Starts the jobs that have work: each leaves the schedule with its work items */
        synchronized Map<JobInfo, List<Intent>> start() {
            Map<JobInfo, List<Intent>> started = new LinkedHashMap<>();
            for (Map.Entry<Integer, List<Intent>> job : work.entrySet()) {
                started.put(getPendingJob(job.getKey()), job.getValue());
                super.cancel(job.getKey());
            }
            work.clear();
            return started;
        }
    }
}
