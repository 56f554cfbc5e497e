package com.garrobex.attestation.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class DelayedExecutor implements Runnable {
    private long delayMillis;
    private final ClientContext context;
    private final String tag;
    private Runnable task;

    public DelayedExecutor(ClientContext context) {
        this.context = context;
        this.tag = context.getLogTag();
        context.getLogger().log(Level.INFO, tag + "DelayedExecutor created: " + this);
    }

    /**
     * The delay grows linearly, by 20 s per count. For example, count 1 gives 20 000 ms and count
     * 3 gives 60 000 ms.
     */
    public static long computeDelayMillis(long count, ClientContext context) {
        long delaySeconds = 2L * count * 10L;
        context.getLogger().log(Level.INFO, context.getLogTag() + "dm: " + delaySeconds + ", c: " + count);
        return TimeUnit.SECONDS.toMillis(delaySeconds);
    }

    /**
     * Only stores the task and the delay. Nothing runs until run() is called.
     */
    public final void schedule(Runnable runnable, long delayMillis) {
        this.task = runnable;
        this.delayMillis = delayMillis;
    }

    /* Executes the scheduled task after the delay. On the main thread the task is posted
     * to a Handler; on any other thread the current thread sleeps until the delay has passed
     * and then runs the task. */
    @Override
    public final void run() {
        // It must be tested if the current thread is the main one. In such case we must use a new Handler
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            context.getLogger().log(Level.INFO, tag + "DelayedExecutor main thread");
            // Handler() binds to the current looper, which here is the main one. The task runs
            // later on the main thread, and run() returns at once.
            new Handler().postDelayed(task, delayMillis);
        } else {
            context.getLogger().log(Level.INFO, tag + "DelayedExecutor not main thread");
            final long startTimeNanos = System.nanoTime();
            final long delayNanos = TimeUnit.MILLISECONDS.toNanos(delayMillis);
            context.getLogger().log(Level.INFO, tag + "DelayedExecutor delayNanos: " + delayNanos);
            // Uses nanoTime, so wall-clock changes neither shorten nor stretch the wait. With a
            // delay of zero the loop is skipped and the task runs at once.
            while (System.nanoTime() - startTimeNanos < delayNanos) {
                final long endTimeNanos = startTimeNanos + delayNanos;
                try {
                    // Sleep for the remaining time. This may be interrupted early.
                    final long nanosRemaining = endTimeNanos - System.nanoTime();
                    context.getLogger().log(Level.INFO, tag + "DelayedExecutor nanosRemaining: " + nanosRemaining);
                    if (nanosRemaining > 0) {
                        context.getLogger().log(Level.INFO, tag + "DelayedExecutor sleep");
                        // Converting to millis truncates, so the thread can wake just short of the
                        // end and sleep again for the rest.
                        Thread.sleep(TimeUnit.NANOSECONDS.toMillis(nanosRemaining));
                    }
                    context.getLogger().log(Level.INFO, tag + "DelayedExecutor wake up");
                    // Try again, in case we were woken early.
                } catch (Exception e) {
                    // Interrupts are logged and the loop keeps waiting, so the task never runs
                    // early.
                    context.getLogger().log(Level.WARNING, tag + "DelayedExecutor waiting for retry failed", e);
                }
            }
            context.getLogger().log(Level.INFO, tag + "DelayedExecutor done waiting");
            // Runs on the calling thread, which stays blocked for the full delay.
            task.run();
        }
    }
}
