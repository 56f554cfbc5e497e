/*
 * Task that has already failed with a Google Play services connection result code. Each failure
 * listener added is called at once, on the caller's thread, with an exception carrying the code
 * and a readable description. Success listeners are never called.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.ErrorType;
import com.garrobex.attestation.playServices.AttestationPlayServicesException;
import com.google.android.gms.common.ConnectionResult;

public final class FailedTask implements AttestationTask {
    private final byte[] bytes;
    private final int errorCode;

    /**
     * The nonce and the code are fixed at construction, so adding the same listener twice reports
     * the same failure twice.
     */
    FailedTask(byte[] bytes, int errorCode) {
        this.bytes = bytes;
        this.errorCode = errorCode;
    }

    @Override
    public final AttestationTask addOnFailureListener(AttestationFailureListener listener) {
        String statusString;
        // Maps each listed ConnectionResult code to short readable text used as the exception
        // message; for example, NETWORK_ERROR gives "network error".
        switch (this.errorCode) {
            case ConnectionResult.API_UNAVAILABLE:
                statusString = "api unavailable";
                break;
            case ConnectionResult.CANCELED:
                statusString = "canceled";
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                statusString = "developer error";
                break;
            case ConnectionResult.INTERNAL_ERROR:
                statusString = "internal error";
                break;
            case ConnectionResult.INTERRUPTED:
                statusString = "interrupted";
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                statusString = "invalid account";
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                statusString = "failed license check";
                break;
            case ConnectionResult.NETWORK_ERROR:
                statusString = "network error";
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                statusString = "resolution required";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                statusString = "play services disabled";
                break;
            case ConnectionResult.SERVICE_INVALID:
                statusString = "invalid service";
                break;
            case ConnectionResult.SERVICE_MISSING:
                statusString = "missing play services";
                break;
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                statusString = "service missing permission";
                break;
            case ConnectionResult.SERVICE_UPDATING:
                statusString = "service updating";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                statusString = "need to update play services";
                break;
            case ConnectionResult.SIGN_IN_FAILED:
                statusString = "failed sign in";
                break;
            case ConnectionResult.TIMEOUT:
                statusString = "timeout";
                break;
            case ConnectionResult.RESTRICTED_PROFILE:
                statusString = "restricted profile";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                statusString = "required sign in";
                break;
            // Any code not listed gives "UNKNOWN"; the raw code still travels in the exception, so
            // callers can inspect it.
            default:
                statusString = "UNKNOWN";
                break;
        }
        String message = statusString;
        // Typed as a connection error, unlike the API_ERROR that the Play services failure handler
        // builds from an ApiException.
        Exception e = new AttestationPlayServicesException(ErrorType.CONNECTION_ERROR, errorCode, message);
        // Runs synchronously inside addOnFailureListener, before the method returns the task.
        listener.onFailure(bytes, e);
        return this;
    }

    /**
     * The listener is dropped without being stored or called.
     */
    @Override
    public final AttestationTask addOnSuccessListener(AttestationSuccessListener listener) {
        // This task never succeeds.
        return this;
    }
}
