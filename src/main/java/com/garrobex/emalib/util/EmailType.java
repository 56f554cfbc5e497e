package com.garrobex.emalib.util;

/**
 * Kind of mail account an email profile configures.
 */
public enum EmailType {
    UNKNOWN,
    ACTIVE_SYNC,
    IMAP,
    POP3
}
