/*
 * Runs on the main looper after startConnectionTimer posts it. It creates a 30-second
 * ConnectionTimeoutTimer that ticks every second, starts it and stores it in the service's
 * connectionTimer field, where cancelConnectionTimer can find it.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.bluetooth.BluetoothDevice;

class ConnectionTimeoutTask implements Runnable {
	final BluetoothLEService service;
	final BluetoothDevice device;
	ConnectionTimeoutTask(BluetoothLEService connectionService, BluetoothDevice device) {
		this.service = connectionService;
		this.device = device;
	}

	@Override
	public void run() {
		service.connectionTimer = new ConnectionTimeoutTimer(this, 30000L, 1000L);
		service.connectionTimer.start();
	}
}
