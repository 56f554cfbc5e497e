/*
 * Builds attestation clients bound to an Android context and an attestation type. Each client gets
 * a fresh context object that reads the builder's logger on every call, so a logger set later also
 * reaches clients created earlier. SafetyNet clients wrap the SafetyNet client in a deferred
 * client that waits for connectivity. Play Integrity clients are built without a delegate.
 */
package com.garrobex.attestation.impl;

import android.content.Context;

import com.garrobex.attestation.AttestationBuilder;
import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AttestationBuilderImpl implements AttestationBuilder {

    /**
     * Shared by every context this builder creates; filled with a default on the first client
     * creation if none was set.
     */
    Logger logger;

    @Override
    public AttestationBuilder setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * @param context Application context.
     * @return The implementation of AttestationClient.
     */
    @Override
    public AttestationClient createClient(Context context) {
        // The single-argument form always builds a SafetyNet client.
        ClientContext clientContext = createContext(context, AttestationType.SAFETY_NET);
        clientContext.getLogger().log(Level.INFO, clientContext.getLogTag() + "NCAA");
        return createSafetyNetClient(clientContext);
    }

    /**
     * @param context Application context.
     * @return The implementation of AttestationClient, or null for an unsupported type.
     */
    @Override
    public AttestationClient createClient(Context context, AttestationType type) {
        ClientContext clientContext = createContext(context, type);
        clientContext.getLogger().log(Level.INFO, clientContext.getLogTag() + "NCEE");
        switch (type) {
            case SAFETY_NET:
                return createSafetyNetClient(clientContext);
            case PLAY_INTEGRITY:
                // No delegate is passed here; requests for this type go through the client's own
                // Play Integrity task.
                return new AttestationClientImpl(clientContext, AttestationType.PLAY_INTEGRITY);
            default:
                clientContext.getLogger().log(Level.SEVERE, clientContext.getLogTag() + "NCFF");
                return null;
        }
    }

    /**
     * The outer client hands SafetyNet requests to the deferred client, which waits for
     * connectivity before calling the SafetyNet client.
     */
    private static AttestationClient createSafetyNetClient(ClientContext clientContext) {
        return new AttestationClientImpl(
                clientContext,
                AttestationType.SAFETY_NET,
                new DeferredAttestationClient(clientContext, new SafetyNetAttestationClient(clientContext))
        );
    }

    private ClientContext createContext(Context context, AttestationType type) {
        // Only the first creation sets the default logger, so its name carries the type of that
        // first client, and later clients of another type share it.
        if (logger == null) {
            logger = Logger.getLogger(buildLogTag(type));
        }
        return new BuilderClientContext(this, context, type);
    }

    private static String buildLogTag(AttestationType type) {
        // The millisecond remainder gives a suffix from 0 to 999; a clock ending in 1234 ms yields
        // "234 ", so SAFETY_NET gets "SNTAG-234 ".
        String timestamp = System.currentTimeMillis() % 1000L + " ";
        String safetyNetTag = "SNTAG-".concat(String.valueOf(timestamp));
        String playIntegrityTag = "PITAG-".concat(String.valueOf(timestamp));
        String attestationTag = "ATTAG-".concat(String.valueOf(timestamp));
        switch (type) {
            case SAFETY_NET:
                return safetyNetTag;
            case PLAY_INTEGRITY:
                return playIntegrityTag;
            default:
                return attestationTag;
        }
    }
}
