package com.garrobex.emalib.util;

/**
 * A cryptographic operation failed.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
