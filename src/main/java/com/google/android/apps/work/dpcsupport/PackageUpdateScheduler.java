/*
 * Combines repeated PackageUpdater attempts for one package into a single result for a caller's
 * callback. start records the callback and package, arms an overall timeout and makes a first
 * attempt. Each failed attempt is retried after a short delay until the retry window has passed,
 * while success or the timeout ends the run. The finished flag gives the caller at most one
 * onReady or onError.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class PackageUpdateScheduler {
    /**
     * Overall cap measured from start, after which a timeout error is reported even if an attempt
     * is still running.
     */
    static final long updateDeadline = TimeUnit.HOURS.toMillis(20);
    /**
     * Retries are allowed only while uptime is within this window of start; for example, an
     * attempt that fails 3 minutes in is not retried.
     */
    static final long retryWindow = TimeUnit.MINUTES.toMillis(2);
    static final long retryDelay = TimeUnit.SECONDS.toMillis(10);

    private final Context context;
    private final Handler handler;
    private WorkingEnvironmentCallback callback;
    private String packageName;
    private long retryDeadline;
    private boolean finished = false;

    PackageUpdateScheduler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Once uptimeMillis passes retryDeadline, the last attempt's error is reported; otherwise a
     * fresh attempt runs after retryDelay. With a 10 s delay and a 2 min window, at most about
     * twelve retries fit.
     */
    private void retry(final WorkingEnvironmentCallback.Error error, final WorkingEnvironmentOptions options) {
        if (finished) {
            return;
        }
        long uptime = SystemClock.uptimeMillis();
        if (uptime > retryDeadline) {
            fail(error);
            return;
        }
        Log.i("dpcsupport", "Retrying Package update: " + packageName);
        handler.postDelayed(new Runnable() {
            public void run() {
                requestUpdate(options);
            }
        }, retryDelay);
    }

    private void fail(WorkingEnvironmentCallback.Error error) {
        if (finished) {
            return;
        }
        finished = true;
        callback.onError(error);
    }

    private void scheduleTimeout() {
        // Set before the first attempt so that retry always has a deadline to compare against.
        retryDeadline = SystemClock.uptimeMillis() + retryWindow;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, updateDeadline);
    }

    private void requestUpdate(final WorkingEnvironmentOptions options) {
        // Progress passes straight through, while ready and error go through this scheduler's
        // finished guard and retry logic.
        WorkingEnvironmentCallback callbackWrapper = new WorkingEnvironmentCallback() {
            public void onReady() {
                reportSuccess();
            }
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }
            public void onError(WorkingEnvironmentCallback.Error error) {
                retry(error, options);
            }
        };

        // A new PackageUpdater per attempt, because each instance keeps its own finished flag and
        // session list.
        PackageUpdater updater = new PackageUpdater(context, handler);
        updater.update(callbackWrapper, packageName, options);
    }

    private void reportSuccess() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "PackageUpdateScheduler Package successfully updated: " + packageName);
        finished = true;
        callback.onReady();
    }

    void start(WorkingEnvironmentCallback callback, String packageName, WorkingEnvironmentOptions options) {
        this.callback = callback;
        this.packageName = packageName;

        scheduleTimeout();
        requestUpdate(options);
    }
}
