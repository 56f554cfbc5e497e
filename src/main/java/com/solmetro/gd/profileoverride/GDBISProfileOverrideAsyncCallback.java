/*
 * Wraps a profile-override callback so each result is delivered on the main thread by posting
 * every call through a Handler bound to the main Looper.
 */
package com.solmetro.gd.profileoverride;

import android.os.Handler;
import android.os.Looper;

public class GDBISProfileOverrideAsyncCallback implements GDBISProfileOverrideCallback {
    private GDBISProfileOverrideCallback callback;
    private Handler uiHandler;

    public GDBISProfileOverrideAsyncCallback(GDBISProfileOverrideCallback callback) {
        this.callback = callback;
        // Using the main Looper lets the wrapper be built on any thread.
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onProfileOverrideApplied(final int result, final String details) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null wrapped callback makes the posted runnable do nothing, so the result is
                // dropped.
                if (GDBISProfileOverrideAsyncCallback.this.callback != null) {
                    GDBISProfileOverrideAsyncCallback.this.callback.onProfileOverrideApplied(result, details);
                }
            }
        });
    }
}
