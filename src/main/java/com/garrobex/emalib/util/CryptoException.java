package com.garrobex.emalib.util;

/**
 * A cryptographic operation failed.
 */
public class CryptoException extends RuntimeException {
}
