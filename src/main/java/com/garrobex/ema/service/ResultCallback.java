package com.garrobex.ema.service;

/**
 * Single-method callback that is handed the bound EMA service interface.
 */
public interface ResultCallback {
    void onResult(IEMAService result);
}
