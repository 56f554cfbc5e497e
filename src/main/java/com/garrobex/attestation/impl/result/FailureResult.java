/*
 * Immutable record of a failed attempt: the payload bytes, the exception, and an error code that
 * the two-argument constructor sets to 0.
 */
package com.garrobex.attestation.impl.result;

public final class FailureResult {
    public final byte[] bytes;
    public final Exception exception;
    public final int code;

    public FailureResult(final byte[] bytes, final Exception exception) {
        this.bytes = bytes;
        this.exception = exception;
        this.code = 0;
    }

    public FailureResult(final byte[] bytes, final Exception exception, int code) {
        this.bytes = bytes;
        this.exception = exception;
        this.code = code;
    }
}
