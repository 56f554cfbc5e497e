/*
 * Lets callers query a service's lifecycle status through boolean checks and hand it a result
 * bundle.
 */
package com.garrobex.ema.service;

import android.os.Bundle;

public interface ServiceStatusHandler {
    boolean isStarted();

    boolean isReady();

    void handleResult(Bundle result);

    boolean isStopped();

    boolean isConnected();

    boolean isSuspended();

    boolean isRetrying();

    boolean isFailed();
}
