package com.garrobex.emalib.util;

/**
 * Thrown when a status cannot be sent.
 */
public class StatusException extends Exception {
}
