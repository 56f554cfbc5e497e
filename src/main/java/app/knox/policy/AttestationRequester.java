package app.knox.policy;

import android.content.Context;

import com.samsung.android.knox.integrity.AttestationPolicy;

/**
 * Logging pass-through to the Knox attestation policy. The result of a request comes back as the
 * KNOX_ATTESTATION_RESULT broadcast.
 */
public class AttestationRequester extends BaseWrapper {

    private final AttestationPolicy delegate;

    public AttestationRequester(Context context) {
        delegate = new AttestationPolicy(context);
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_AttestationPolicy.";
    }

    public void startAttestation(String nonce) {
        log("startAttestation");
        delegate.startAttestation(nonce);
    }
}
