/*
 * Holds one process-wide DeviceIdManager that connects the app to the MDM provider SDK. Callers
 * set a context, optionally set a DeviceIdListener, and then call initializeMdmProvider, which
 * registers an anonymous listener with the SDK. That listener sends compliance changes to
 * JobDispatcher and answers status requests with a fixed boolean. It passes device IDs to
 * whichever DeviceIdListener is set when the callback fires.
 */
package com.garrobex.ema.event;

import dispatch.JobDispatcher;
import logging.ReportLogger;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solmetro.gt.MDMProvider.ComplianceStatus;
import com.solmetro.gt.MDMProvider.MDMProviderControl;
import com.solmetro.gt.MDMProvider.MDMProviderListener;
import com.solmetro.gt.MDMProvider.MDMStatus;

import java.security.PrivateKey;

public class DeviceIdManager {

    @SuppressLint("StaticFieldLeak")
    private static DeviceIdManager instance;
    private DeviceIdListener deviceIdListener;
    private final ReportLogger logger = ReportLogger.getInstance();
    private Context context;

    private DeviceIdManager() { }

    /**
     * Creates the shared instance lazily on the first call; every later call returns that same
     * object.
     */
    public static DeviceIdManager getInstance(){
        if(instance == null){
            instance = new DeviceIdManager();
        }

        return instance;
    }

    /**
     * Call this before initializeMdmProvider, because the context is handed to the SDK there and
     * is read again later by the compliance callback.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void clearDeviceIdListener() {
        deviceIdListener = null;
    }

    /**
     * statusResult is captured once and returned for every onStatusRequest. When a private key is
     * given it is passed as its encoded bytes; otherwise null is passed.
     */
    public void initializeMdmProvider(PrivateKey privateKey, final boolean statusResult) {
        logger.log(ReportLogger.debugLevel, DeviceIdManager.class, "initialize MDMProviderListener, is private key provided: " + (privateKey != null));

        MDMProviderControl.getInstance().initialize(
                context,
                new MDMProviderListener() {

            @Override
            public void onComplianceStateChange(ComplianceStatus complianceStatus) {
                JobDispatcher.getInstance().onMtdComplianceStatus(DeviceIdManager.this.context, complianceStatus);
            }

            @Override
            public String getEnrollmentFailureReason() {
                return null;
            }

            @Override//called from SDK - requesting the MDM Status
            public boolean onStatusRequest() {
                logger.log(ReportLogger.debugLevel, getClass(), "onStatusRequest: " + statusResult);
                return statusResult;
            }

            @Override
            public MDMStatus onStatusRequestV2() {
                return null;
            }

            @Override //called from SDK when request for a new device ID is submitted
            public void onDeviceID(String deviceID) {
                logger.log(ReportLogger.debugLevel, getClass(), "onDeviceID callback called");

                // The field is read when the callback fires, so setting or clearing the listener
                // after initialization still takes effect; with no listener set, the ID is only
                // logged.
                if (deviceIdListener != null) {
                    deviceIdListener.onDeviceID(deviceID);
                }
            }

            @Override
            public void onEnrollmentKey(String localMsisdn, String msisdn, String portalAddress) {
            }
            }, privateKey != null ? privateKey.getEncoded() : null
            );
    }

    public void setDeviceIdListener(DeviceIdListener deviceIdListener) {
        this.deviceIdListener = deviceIdListener;
    }
}
