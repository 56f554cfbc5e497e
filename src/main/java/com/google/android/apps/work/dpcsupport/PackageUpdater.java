/*
 * Runs one update of a package through the com.android.vending package update service and learns
 * the result by watching PackageInstaller sessions. update registers a session callback and first
 * adopts any existing sessions for the package. Only if there are none does it bind the service,
 * request the update once and unbind. Session creation, progress and completion events work
 * through the shared sessionIds list, and the first tracked session to finish ends the update.
 * Connection and session timers plus the finished flag give the callback at most one onReady or
 * onError and unregister the session callback at that point.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.finsky.services.IPackageUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PackageUpdater {

    /**
     * Time after the service call within which a session for the package must exist, otherwise the
     * update fails.
     */
    static final long sessionTimeout = TimeUnit.SECONDS.toMillis(30);
    /**
     * Time after binding within which the service connection must have been delivered.
     */
    private static final long connectTimeout = TimeUnit.SECONDS.toMillis(10);

    private final PackageInstaller.SessionCallback sessionCallback = new InstallSessionCallback();
    private final PackageInstaller installer;
    private final Context context;
    private final Handler handler;
    /**
     * Ids of installer sessions for packageName; filled by update and onCreated, and emptied by
     * onFinished.
     */
    private final List<Integer> sessionIds = new ArrayList<>();
    private WorkingEnvironmentCallback callback;
    private String packageName;
    private boolean connected = false;
    private boolean finished = false;

    PackageUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        installer = context.getPackageManager().getPackageInstaller();
    }

    /**
     * Hands the binder to the handler's thread before using it, so the service call and state
     * changes run there.
     */
    private class PackageUpdateServiceConnection implements ServiceConnection {
        private final WorkingEnvironmentOptions options;

        private PackageUpdateServiceConnection(WorkingEnvironmentOptions options) {
            this.options = options;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceConnection connection = this;
            final IBinder binder = service;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceBound(connection, binder, options);
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }

    /**
     * Registered with a main-looper Handler in update, so these callbacks arrive on the main
     * thread.
     */
    private class InstallSessionCallback extends PackageInstaller.SessionCallback {
        public void onCreated(int sessionId) {
            PackageInstaller.SessionInfo sessionInfo = installer.getSessionInfo(sessionId);
            if (sessionInfo == null) {
                Log.e("dpcsupport", "sessionInfo is null");
                return;
            }
            // Only sessions for the target package are tracked; all others are ignored.
            if (packageName.equals(sessionInfo.getAppPackageName())) {
                sessionIds.add(sessionId);
            }
        }

        public void onFinished(final int sessionId, final boolean success) {
            // Posted to handler so that sessionIds and finished are touched on the same thread as
            // the rest of the work. Untracked sessions are ignored, and the first tracked one to
            // finish decides between success and failure.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionIds.contains(sessionId)) {
                        // The cast to Integer makes remove drop the value rather than the element
                        // at that index; sessionId 42 in a one-element list would otherwise be out
                        // of range.
                        sessionIds.remove((Integer) sessionId);
                        if (success) {
                            onSuccess();
                        } else {
                            fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                        }
                    }
                }
            });
        }

        public void onBadgingChanged(int sessionId) {
        }

        public void onActiveChanged(int sessionId, boolean active) {
        }

        /**
         * Progress is forwarded only for tracked sessions.
         */
        public void onProgressChanged(int sessionId, float progress) {
            if (sessionIds.contains(sessionId)) {
                Log.i("dpcsupport", "Package update: " + packageName + " progress: " + progress);
                callback.onProgress(progress);
            }
        }
    }

    private void onSuccess() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Package successfully updated: " + packageName);
        finished = true;
        installer.unregisterSessionCallback(sessionCallback);
        callback.onReady();
    }

    private void fail(WorkingEnvironmentCallback.Error error) {
        if (finished) {
            return;
        }
        finished = true;
        installer.unregisterSessionCallback(sessionCallback);
        callback.onError(error);
    }

    /**
     * Setting connected as soon as the binder arrives makes the pending connect check do nothing.
     * The service is unbound right after the single call, and unbound records whether that
     * happened so the catch block doesn't unbind a second time.
     */
    private void onServiceBound(ServiceConnection connection, IBinder service,
                                WorkingEnvironmentOptions options) {
        IPackageUpdateService packageUpdateService = IPackageUpdateService.Stub.asInterface(service);
        connected = true;
        boolean unbound = false;

        try {
            Bundle extras = new Bundle();
            // The authenticated option is sent inverted under the "unauthenticated" key.
            extras.putBoolean("unauthenticated", !options.authenticated);
            Bundle result = packageUpdateService.getUpdateBundle(packageName, extras);
            context.unbindService(connection);
            unbound = true;

            // A missing "success" key counts as not started.
            boolean started = result.getBoolean("success", false);
            if (!started) {
                Log.e("dpcsupport", "Package update failed to start: " + packageName);
                fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            if (!unbound) {
                context.unbindService(connection);
            }
            Log.e("dpcsupport", "Failure in package update service.", e);
            fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        }

        // Scheduled on every path, including after fail; the finished guard then makes the later
        // check a no-op.
        scheduleSessionCheck();
    }

    private void scheduleSessionCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fails only if no session for the package is tracked. A session that exists and
                // is still running keeps the update waiting for onFinished.
                if (sessionIds.isEmpty()) {
                    fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, sessionTimeout);
    }

    private void scheduleConnectCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    Log.e("dpcsupport", "Timed out while connecting to service.");
                    fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, connectTimeout);
    }

    void update(WorkingEnvironmentCallback callback, String packageName, WorkingEnvironmentOptions options) {
            this.callback = callback;
            this.packageName = packageName;
            // Registered before existing sessions are listed, so a session created between the two
            // steps still reaches onCreated.
            installer.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));

            List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
            for (PackageInstaller.SessionInfo sessionInfo : sessions) {
                if (packageName.equals(sessionInfo.getAppPackageName())) {
                    sessionIds.add(sessionInfo.getSessionId());
                }
            }

            // An update already in progress is followed instead of started again, and its
            // completion is reported through onFinished.
            if (!sessionIds.isEmpty()) {
                Log.i("dpcsupport", "packageUpdateSessions is not empty");
                return;
            }


        Intent intent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
        intent.setPackage("com.android.vending");
        // A false result from bindService fails at once. The connect check is still scheduled, but
        // the finished guard stops it from reporting again.
        if (!context.bindService(intent, new PackageUpdateServiceConnection(options), Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Unable to connect to service");
            fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
        scheduleConnectCheck();
    }
}
