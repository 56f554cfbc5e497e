package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service that the Play Store binds to hand over managed configurations; ManagedConfigurationsSupport
 * requires it exported in the manifest, and each message goes to ManagedConfigurationsProxyHandler.
 */
public class ManagedConfigurationsProxy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new ManagedConfigurationsProxyHandler(this)).getBinder();
    }
}
