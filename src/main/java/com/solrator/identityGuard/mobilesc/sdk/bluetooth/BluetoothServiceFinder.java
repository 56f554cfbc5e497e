package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * Finds and connects the smart credential service on one device when run. isReady() aborts the
 * attempt and drops its link; it answers whether that succeeded.
 */
public abstract class BluetoothServiceFinder implements Runnable {

    public abstract boolean isReady();
}
