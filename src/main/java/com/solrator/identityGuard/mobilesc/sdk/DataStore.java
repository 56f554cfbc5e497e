package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;

/**
 * Holds the SDK's option stores, created once from the application context by init().
 */
public class DataStore {

    private static OptionsStore optionsStore;
    private static EntBTSessionOptions btOptionsStore;

    public static synchronized void init(Context context) {
        if (optionsStore == null) {
            Context appContext = context.getApplicationContext();
            optionsStore = new OptionsStore(appContext);
            btOptionsStore = new EntBTSessionOptions(appContext);
        }
    }

    public static synchronized OptionsStore getOptionsStore() throws InitializationException {
        if (optionsStore == null) {
            throw new InitializationException();
        }
        return optionsStore;
    }

    public static synchronized EntBTSessionOptions getBTOptionsStore() throws InitializationException {
        if (btOptionsStore == null) {
            throw new InitializationException();
        }
        return btOptionsStore;
    }
}
