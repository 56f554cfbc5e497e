/*
 * Checks whether a device is managed by an MDM provider app. It binds to that app's provider
 * service, sends a fresh nonce and verifies the signed reply against caller-supplied certificates.
 * validate stores the listener and certificates, then binds; the connection built by
 * getServiceConnection does the check, reports through the listener and unbinds itself.
 * setEnrollmentKey follows the same bind, call and unbind pattern to push enrollment data. All
 * state lives in one shared singleton, so a new call unbinds any connection still pending from the
 * previous call and replaces the stored listener, certificates or enrollment values.
 */
package com.solmetro.gt.MDMConsumer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.solmetro.gt.MDMCrypto.MDMCrypto;
import com.solmetro.gt.MDMProvider.MDMProviderService;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Arrays;

/**
 * The MDMConsumer class allows a GT consumer to validate an MDM provider. Only
 * a provider whose signature matches one of the given certificates will
 * consider the device as managed in MDM.
 */
@SuppressWarnings("WeakerAccess")
public class MDMConsumer
{
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * create only one instance.
     */
    private static MDMConsumer _instance = null;

    public static synchronized MDMConsumer getInstance()
    {
        if (_instance == null)
        {
            _instance = new MDMConsumer();
        }
        return _instance;
    }

    private MDMProviderService mMDMProviderService;

    /**
     * Regenerated on every status connection; the reply must carry the same bytes, which ties the
     * reply to this request.
     */
    private byte[] localNonce;
    private MDMConsumerListener consumerListener;
    /**
     * Certificates from the latest validate call; the index of the one whose key verifies the
     * signature is reported as the provider value.
     */
    private byte[][] consumerCertificates;
    /**
     * Pending connections are kept so a later call can unbind them, and so each callback can clear
     * its field only while the field still refers to that callback.
     */
    private ServiceConnection mServiceConnection = null;
    private ServiceConnection mServiceConnectionEnrollmentKey = null;

    /**
     * Read by the enrollment connection only when it connects, so a later setEnrollmentKey before
     * connection makes the pending bind send the newer values.
     */
    private String mUrl, mEmail, mEnrollmentKey;
    private final static String TAG = MDMConsumer.class.getSimpleName();

