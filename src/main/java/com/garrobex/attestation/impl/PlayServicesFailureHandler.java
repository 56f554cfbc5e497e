/*
 * Adapts a Google Play services task failure into a call on an attestation failure listener,
 * passing along the nonce bytes the request was made with.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.ErrorType;
import com.garrobex.attestation.playServices.AttestationPlayServicesException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.logging.Level;

public final class PlayServicesFailureHandler implements OnFailureListener {
    private final AttestationFailureListener listener;
    private final byte[] bytes;
    private final ClientContext context;
    private final String tag;

    PlayServicesFailureHandler(AttestationFailureListener listener, byte[] bytes, ClientContext context) {
        this.listener = listener;
        this.bytes = bytes;
        this.context = context;
        tag = context.getLogTag();
    }

    @Override
    public final void onFailure(Exception e) {
        context.getLogger().log(Level.SEVERE, tag + " SFLFF", e);
        Exception exception;
        // An ApiException is rewrapped as an API_ERROR exception that keeps its status code and
        // message.
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            int errorCode = apiException.getStatusCode();
            exception = new AttestationPlayServicesException(ErrorType.API_ERROR, errorCode, apiException.getMessage());
            context.getLogger().log(Level.SEVERE, tag + " SFTRM A : " + apiException.getStatusCode());
        } else {
            // Any other exception reaches the listener unchanged.
            exception = e;
            context.getLogger().log(Level.SEVERE, tag + " SFTRM U: " + e.getMessage());
        }
        // The listener always gets the bytes given at construction, whichever kind of exception
        // arrived.
        listener.onFailure(bytes, exception);
    }
}
