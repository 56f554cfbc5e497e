/*
 * Calls KeyPool.getInstance with the stored context on an AsyncTask worker thread, so that call
 * runs off the thread that executes the task.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool;

class ContextBackgroundTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    ContextBackgroundTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Ensure the KeyPool singleton is initialized
        KeyPool.getInstance(context);
        // The task passes no result on to later steps.
        return null;
    }
}
