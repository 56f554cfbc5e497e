package com.garrobex.attestation;

/**
 * Starts an attestation of a nonce. SafetyNet clients take the nonce alone or with an API key; Play Integrity
 * clients take it with the cloud project number.
 */
public interface AttestationClient {

    AttestationTask attest(byte[] bytes);

    AttestationTask attest(byte[] bytes, String apiKey);

    AttestationTaskV2 attest(byte[] bytes, long projectNumber);
}
