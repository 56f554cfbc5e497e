/*
 * Tracks the signal strength of one Bluetooth device, found by name, through repeated discovery
 * rounds and reports what it sees through the abstract notifyStatus. startDiscovery stores the
 * name, makes a new RssiTracker, registers discoveryReceiver and starts RssiMonitorThread. The
 * thread starts a round, arms a five-second cancel timer and waits on this object's monitor. The
 * receiver reads the RSSI when the named device appears, cancels discovery, and on the finished
 * broadcast clears the discovering flag and wakes the thread, which pauses a second and begins
 * again. stopDiscovery ends the loop and unregisters the receiver.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrator.identityGuard.mobilesc.sdk.model.RssiTracker;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothDiscoveryWorker {
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothServiceInterface bluetoothService;
    private RssiTracker rssiTracker;
    private RssiMonitorThread monitor;

    //The device we are looking for
    private String deviceName = null;

    /**
     * True while a round is in progress: set by the monitor thread, read by the cancel timer,
     * cleared by the receiver under this object's lock.
     */
    private AtomicBoolean discovering = new AtomicBoolean(false);

    // Whether discoveryReceiver is currently registered with the context.
    private boolean receiverRegistered = false;


    public BluetoothDiscoveryWorker(Context context) {
        this.context = context;
    }

    /**
     * Shifts the given value up by 100.
     * @param rssi The rssi whose value will be modified.
     * @return A rssi with the transformed value.
     */
    private int shiftUp(int rssi) {
        return rssi + 100;
    }

    /**
     * The reverse of the shift up method, shifts the given value down by 100.
     * @param rssi The rssi whose value will be modified.
     * @return A rssi with the transformed value.
     */
    private int shiftDown(int rssi) {
        return rssi - 100;
    }

    /**
     * Receives every status change; rssi is the broadcast's reading in dBm, or Short.MIN_VALUE
     * when there is no usable reading. It is called from onReceive, on the thread that delivers
     * the broadcasts.
     */
    abstract protected void notifyStatus(final BluetoothConnectionStatus status, final BluetoothConnectionDetail detail,
            final int rssi);

    /**
     * Its two flags persist between broadcasts and carry state from ACTION_FOUND events to the
     * following ACTION_DISCOVERY_FINISHED.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        private boolean discoveryFinished;
        private boolean deviceFound;

        private void handleLostSignal() {
            int threshold = rssiTracker.getThreshold();

            if (shiftUp(threshold) == 0) {
                try {
                    rssiTracker.getLastRssi();
                } catch (IllegalStateException e) {
                    shiftDown(1);
                }
            }

            // Once the tracker reports a timeout, the device is reported DISCONNECTED with no
            // reading.
            if (rssiTracker.isTimedOut()) {
                notifyStatus(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_DISCONNECTED,
                        Short.MIN_VALUE);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // May be null, since ACTION_DISCOVERY_FINISHED carries no device; only the
            // ACTION_FOUND branch uses it, after a null check.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                discoveryFinished = false;

                if (device != null) {
                    LogHelper.logError("BTDiscoveryWorker", "RSSI On receive: Checking Bt name: {} === {}", deviceName,
                            device.getName());

                    // Matches the exact friendly name; nothing matches after stopDiscovery clears
                    // deviceName, or when a device reports no name.
                    if (deviceName != null && deviceName.equals(device.getName())) {
                        deviceFound = true;

                        // Short.MIN_VALUE is the default when the broadcast carries no RSSI extra,
                        // and it means no reading below.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                        LogHelper.logError("BTDiscoveryWorker", "We found our connected device: RSSI = {}", rssi);

                        // Without a reading, the monitor loop is stopped and the device is
                        // reported not reachable.
                        if (rssi == Short.MIN_VALUE) {
                            monitor.stopMonitoring();

                            notifyStatus(BluetoothConnectionStatus.NON_DISCOVERABLE,
                                    BluetoothConnectionDetail.DEVICE_NOT_REACHABLE,
                                    Short.MIN_VALUE);

                        } else if (rssi == 127) {
                            handleLostSignal();
                        } else {
                            notifyStatus(BluetoothConnectionStatus.DISCOVERED, BluetoothConnectionDetail.RSSI_DETECTED,
                                    rssi);

                            // For a reading such as -70, notifyStatus first gets
                            // DISCOVERED/RSSI_DETECTED with -70; if addReading then returns true,
                            // a second DISCOVERED/RSSI_BELOW_THRESHOLD call follows with the same
                            // -70.
                            if (rssiTracker.addReading(rssi)) {
                                notifyStatus(BluetoothConnectionStatus.DISCOVERED,
                                        BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD,
                                        rssi);
                            }
                        }

                        // Ends the round as soon as the target is seen instead of waiting for the
                        // five-second timer; the resulting finished broadcast wakes the monitor
                        // thread.
                        bluetoothAdapter.cancelDiscovery();

                    }//if deviceName
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Acts unless a finish was already handled with no ACTION_FOUND since and no round
                // in progress, so a repeated finished broadcast outside a round does nothing.
                if (!discoveryFinished || discovering.get()) {
                    LogHelper.logError("BTDiscoveryWorker", "Finished performing discovery");

                    discoveryFinished = true;

                    if (monitor.isRunning()) {
                        // The device did not appear in this round. With a bluetoothService and no
                        // connected device, the loop stops, enableMonitorRSSI is called and the
                        // device is reported not reachable; otherwise the loss goes through
                        // handleLostSignal and its timeout check.
                        if (!deviceFound) {
                            if (bluetoothService != null && bluetoothService.getConnectedDevice() == null) {
                                monitor.stopMonitoring();
                                bluetoothService.enableMonitorRSSI();

                                notifyStatus(BluetoothConnectionStatus.NON_DISCOVERABLE,
                                        BluetoothConnectionDetail.DEVICE_NOT_REACHABLE,
                                        Short.MIN_VALUE);
                            }
                            else {
                                handleLostSignal();
                            }
                        }
                        monitor.isRunning();
                    }

                    deviceFound = false;

                    // Clearing the flag and notifying under the same lock the monitor thread waits
                    // on keeps the wake-up from slipping between its flag check and its wait().
                    synchronized (BluetoothDiscoveryWorker.this) {
                        discovering.set(false);

                        BluetoothDiscoveryWorker.this.notify();
                    }
                }
            }
        }
    };

    /**
     * Runs discovery rounds back to back until it is stopped, the adapter refuses to start
     * discovery, or it is interrupted.
     */
    private class RssiMonitorThread extends Thread {
        private AtomicBoolean running = new AtomicBoolean(false);

        /**
         * compareAndSet lets only the first call change state and wake the waiting loop; later
         * calls do nothing.
         */
        public void stopMonitoring() {
            synchronized (BluetoothDiscoveryWorker.this) {
                if (running.compareAndSet(true, false)) {
                    BluetoothDiscoveryWorker.this.notify();
                }
            }
        }

        public boolean isRunning() {
            return running.get();
        }

        @Override
        public void run() {
            LogHelper.logError("BTDiscoveryWorker", "MonitorRSSI invoked");

            do {
                // If the adapter will not start discovery, running is cleared and the loop ends.
                if (bluetoothAdapter.startDiscovery()) {
                    LogHelper.logError("BTDiscoveryWorker", "Discovery requested");

                    discovering.set(true);
                    running.set(true);
                    Timer timer = new Timer();

                    // 1000 * 5 = 5000 ms: a round still in progress after five seconds is
                    // cancelled, which bounds each round.
                    timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           if (discovering.get()) {
                                               bluetoothAdapter.cancelDiscovery();
                                           }
                                       }
                                   },
                                   1000 * 5); //Cancel the discovery in a few seconds.

                    synchronized (BluetoothDiscoveryWorker.this) {
                        // Loops to absorb spurious wake-ups. It leaves when the receiver clears
                        // discovering or stopMonitoring clears running, and an interrupt ends the
                        // wait early.
                        while (discovering.get() && running.get()) {
                            try {
                                BluetoothDiscoveryWorker.this.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    // Stops the timer thread and any pending cancel so it cannot fire into the
                    // next round.
                    timer.cancel();

                    if (running.get()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } else {
                        bluetoothAdapter.cancelDiscovery();
                    }
                } else {
                    running.set(false);
                }
            } while (running.get());

            LogHelper.logError("BTDiscoveryWorker", "MonitorRSSI stopped");
        }
    }


    /**
     * Stops the monitor if it is running and unregisters the receiver if it is registered.
     */
    public void stopDiscovery() {

        // monitor is read without a null check, so startDiscovery must have run first; clearing
        // deviceName below makes late broadcasts match nothing.
        if (monitor.isRunning()) {
            monitor.stopMonitoring();
        }

        //unregister the receiver
        deviceName = null;
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag.
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(discoveryReceiver);
        }

    }

    /**
     * Each call replaces deviceName and rssiTracker, even while a thread is running, so an active
     * loop carries on with the new name and a new tracker. A Thread can be started only once, so a
     * new one is made whenever none is running, and the receiver is registered only when that
     * thread starts.
     */
    public void startDiscovery(String deviceName) {
        LogHelper.logError("BTDiscoveryWorker", "Proximity Discovery Started");

        this.deviceName = deviceName;

        // Get the default adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Tracks the rssi readings
        rssiTracker = new RssiTracker();

        //Re create the monitor when needed
        if (monitor == null || !monitor.isRunning()) {

            monitor =  new RssiMonitorThread();
        }

        if(!monitor.isRunning()) {

            //Register the receiver for the discovery events
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // onReceive acts only on ACTION_FOUND and ACTION_DISCOVERY_FINISHED; the other three
            // actions are delivered but fall through both branches.
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            context.registerReceiver(discoveryReceiver, intentFilter);
            receiverRegistered = true;

            //start the monitor thread
            monitor.start();
        }
        else {
            LogHelper.logError("BTDiscoveryWorker", "Discovery already running");
        }

    }


}
