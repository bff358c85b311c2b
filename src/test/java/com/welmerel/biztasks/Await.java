/*
 * Polls a condition for up to ten seconds, running the Robolectric main looper's pending tasks and
 * sleeping 20 ms between checks so that work posted from other threads can arrive; on timeout it
 * fails the test with the given label.
 */
package com.welmerel.biztasks;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/**
 * Waits for the app's background threads: runs the main looper until the condition holds.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
