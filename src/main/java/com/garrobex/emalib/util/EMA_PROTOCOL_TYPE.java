package com.garrobex.emalib.util;

/**
 * Mail protocol of an email (PIM) account.
 */
public enum EMA_PROTOCOL_TYPE {
    UNKNOWN,
    ACTIVE_SYNC,
    IMAP,
    POP3
}
