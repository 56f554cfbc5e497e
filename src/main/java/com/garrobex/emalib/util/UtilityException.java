package com.garrobex.emalib.util;

/**
 * Thrown when a utility request fails.
 */
public class UtilityException extends Exception {
}
