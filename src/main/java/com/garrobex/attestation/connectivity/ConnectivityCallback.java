/*
 * Callback that the dispatcher runs whenever network connectivity changes.
 */
package com.garrobex.attestation.connectivity;

/* package */ interface ConnectivityCallback {
    void onConnectivityChanged();
}
