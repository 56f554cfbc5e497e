/*
 * Names the two attestation services a client can be built for.
 */
package com.garrobex.attestation;

public enum AttestationType {
    SAFETY_NET,
    PLAY_INTEGRITY
}
