/*
 * Passes a Play Integrity token to an AttestationSuccessListener along with the public nonce
 * field, which the caller sets before success fires.
 */
package com.garrobex.attestation.impl.request.listeners;

import com.garrobex.attestation.AttestationSuccessListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

public final class IntegritySuccessListener implements OnSuccessListener {
    private final AttestationSuccessListener listener;
    public byte[] nonce;

    public IntegritySuccessListener(
            final AttestationSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final Object o) {
        // The cast assumes the task result is an IntegrityTokenResponse; any other type throws
        // ClassCastException.
        final IntegrityTokenResponse response = (IntegrityTokenResponse) o;
        // With no listener the token is dropped.
        if (listener != null) {
            listener.onSuccess(nonce, response.token());
        }
    }
}
