/*
 * Adapts a Play Services success callback to an AttestationSuccessListener, passing on the payload
 * captured at construction together with the JWS string from the SafetyNet response.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationSuccessListener;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.logging.Level;

public final class SafetyNetSuccessListener implements OnSuccessListener {

    final private AttestationSuccessListener listener;
    final private byte[] payload;
    final private ClientContext context;

    SafetyNetSuccessListener(final AttestationSuccessListener listener, byte[] payload, ClientContext context) {
        this.listener = listener;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final void onSuccess(final Object result) {
        // The cast assumes the task result is a SafetyNet AttestationResponse; any other type
        // throws ClassCastException here.
        final SafetyNetApi.AttestationResponse response = (SafetyNetApi.AttestationResponse) result;
        this.context.getLogger().log(Level.INFO, this.context.getLogTag() + "SSLSF");

        this.listener.onSuccess(this.payload, response.getJwsResult());
    }
}
