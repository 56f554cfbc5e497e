package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs tasks one after another on a background thread of its own.
 */
class HandlerThreadExecutor implements Executor {
    private final Handler handler;

    HandlerThreadExecutor() {
        HandlerThread thread = new HandlerThread("dpcsupport-executor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
