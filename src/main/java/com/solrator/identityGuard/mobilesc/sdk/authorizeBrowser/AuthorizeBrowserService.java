/*
 * Android bound service that relays incoming browser authorization details to registered
 * listeners. onCreate stores the running instance in a static field, and the binder returned by
 * onBind routes addListener and removeListener to that instance, so the service must have been
 * created before either is called. setIncomingAuthorization passes each AuthorizeBrowserParams to
 * every listener, synchronously on the caller's thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *  Authorize Browser Service which handles Smart credential function "Authorize Browser"
 */
public class  AuthorizeBrowserService extends Service {

    private static String TAG = AuthorizeBrowserService.class.getSimpleName();

    public static AuthorizeBrowserService getService() {
        return instance;
    }

    /**
     * Null until onCreate runs; getService returns this value.
     */
    private static volatile AuthorizeBrowserService instance = null;

    private volatile Thread worker = null;
    private volatile IBinder binder = new AuthorizeBrowserBinder();

    private List<AuthorizeBrowserServiceListener> listeners = new ArrayList<>();

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public void onCreate() {
        LogHelper.logError(TAG, "onCreate:browser manager service has been started");
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logError(TAG, "onStartCommand:browser manager service has been started");
        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    void unregisterListener(AuthorizeBrowserServiceListener listener) {
        listeners.remove(listener);
    }

    void registerListener(AuthorizeBrowserServiceListener listener) {
        // Duplicate registrations, judged by equals, are ignored, so each listener is notified
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void notifyListeners(AuthorizeBrowserParams data) {
        if (listeners == null || listeners.isEmpty()) {
            LogHelper.logError(TAG, "Event occurred with no listeners: data: {}", data);
        } else {
            // Listeners run in registration order; a listener that registers or removes a listener
            // from inside receiveUpdate changes the list during iteration, which ArrayList rejects
            // with ConcurrentModificationException.
            for (AuthorizeBrowserServiceListener listener : listeners) {
                LogHelper.logError(TAG, "Notifying listener status: data: {}", data);
                listener.receiveUpdate(data);
            }
        }
    }

    public void setIncomingAuthorization(AuthorizeBrowserParams data) {
        LogHelper.logDebug(TAG, "init apdu processor called");
        notifyListeners(data);
    }

    public static class AuthorizeBrowserBinder extends Binder implements AuthorizeBrowserApi {

        @Override public void addListener(AuthorizeBrowserServiceListener listener) {
            instance.registerListener(listener);
        }

        @Override public void removeListener(AuthorizeBrowserServiceListener listener) {
            instance.unregisterListener(listener);
        }
    }

}
