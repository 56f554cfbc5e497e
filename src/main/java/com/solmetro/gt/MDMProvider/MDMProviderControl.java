package com.solmetro.gt.MDMProvider;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import com.solmetro.gt.MDMCrypto.MDMCrypto;
import com.solmetro.gt.deviceid.BBDDeviceID;
import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Use the MDMProviderControl class to initiate the use of Enterprise Mobility Management (EMM)
 * within your GT application.
 */
@SuppressWarnings("WeakerAccess")
public class MDMProviderControl implements BBDDeviceIDCallback
{
    private static MDMProviderControl _instance = null;

    public static synchronized MDMProviderControl getInstance()
    {
        if (_instance == null)
        {
            _instance = new MDMProviderControl();
        }
        return _instance;
    }

    // Reference to the MDM client listener, allows GTMDM SDK to propagate back
    // MDM client events to the application.
    private MDMProviderListener mProviderListener;

    // Private key used to sign status responses
    private byte[] mPrivateKey;

    //Client Key pair creation will need a listener.
    private MDMProviderKeyCreationListener mKeyCreationListener;

    private int mNotificationID = -1;
    private Notification mNotification = null;
    private boolean retrieveKeyPairAndCertRequestPending = false;
    private boolean requestBBDDeviceIDPending = false;

    @SuppressLint("UseSparseArrays")
    private void processKeyPairAndCert(String deviceID)
    {
        //Here we use the MDMCrypto class to create the key pair and then the cert and then send the 
        //callback
        byte[][] keyPair = MDMCrypto.generateKeyPair();
        byte[] derCertB64 = MDMCrypto.generateSelfSignedCertB64(keyPair, deviceID);
        
        if (keyPair.length < 2 ||
                keyPair[0] == null || 
                keyPair[1] == null ||
                keyPair[0].length == 0 ||
                keyPair[1].length == 0 ||
                derCertB64 == null || 
                derCertB64.length == 0)
        { // Something went wrong
            mKeyCreationListener.onKeyPairAndCertCreated(null);
        } 
        else
        {
            HashMap<Integer, byte[]> keyPairAndCert = new HashMap<Integer, byte[]>();
            keyPairAndCert.put(0, keyPair[0]);
            keyPairAndCert.put(1, keyPair[1]);
            keyPairAndCert.put(2, derCertB64);
            mKeyCreationListener.onKeyPairAndCertCreated(keyPairAndCert);
        }        
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    private void startMDMService(Context context, Intent mdmService)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (mNotificationID != -1)
            {
                context.getApplicationContext().startForegroundService(mdmService);
            }
            context.getApplicationContext().bindService(mdmService, mdmServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            context.getApplicationContext().startService(mdmService);
        }
    }

    private void stopMDMService(Context context, Intent mdmService)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Explicitly unbind since startMDMService binds the service on these versions
            context.getApplicationContext().unbindService(mdmServiceConnection);
            if (mNotificationID != -1)
            {
                try
                {
                    context.stopService(mdmService);
                }
                catch (IllegalStateException ex)
                {
                    GTLog.DBGPRINTF(12, "MDMProviderControl::stopMDMService", ex.toString());
                }
            }
        }
        else
        {
            context.stopService(mdmService);
        }
    }

    MDMProviderListener getMDMProviderListener()
    {
        return mProviderListener;
    }

    Notification getNotification()
    {
        return mNotification;
    }

    int getNotificationID()
    {
        return mNotificationID;
    }

    byte[] getPrivateKey()
    {
        return mPrivateKey;
    }

    /**
     * Initialize the GT SDK for MDM provider capabilities for the application.
     * @param context Context of the calling activity.
     * @param providerListener Listener that will receive MDMProvider callbacks.
     * @param privateKey Private key used by the MDM provider to sign its
     *            status responses.
     */
    public void initialize(Context context, MDMProviderListener providerListener, byte[] privateKey)
    {
        mPrivateKey = privateKey;
        mProviderListener = providerListener;
        Intent mdmService = new Intent(context.getApplicationContext(), MDMProvider.class);
        startMDMService(context, mdmService);
    }

    /**
     * @param context Context of the calling activity.
     * @param listener Listener that will receive MDMProvider callbacks.
     * @param privateKey Private key used by the MDM provider to sign its
     *            status responses.
     * @param notification Notification from the calling activity.
     * @param notificationId id from the notification.
     */
    public void initialize(Context context, MDMProviderListener listener, byte[] privateKey, Notification notification, int notificationId)
    {
        mNotificationID = notificationId;
        mNotification = notification;
        initialize(context, listener, privateKey);
    }

    public void notifyComplianceChange(ComplianceStatus status)
    {
        GTLog.DBGPRINTF(16, "MDMProviderControl::notifyComplianceChange status is " + status.getComplianceStatus() + "\n");
        if (mProviderListener != null)
        {
            GTLog.DBGPRINTF(16, "MDMProviderControl::notifyComplianceChange status - complianceType : " +
                    status.getComplianceType() +
                    "compliance Info : " +
                    status.getComplianceInfo() +
                    "\n");
            mProviderListener.onComplianceStateChange(status);
        }
    }

    /**
     * Callback when Device ID is read.
     */
    @Override
    public void onDeviceID(String deviceId)
    {
        if (retrieveKeyPairAndCertRequestPending)
        {
            retrieveKeyPairAndCertRequestPending = false;
            processKeyPairAndCert(deviceId);
        }
        if (requestBBDDeviceIDPending)
        {
            requestBBDDeviceIDPending = false;
            if (mProviderListener != null)
            {
                mProviderListener.onDeviceID(deviceId);
            }
        }
    }

    public void requestBBDDeviceID(boolean forceGenerate)
    {
        requestBBDDeviceIDPending = true;
        BBDDeviceID device = new BBDDeviceID();
        device.getBBDDeviceID(MDMProviderControl.this, forceGenerate);
    }
    
    public void requestCreationKeyPairAndCert(MDMProviderKeyCreationListener listener)
    {
        if (listener == null)
            return;

        mKeyCreationListener = listener;
        retrieveKeyPairAndCertRequestPending = true;
        // The key pair is created once the device ID arrives in onDeviceID.
        BBDDeviceID device = new BBDDeviceID();
        device.getBBDDeviceID(MDMProviderControl.this, false);
    }
    /**
     * Shutdown the GT SDK for MDM provider capabilities for the application.
     * @param context Context of the calling activity.
     */
    public void shutdown(Context context)
    {
        Intent mdmService = new Intent(context.getApplicationContext(), MDMProvider.class);
        stopMDMService(context, mdmService);
        GTLog.DBGPRINTF(16, "MDMProviderControl::shutdown: provider service stopped.");

        if (mNotificationID != -1)
        {
            mNotificationID = -1;
            mNotification = null;
        }

        if (mPrivateKey != null)
        {
            Arrays.fill(mPrivateKey, (byte) 0x0);
            mPrivateKey = null;
        }
        mProviderListener = null;
    }

    ServiceConnection mdmServiceConnection = new MDMServiceLogger();
}
