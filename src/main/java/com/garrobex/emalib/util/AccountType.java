package com.garrobex.emalib.util;

/**
 * AccountType is an enumeration type for account types.
 */
public enum AccountType {
    /**
     * No explicit values are assigned, so reordering changes each constant's ordinal().
     */
    ACTIVE_SYNC, IMAP, POP3, UNKNOWN;
}
