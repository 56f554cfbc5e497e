/*
 * Runs blocking attestation requests on two clients, a default one and a Play Integrity one, and
 * returns their outcome as an AttestationResult. Each attest method replaces the shared result,
 * fills it with timeout failure values, closes the shared condition variable and starts an
 * asynchronous request. Per-call wrapper listeners pass callbacks on to the field listeners only
 * while result still belongs to that call. The field listeners write the outcome and open the
 * condition, and the caller waits at most five minutes before returning result. Because result and
 * waitCondition are shared, every call goes through the same fields.
 */
package z;

import util.PlatformCompat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationFailureListenerV2;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationType;
import com.garrobex.attestation.impl.AttestationBuilderImpl;
import com.garrobex.attestation.playServices.AttestationPlayServicesException;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class AttestationHelper {
    private final Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Closed before each request and opened by whichever field listener runs first, so the block
     * in each attest method waits until that request reports back or the timeout ends.
     */
    private final ConditionVariable waitCondition = new ConditionVariable();
    /**
     * Replaced at the start of each attest call; only the listeners of the call that set it write
     * into it.
     */
    private AttestationResult result;

    /**
     * Only reached through a per-call wrapper that holds the object lock and has checked
     * ownership, so these writes always land in the current call's result. It stores the token
     * with the NO_ERROR code.
     */
    private final AttestationSuccessListener safetyNetSuccessListener = new AttestationSuccessListener() {
        @Override
        public void onSuccess(byte[] data, String token) {
            logger.log(ReportLogger.infoLevel, AttestationHelper.class, "SafetyNet attestation completed");
            result.errorCode = ErrorCode.NO_ERROR.getValue();
            result.attestationToken = token;

            waitCondition.open();
        }
    };

    private final AttestationFailureListener safetyNetFailureListener = new AttestationFailureListener() {
        @Override
        public void onFailure(byte[] data, Exception e) {
            logger.log(ReportLogger.warningLevel, AttestationHelper.class, "SafetyNet attestation failed");
            // A Play-services exception with code 2 is reported as
            // ERROR_GOOGLE_PLAY_SERVICES_OUTDATED with no message. Any other code is passed
            // through along with the exception's reason. Other exception types become
            // UNKNOWN_ERROR with the exception's message.
            if (e instanceof AttestationPlayServicesException) {
                AttestationPlayServicesException attestationPlayServicesException =
                        (AttestationPlayServicesException) e;
                int errorCode = attestationPlayServicesException.getCode();

                if (errorCode == 2) {
                    result.errorCode = ErrorCode.ERROR_GOOGLE_PLAY_SERVICES_OUTDATED.getValue();
                } else {
                    result.errorCode = attestationPlayServicesException.getCode();
                    result.errorMessage = attestationPlayServicesException.getReason();
                }
            } else {
                result.errorCode = ErrorCode.UNKNOWN_ERROR.getValue();
                result.errorMessage = e.getMessage();
            }
            // Opening the condition lets the waiting attestSafetyNet call return before its
            // timeout.
            waitCondition.open();
        }
    };

    private final AttestationClient safetyNetClient;

    /* Google Play Integrity Support */
    private final AttestationSuccessListener playSuccessListener = new AttestationSuccessListener() {
        @Override
        public void onSuccess(byte[] data, String token) {
            logger.log(ReportLogger.infoLevel, AttestationHelper.class, "Play Integrity Attestation completed");
            result.errorCode = ErrorCode.NO_ERROR.getValue();
            result.attestationToken = token;

            waitCondition.open();
        }
    };

    private final AttestationFailureListenerV2 playFailureListener = new AttestationFailureListenerV2() {
        @Override
        public void onFailure(byte[] data, Exception e, int errorCode) {
            logger.log(ReportLogger.warningLevel, AttestationHelper.class, "Play Integrity attestation failed - errorCode = " + errorCode);
            // Codes -1 and -14 are both reported as ERROR_GOOGLE_PLAY_STORE_OUTDATED and keep the
            // timeout message seeded earlier. Any other code is copied as is, along with the
            // exception's message.
            if (errorCode == -1 || errorCode == -14) {
                result.errorCode = ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED.getValue();
            } else {
                result.errorCode = errorCode;
                result.errorMessage = e.getMessage();
            }
            waitCondition.open();
        }
    };

    private final AttestationClient playClient;

    public AttestationHelper(Context context) {
        this.context = context;
        // Two separate builders create the clients, one with the default type and one for
        // PLAY_INTEGRITY. The attest methods use them independently.
        this.safetyNetClient = new AttestationBuilderImpl().createClient(context);
        this.playClient = new AttestationBuilderImpl().createClient(context, AttestationType.PLAY_INTEGRITY);
    }

    public AttestationResult attestSafetyNet(String nonce) {
        logger.log(ReportLogger.infoLevel, AttestationHelper.class, "SafetyNet attestation started");
        // Timeout if the task does not complete in 5 minutes
        long timeout = 30000 * 10;
        synchronized (this) {
            // The new object is assigned under the lock that the wrappers also take. A late
            // callback from an earlier call then sees a result that is not its own callResult and
            // is dropped.
            result = new AttestationResult();
        }
        final AttestationResult callResult = result;
        // These defaults are what the caller receives if no listener fires before block(timeout)
        // returns, so a timeout reads as UNKNOWN_ERROR with the timeout message.
        result.errorCode = ErrorCode.UNKNOWN_ERROR.getValue();
        result.errorMessage = "Attestation failed by timeout";
        // Closing first matters: if an open state were left over from a previous call, block would
        // return at once with the defaults still in place.
        waitCondition.close();
        String SAFETY_NET_API_KEY = "YOUR_SAFETY_NET_API_KEY";
        safetyNetClient.attest(nonce.getBytes(), SAFETY_NET_API_KEY)
                .addOnSuccessListener(new AttestationSuccessListener() {
                    @Override
                    public void onSuccess(byte[] data, String token) {
                        synchronized (AttestationHelper.this) {
                            // The reference comparison ties this callback to the call that
                            // registered it. If another attest call has replaced result since
                            // then, the outcome is discarded.
                            if (result == callResult) {
                                safetyNetSuccessListener.onSuccess(data, token);
                            }
                        }
                    }
                })
                .addOnFailureListener(new AttestationFailureListener() {
                    @Override
                    public void onFailure(byte[] data, Exception e) {
                        synchronized (AttestationHelper.this) {
                            if (result == callResult) {
                                safetyNetFailureListener.onFailure(data, e);
                            }
                        }
                    }
                });
        // Waits at most 30000 * 10 = 300000 ms, which is five minutes, and returns earlier once a
        // listener opens the condition.
        waitCondition.block(timeout);
        return result;
    }

    public AttestationResult attestPlayIntegrity(String nonce, long cloudProjectNumber) {
        logger.log(ReportLogger.infoLevel, AttestationHelper.class, "Play Integrity attestation started");
        // Timeout if the task does not complete in 5 minutes
        long timeout = 30000 * 10;
        synchronized (this) {
            result = new AttestationResult();
        }
        final AttestationResult callResult = result;
        result.errorCode = ErrorCode.UNKNOWN_ERROR.getValue();
        result.errorMessage = "Attestation failed by timeout";

        // Grab Google Play version code
        try {
            final PackageManager packageManager = this.context.getPackageManager();
            // From TIRAMISU onward, the flag-object overloads of PackageManager are used. Older
            // releases go through PlatformCompat. Both first resolve the application info for
            // com.android.vending and then read its package info.
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    packageManager.getPackageInfo(packageManager.getApplicationInfo("com.android.vending",
                                    PackageManager.ApplicationInfoFlags.of(0)).packageName,
                            PackageManager.PackageInfoFlags.of(0)) :
                    PlatformCompat.getPackageInfo(packageManager,
                            PlatformCompat.getApplicationInfo(
                                    packageManager, "com.android.vending", 0).packageName, 0);

            long playVersionCode = packageInfo.getLongVersionCode();
            logger.log(ReportLogger.debugLevel, AttestationHelper.class,
                    "Google Play version code = " + playVersionCode);
            result.playVersionCode = playVersionCode;
        } catch (Exception e1) {
            logger.log(ReportLogger.infoLevel, AttestationHelper.class,
                    "Unable to determine version of Play Store before making attestation call");
        }

        waitCondition.close();
        // The nonce is sent as its getBytes() encoding, together with the Cloud project number,
        // and the same ownership-checked wrappers guard both callbacks.
        playClient.attest(nonce.getBytes(), cloudProjectNumber)
                .addOnSuccessListener(new AttestationSuccessListener() {
                    @Override
                    public void onSuccess(byte[] data, String token) {
                        synchronized (AttestationHelper.this) {
                            if (result == callResult) {
                                playSuccessListener.onSuccess(data, token);
                            }
                        }
                    }
                })
                .addOnFailureListener(new AttestationFailureListenerV2() {
                    @Override
                    public void onFailure(byte[] data, Exception e, int errorCode) {
                        synchronized (AttestationHelper.this) {
                            if (result == callResult) {
                                playFailureListener.onFailure(data, e, errorCode);
                            }
                        }
                    }
                });
        waitCondition.block(timeout);
        return result;
    }
}
