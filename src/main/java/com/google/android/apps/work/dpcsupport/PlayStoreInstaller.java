/*
 * Installs or updates the Play Store from an APK stream using a PackageInstaller session.
 * startInstall registers this receiver for two things: its own package-private completion action
 * and package-replaced broadcasts. It then sets the verify-apps user restriction, writes the APK
 * into a session and commits it with a broadcast PendingIntent. onReceive reposts each broadcast
 * to the handler, where it becomes success, failure or a user confirmation prompt. succeedInstall
 * and failInstall are synchronized and guarded by finished, so the callback gets onReady or
 * onError at most once. Each of them unregisters the receiver and restores the verify-apps
 * restriction.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Responsible for installing or updating Play Store to the managed profile.
 */
class PlayStoreInstaller extends BroadcastReceiver {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final Handler handler;
    private final PackageInstaller packageInstaller;
    private final UserManager userManager;
    private final ComponentName adminComponent;

    /**
     * Set by startInstall and used by both outcome methods.
     */
    private WorkingEnvironmentCallback callback;
    /**
     * Kept after installApk closes it so that a package-replaced broadcast can abandon it.
     */
    private PackageInstaller.Session session;
    private boolean finished;
    /**
     * The state of ENSURE_VERIFY_APPS before the install. It decides whether
     * restoreVerifyAppsRestriction lifts the restriction afterwards.
     */
    private boolean verifyAppsWasRestricted;

    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        finished = false;
    }

    private void restoreVerifyAppsRestriction() {
        if (!verifyAppsWasRestricted) {
            // Lift the restriction only if it was not already set before the install.
            devicePolicyManager.clearUserRestriction(adminComponent,
                    UserManager.ENSURE_VERIFY_APPS);
        }
    }

    /**
     * Commit returns right away, and the install result comes later as the
     * PLAY_STORE_UPDATE_COMPLETE broadcast built by createCompletionIntent.
     */
    private void installApk(InputStream apkStream) throws IOException {
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName("com.android.vending");
        int sessionId = packageInstaller.createSession(sessionParams);
        session = packageInstaller.openSession(sessionId);

        // A size of -1 tells the session the APK length is unknown, which suits a stream of
        // unknown length.
        long sizeBytes = -1;
        String apkName = "dpcsupport";

        try {
            OutputStream out = session.openWrite(apkName, 0, sizeBytes);
            try {
                // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[65536];
                int c;
                while ((c = apkStream.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(out);
            } finally {
                out.close();
            }
            session.commit(createCompletionIntent(context, sessionId));
        } catch (IOException e) {
            // On any IOException the session is abandoned before the exception is rethrown to
            // startInstall, which then reports PLAY_STORE_INSTALL_FAILED.
            session.abandon();
            throw e;
        } finally {
            // Runs on success and failure alike, so the caller's stream and the session handle are
            // always closed here.
            apkStream.close();
            session.close();
        }
    }

    /**
     * Reads the restriction before adding it, so restoreVerifyAppsRestriction later undoes only
     * what this install added.
     */
    private void applyVerifyAppsRestriction() {
        // Require app verification during the install unless it is already required.
        Bundle restrictions = userManager.getUserRestrictions();
        verifyAppsWasRestricted = restrictions.getBoolean(UserManager.ENSURE_VERIFY_APPS);
        if (!verifyAppsWasRestricted) {
            devicePolicyManager.addUserRestriction(adminComponent,
                    UserManager.ENSURE_VERIFY_APPS);
        }
    }

    /**
     * synchronized together with finished makes a second outcome return early. unregisterReceiver
     * drops both filters registered in startInstall.
     */
    private synchronized void failInstall(WorkingEnvironmentCallback.Error error) {
        if (finished) {
            return;
        }
        finished = true;
        context.unregisterReceiver(this);
        restoreVerifyAppsRestriction();
        callback.onError(error);
    }

    private IntentSender createCompletionIntent(Context context, int sessionId) {
        Intent intent = new Intent("PLAY_STORE_UPDATE_COMPLETE");
        intent.setPackage(context.getPackageName());
        // The installer adds status extras, so the intent must be mutable. FLAG_MUTABLE exists
        // from API 31. Earlier releases get no mutability flag.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
        // Using the session id as the request code gives each session its own PendingIntent
        // instead of reusing one from an earlier session.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags);
        return pendingIntent.getIntentSender();
    }

    private synchronized void succeedInstall() {
        if (finished) {
            return;
        }
        finished = true;
        Log.i("dpcsupport", "Successfully updated Play Store.");
        context.unregisterReceiver(this);
        restoreVerifyAppsRestriction();
        callback.onReady();
    }

    static void notifySucceeded(PlayStoreInstaller playStoreInstaller) {
        playStoreInstaller.succeedInstall();
    }

    /**
     * The receivers are registered and the restriction applied before installApk, so an early
     * IOException can go through failInstall, which unregisters the receiver and restores the
     * restriction.
     */
    void startInstall(InputStream apkStream, WorkingEnvironmentCallback callback) {
        this.callback = callback;

        IntentFilter updateCompleteFilter = new IntentFilter("PLAY_STORE_UPDATE_COMPLETE");
        // RECEIVER_NOT_EXPORTED keeps the package-private completion action from being sent by
        // other apps. The package-replaced filter below matches a system broadcast and is
        // registered without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, updateCompleteFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, updateCompleteFilter);
        }
        IntentFilter packageAddedIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so the filter needs this scheme or it would
        // never match them.
        packageAddedIntentFilter.addDataScheme("package");
        context.registerReceiver(this, packageAddedIntentFilter);

        applyVerifyAppsRestriction();
        try {
            installApk(apkStream);
        } catch (IOException e) {
            Log.e("dpcsupport", "Failed to install play store apk", e);
            failInstall(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Broadcasts that are neither this action nor a package-replaced event for
                // com.android.vending are ignored.
                if (!"PLAY_STORE_UPDATE_COMPLETE".equals(intent.getAction())) {
                    if (!Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                            || intent.getData() == null
                            || !"com.android.vending".equals(
                            intent.getData().getSchemeSpecificPart())) {
                        return;
                    } else {
                        // Play Store was replaced; release the open install session.
                        if (session != null) {
                            // Execution then falls through to notifySucceeded, so a Play Store
                            // replacement counts as success. Any status broadcast that arrives
                            // later is ignored because finished is set.
                            session.abandon();
                        }
                    }
                } else {
                    // A missing status extra is read as failure.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
                    // The method returns without finishing, because the final status comes in a
                    // later broadcast. If there is no confirm intent, the flow falls through to
                    // the failure branch.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirmIntent != null) {
                            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(confirmIntent);
                            return;
                        }
                    }
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        failInstall(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
                        return;
                    }
                }
                notifySucceeded(PlayStoreInstaller.this);
            }
        });
    }
}
