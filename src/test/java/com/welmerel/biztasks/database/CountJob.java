package com.welmerel.biztasks.database;

import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Runs CountService's work as JobScheduler would run its job: Robolectric's JobScheduler only
 * records jobs (and JobIntentService keeps the first test's scheduler), so tests run the work.
 * Robolectric drops the work items, so all lists are recounted.
 */
public final class CountJob {

    private CountJob() {
    }

    public static void run() {
        Robolectric.setupService(CountService.class).onHandleWork(new Intent());
    }
}
