package com.solmetro.gd.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.solmetro.gd.init.Initializer;
import com.solmetro.gd.support.GdUtils;

/**
 * Background tasks of the analytics library.
 */
final class AnalyticsTasks {

    /**
     * Runs the GD native initialization off the main thread, trying again up to the given number
     * of retries while it fails.
     */
    static final class InitTask extends AsyncTask<Context, Void, Boolean> {
        private final int retries;

        InitTask(int retries) {
            this.retries = retries;
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            int attempt = 0;
            do {
                Initializer.initialize();
                attempt++;
            } while (GdUtils.needsInitialization() && attempt <= retries);
            AnalyticsLogger.log(AnalyticsTasks.class, "Analytics init done, native library loaded: " + !GdUtils.needsInitialization());
            return !GdUtils.needsInitialization();
        }
    }
}
