/*
 * Abstraction that gives clients their Android context, log prefix and logger.
 */
package com.garrobex.attestation.impl;

import android.content.Context;

import java.util.logging.Logger;

public abstract class ClientContext {
    public abstract Context getContext();

    public abstract String getLogTag();

    public abstract Logger getLogger();
}
