package com.garrobex.emalib.util;

/**
 * A failed exchange with the management server's MDM interface.
 */
public class MdmException extends Exception {

    public MdmException(String message) {
        super(message);
    }
}