    /**
     * Builds a one-shot connection that forwards the stored url, key and email to the provider,
     * logs any remote failure with its stack trace, then unbinds.
     */
    ServiceConnection getEnrolServiceConnection()
    {
        return new ServiceConnection()
        {
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                MDMProviderService service = MDMProviderService.Stub.asInterface(iBinder);
                try
                {
                    service.setEnrollmentKey(mUrl, mEnrollmentKey, mEmail);
                }
                catch (RemoteException e)
                {
                    GTLog.DBGPRINTF(12, TAG + "::onEnrolServiceConnected Exception " + e.toString());
                    StackTraceElement element[] = e.getStackTrace();
                    for (StackTraceElement anElement: element)
                    {
                        GTLog.DBGPRINTF(12, TAG + "::Exception " + anElement + "\n");
                    }
                }
                finally
                {
                    // Unbinding in finally releases the service whether or not the call failed;
                    // the field is cleared only if it still points here, so a newer connection set
                    // in the meantime is kept.
                    GTBaseContext.getInstance().getApplicationContext().unbindService(this);
                    if (mServiceConnectionEnrollmentKey == this)
                    {
                        mServiceConnectionEnrollmentKey = null;
                    }
                }
            }

            public void onServiceDisconnected(ComponentName componentName)
            {
            }
        };
    }

    /**
     * Builds a one-shot connection that requests a signed status, reports the verdict to the
     * stored listener, then unbinds itself.
     */
    ServiceConnection getServiceConnection()
    {
        return new ServiceConnection()
        {
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                GTLog.DBGPRINTF(16, TAG + "::onServiceConnected");
                mMDMProviderService = MDMProviderService.Stub.asInterface(iBinder);
                // Starts empty so the exception path can still pass a reason; it stays empty if
                // the failure happens before the bundle is read.
                String errorReason = "";
                try
                {
                    localNonce = MDMCrypto.generateNonce();
                    Bundle verifyBundle = mMDMProviderService.getStatusUpdate(localNonce);
                    byte nonce[] = verifyBundle.getByteArray("nonce");
                    String status = verifyBundle.getString("status");
                    byte[] signature = verifyBundle.getByteArray("signature");
                    // Stays -1 unless a certificate verifies the signature; otherwise it holds
                    // that certificate's index in consumerCertificates.
                    int provider = -1;
                    boolean result = false;
                    errorReason = verifyBundle.getString("errorreason");
                    // All three fields must be present and non-empty; otherwise result stays false
                    // and provider stays -1, yet the listener still gets a non-error callback.
                    if (nonce != null && nonce.length > 0 && status != null && status.length() > 0
                            && signature != null && signature.length > 0)
                    {
                        // The nonce match, the MDM-ON status and the signature match are computed
                        // separately, and all three must hold for a true result.
                        boolean nonceMatch = Arrays.equals(localNonce, nonce);
                        boolean mdmEnabledLocally = status.equals("MDM-ON");
                        boolean matched = false;
                        // Tries certificates in order and stops at the first whose public key
                        // verifies. For example, with three certificates where only the second
                        // verifies, provider becomes 1 and the third is never tried. A null
                        // certificate array throws here and ends in the error callback.
                        for (int i = 0; (i < consumerCertificates.length) && (!matched); i++)
                        {
                            // The provider signs the nonce followed by the status string
                            byte[] result2 = new byte[localNonce.length + status.length()];
                            // The verified bytes are the local nonce followed by the status bytes,
                            // the same layout the provider stub signs; an n-byte nonce with MDM-ON
                            // gives n + 6 bytes.
                            System.arraycopy(localNonce, 0, result2, 0, localNonce.length);
                            System.arraycopy(status.getBytes(), 0, result2, localNonce.length, status.getBytes().length);

                            byte[] certificate = consumerCertificates[i];
                            // A null or empty certificate is skipped with a log entry instead of
                            // failing the whole check.
                            if (certificate != null && certificate.length != 0)
                            {
                                byte[] consumerPublicKey = MDMCrypto.extractPublicKey(certificate);
                                // If no public key can be extracted, this certificate is skipped
                                // without logging.
                                if (consumerPublicKey != null)
                                {
                                    matched = MDMCrypto.verify(result2, signature, consumerPublicKey);
                                    if (matched)
                                    {
                                        provider = i;
                                    }
                                }
                            }
                            else
                            {
                                GTLog.DBGPRINTF(13, TAG + "::onServiceConnected Empty certificate found.  Skipping...");
                            }
                        }
                        result = nonceMatch && mdmEnabledLocally && matched;
                        GTLog.DBGPRINTF(14, TAG + "::onServiceConnected:nonceMatch=" + nonceMatch
                                + ",mdmEnabledLocally=" + mdmEnabledLocally + ",matched=" + matched);
                    }
                    else
                    {
                        GTLog.DBGPRINTF(13, TAG + "::onServiceConnected: Invalid response");
                    }
                    // The false third argument marks a normal completion, even when result is
                    // false.
                    consumerListener.onResult(result, provider, false, errorReason);
                }
                catch (Exception e)
                {
                    GTLog.DBGPRINTF(12, TAG + "::onServiceConnected Exception " + e.toString());
                    StackTraceElement element[] = e.getStackTrace();
                    for (StackTraceElement anElement: element)
                    {
                        GTLog.DBGPRINTF(12, TAG + "::Exception " + anElement + "\n");
                    }
                    // Any exception, whether a remote failure or a missing certificate array,
                    // reports failure with the error flag set and provider -1.
                    consumerListener.onResult(false, -1, true, errorReason);
                }
                finally
                {
                    // Uses the same self-unbinding and conditional field clearing as the
                    // enrollment connection.
                    GTBaseContext.getInstance().getApplicationContext().unbindService(this);
                    if (mServiceConnection == this)
                    {
                        mServiceConnection = null;
                    }
                }
            }

            public void onServiceDisconnected(ComponentName componentName)
            {
                GTLog.DBGPRINTF(16, TAG + "::onServiceDisconnected");
            }
        };
    }

    /*
     * Send the enrollment key, url and email to the MDM provider service of the given package.
     * Parameter url : url to connect to : This can be null or empty
     * Parameter enrollmentKey : enrollment Key.
     * Parameter email : email address.
     * Parameter packageName: appPackageName
     *
     */
    public void setEnrollmentKey(String url, String enrollmentKey, String email, String packageName)
    {
        // An empty key sends nothing and leaves the stored values unchanged; a null key throws
        // NullPointerException here.
        if (enrollmentKey.length() > 0)
        {
            mEnrollmentKey = enrollmentKey;
            mUrl = url;
            mEmail = email;

            // Unbinds any still-pending enrollment connection first, so only the newest one
            // delivers.
            if (mServiceConnectionEnrollmentKey != null)
            {
                GTBaseContext.getInstance().getApplicationContext().unbindService(mServiceConnectionEnrollmentKey);
            }
            mServiceConnectionEnrollmentKey = getEnrolServiceConnection();
            Intent mdmService = new Intent();
            // Targets the provider service class by name inside the given package, so the bind
            // succeeds only if that package exposes this service.
            mdmService.setClassName(packageName, "com.solmetro.gt.MDMProvider.MDMProvider");
            GTBaseContext.getInstance().getApplicationContext()
                    .bindService(mdmService, mServiceConnectionEnrollmentKey, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns whether binding started; the verdict arrives later through the listener. Throws if
     * the application context is not set.
     */
    public boolean validate(byte[][] consumerCertificates, MDMConsumerListener consumerListener, String packageName)
    {
        if (GTBaseContext.getInstance().getApplicationContext() == null)
        {
            throw new RuntimeException("context not set");
        }

        boolean bound = false;
        // Certificates are not checked here, so a null array still binds and then fails inside the
        // connection callback.
        if (consumerListener != null && packageName != null && packageName.length() > 0)
        {
            this.consumerListener = consumerListener;
            this.consumerCertificates = consumerCertificates;

            Intent mdmService = new Intent();
            mdmService.setClassName(packageName, "com.solmetro.gt.MDMProvider.MDMProvider");

            // Drops a previous pending validation so its callback never fires.
            if (mServiceConnection != null)
            {
                GTBaseContext.getInstance().getApplicationContext().unbindService(mServiceConnection);
            }
            mServiceConnection = getServiceConnection();
            bound = GTBaseContext.getInstance().getApplicationContext()
                    .bindService(mdmService, mServiceConnection, Context.BIND_AUTO_CREATE);

            // When binding fails the listener is never called, so the false return is the only
            // signal.
            if (!bound)
            {
                GTLog.DBGPRINTF(12, TAG, "bindService failed\n");
                mServiceConnection = null;
            }
            else
            {
                GTLog.DBGPRINTF(16, TAG, "bindService sucess\n");
            }
        }
        else
        {
            // Only logs which input was rejected; because certificates are checked first, a
            // missing certificate array is reported even when the listener is also missing.
            if (consumerCertificates == null || consumerCertificates.length <= 0)
            {
                GTLog.DBGPRINTF(12, TAG, "No certificates\n");
            }
            else if (consumerListener == null)
            {
                GTLog.DBGPRINTF(12, TAG, "MDMConsumerListener not available\n");
            }
            else if (packageName != null && packageName.length() > 0)
            {
                GTLog.DBGPRINTF(12, TAG, "Unknown error in MDM consumer\n");
            }
            else
            {
                GTLog.DBGPRINTF(12, TAG, "No MDM agent package name\n");
            }
        }
        return bound;
    }
}
