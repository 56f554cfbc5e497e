package com.garrobex.attestation.impl;

import android.content.Context;

import java.util.logging.Logger;

/**
 * Client context of the clients a SafetyNetAttestationBuilder creates: the application context,
 * the SafetyNet log prefix and the builder's logger.
 */
/* package */ final class AttestationCore extends ClientContext {
    private final SafetyNetAttestationBuilder builder;
    private final Context context;

    AttestationCore(SafetyNetAttestationBuilder builder, Context context) {
        super();
        this.builder = builder;
        this.context = context;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final String getLogTag() {
        return "SNL ";
    }

    @Override
    public final Logger getLogger() {
        // Read on every call, so a later setLogger on the builder also changes this client's logger.
        return this.builder.logger;
    }
}
