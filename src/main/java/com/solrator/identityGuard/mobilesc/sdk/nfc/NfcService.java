package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialNotificationManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service to manage the asynchronous operations of the communication of an APDU with the right
 * SmartCredential (identified by configuration previously set).
 */

public class NfcService extends Service {

    private static String logTag = NfcService.class.getSimpleName();

    private final Object apduLock = new Object();              // lock use to decide when to wake up the 'apduThread' to send APDU
    static volatile NfcService instance = null;                // singleton with the existing instance
    private volatile IBinder binder = new NfcServiceBinder();  // binder offering communication with the API
    private volatile Thread apduThread = null;                 // thread that processes the incoming APDUs asynchronously
    private List<NfcServiceListener> listeners = new CopyOnWriteArrayList<>(); // listeners for notifications from this service
    private SmartCredential currentCredential;

    private Boolean debugNotification = false;   // Whether to send all events to listeners including debug notifications. Even if value is false, non debug notifications are sent
    /**
     * A single slot: an APDU not yet taken by the worker is overwritten by the next submitApdu.
     */
    private volatile PendingApdu pendingApdu = null; // set by 'submitApdu' and read by the 'apduThread'

    /**
     * The worker thread that takes the APDUs from the terminal, sends them to the SmartCredential and sends the responses to the reader(terminal).
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void processApdu() {
        LogHelper.logDebug(logTag, "processApdu called");

        // Resolved once per worker thread; the loop keeps this credential until the thread ends.
        SmartCredential smartCredential = getCurrentCredential();
        // Early return if no SC could be found
        if (smartCredential == null) {
            // send error status
            notifyListeners(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL, "");
            // Ending the thread here lets the next submitApdu start a fresh worker that retries
            // the lookup.
            return;
        }
        // Stays "NFC" while the loop runs and is reset to "BLUETOOTH" once it exits.
        SmartCredentialSDK.setConnectionType("NFC");

        JavaScriptCredential credential = smartCredential.getJavaScriptSmartCredential(instance.getApplicationContext());

        LogHelper.logError(logTag, "Set connection type");
        while(true) {
            // Checked before waiting, so an APDU submitted while the previous one was processed is
            // still handled.
            if(pendingApdu != null) {
                // grab references before clearing the pending APDU
                PendingApdu taken;
                synchronized (apduLock) {
                    taken = pendingApdu;
                    // Cleared before transceiving, so an APDU submitted during processing lands in the
                    // slot and is not erased.
                    pendingApdu = null;
                }
                byte[] pendingApduBytes = taken.apdu;
                HostApduService hostApduBinding = taken.responder;

                notifyListeners(NfcStatus.DEBUG_APDU_RECEIVED, SCUtils.asHex(pendingApduBytes));

                byte[] responseApdu = credential.transceiveToolkit(pendingApduBytes);
                // The response goes to the HostApduService that delivered this command.
                hostApduBinding.sendResponseApdu(responseApdu);

                notifyListeners(NfcStatus.DEBUG_APDU_SENT, SCUtils.asHex(responseApdu));
            } else {
                try {
                    synchronized (apduLock) {
                        // Woken by the notify in submitApdu, or ended by the interrupt from
                        // onDestroy.
                        if (pendingApdu == null) {
                            apduLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    LogHelper.logError(logTag, "APDU worker thread shutting down");
                    // An interrupt is the only way out of the loop.
                    break;
                }
            }
        }

        pendingApdu = null;
        SmartCredentialSDK.setConnectionType("BLUETOOTH");
    }

    /**
     * Starts the thread that processes the APDUs from the HostApduService, unless it is already
     * running.
     */
    private void startApduProcessor() {
        LogHelper.logDebug(logTag, "init apdu processor called");

        // At most one worker runs at a time; a live worker keeps its pending slot.
        if (apduThread != null && apduThread.isAlive())
            return;

        // Clears anything left behind by a worker that ended, such as one that found no
        // credential.
        pendingApdu = null;
        apduThread = new Thread(new ApduWorker(this));
        apduThread.start();
    }

    /**
     * Singleton access
     *
     * @return instance of the nfc service
     */
    public static NfcService getInstance() {
        return instance;
    }

    /**
     * Uses the shared preferences to determine what the target SmartCredential should be used to
     * process the incoming APDUs
     */
    private void loadAutoConnectCredential() {
        String autoConnect = NfcServicePreferences.getAutoConnectSmartCredentialName(this);
        if (autoConnect != null) {
            LogHelper.logError(logTag, "Auto loading Smart Credential: {}", autoConnect);
            SmartCredential credential = SmartCredentialStore.getInstance(this).getSmartCredentialWithName(autoConnect);
            // Assigned even when the lookup gives null, so getCurrentCredential tries again on its
            // next call.
            currentCredential = credential;
            if (credential != null) {
                LogHelper.logInfo(logTag, "Loaded SC: {}", credential.getName());
            }
        }
    }

    /**
     * Returns the SmartCredential used to process the incoming APDUs, loading it from the shared
     * preferences when none is set yet
     */
    final SmartCredential getCurrentCredential() {
        // Each call with no credential set repeats the preference and store lookup.
        if(currentCredential == null) {
            loadAutoConnectCredential();
        }
        return currentCredential;
    }

