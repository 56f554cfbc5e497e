/*
 * Interface for a pending result that callers can block on to read as a string, cancel, or poll
 * for completion.
 */
package com.garrobex.ema.service.platform.common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface AsyncResult {
    String getResult(String operation) throws InterruptedException, ExecutionException, TimeoutException;

    void cancel();

    boolean isCompleted();
}
