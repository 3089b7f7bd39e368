/*
 * Polls a condition until it holds, running every queued main-looper task before each check and
 * sleeping 20 ms between checks, so work on other threads can finish and post its results.
 */
package com.sollavo.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work that crosses threads (the content server, the player) while running the main looper. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a poll that finds it true just past
            // 15 s still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
