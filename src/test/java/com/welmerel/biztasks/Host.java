package com.welmerel.biztasks;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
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
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Android's part: starts the app as the launcher does, and between two events runs the main
 * looper, lets the app's background threads finish and runs the jobs the app enqueued for its
 * JobIntentServices. Robolectric's JobScheduler keeps no work items, so such a job runs once with
 * an empty intent.
 */
public final class Host {

    private Host() {
    }

    /** Starts the activity that the manifest names the launcher's (MAIN, LAUNCHER) and lets it settle. */
    public static Activity launch() throws ClassNotFoundException {
        // Android's content service, which Robolectric lacks: takes sync status listeners, reports no sync pending
        ShadowServiceManager.addBinderService("content", IContentService.class,
                ReflectionHelpers.createNullProxy(IContentService.class));
        settle();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        settle();
        return activity;
    }

    /** Lets at least a second pass, frame by frame, until the app is idle. */
    public static void settle() {
        // A test is a new run of the app: enqueueing must reach this run's JobScheduler, not the one
        // that JobIntentService keeps from the last run.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")
                    || t.getName().startsWith("ModernAsyncTask") && t.getState() == Thread.State.RUNNABLE);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawing a frame moves the views' animations on (View.computeScroll)
            for (View window : windows()) {
                if (window.getWidth() > 0) window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                busy |= run(scheduler, job);
            }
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

    private static boolean run(JobScheduler scheduler, JobInfo job) {
        try {
            Class<?> service = Class.forName(job.getService().getClassName());
            if (!JobIntentService.class.isAssignableFrom(service)) return false;
            scheduler.cancel(job.getId());
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(Robolectric.setupService(service.asSubclass(JobIntentService.class)), new Intent());
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
