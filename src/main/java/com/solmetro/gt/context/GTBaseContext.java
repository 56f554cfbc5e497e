package com.solmetro.gt.context;

import android.content.Context;

/**
 * Holds the application context for the GT layer, set once at start and read wherever the layer needs it.
 */
public final class GTBaseContext {

    private static final GTBaseContext INSTANCE = new GTBaseContext();

    private Context applicationContext;

    private GTBaseContext() {
    }

    public static GTBaseContext getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
