/*
 * Binder answering consumers. It builds a status reply signed over the caller's nonce plus the
 * status text, and it relays enrollment data to the provider listener. Both methods read the
 * listener and private key from the control singleton at call time.
 */
package com.solmetro.gt.MDMProvider;

import android.os.Bundle;

import com.solmetro.gt.MDMCrypto.MDMCrypto;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class MDMProviderStub extends MDMProviderService.Stub
{
    public Bundle getStatusUpdate(byte[] nonce)
    {
        Bundle result = new Bundle();
        MDMProviderListener listener = MDMProviderControl.getInstance().getMDMProviderListener();
        byte[] privateKey = MDMProviderControl.getInstance().getPrivateKey();
        // These defaults apply when no listener is set: status MDM-OFF, an empty reason and no
        // signature.
        String mdmStatusString = "MDM-OFF";
        String reasonString = "";


        if(listener != null)
        {
            boolean mdmEnabledLocally = listener.onStatusRequest();
            String reason = listener.getEnrollmentFailureReason();

            if(mdmEnabledLocally)
            {
                mdmStatusString = "MDM-ON";
            }

            // The V2 status, when provided, overrides the status and reason above.
            MDMStatus  status = listener.onStatusRequestV2();
            // A non-null V2 status replaces both the flag and the reason taken from the older
            // callbacks.
            if(status != null)
            {
                mdmStatusString = status.getMDMStatusFlag()? "MDM-ON": "MDM-OFF";
                reason = status.getMDMStatusString();
            }

            // A null reason becomes empty, so the bundle always holds a non-null reason string.
            if(reason != null)
            {
                reasonString = reason;
            }
        }
        else
        {
            GTLog.DBGPRINTF(13, "MDMProvider::getStatusUpdate provider listener not initialized.");
        }

        // The signed bytes are the nonce followed by the status bytes, the same layout the
        // consumer verifies; an n-byte nonce with MDM-OFF gives n + 7 bytes.
        byte result2[] = new byte[nonce.length + mdmStatusString.getBytes().length];
        System.arraycopy(nonce, 0, result2, 0, nonce.length);
        System.arraycopy(mdmStatusString.getBytes(), 0, result2, nonce.length, mdmStatusString.getBytes().length);

        // Only sign when a listener has been initialized; otherwise no signature is sent.
        if (privateKey != null && listener != null)
        {
            byte[] signed = MDMCrypto.sign(result2, privateKey);
            result.putByteArray("signature", signed);
        }

        result.putByteArray("nonce", nonce);
        result.putString("status", mdmStatusString);
        result.putString("errorreason", reasonString);
        return result;
    }

    public void setEnrollmentKey(String url, String enrollmentKey, String emailAddress)
    {
        MDMProviderListener listener = MDMProviderControl.getInstance().getMDMProviderListener();
        // Enrollment data is dropped silently when no listener is set.
        if (listener != null)
        {
            listener.onEnrollmentKey(url, enrollmentKey, emailAddress);
        }
    }
}
