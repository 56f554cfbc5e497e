/*
 * Wraps a Play Integrity IntegrityManager, created once from the Android context, to request a
 * token for a payload and cloud project number.
 */
package com.garrobex.attestation.impl.request;

import com.garrobex.attestation.impl.ClientContext;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.util.logging.Level;

public final class IntegrityTokenRequester {
    final private IntegrityManager integrityManager;
    private final ClientContext context;

    public IntegrityTokenRequester(ClientContext context) {
        this.context = context;
        integrityManager = IntegrityManagerFactory.create(this.context.getContext());
    }

    public final Task requestToken(final byte[] payload, final long projectNumber) {
        context.getLogger().log(Level.INFO, context.getLogTag() + " SEW");

        // The payload bytes become the request nonce through the platform default charset, so the
        // caller must supply bytes that decode as intended.
        final String payloadStr = new String(payload);
        return this.integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder()
                .setCloudProjectNumber(projectNumber)
                .setNonce(payloadStr)
                .build());
    }
}
