/*
 * Runs on a background thread to disable four of the app's own components, then asks
 * MDMProviderControl for a device ID and forwards it to a DeviceIdCallback. The context is held
 * only through a WeakReference, so the task does not keep the calling activity alive. The Boolean
 * given to execute becomes the forceUpdate flag of requestBBDDeviceID. The ID arrives later
 * through deviceIdListener.
 */
package com.garrobex.ema.ui.good;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.garrobex.ema.besservice.CertificateStatusService;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gt.MDMProvider.ComplianceStatus;
import com.solmetro.gt.MDMProvider.MDMProviderControl;
import com.solmetro.gt.MDMProvider.MDMProviderListener;
import com.solmetro.gt.MDMProvider.MDMStatus;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import java.lang.ref.WeakReference;

import logging.ReportLogger;

public class GoodDeviceIdTask extends AsyncTask<Boolean, Void, Void> {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final WeakReference<Context> contextRef;
    private final DeviceIdCallback callback;

    /**
     * Every method except onDeviceID is a stub returning false, null or nothing. onDeviceID passes
     * the ID straight to the callback, on whichever thread MDMProviderControl invokes it.
     */
    private final MDMProviderListener deviceIdListener = new MDMProviderListener() {

        @Override
        public boolean onStatusRequest() {
            return false;
        }

        @Override
        public MDMStatus onStatusRequestV2() {
            return null;
        }

        @Override
        public void onComplianceStateChange(ComplianceStatus complianceStatus) {

        }

        @Override
        public void onEnrollmentKey(String s, String s1, String s2) {

        }

        @Override
        public String getEnrollmentFailureReason() {
            return null;
        }

        @Override
        public void onDeviceID(String s) {
            callback.onDeviceId(s);
        }
    };

    /**
     * Implemented by the container activities' launchPersonalActivity.
     */
    interface DeviceIdCallback {
        void onDeviceId(String id);
    }

    GoodDeviceIdTask(Context context, DeviceIdCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    /**
     * Only booleans[0] is read, so execute must be given at least one argument. Components are
     * disabled before the listener is installed and the ID requested.
     */
    @Override
    protected Void doInBackground(Boolean... booleans) {
        disableSplashAndAdminComponents(contextRef.get());
        disableKnoxActivity(contextRef.get());
        initializeAndRequestDeviceId(contextRef.get(), booleans[0]);
        return null;
    }

    /**
     * initialize installs deviceIdListener before the request is made, so the reply has a
     * receiver.
     */
    private void initializeAndRequestDeviceId(Context context, boolean forceUpdate) {
        GDAndroid.getInstance().isActivated(context);
        MDMProviderControl.getInstance().initialize(context, deviceIdListener, null);
        MDMProviderControl.getInstance().requestBBDDeviceID(forceUpdate);
    }

    /**
     * DONT_KILL_APP applies the change without stopping the app's process.
     */
    private void disableKnoxActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, KnoxInteractionPersonalActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        logger.log(ReportLogger.debugLevel, GoodDeviceIdTask.class, "Component KnoxInteractionPersonalActivity successfully disabled");
    }

    // Disables the splash screen, the device admin receiver and the certificate status service.
    private void disableSplashAndAdminComponents(Context context) {
        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, SplashScreenActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        logger.log(ReportLogger.debugLevel, GoodDeviceIdTask.class, "Component SplashScreenActivity successfully disabled");
        pm.setComponentEnabledSetting(new ComponentName(context, ClientDeviceAdminReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        logger.log(ReportLogger.debugLevel, GoodDeviceIdTask.class, "Component ClientDeviceAdminReceiver successfully disabled");
        pm.setComponentEnabledSetting(new ComponentName(context, CertificateStatusService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        logger.log(ReportLogger.debugLevel, GoodDeviceIdTask.class, "Component CertificateStatusService successfully disabled");
    }
}
