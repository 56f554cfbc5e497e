package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.AttestationTaskV2;
import com.garrobex.attestation.AttestationType;
import com.garrobex.attestation.apikey.ApiKeyProvider;
import com.garrobex.attestation.connectivity.ConnectivityRetrier;
import com.garrobex.attestation.impl.request.IntegrityAttestationTask;

import java.util.logging.Level;

/**
 * Front end for both attestation kinds. Each attest overload works only for its own type and
 * returns null for the other.
 */
public final class AttestationClientImpl implements AttestationClient {

    private final AttestationType type;
    private final ConnectivityRetrier retrier;
    private AttestationClient delegate;

    // From builder
    final ClientContext context;

    // Cache for logging.
    final String tag;
    final IntegrityAttestationTask piTask;

    /**
     * Only the SafetyNet path sets a delegate. A Play Integrity client leaves it null.
     */
    public AttestationClientImpl(ClientContext context,  AttestationType type, AttestationClient impl) {
        // Set the delegate.
        this(context, type);
        delegate = impl;
    }

    public AttestationClientImpl(ClientContext context,  AttestationType type) {
        this.context = context;
        this.type = type;
        // One retrier per client, so only one Play Integrity request can wait for the network at a
        // time. A second attest before the first has run throws IllegalStateException.
        this.retrier = new ConnectivityRetrier(context);

        // Create the Play Integrity task returned to callers.
        this.piTask = new IntegrityAttestationTask(context);
        // Cache for logging.
        tag = context.getLogTag();
    }

    /**
     * Make an attestation request.
     *
     * @param bytes The nonce to include in the attestation.
     * @return A pending task, or null for a Play Integrity client.
     */
    @Override
    public final AttestationTask attest(byte[] bytes) {
        // A key missing from the manifest is passed on as null.
        String key = ApiKeyProvider.getInstance().getApiKey(context.getContext());
        return attest(bytes, key);
    }

    /**
     * Make an attestation request.
     *
     * @param bytes  The nonce to include in the attestation.
     * @param apiKey The BlackBerry API key to use for the attestation.
     * @return A pending task, or null for a Play Integrity client.
     */
    @Override
    public final AttestationTask attest(byte[] bytes, String apiKey) {
        context.getLogger().log(Level.INFO, tag + "SRCAS");
        if (type == AttestationType.PLAY_INTEGRITY) {
            context.getLogger().log(Level.INFO, tag + "This method is not supported for Play Integrity attestation. Please, call correct method of " + AttestationClient.class.getName() + " class");
            return null;
        }
        AttestationTask task = delegate.attest(bytes, apiKey);
        return new BufferedAttestationTask(context, task, delegate, apiKey, bytes);
    }

    /**
     * Every call resets and returns the same piTask rather than a new task. If the network is up,
     * the request starts on this thread before the task is returned.
     */
    @Override
    public final AttestationTaskV2 attest(byte[] bytes, long nonce) {
        context.getLogger().log(Level.INFO, tag + "SRCAS PI");
        if (type == AttestationType.SAFETY_NET) {
            context.getLogger().log(Level.INFO, tag + "This method is not supported for SafetyNet attestation. Please, call correct method of " + AttestationClient.class.getName() + " class");
            return null;
        }
        // This is the first attempt.
        piTask.attemptCount = 1;

        // Run the request once the network is available.
        retrier.runWhenConnected(new PlayIntegrityRunnable(this, bytes, nonce));

        // Return the pending task.
        return piTask;
    }

}
