package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * A Runnable that can report whether it is ready to run.
 */
abstract class BluetoothTask implements Runnable {
	
	/**
     * Use this to return whether this task is ready to run.
     * @return TRUE is the task is ready, FALSE otherwise.
     */
	abstract boolean isReady();

}
