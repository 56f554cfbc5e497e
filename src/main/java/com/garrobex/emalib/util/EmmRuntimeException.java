package com.garrobex.emalib.util;

/**
 * An unexpected failure inside the EMM client while talking to the management server.
 */
public class EmmRuntimeException extends RuntimeException {
}
