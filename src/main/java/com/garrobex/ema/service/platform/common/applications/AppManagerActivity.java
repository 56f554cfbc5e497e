/*
 * Shows a prompt for an app install, uninstall or error, then hands the work to the system. An
 * install opens either the store page for the app or a local APK through a FileProvider URI, and
 * an uninstall starts the package delete screen. On a failure or a cancel the activity ends at
 * once through finishWithResponse. Otherwise it ends in onActivityResult, once the launched system
 * screen returns. The interactive install prompt also starts a timer that finishes the activity if
 * the user does not answer.
 */
package com.garrobex.ema.service.platform.common.applications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.brarovia.mobilefusion.client.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import appmanager.ApplicationInstaller;
import dialogs.DialogHelper;
import logging.ReportLogger;

/**
 * Runs one install, uninstall or error prompt, chosen by the "Action" extra.
 * ApplicationInstaller.signalResponse() is called either by finishWithResponse or by onDestroy, so a
 * waiting caller is released however the activity ends.
 */
public class AppManagerActivity extends Activity {

    /**
     * Read once in onCreate and shared by every later step; when the launching intent has no
     * extras it is null and onCreate ends at once.
     */
    private Bundle intentExtras = null;
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Set by finishWithResponse so onDestroy knows the response was already signalled and does not
     * signal a second time.
     */
    private boolean finishRequested = false;
    private Handler timeoutHandler = null;
    /**
     * Created only for interactive installs.
     */
    private Timer timeoutTimer = null;

    private void openApkFile() {
        // -- Construct install intent
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            String appFilePath = intentExtras.getString("FilePath");

            if (TextUtils.isEmpty(appFilePath)) {
                logger.log(ReportLogger.errorLevel, getClass(), "Cannot find app apk file path");
                finishWithResponse();
                return;
            }

            final File apkFile = new File(appFilePath);
            // The file is shared through a content URI rather than a path; getUriForFile throws
            // for a file outside the provider's configured paths, and the catch below then
            // finishes the activity.
            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.brarovia.mobilefusion.client.fileprovider", apkFile),
                    "application/vnd.android.package-archive");
            // Lets the installer read the content URI, without which it could not open the file.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(intent, 0);
        } catch (Exception launchException) {
            logger.logException(launchException);
            finishWithResponse();
        }
    }

    /**
     * Finishes the activity on the thread whose looper the handler was created on; the weak
     * reference lets a late message find the activity gone and do nothing.
     */
    private static class FinishHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        FinishHandler(final Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private void startTimeout() {
        // Created here, on the thread running onCreate, so the timer thread can post the finish
        // back to that thread instead of calling finish itself.
        timeoutHandler = new FinishHandler(this);
        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                timeoutHandler.obtainMessage().sendToTarget();
            }
        };
        timeoutTimer = new Timer();
        // 240000 ms is four minutes, counted from when the install prompt is shown.
        timeoutTimer.schedule(timeoutTask, 240000);
    }

    private void openMarketPage() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only ActivityNotFoundException is caught here, for a device with no app that handles
            // market URIs; onActivityResult treats request codes 0 and 1 alike.
            intent.setData(Uri.parse("market://details?id=" + getIntent().getStringExtra("ApplicationID")));
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException navException) {
            logger.logException(navException);
            finishWithResponse();
        }
    }

    private void launchInstall() {
        if (getIntent().getBooleanExtra("IsMarketApplication", false)) {
            openMarketPage();
        } else {
            openApkFile();
        }
    }

    private void onUninstallConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        requestUninstall();
    }

    private void onUninstallCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        finishWithResponse();
    }

    private void onInstallConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        launchInstall();
    }

    private void onErrorDismissed(DialogInterface dialog, int id) {
        dialog.cancel();
        finishWithResponse();
    }

    private void showInstallDialog() {
        final String appGroup = intentExtras.getString("ApplicationName");
        final AppManagerActivity thisAct = this;
        // The dialog cannot be dismissed with back and has only an OK button, so the user can only
        // go on to the install or let the timeout end the activity.
        DialogHelper.createDefaultDialog(this)
                .setTitle(this.getString(R.string.app_interactive_installation_message_title))
                .setMessage(String.format(this.getString(R.string.app_interactive_installation_message), appGroup))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> thisAct.onInstallConfirmed(dialog, id))
                .show();
    }

    private void showErrorDialog() {
        final String appGroup = intentExtras.getString("ApplicationName");
        final LayoutInflater mLayoutInflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the content view as parent gives the inflated layout its layout parameters;
        // attachToRoot is false because the dialog, not the activity, shows the view.
        final View dialogView = mLayoutInflater.inflate(R.layout.application_interactive_cancel, (ViewGroup) findViewById(android.R.id.content), false);
        final AppManagerActivity thisAct = this;
        DialogHelper.createDefaultDialog(this)
                .setMessage(String.format(this.getString(R.string.error_during_installation_of_interactive_application), appGroup))
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> thisAct.onErrorDismissed(dialog, id))
                .show();
    }

    protected void requestUninstall() {
        // The package URI tells the system uninstall screen which package to remove; a missing
        // ApplicationID yields "package:null".
        final Uri packageUri = Uri.parse("package:" + intentExtras.getString("ApplicationID"));
        logger.log(ReportLogger.infoLevel, getClass(), "Request to uninstall app: " + packageUri.toString());
        startActivityForResult(new Intent(Intent.ACTION_DELETE, packageUri), 0);
    }

    protected void finishWithResponse() {
        // Signalled before finish so the waiting caller is released even if the activity is
        // destroyed at once; finishRequested then keeps onDestroy from signalling again.
        ApplicationInstaller.signalResponse();
        finishRequested = true;
        finish();
    }

    protected void showUninstallDialog() {
        final AppManagerActivity thisAct = this;
        DialogHelper.createDefaultDialog(this)
                .setTitle(getString(R.string.app_interactive_installation_message_title))
                .setMessage(String.format(getString(R.string.app_interactive_uninstallation_message), intentExtras.getString("ApplicationName")))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, id) -> thisAct.onUninstallCancelled(dialog, id))
                .setPositiveButton(R.string.ok, (dialog, id) -> thisAct.onUninstallConfirmed(dialog, id))
                .show();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        finishWithResponse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide contents when in recent apps list
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        intentExtras = getIntent().getExtras();

        // Without extras there is no action to run, so the caller is released and the activity
        // closes.
        if (intentExtras == null) {
            finishWithResponse();
            return;
        }

        if ("error_action".equals(intentExtras.getString("Action"))) {
            showErrorDialog();
        } else if ("install_action".equals(intentExtras.getString("Action"))) {
            try {
                // To check if the command for interactive installation or background installation
                final boolean isInteractiveInstall = intentExtras.getBoolean("ApplicationInteractiveStatus", false);
                if (isInteractiveInstall) {
                    showInstallDialog();
                    startTimeout();
                } else {
                    launchInstall();
                }
            } catch (Exception appRegisterException) {
                finishWithResponse();
            }
        } else if ("uninstall_action".equals(intentExtras.getString("Action"))) {
            showUninstallDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer here keeps a queued timeout from reaching a destroyed activity.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // Covers endings that bypass finishWithResponse, such as the timeout, the back key or the
        // system killing the activity. A configuration change recreates the screen instead.
        if (!finishRequested && !isChangingConfigurations()) {
            ApplicationInstaller.signalResponse();
        }
        super.onDestroy();
    }
}
