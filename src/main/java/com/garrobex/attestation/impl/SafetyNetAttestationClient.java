/*
 * Starts SafetyNet attestations for a payload, first checking that Google Play Services is
 * available on the device. When it is, the SafetyNet client's attest call is wrapped in a
 * PlayServicesTask. Otherwise a FailedTask built from the payload and the availability status code
 * is returned instead.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.AttestationTaskV2;
import com.garrobex.attestation.apikey.ApiKeyProvider;
import com.garrobex.attestation.playServices.GooglePlayServicesAvailability;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;

import java.util.logging.Level;

public final class SafetyNetAttestationClient implements AttestationClient {
    private final String logPrefix;
    private final GooglePlayServicesAvailability playServicesChecker = new GooglePlayServicesAvailability();

    private final ClientContext context;

    SafetyNetAttestationClient(ClientContext context) {
        this.context = context;
        this.logPrefix = context.getLogTag();
    }

    @Override
    public final AttestationTask attest(final byte[] payload) {
        // The one-argument form looks up the API key through ApiKeyProvider with the Android
        // context and delegates to the two-argument form.
        final ApiKeyProvider keyProvider = ApiKeyProvider.getInstance();
        final String apiKey = keyProvider.getApiKey(this.context.getContext());
        return this.attest(payload, apiKey);
    }

    @Override
    public final AttestationTaskV2 attest(byte[] bytes, long projectNumber) {
        return null;
    }

    @Override
    public final AttestationTask attest(final byte[] payload, final String apiKey) {
        this.context.getLogger().log(Level.INFO, this.logPrefix + " SAAS");

        final int playServicesStatus = GooglePlayServicesAvailability.getPlayServicesStatusCode(this.context.getContext());
        this.context.getLogger().log(Level.INFO, this.logPrefix + " SAAPA: " + playServicesStatus);

        // Any status other than ConnectionResult.SUCCESS skips SafetyNet entirely.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            final SafetyNetClient client = SafetyNet.getClient(this.context.getContext());
            final Task safetyNetTask = client.attest(payload, apiKey);
            return new PlayServicesTask(safetyNetTask, payload, this.context);
        }


        // The status code goes into FailedTask, so the caller still gets a task when Play Services
        // is missing or unusable.
        return new FailedTask(payload, playServicesStatus);
    }
}
