package com.garrobex.attestation;

import android.content.Context;

import java.util.logging.Logger;

/**
 * Creates attestation clients.
 */
public interface AttestationBuilder {

    /**
     * @param logger Logger used by the clients this builder creates.
     * @return this builder.
     */
    AttestationBuilder setLogger(Logger logger);

    /**
     * @param context Application context.
     * @return A SafetyNet attestation client.
     */
    AttestationClient createClient(Context context);

    /**
     * @param context Application context.
     * @param type    The attestation kind the client serves.
     * @return An attestation client of that kind.
     */
    AttestationClient createClient(Context context, AttestationType type);
}