    /**
     * Called by the HostApduService impl when APDUs come in. The APDU is handed to the worker
     * thread, which sends the response through the given HostApduService to the reader.
     *
     * @param apdu     Incoming command APDU
     * @param calledBy hostApduService that is handling NFC events
     */
    void submitApdu(byte[] apdu, HostApduServiceImpl calledBy) {

        LogHelper.logDebug(logTag, "setIncommingApdu called");

        // Dropped without any reply to the reader.
        if (calledBy == null || apdu == null) {
            LogHelper.logWarn(logTag, "Either the responder or APDU are null; dropping the request");
            return;
        }

        // Disabled by default, so APDUs are dropped until setEnabled(true) is stored.
        if (!NfcServicePreferences.isServiceEnabled(this)) {
            LogHelper.logInfo(logTag, "NFC service is not enabled: dropping APDU for {}", calledBy.getPackageName());
            return;
        }

        // The worker is started first because starting one clears the pending slot; setting the
        // slot afterwards keeps it.
        startApduProcessor();

        // Published to the volatile field before notify, so the woken worker sees it.
        synchronized (apduLock) {
            this.pendingApdu = new PendingApdu(calledBy, apdu); // read by 'apduThread'
            apduLock.notify();
        }

    }

    /**
     * Use to toggle the debug notifications
     *
     * @param debugNotification true if you want debug notifications sent to the listeners
     */
    void setDebugNotification(boolean debugNotification) {
        this.debugNotification = debugNotification;
    }

    /**
     * Notifies the listeners in a sequentially manner, but they are not notified of debug events if
     * the 'debugNotification' is set to false.
     *
     * @param status to set as an update (see the list of possible statuses in the NfcStatus)
     */
    void notifyListeners(NfcStatus status, String data) {
        // Debug statuses are sent only when enabled; all other statuses are always sent.
        if (status.isDebugStatus() && !debugNotification) {
            LogHelper.logInfo(logTag, "Not notifying listener of debug status: {} data: {}", status.name(), data);
            return;
        }

        if (listeners == null || listeners.isEmpty()) {
            LogHelper.logError(logTag, "Event occurred with no listeners: {} data: {}", status.name(), data);
            return;
        }

        // Listeners run on the caller's thread, which for APDU events is the worker thread.
        for (NfcServiceListener listener : listeners) {
            LogHelper.logError(logTag, "Notifying listener status: {} data: {}", status.name(), data);
            listener.receiveUpdate(status, data);
        }
    }

    /**
     * Removes the listener of the list
     *
     * @param listener to remove
     */
    void removeListener(NfcServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores whether incoming APDUs are processed by this service
     */
    void setEnabled(boolean isEnabled) {
        NfcServicePreferences.setServiceEnabled(this, isEnabled);
    }

    /**
     * Adds the listener to the list if if not already added
     *
     * @param listener to add
     */
    void addListener(NfcServiceListener listener) {
        // Duplicates, judged by equals, are ignored.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Sets the SmartCredential used to process the incoming APDUs and stores its name in the
     * shared preferences
     */
    void setCurrentCredential(SmartCredential credential) {
        // A null leaves both the current credential and the stored name unchanged.
        if (credential == null) {
            LogHelper.logWarn(logTag, "setCurrentSmartCredential: null");
        } else {
            LogHelper.logError(logTag, "setCurrentSmartCredential: {}", credential.getName());
            currentCredential = credential;
            // Persisted so loadAutoConnectCredential can restore it after the service is
            // recreated.
            NfcServicePreferences.setAutoConnectSmartCredentialName(getApplicationContext(), credential.getName());
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Make the object a foreground service
     */
    @Override
    public void onCreate() {

        // Set first so getInstance works for HostApduServiceImpl and NfcServiceBinder.
        instance = this;
        SmartCredentialNotificationManager notificationManager = SmartCredentialNotificationManager.getInstance();

        LogHelper.logError(logTag, "Starting BluetoothService as a foreground Service");

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + notificationManager.getPackageName()));
        // Tapping the notification opens this app's system settings page.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one given to the builder below.
        final NotificationChannel channel = new NotificationChannel("NfcService_service", "NfcService", NotificationManager.IMPORTANCE_NONE);
        // Register the channel with the system.
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "NfcService_service")
                .setCategory("service")
                .setPriority(-2)
                .setSmallIcon(notificationManager.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentText(notificationManager.getNotificationDescription())
                .setContentTitle(notificationManager.getNotificationTitle())
                .build();

        // The id 102 is also cancelled in onDestroy; keep the two in step.
        startForeground(102, notification);

        LogHelper.logError(logTag, "NfcService service onCreate() been complete");
    }

    @Override
    public void onDestroy() {
        if (apduThread != null) {
            // If the worker is mid-APDU, the interrupt flag stays set and its next wait throws, so
            // the loop still ends.
            apduThread.interrupt();
            SmartCredentialSDK.setConnectionType("BLUETOOTH");
            NotificationManager mNotificationManager = 	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelled only when a worker thread was ever started.
            mNotificationManager.cancel(102);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logError(logTag, "NFC service has been started");

        // Not restarted by the system after being killed; the next APDU starts it again.
        return Service.START_NOT_STICKY;
    }

}
