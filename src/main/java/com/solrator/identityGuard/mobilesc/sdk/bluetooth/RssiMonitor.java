/*
 * Runnable base whose subclasses must also answer isReady.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

abstract class RssiMonitor implements Runnable {
    abstract boolean isReady();
}
