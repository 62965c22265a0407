package com.lanralin.snapmobileandroid.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Waiting in a Robolectric test (PAUSED looper) for work on real background threads (AsyncTask,
 * plain threads, the stand-in server): the main looper is idled while waiting, so results posted
 * to it (onPostExecute, runOnUiThread) run on the test thread.
 */
public final class MainLooper {

    private MainLooper() {
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs, String what) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted waiting for " + what);
            }
        }
    }

    /** Idles the main looper for the given time, for posts that may still come. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000, "time to pass");
    }

    /**
     * Runs work on a background thread (network calls may not run on the main thread) and
     * returns its result, idling the main looper meanwhile.
     */
    public static <T> T inBackground(Callable<T> work, long timeoutMs) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = ex.submit(work);
            idleUntil(f::isDone, timeoutMs, "background work");
            return f.get();
        } finally {
            ex.shutdown();
        }
    }
}
