/*
 * Runs a Knox container fetched by number from KnoxContainerManager: it unlocks and locks the
 * container, resets its password, and adds Knox attestation to the Play Integrity and SafetyNet
 * options. Locking and Knox attestation finish asynchronously. Each request registers a broadcast
 * receiver, starts the action, and then blocks in awaitCallback on the NoCredentialContainer class
 * monitor for up to five minutes, until the receiver calls notifyWaiters. The attestation receiver
 * writes its outcome into the shared attestationResult field, which requestKnoxAttestation
 * returns, and both receivers are unregistered in finally blocks.
 */
package container;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.garrobex.emalib.util.ErrorCode;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import app.knox.policy.AttestationRequester;
import app.knox.policy.ContainerConfigurationPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;

import z.AttestationResult;
import z.ContainerOperations.AttestationType;
import z.EmaException;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KnoxContainer extends BaseContainer {

    protected KnoxContainerManager containerManager;
    private final AttestationRequester attestationRequester;
    /**
     * One result object reused across requests; it is reset to failure defaults before each Knox
     * attestation and filled in by AttestationReceiver.
     */
    private final AttestationResult attestationResult;

    public KnoxContainer(Context context, int containerNumber, String containerFeature) throws EmaException {
        super(context, containerFeature);
        containerManager = KnoxManagerWrapper.wrapInstance(context).getKnoxContainerManager(containerNumber);
        // A null manager stops construction, so later methods can use containerManager without
        // checking it for null.
        if (containerManager == null) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Unable to create " + getClass().getSimpleName());
        }
        attestationResult = new AttestationResult();
        attestationRequester = new AttestationRequester(context);
    }

    private void awaitCallback() {
        // Uses the NoCredentialContainer class as the monitor, the same one notifyWaiters signals,
        // so waits and wakeups meet across all KnoxContainer subclasses. The wait ends after
        // 300000 ms even without a callback, and an interruption is only logged.
        synchronized (NoCredentialContainer.class) {
            try {
                NoCredentialContainer.class.wait(300000);
            } catch (InterruptedException ex) {
                log.logException(ex);
            }
        }
    }

    private AttestationResult requestKnoxAttestation(String nonce) throws EmaException {
        AttestationReceiver attestationReceiver = new AttestationReceiver(context);
        try {
            Intent serviceIntent = new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
            serviceIntent.setPackage("com.sec.enterprise.knox.attestation");

            // Failure defaults: if no broadcast arrives before the wait times out, the caller gets
            // code -4 and this message instead of stale data from an earlier request.
            attestationResult.errorCode = -4;
            attestationResult.errorMessage = "Failed to get the attestation data";

            // Registered before startAttestation so the result broadcast has a receiver; the
            // finally block unregisters it whatever happens.
            attestationReceiver.register();
            // Up to five attempts. Only the trust-zone internal error is retried, with a 10 s
            // pause after each of the first four attempts, and any other code, including success,
            // ends the loop. For example, internal errors on attempts 0 through 4 give four pauses
            // and return the fifth result.
            for (int i = 0; i < 5; i++) {

                attestationRequester.startAttestation(nonce);
                awaitCallback();

                if (attestationResult.errorCode == ErrorCode.ERROR_ATTESTATION_TIMA_INTERNAL.getValue()) {
                    if (i < 4) {
                        // The trust zone could not be reached, so try again after a pause
                        try {
                            log.logMessage(ReportLogger.DEBUG, getClass(),
                                    "Unable to communicate with the trust zone, will retry in 10 seconds");
                            Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            // ignore this
                        }
                    }
                } else {
                    break;
                }
            }
            // Holds whatever the receiver last wrote, or the failure defaults if it never fired.
            return attestationResult;
        } catch (Exception e) {
            // Any runtime failure while registering or requesting is wrapped as
            // ERROR_IT_COMMAND_FAILS, with the cause attached.
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to retrieve attestation data", e);
        } finally {
            attestationReceiver.unregister();
        }
    }

    private void lockWorkspace() throws EmaException {
        log.logMessage(ReportLogger.DEBUG, getClass(), "Disable-Workspace KNOX container");
        LockReceiver receiver = new LockReceiver(context);
        receiver.registerAction("com.samsung.android.knox.intent.action.CONTAINER_ADMIN_LOCK");
        try {
            // Status 95 is what isContainerLocked treats as locked, so an already locked container
            // gets no lock call and no wait.
            if (containerManager.getStatus() != 95) {
                log.logMessage(ReportLogger.DEBUG, getClass(), "calling KCM.lock");
                containerManager.lock();
                // The lock finishes with the CONTAINER_ADMIN_LOCK broadcast; after that broadcast
                // or the five-minute timeout the status is read again, and only a locked status
                // counts as success.
                awaitCallback();
                if (containerManager.getStatus() != 95) {
                    throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to lock the container");
                }
            }
        } finally {
            receiver.unregister();
        }
    }

    @Override
    public void enableContainer(List<String> applications, List<String> feature) throws EmaException {
        // Only a locked container is unlocked; otherwise the call does nothing.
        if (containerManager.getStatus() == 95) {
            log.logMessage(ReportLogger.DEBUG, getClass(), "calling KCM.unlock");
            if (!containerManager.unlock()) {
                throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to unlock the container");
            } else {
                try {
                    // A fixed five-second pause follows a successful unlock before returning.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.logError(ReportLogger.DEBUG, this.getClass(), "Thread sleep exception", e);
                }
            }
        }
    }

    @Override
    public void commitChanges() throws EmaException {

        ContainerConfigurationPolicy policy = containerManager.getContainerConfigurationPolicy();
        boolean result = new ContainerConfigurationPolicyWrapper(policy).resetPassword();
        if (!result) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to reset the Enterprise Container password");
        }
    }

    public void notifyWaiters() {
        synchronized (NoCredentialContainer.class) {
            // notify wakes only one thread waiting on the shared monitor.
            NoCredentialContainer.class.notify();
        }
    }

    @Override
    public List<String> disableContainer(List<String> applications) throws EmaException {
        lockWorkspace();
        // Always returns an empty list; the applications argument is not used.
        return new ArrayList<>();
    }

    @Override
    public AttestationResult requestAttestation(AttestationType type, String nonce, long cloudProjectNumber) throws EmaException {
        switch (type) {
            case PLAY_INTEGRITY:
                return getAttestor().attestPlayIntegrity(nonce, cloudProjectNumber);
            case SAFETY_NET:
                return getAttestor().attestSafetyNet(nonce);
            case KNOX:
                // Knox attestation uses only the nonce; the cloud project number is used by Play
                // Integrity alone.
                return requestKnoxAttestation(nonce);
            default:
                throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to retrieve attestation data");
        }
    }

    @Override
    public boolean isContainerLocked() {
        return containerManager.getStatus() == 95;
    }

    private class AttestationReceiver extends EmaBroadcastReceiver {
        /**
         * matchesAction accepts either of these actions, but register filters only the attestation
         * result action.
         */
        private final List<String> actions = Arrays.asList("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT",
                "com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
        private Context context;

        AttestationReceiver(Context context) {
            this.context = context;
        }

        /**
         * Turns the platform's attestation result code (0 to -5) into this app's ErrorCode value.
         * For example, -2 yields ERROR_ATTESTATION_TIMA_INTERNAL, the one code
         * requestKnoxAttestation retries; any unlisted code is logged and becomes UNKNOWN_ERROR.
         */
        private int mapResultCode(int samsungResultCode) {
            ErrorCode errorCode;

            switch (samsungResultCode) {
                case 0:
                    errorCode = ErrorCode.NO_ERROR;
                    break;

                case -1:
                    errorCode = ErrorCode.ERROR_ATTESTATION_MDM_PERMISSION;
                    break;

                case -2:
                    errorCode = ErrorCode.ERROR_ATTESTATION_TIMA_INTERNAL;
                    break;

                case -3:
                    errorCode = ErrorCode.ERROR_ATTESTATION_DEVICE_NOT_SUPPORTED;
                    break;

                case -4:
                    errorCode = ErrorCode.ERROR_ATTESTATION_UNKNOWN;
                    break;

                case -5:
                    errorCode = ErrorCode.ERROR_ATTESTATION_INVALID_NONCE;
                    break;

                default:
                    log.logMessage(ReportLogger.INFO, AttestationReceiver.class, "Use generic error code for unrecognized result code. " + samsungResultCode);
                    errorCode = ErrorCode.UNKNOWN_ERROR;
            }

            return errorCode.getValue();
        }

        public void unregister() {
            context.unregisterReceiver(this);
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
            context.registerReceiver(this, intentFilter);
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return actions.contains(intent.getAction());
        }

        @Override
        public void onEventReceived(Context context, Intent intent) {
            // Keeps the delivering context so the later unregister uses it.
            this.context = context;

            log.logMessage(ReportLogger.DEBUG, AttestationReceiver.class, "Received the response from attestation service.");

            // A missing result extra defaults to 0, which is handled as success.
            int resultCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.RESULT", 0);

            attestationResult.errorCode = mapResultCode(resultCode);
            attestationResult.errorMessage = "";
            attestationResult.attestationToken = "";

            if (resultCode == 0) {
                byte[] attestationData = intent.getByteArrayExtra("com.samsung.android.knox.intent.extra.ATTESTATION_DATA");
                if (attestationData != null) {
                    // On success the raw attestation bytes become the token, Base64-encoded with
                    // flag 2 (NO_WRAP) so it has no line breaks; if the bytes are missing, the
                    // token stays empty.
                    attestationResult.attestationToken = Base64.encodeToString(attestationData, 2);
                }
            } else if (resultCode == -4) {
                // Only result -4 reads an error message extra; other failures leave the message
                // empty.
                attestationResult.errorMessage = intent.getStringExtra("com.samsung.android.knox.intent.extra.ERROR_MSG");
            }

            // Wakes the thread blocked in awaitCallback once the result fields are written.
            notifyWaiters();
        }
    }

    private class LockReceiver extends EmaBroadcastReceiver {
        private final List<String> actions = Collections.singletonList("com.samsung.android.knox.intent.action.CONTAINER_ADMIN_LOCK");
        private final Context context;
        /**
         * Tracks registration so unregister can be called from both onEventReceived and
         * lockWorkspace's finally block without unregistering twice.
         */
        private boolean registered;

        LockReceiver(Context context) {
            this.context = context;
        }

        public synchronized void unregister() {
            if (registered) {
                registered = false;
                context.unregisterReceiver(this);
            }
        }

        public synchronized void registerAction(String action) {
            IntentFilter actionFilter = new IntentFilter(action);
            context.registerReceiver(this, actionFilter);
            registered = true;
            ReportLogger.getInstance().logMessage(ReportLogger.DEBUG, LockReceiver.class, "Registered receiver for action: " + action);
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return actions.contains(intent.getAction());
        }

        @Override
        public void onEventReceived(Context context, Intent intent) {
            ReportLogger.getInstance().logMessage(ReportLogger.DEBUG, LockReceiver.class, "Received event: " + intent.getAction());
            // Unregisters before waking the waiter, so no further lock broadcasts reach this
            // receiver.
            unregister();
            notifyWaiters();
        }
    }
}
