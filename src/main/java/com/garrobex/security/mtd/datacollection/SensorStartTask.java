/*
 * Starts collection on a pool thread by creating SensorManager's service connection and then
 * binding the background service with the application context. The order matters, because the
 * binding passes the connection just made.
 */
package com.garrobex.security.mtd.datacollection;

import android.os.AsyncTask;
import android.content.Context;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gt.context.GTBaseContext;

final class SensorStartTask extends AsyncTask {
    private static final String TAG = "DCSDCW";

    @Override
    protected final Object doInBackground(Object[] params) {
        DebugLog.logDebug(TAG, "", new Throwable());
        Context context = GTBaseContext.getInstance().getApplicationContext();
        SensorManager.getInstance().createServiceConnection();
        SensorManager.getInstance().bindBackgroundService(context);
        return null;
    }

    @Override
    protected final void onCancelled() {
        TraceLog.log(TAG, "");
    }

    @Override
    protected final void onPostExecute(Object o) {
    }
}
