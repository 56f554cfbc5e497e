package com.samsung.android.knox.integrity;

import android.content.Context;

// Stand-in for the Samsung Knox SDK's attestation policy on a device that has no Knox: there is no Knox
// attestation service, so a request sends nothing and no KNOX_ATTESTATION_RESULT broadcast ever comes back.
public class AttestationPolicy {

    public AttestationPolicy(Context context) {
    }

    public void startAttestation(String nonce) {
    }
}
