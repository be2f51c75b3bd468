/*
 * Handler with two scheduling helpers. postPeriodically reruns a task every interval after a first
 * delay. postRetryableTask reruns a failing task with doubling delays, capped at FLUSH_INTERVAL.
 */
package net.nortavan.logpush;

import android.os.Handler;
import android.os.Looper;

final class RichHandler extends Handler {
    RichHandler(Looper looper) {
        super(looper);
    }

    void postPeriodically(final Runnable task, final long interval, long initialDelay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                // The wrapper reposts itself after each run, so the task keeps repeating for as
                // long as the looper runs.
                postDelayed(this, interval);
            }
        }, initialDelay);
    }

    void postRetryableTask(RetryableTask task) {
        postRetryableTask(task, 0);
    }

    void postRetryableTask(RetryableTask task, long delay) {
        postRetryableTask(task, delay, 1000); // the first retry 1 s after a failure
    }

    private void postRetryableTask(final RetryableTask task, long delay, final long retryDelay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!task.tryExecute()) {
                    // After each failure the next try waits retryDelay, which then doubles: 1, 2,
                    // 4, 8 s and so on, up to FLUSH_INTERVAL, where it stays.
                    postRetryableTask(task, retryDelay, Math.min(retryDelay * 2, LogPushWithSettings.FLUSH_INTERVAL));
                }
            }
        }, delay);
    }
}
