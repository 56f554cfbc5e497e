/*
 * Context handed to each client, holding the Android context and the attestation type, and
 * fetching its logger from the builder on every call.
 */
package com.garrobex.attestation.impl;

import android.content.Context;

import com.garrobex.attestation.AttestationType;

import java.util.logging.Logger;

/* package */ final class BuilderClientContext extends ClientContext {
    private AttestationBuilderImpl builder;
    private Context context;
    private AttestationType type;

    BuilderClientContext(AttestationBuilderImpl impl, Context context, AttestationType type) {
        super();
        this.builder = impl;
        this.context = context;
        this.type = type;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final String getLogTag() {
        // SAFETY_NET gives "SNL " and PLAY_INTEGRITY gives "PIL "; any other type gives an empty
        // prefix.
        if (this.type.equals(AttestationType.SAFETY_NET)) {
            return "SNL ";
        } else if (this.type.equals(AttestationType.PLAY_INTEGRITY)) {
            return "PIL ";
        }
        return "";
    }

    @Override
    public final Logger getLogger() {
        // Read on each call rather than stored, so it follows the builder's current logger.
        return this.builder.logger;
    }
}
