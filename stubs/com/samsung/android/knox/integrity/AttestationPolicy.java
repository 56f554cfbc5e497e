package com.samsung.android.knox.integrity;

import android.content.Context;
import android.content.Intent;

// Stand-in for the Samsung Knox SDK's attestation policy on a device that has no Knox: there is no Knox
// attestation service, so a request is answered at once with the KNOX_ATTESTATION_RESULT broadcast Knox sends for a
// device it does not support (result -3).
public class AttestationPolicy {

    private static final int ERROR_DEVICE_NOT_SUPPORTED = -3;

    private final Context context;

    public AttestationPolicy(Context context) {
        this.context = context;
    }

    public void startAttestation(String nonce) {
        Intent result = new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
        result.putExtra("com.samsung.android.knox.intent.extra.RESULT", ERROR_DEVICE_NOT_SUPPORTED);
        context.sendBroadcast(result);
    }
}
