package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Tops the key pool up again in the background after a key pair was taken from it; the pool
 * writes itself to its file when it has been refilled.
 */
class SaveKeyPoolTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    SaveKeyPoolTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        KeyPool.getInstance(context).fillPool();
        return null;
    }
}
