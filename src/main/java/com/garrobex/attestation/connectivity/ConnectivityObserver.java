/*
 * Receiver of connectivity-change notifications, implemented by the dispatcher.
 */
package com.garrobex.attestation.connectivity;

/* package */ interface ConnectivityObserver {
    void onConnectivityChanged();
}
