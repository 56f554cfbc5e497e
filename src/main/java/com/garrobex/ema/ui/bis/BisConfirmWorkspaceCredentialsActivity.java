/*
 * Asks the user to confirm the device credential through KeyguardManager once the service is
 * bound, then broadcasts success. onCreate marks the window secure and connects, and
 * onServiceReady stores the facade and opens the confirmation. A failed or cancelled confirmation
 * reopens it. Success stops the facade, broadcasts and finishes. When the app is device owner,
 * onResume narrows the lock task packages to its own package and starts lock task, and success
 * stops lock task and clears the list before finishing.
 */
package com.garrobex.ema.ui.bis;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.WindowManager;

import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.IEMAService;
import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import broadcast.BroadcastRegistrar;

import java.util.ArrayList;

import logging.ReportLogger;

/**
 * The sole purpose of this activity is to validate the workspace password and to broadcast the success
 * of the validation.
 */
public class BisConfirmWorkspaceCredentialsActivity extends Activity {
    private final ReportLogger logger = ReportLogger.getInstance();
    private IEMAService facade;
    private EmaServiceConnector serviceBinder;
    /**
     * Set in onResume and cleared in onPause; turnOnLockTask reads it so lock task starts only
     * while in the foreground.
     */
    private boolean resumed = false;

    private void stopFacade() {
        try {
            // facade stays null until onServiceReady runs. That case is caught and logged in the
            // same way as a RemoteException.
            facade.stop();
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, getClass(), e.getMessage());
        }
    }

    private void turnOnLockTask() {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning on lock task");
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        //Lock task is only turned on while this activity is resumed.
        if (resumed && dpm.isLockTaskPermitted(getPackageName())) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                // Starts only when no lock task is active, so repeated onResume calls do not
                // restart it.
                if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Calling startLockTask");
                    startLockTask();
                }
            }
        }
    }

    private void turnOffLockTask() {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning off lock task");
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isLockTaskPermitted(getPackageName())) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                // Any mode other than NONE, pinned or locked, is stopped.
                if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Calling stopLockTask");
                    stopLockTask();
                }
            }
        }
    }

    private void requestCredentials() {
        // Calling equalsIgnoreCase on the literal handles a missing extra: null compares false and
        // selects the up_fc description.
        final var messageId = "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getIntent().getStringExtra("activationType"))
                ? R.string.bis_confirm_workspace_credentials_description_wso
                : R.string.bis_confirm_workspace_credentials_description_up_fc;
        String message = getString(messageId);

        KeyguardManager km = getSystemService(KeyguardManager.class);
        Intent confirmCredsIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.confirm_credentials_title), message);
        startActivityForResult(confirmCredsIntent, 1);
    }

    private void onServiceReady(final IEMAService newfacade) {

        facade = newfacade;

        requestCredentials();
    }

    /**
     * Restore Lock task packages to default values.
     */
    private void restoreLockTaskPackages() {
        final var packageName = getPackageName();
        DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        final var adminReceiver = new ComponentName(packageName, ClientDeviceAdminReceiver.class.getName());
        // The current list is logged before being replaced.
        final var currentLockTaskPackages = dpm.getLockTaskPackages(adminReceiver);
        if (currentLockTaskPackages.length > 0) {
            for (String lockTaskPackage : currentLockTaskPackages) {
                logger.log(ReportLogger.infoLevel, getClass(), lockTaskPackage);
            }
        }
        final var lockTaskPackagesList = new ArrayList<String>();
        lockTaskPackagesList.add(packageName);
        // Replaces the whole list with this package alone, so any other packages allowed before
        // are removed.
        if (dpm.isDeviceOwnerApp(packageName)) {
            dpm.setLockTaskPackages(adminReceiver, lockTaskPackagesList.toArray(new String[lockTaskPackagesList.size()]));
        }
    }

    private void clearLockTaskPackages() {
        logger.log(ReportLogger.infoLevel, getClass(), "Clearing lock task packages");
        DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        final var adminReceiver = new ComponentName(getPackageName(), ClientDeviceAdminReceiver.class.getName());
        if (dpm != null) {
            // An empty array removes every package, this one included. It runs after
            // turnOffLockTask, whose isLockTaskPermitted check would fail on an empty list.
            dpm.setLockTaskPackages(adminReceiver, new String[]{});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Request code used by requestCredentials.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The facade is stopped before the success broadcast.
                stopFacade();

                //Confirmation is success, broadcast it.
                BroadcastRegistrar.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS"));

                //Check device policy manager for device owner mode.
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                boolean deviceOwner = dpm != null && dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client");
                if (deviceOwner) {
                    //Turning off lock task before activity gets destroyed.
                    turnOffLockTask();

                    clearLockTaskPackages();
                }
                // Finishing leads to onDestroy, which disconnects the service binding.
                finish();
            } else {
                //Confirmation fails, restart request credentials.
                requestCredentials();
            }
        }
        // super is called for every request code, including those not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.black_layout);
        serviceBinder = EmaServiceConnector.create(getApplication());
        serviceBinder.connect(this::onServiceReady);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the connect call in onCreate.
        serviceBinder.disconnect();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a lock task request can no longer start after the activity leaves the
        // foreground.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        boolean deviceOwner = dpm != null && dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client");
        if (deviceOwner) {
            //Only support lock task if the app is in device owner mode
            restoreLockTaskPackages();
            turnOnLockTask();
        }
    }
}
