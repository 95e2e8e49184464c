/*
 * Polls a condition until it holds or a deadline passes. Before every check it idles the
 * Robolectric main looper, so posted main-thread work and broadcasts run between polls. The
 * condition is checked before the deadline is, so a condition that already holds returns at once,
 * even with a zero timeout. Exceptions from the condition, and interrupts during the sleep, become
 * AssertionErrors that fail the test.
 */
package com.drariro.host;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

/** Waits, with a bound, for work that the program's own threads and main looper do. */
public final class Await {
    private Await() {
    }

    /** A condition that may ask the program over its binder. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(String what, long timeoutMs, Condition done) {
        // Wall-clock deadline; checks that run slowly count against it too.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                if (done.holds()) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Reached only after a failed check, so the condition always gets one last look before
            // the timeout fails the test.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeping hands the CPU to the app's own threads between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
