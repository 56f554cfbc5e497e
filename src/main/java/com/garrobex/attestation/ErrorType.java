package com.garrobex.attestation;

/**
 * Kind of an attestation failure reported by Google Play services.
 */
public enum ErrorType {
    /** Play services could not be reached; the code is a ConnectionResult code. */
    CONNECTION_ERROR,
    /** The attestation API answered with an error; the code is its status code. */
    API_ERROR
}
