package com.garrobex.emalib.util;

/**
 * Thrown when credentials cannot be obtained.
 */
public class CredentialException extends Exception {
}
