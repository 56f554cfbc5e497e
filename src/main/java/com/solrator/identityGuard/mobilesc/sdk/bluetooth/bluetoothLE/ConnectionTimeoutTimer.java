/*
 * Times one connection attempt, logging the remaining seconds on each tick with the duration and
 * interval from its constructor. If cancelConnectionTimer has not cancelled it first, onFinish
 * reports the device unreachable through onDeviceUnreachable. It then clears the service's
 * connectionTimer field so later disconnects see no attempt pending.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.os.CountDownTimer;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

class ConnectionTimeoutTimer extends CountDownTimer {

	final ConnectionTimeoutTask task;
	ConnectionTimeoutTimer(ConnectionTimeoutTask task, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.task = task;
	}

	@Override
	public void onFinish() {
		int connectionStatus = this.task.service.connectionStatus.ordinal();
		LogHelper.logError(BluetoothLEService.TAG, "Connection Timed out. Disconnect initiated!!");
		this.task.service.onDeviceUnreachable(this.task.device);
		this.task.service.connectionTimer = null;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		LogHelper.logError(BluetoothLEService.TAG, "Connection remaining time: {} seconds", millisUntilFinished / 1000);

	}
}
