/*
 * Runs a foreground Android service that links this device to a remote Bluetooth peer and answers
 * the peer's length-framed commands with a software credential from the SDK stores. Binder calls
 * bind a device, scan, switch auto-connect and register listeners. Auto-connect runs an
 * AutoConnectListener thread that builds a finder for each attempt: RfcommServiceFinder for
 * classic devices, ending in a session thread inside handleSession, or BleServiceFinder, which
 * hands the link to BluetoothLEService. Threads share connectedDeviceRef, boundDevice, socketRef
 * and softwareCredential, while RssiMonitor and rssiReceiver run discovery rounds, handing off
 * through discoveryActive and wait/notify on the service, to cut weak links.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialNotificationManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEConnectionResult;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEListener;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtil;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.model.ProximityDisconnect;
import com.solrator.identityGuard.mobilesc.sdk.model.RssiTracker;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BluetoothService is responsible for initiating Bluetooth communication on a background thread.
 */
public final class BluetoothService extends Service {

    private final static String TAG = BluetoothService.class.getSimpleName();
    /**
     * Loads the JavaScript form of a SmartCredential into softwareCredential away from the calling
     * thread; onCreate runs it on the thread pool executor and setCurrentIdentity with execute().
     * Nothing waits for it, so softwareCredential can still be null, or the earlier credential,
     * right after the task is started.
     */
    private class CredentialLoaderTask extends AsyncTask<Void, Void, Void> {
        private SmartCredential credential;

        public CredentialLoaderTask(SmartCredential credential) {
            this.credential = credential;
        }

        /**
         * The whole load happens on the worker thread; onPostExecute has nothing left to do on the
         * main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            LogHelper.logError(TAG,"doInBackground software SC: {}", credential.getName());
            setSoftwareCredential(credential);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * The single binder returned to every onBind call; all client control goes through
     * ServiceBinder2.
     */
    private IBinder binder = new ServiceBinder2();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLEService bleService;
    private BluetoothDiscoveryWorker discoveryWorker;
    private List<NamedBluetoothDevice> discoveredDevices;
    private EntBTSessionOptions sessionOptions;
    private BleEventListener bleListener;
    /**
     * Partial wake lock created in onCreate and held only while CmdSendData, CmdGenerateSessionPin
     * or CmdAuthenticateSessionPin is handled, each acquire paired with a release in a finally
     * block.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * RFCOMM socket of the current classic attempt, set by the RfcommServiceFinder constructor
     * (possibly to null) and replaced by the fallback socket; closeStreams and closeSocket close
     * it and reset it to null.
     */
    private final AtomicReference<BluetoothSocket> socketRef = new AtomicReference();
    /**
     * Set by disconnectAll and the proximity paths when they cut a link; handleSession consumes it
     * with getAndSet(false) when its stream fails, so a locally requested cut leaves the closing
     * detail unset while an unrequested IO failure is reported as DEVICE_OUT_OF_RANGE.
     */
    private AtomicBoolean outOfRange = new AtomicBoolean(false);
    private JavaScriptCredential softwareCredential;
    /**
     * A null field and an empty reference both mean nothing is connected, and
     * currentConnectedDevice treats them alike, but disconnectAll clears boundDevice only when
     * this field itself is null. Each finder constructor replaces it with a fresh empty reference,
     * while the BLE disconnect callback and failed finders set it back to null.
     */
    private AtomicReference<NamedBluetoothDevice> connectedDeviceRef = null;
    private AutoConnectListener autoConnectListener;
    /**
     * In-memory switch that blocks startAutoConnect and the AutoConnectListener loop without
     * touching the stored auto-connect option; onDestroy sets it and the binder exposes it.
     */
    private AtomicBoolean autoConnectDisabled = new AtomicBoolean();
    /**
     * Handshake flag between RssiMonitor.run, which sets it at the start of each discovery round
     * and waits while it holds, and rssiReceiver, which clears it on ACTION_DISCOVERY_FINISHED and
     * notifies under the service lock; the 5000 ms timer only cancels discovery and never clears
     * it.
     */
    private AtomicBoolean discoveryActive =  new AtomicBoolean(false);
    private AtomicReference<RssiMonitor> rssiMonitorRef = new AtomicReference<>();
    private AtomicReference<RssiTracker> rssiTrackerRef = new AtomicReference<RssiTracker>();
    private List<BluetoothServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so proximity monitoring counts as disabled until enableMonitorRSSI flips it;
     * both disable methods flip it back with compareAndSet so repeated calls act once.
     * handleSession starts its own monitor without reading this flag.
     */
    private AtomicBoolean rssiMonitorDisabled = new AtomicBoolean(true);
    /**
     * Guards registerReceiver and unregisterReceiver of rssiReceiver so each runs only on a real
     * change of state, since unregistering a receiver that is not registered raises
     * IllegalArgumentException on Android.
     */
    private AtomicBoolean rssiReceiverRegistered = new AtomicBoolean(false);
    /**
     * True while scanReceiver is registered for a user scan; stopScanning and onDestroy unregister
     * it only when this flips back to false.
     */
    private AtomicBoolean classicScanning = new AtomicBoolean(false);
    /**
     * The device bound by the user or by a finder; finders fill it only when it is empty, bind
     * overwrites it, and unBind, BLE disconnects and failed attempts clear it.
     */
    private NamedBluetoothDevice boundDevice = null;


    /**
     * Receiver for proximity and link-loss broadcasts, registered in onCreate and whenever no user
     * scan runs; it acts only while rssiMonitorRef holds a monitor, and its disconnect paths end
     * by restarting auto-connect.
     */
    private final BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        // Per-round flag: set when the monitored device appears in ACTION_FOUND, then read and
        // cleared at ACTION_DISCOVERY_FINISHED to tell whether the device was missed in that
        // round.
        private boolean deviceFound;

        // True when a stored ProximityDisconnect entry carries the device's name, compared
        // ignoring case; a failure reading the options store yields false, which turns monitoring
        // off at the end of the round.
        private boolean isProximityDevice(NamedBluetoothDevice device) {
            try {
                for (ProximityDisconnect proximityDisconnect : DataStore.getOptionsStore().decodeProximityDisconnect()) {
                    if (proximityDisconnect.getName().equalsIgnoreCase(device.getName())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                LogHelper.logWarn(TAG,"Unable to initialize MonitorRSSI: {}", e.toString());
            }
            return false;
        }

        // Same effect as ServiceBinder2.disableMonitorRSSI: flips the disabled flag once,
        // unregisters this receiver if it is registered, and stops the running monitor, whose wait
        // is then woken by stopMonitoring.
        public void disableMonitorRssi() {

            if (rssiMonitorDisabled.compareAndSet(false, true)) {
                if (rssiReceiverRegistered.compareAndSet(true, false)) {
                    BluetoothService.this.unregisterReceiver(BluetoothService.this.rssiReceiver);
                }
                LogHelper.logError(TAG,"Request to disable RSSI Monitor");
                RssiMonitor monitor = rssiMonitorRef.get();
                if (monitor != null) {
                    monitor.stopMonitoring();
                }
            }
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The monitor is read once, so every branch for one broadcast works on the same
            // instance even if another thread replaces rssiMonitorRef meanwhile.
            RssiMonitor monitor = rssiMonitorRef.get();

            if (monitor != null) {
                NamedBluetoothDevice device = monitor.getDevice();

                // An ACL disconnect of any device restarts auto-connect when nothing is connected;
                // startAutoConnect itself skips the start if a listener is already running or
                // auto-connect is off.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    LogHelper.logError(TAG, "ACTION_ACL_DISCONNECTED and Notify the app with DISCONNECTED bluetooth Status due to SLEEP_MODE");
                    if(currentConnectedDevice() == null) {
                        startAutoConnect();
                    }
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Broadcasts for other devices return early without cancelling discovery, so
                    // the round goes on; an unbound monitor with nothing connected ignores even
                    // its own device. A found device with no name also returns here, since equals
                    // with null is false.
                    if (device != null) {
                        if (!device.getName().equals(foundDevice.getName()) ||
                                (!monitor.isBound() && currentConnectedDevice() == null)) {
                            return;
                        }
                        deviceFound = true;
                        // Short.MIN_VALUE is the fallback when the broadcast carries no RSSI
                        // extra; that case stops monitoring instead of judging the link.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        LogHelper.logError(TAG,"We found our connected device: RSSI = {}", rssi);

                        // Listeners get each reading of the monitored device before the disconnect
                        // decision, the fallback value included.
                        notifySignalStrength(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.RSSI_DETECTED, rssi);
                        boolean disconnect = false;
                        if (rssi == Short.MIN_VALUE) {
                            LogHelper.logInfo(TAG,"Device does not support Bluetooth signal strength!");
                            monitor.stopMonitoring();
                        }
                        else if (rssi == 127) {
                            // A reading of 127 is not fed to the tracker; it leads to a disconnect
                            // only when the tracker reports it has timed out.
                            if (monitor.isDisconnectRequired()) {
                                LogHelper.logError(TAG,"Cancel connection without discovering device this time");
                                if (!monitor.isBound()) {
                                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_DISCONNECTED, device);
                                }
                                disconnect = true;
                            }
                        }
                        else if (monitor.isDisconnect2(rssi)) {
                            // Other readings go to RssiTracker.addReading, whose true result means
                            // the link is to be cut; for a bound monitor, created by the RFCOMM
                            // auto-connect check, listeners are not told.
                            LogHelper.logError(TAG,"Cancel connection based on latest RSSI value");
                            if (!monitor.isBound()) {
                                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, device);
                            }
                            disconnect = true;
                        }
                        // The link is cut first, outOfRange marks the cut as requested so
                        // handleSession does not report DEVICE_OUT_OF_RANGE, and auto-connect is
                        // restarted last, when disconnectAll has already cleared the connected
                        // device.
                        if (disconnect) {
                            disconnectAll();
                            outOfRange.set(true);
                            device.cancelConnection();
                            startAutoConnect();
                        }
                    }
                    // Once the monitored device has been handled, the rest of this discovery round
                    // is not needed.
                    bluetoothAdapter.cancelDiscovery();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // With no monitored device the check counts as passed, so the round still ends
                    // through the normal path below.
                    boolean isProximityDevice = true;

                    if (device != null) {
                        isProximityDevice = isProximityDevice(device);
                    }
                    if (!isProximityDevice) {
                        LogHelper.logError(TAG, "Proximity Check is disabled for the device.Stopping the RSSI monitor");
                        disableMonitorRssi();
                    }
                    else {
                        // A device missed for a whole round is cut only while the monitor is
                        // running and the tracker has timed out; a missed round without a timeout
                        // changes nothing.
                        if (!deviceFound && device != null && monitor.isRunning() && monitor.isDisconnectRequired()) {
                            LogHelper.logError(TAG, "Cancel connection without discovering device this time");
                            disconnectAll();
                            outOfRange.set(true);
                            device.cancelConnection();
                            if (!monitor.bound) {
                                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, device);
                            }
                            startAutoConnect();
                        }
                        // Cleared every round so the next round starts as not found.
                        deviceFound = false;
                        // Clears the handshake under the same lock RssiMonitor.run waits on and
                        // wakes it, so its wait loop exits and it sleeps 1000 ms before starting
                        // the next round.
                        synchronized (BluetoothService.this) {
                            discoveryActive.set(false);
                            BluetoothService.this.notify();
                            startAutoConnect();
                        }
                    }
                }
            }
        }
    };

    /**
     * Receiver active only during a user scan begun by startScanning; it passes matching
     * discoveries to addScannedDevice and from there to scannedPeripheral listeners.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only named devices whose major class is 256 or 7936 and whose type is 1 or 3 are
                // offered; getBondedDevices2 applies the same class test but no type test.
                if (foundDevice.getName() != null &&
                        (foundDevice.getBluetoothClass().getMajorDeviceClass() == 256 ||
                        foundDevice.getBluetoothClass().getMajorDeviceClass() == 7936)) {
                    if (foundDevice.getType() == 1 || foundDevice.getType() == 3) {
                        // Only the first 11 characters of the address are written to the log.
                        LogHelper.logError(TAG, "Scanned peripheral device: {} with address: {} with type: {}", foundDevice.getName(), foundDevice.getAddress().substring(0, 11), foundDevice.getType());
                        addScannedDevice(foundDevice);
                    }
                }
            }
        }
    };


    /**
     * Registers scanReceiver and restarts discovery so the scan begins fresh even if the adapter
     * was already discovering; startScanning has already unregistered rssiReceiver, so the
     * proximity logic does not see these results.
     */
    private void startClassicScan() {
        LogHelper.logError(TAG,"Bluetooth receiver registered");
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(scanReceiver, filter);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Sends a signal reading to every listener; does nothing when the list is empty or was nulled
     * by removeAllListeners.
     */
    private void notifySignalStrength(BluetoothConnectionStatus status,BluetoothConnectionDetail detail,int value) {
        if ((listeners == null) || (listeners.size() == 0)) {
            LogHelper.logError(TAG,"No RSSI listeners found, exiting notification..");
            return;
        }
        for (BluetoothServiceListener l: listeners) {
            l.signalStrengthEvent(status,detail,value);
        }
    }

    /**
     * Runs on the CredentialLoaderTask worker; the JavaScriptCredential it stores is what
     * handleSession and the finders use for every credential operation.
     */
    private void setSoftwareCredential(SmartCredential smartCredential) {
        LogHelper.logError(TAG,"Set Software SC: {}", smartCredential.getName());
        softwareCredential = smartCredential.getJavaScriptSmartCredential(this);
    }

    /**
     * Wraps a found device and reports it once per scan; NamedBluetoothDevice equality decides
     * what counts as already seen, and startScanning resets discoveredDevices on each call.
     */
    private void addScannedDevice(BluetoothDevice device) {
        NamedBluetoothDevice dev= new NamedBluetoothDevice(device,device.getName(),device.getAddress(),device.getType());

        if (!discoveredDevices.contains(dev)) {
            discoveredDevices.add(dev);
            notifyScannedPeripheral(dev, BluetoothConnectionDetail.PERIPHERAL_SCANNED);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Turns a hex string into bytes two characters at a time, the first digit shifted left by
     * four; for example "3B" gives 3 * 16 + 11 = 59. The string must have even length, since an
     * odd one makes the last charAt run past the end.
     */
    private byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int digit = Character.digit(hexString.charAt(i), 16) << 4;
            data[i / 2] = (byte) (digit + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Classic devices get an RFCOMM finder, every other type (LE, dual or unknown) a BLE finder;
     * constructing either one empties the connected-device reference.
     */
    private BluetoothTask createFinder(NamedBluetoothDevice device) {
        return isClassic2(device)?new RfcommServiceFinder(device):new BleServiceFinder(device);
    }
    /**
     * Returns true when no listener is running, otherwise the result of stopListening, which
     * aborts an attempt in progress through the finder's isReady.
     */
    private boolean cancelAutoConnect() {

        if (autoConnectListener != null && autoConnectListener.isListening()) {
            LogHelper.logError(TAG,"AutoConnect Listener cancel requested!");
            return autoConnectListener.stopListening();
        }
        return true;
    }

    /**
     * Prefers the stored auto-connect identity and falls back to the current credential serial;
     * returns null when neither is set or the SDK is not initialized.
     */
    private SmartCredential getAutoConnectCredential() {

        try {
            OptionsStore optionsStore = DataStore.getOptionsStore();
            String id = optionsStore.getAutoConnectIdentity();

            if (id == null) {
                id = optionsStore.getCurrentSmartCredentialSerialNumber();
            }
            if (id != null) {
                return SmartCredentialStore.getInstance(BluetoothService.this.getApplicationContext())
                        .getSmartCredentialWithSerialNumber(id);
            }
        } catch (InitializationException e) {
            LogHelper.logError(e,TAG,"SDK Initialization Exception");
        }
        return null;
    }
    /**
     * Lists paired devices that have a name and a major class of 256 or 7936, each wrapped with
     * its type; the list is empty when there is no adapter or the platform returns no set.
     */
    private List<NamedBluetoothDevice> getBondedDevices2() {
        List<NamedBluetoothDevice> bondedDevices = new ArrayList<NamedBluetoothDevice>();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices != null) {
                LogHelper.logError(TAG,"Found {} paired devices", pairedDevices.size());

                for (BluetoothDevice device : pairedDevices) {
                    LogHelper.logError(TAG,"Paired device: {} ({}) Type: {} Class: {}",
                            device.getName(), device.getAddress().substring(0, 11), device.getType(), device.getBluetoothClass().getMajorDeviceClass());
                    String name = device.getName();
                    if (name != null &&
                            (device.getBluetoothClass().getMajorDeviceClass() == 256 ||
                             device.getBluetoothClass().getMajorDeviceClass() == 7936)) {
                        bondedDevices.add(new NamedBluetoothDevice(device, name, device.getAddress(), device.getType()));
                    }
                }
            }

        }

        return bondedDevices;
    }

    /**
     * Reads the stored option on each call, so a change made through the binder reaches running
     * threads at their next check; an uninitialized SDK counts as disabled.
     */
    private boolean isAutoConnectEnabled2() {
        try {
            return DataStore.getOptionsStore().isAutoConnect();
        } catch (InitializationException e) {
            return false;
        }
    }

    /**
     * One receiver covers found devices, the end of a discovery round and ACL disconnects; callers
     * flip rssiReceiverRegistered first so it is never registered twice.
     */
    private void registerRssiReceiver() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(rssiReceiver, filter);

    }

    /**
     * Only DEVICE_TYPE_CLASSIC counts, so dual-mode devices are handled as BLE.
     */
    private boolean isClassic2(NamedBluetoothDevice device) {
        return device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC;
    }
    /**
     * Targets the connected device, or the bound one when none is connected, and cuts it by
     * transport: classic through the device's own cancelConnection, others through bleService.
     * outOfRange is set first so a session thread failing on the closed stream treats the cut as
     * requested.
     */
    private void disconnectAll() {
        outOfRange.set(true);
        NamedBluetoothDevice node = currentConnectedDevice();

        if (node == null) {
            node = boundDevice;
        }
        if (node != null) {
           if (isClassic2(node)) {
               node.cancelConnection();
           }
           else {
               bleService.disconnectDevice(node.getAddress());
           }
           // With a live reference only the connection is forgotten and the binding stays; when
           // the field is null the bound device itself is dropped.
           if (connectedDeviceRef != null) {
               connectedDeviceRef.set(null);
           }
           else {
               boundDevice = null;
           }
        }
    }

    private byte[] readCommand(InputStream in) throws IOException {
        //------------------------------------------------------------------------------------------
        // Reads one command: a two byte length followed by the command body. Blocks until the
        // whole command has been read and returns length and body.
        //------------------------------------------------------------------------------------------


        // buffer for command length
        byte[] cmdLen = new byte[2];
        // i counts bytes received across both phases; in the body phase it keeps counting from 2,
        // so the body lands right after the two length slots of cmdBytes.
        int i = 0;
        while(true) {
            int inRead = in.read(cmdLen, i, cmdLen.length - i);
            if (inRead < 0)
                throw new EOFException("End of file detected reading command length.");
            i += inRead;
            if (i == cmdLen.length) {
                // The length is big-endian and unsigned: for example bytes 0x01 0x05 give 256 + 5
                // = 261 body bytes, so the body loop stops at i = 263 and a 263-byte array is
                // returned.
                int cmdLenInt = ((cmdLen[0] << 8) & 0xFF00) + (cmdLen[1] & 0xFF);
                // The array has seven spare bytes beyond length and body, but only the first 2 +
                // length are ever filled or returned.
                byte[] cmdBytes = new byte[2 + cmdLenInt + 7];
                // the body is read behind the two length bytes
                while(true) {
                    // Each read asks for at most the bytes still missing from the body, so a read
                    // never runs past it, and an empty body is not read at all.
                    int inReadCmd = (i == 2 + cmdLenInt) ? 0 : in.read(cmdBytes, i, 2 + cmdLenInt - i);
                    if (inReadCmd < 0)
                        throw new EOFException("End of file detected on BlueTooth input.");
                    i += inReadCmd;
                    if (i == 2 + cmdLenInt) {
                        break;
                    } else if (i > 2 + cmdLenInt) {
                        LogHelper.logError(TAG,"getCmdBytes received extra: {} > {} bytes", i - 2, cmdLenInt);
                        break;
                    } else {
                        LogHelper.logError(TAG,"cmdBytes partially received at: {}", i);
                    }
                }
                // The body was read into offset 2 onward, so copying the length bytes into slots 0
                // and 1 completes the frame.
                System.arraycopy(cmdLen, 0, cmdBytes, 0, cmdLen.length);  // copy len + cmd bytes
                // return just the length and the body of the command
                byte[] bytes = new byte[2 + cmdLenInt];
                System.arraycopy(cmdBytes, 0, bytes, 0, bytes.length);
                return bytes;

            } else {
                LogHelper.logError(TAG,"cmdLen partially received at: {}", i);
                // keep reading
            }
        }
    }

    /**
     * Runs on the RFCOMM session thread and blocks for the whole session: it announces the
     * connection, starts an unbound RssiMonitor, sets up BtSessionCrypto, then reads, handles and
     * answers one command at a time until a read, protocol or session error ends the loop.
     * Afterwards it closes the streams and socket, stops the monitor, clears the connected device
     * and reports the outcome.
     */
    private void handleSession(InputStream in, OutputStream out,boolean autoConnect) {
        BtMessage inMessage = null;
        BtMessage outMessage = null;
        // Status byte pairs that are encrypted and sent back as command results; RTN_ERROR also
        // serves as exceptionResponse when the credential throws.
        byte[] RTN_OK = new byte[] { (byte) 0x90, (byte) 0x00 };
        byte[] RTN_ERROR = new byte[] { (byte) 100, (byte) 36 }; // (0x64, 0x24)
        byte[] RTN_fail = new byte[] { (byte) 105,(byte)-126}; // (0x69, 0x82)
        // Counts CmdAlive messages so that only every 30th one is logged, at counts 0, 30, 60 and
        // so on.
        int aliveCount = 0;
        int bluetoothTimeout = 2000;
        // Marker for no APDU exchange in progress: it equals Long.MAX_VALUE minus 2000, so adding
        // the 2000 ms timeout gives exactly Long.MAX_VALUE without overflow and the timeout test
        // can never pass.
        long lastTimeAmount= 9223372036854773807L;
        BluetoothConnectionStatus status;
        BluetoothConnectionDetail detail = null;

        boolean cliCommands = false;

        // The finder records the device before calling here; without a connected device the method
        // returns before any session or cleanup.
        NamedBluetoothDevice connectedDevice = currentConnectedDevice();

        if (connectedDevice != null) {
            notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, autoConnect?
                    BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED:
                    BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED, connectedDevice);

            if (listeners != null && !listeners.isEmpty()) {
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,BluetoothConnectionDetail.REFRESH_STATUS,connectedDevice);
            }
            // This monitor is unbound, so proximity disconnects during the session notify
            // listeners; its thread does real work only if the device has a stored threshold,
            // since the constructor sets running from loadCollector.
            rssiMonitorRef.set(new RssiMonitor(connectedDevice,false));
            rssiMonitorRef.get().start();

        } else {
            return;
        }

        // Establish the current public key if exists
        byte[] publicKey = null;
        try {
            // The options store is read again for every session and kept in sessionOptions, which
            // the key-storing commands below also use.
            sessionOptions = DataStore.getBTOptionsStore();
        } catch (InitializationException e) {
            LogHelper.logError(e,TAG,"SDK Initialization Exception");
        }
        if (sessionOptions != null) {
            String strPublicKey = sessionOptions.getBTPublicKey();
            if (strPublicKey != null)
                publicKey = HexUtil.fromHexString(strPublicKey);
        } else {
            LogHelper.logInfo(TAG,"Not retrieving public key: options null.");
        }

        // Initialize BtSessionCrypto with the stored public key or the default key.
        BtSessionCrypto entBluetoothSession;
        // With no stored key the session starts from DEFAULT_KEY, and the path for a rejected
        // stored key below ends on DEFAULT_KEY too.
        if (publicKey == null) {
            try {
                entBluetoothSession = new BtSessionCrypto(BtSessionCrypto.DEFAULT_KEY);
            } catch (EntBTSessionException ent) {
                throw new IllegalArgumentException(ent.toString());
            }
        } else {
            try {
                // this is a path relying on an existing public key...
                entBluetoothSession = new BtSessionCrypto(publicKey);
            } catch (EntBTSessionException ent) {
                // the stored public key could not be used; erase it so it can be re-generated
                if (sessionOptions != null) {
                    sessionOptions.setBTPublicKey(null);
                } else {
                    LogHelper.logInfo(TAG,"Not storing null public key: options null.");
                }
                try {
                    entBluetoothSession = new BtSessionCrypto(BtSessionCrypto.DEFAULT_KEY);
                } catch (EntBTSessionException ent2) {
                    throw new IllegalArgumentException(ent.toString());
                }
            }
        }


        // command loop
        byte[] inBytes = null;
        // The same error pair answers any exception thrown by the credential in the data and PIN
        // commands.
        byte[] exceptionResponse = RTN_ERROR;
        byte[] pinAuthReturn = null;
        int cmd = 0;
        // Only the catch blocks below leave this loop, each setting status to DISCONNECTED and,
        // except for a requested disconnect, a detail.
        while (true) {

            try {
                inBytes = readCommand(in);

                inMessage = new BtMessage(BtMessage.INCOMING, inBytes);
                cmd = inMessage.getMessageType();

                if (listeners != null && !listeners.isEmpty()) {
                    // CmdSendData, CmdRequestATR or CmdReset start an APDU exchange
                    if ((cmd == 5 ||
                            cmd == 4 ||
                            cmd == 6) && !cliCommands) {
                        notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,BluetoothConnectionDetail.APDU_PROCESS_STARTED,connectedDevice);
                        cliCommands = true;
                        lastTimeAmount = System.currentTimeMillis();
                    }
                    else {
                        // The start time is not refreshed by later APDU commands: with a first
                        // CmdSendData at t = 0, any command at t = 2500 ms clears cliCommands, so
                        // the next APDU command sends APDU_PROCESS_STARTED again.
                        if ((System.currentTimeMillis() > (lastTimeAmount + bluetoothTimeout))) {
                           cliCommands = false;
                           lastTimeAmount = 9223372036854773807L;
                       }
                    }
                }

                // Every branch sets outMessage, so the write below always has a reply; the replies
                // built here reuse the command's type number, and unknown types get type 9.
                switch (cmd) {
                    case 1: // CmdPresence
                        LogHelper.logError(TAG,"CmdPresence {}",toHex(inMessage.getData()));
                        // The CmdPresence reply is the public key hash of this session's
                        // BtSessionCrypto, built with createResponse rather than a new outgoing
                        // message.
                        outMessage = inMessage.createResponse(entBluetoothSession.getPublicKeyHash());
                        break;
                    case 2: { // CmdReqSessKeyWithPubKey
                        LogHelper.logError(TAG,"CmdReqSessKeyWithPubKey {}",toHex(inMessage.getData()));
                        // get the client public key and store an encoded version for future reference
                        byte[] clientPublicKey = inMessage.getModulus(true);
                        String encodedPublicKey = HexUtil.toHexString(clientPublicKey);
                        if (sessionOptions != null) {
                            // The key stored here seeds the BtSessionCrypto of the next handleSession
                            // call.
                            sessionOptions.setBTPublicKey(encodedPublicKey);
                        } else {
                            LogHelper.logInfo(TAG,"Not storing public key: options null.");
                        }
                        // encrypt the session key with the client public key
                        byte[] encryptedSessionKey = entBluetoothSession.encryptSessionKeyWith(clientPublicKey);
                        outMessage = new BtMessage(BtMessage.OUTGOING, 2, encryptedSessionKey);
                        break;
                    }
                    case 3: { // CmdReqSessKeyNoPubKey
                        LogHelper.logError(TAG,"CmdReqSessKeyNoPubKey {}",toHex(inMessage.getData()));
                        // encrypt the session key with a null key
                        byte[] encryptedSessionKey = entBluetoothSession.encryptSessionKeyWith(null);
                        outMessage = new BtMessage(BtMessage.OUTGOING, 3, encryptedSessionKey);

                        break;
                    }
                    case 4: { // CmdRequestATR
                        LogHelper.logError(TAG,"CmdRequestATR {}",toHex(inMessage.getData()));
                        // The reply is a fixed ATR byte string run through the session encryption;
                        // the credential is not asked.
                        byte[] encryptedATR = entBluetoothSession.encrypt(hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429"));
                        outMessage = new BtMessage(BtMessage.OUTGOING, 4, encryptedATR);
                        break;
                    }
                    case 5: { // CmdSendData
                        LogHelper.logError(TAG,"CmdSendData {}",toHex(inMessage.getData()));
                        byte[] RTN;
                        try {
                            // Keep the device awake while the credential processes the command.
                            wakeLock.acquire();

                            // The message body goes through the session's encryptData before the
                            // credential sees it, and the credential's answer goes back through
                            // encrypt.
                            byte[] commandData = entBluetoothSession.encryptData(inMessage.getBody());
                            LogHelper.logError(TAG,"C-APDU ({}) {}", commandData.length, toHex(HexUtil.firstFiveBytes(commandData)));
                            try {
                                // Pass the credential the decrypted data and return the result.
                                RTN = softwareCredential.transceive(commandData);
                                LogHelper.logError(TAG,"R-APDU ({}) {}", RTN.length, toHex(HexUtil.lastTwoBytes(RTN)));
                            } catch (Exception ex) {
                                LogHelper.logWarn(TAG,"Bluetooth Service: Transceive Exception = {}", ex.toString());
                                // A failing transceive still produces a reply, so the peer
                                // receives the encrypted RTN_ERROR pair and the session continues.
                                RTN = exceptionResponse;
                                LogHelper.logError(TAG,"R-APDU (exception) {}", toHex(HexUtil.lastTwoBytes(RTN)));
                            }
                            byte[] encryptedRTN = entBluetoothSession.encrypt(RTN);
                            outMessage = new BtMessage(BtMessage.OUTGOING, 5, encryptedRTN);
                        } finally {
                            wakeLock.release();
                        }
                        break;
                    }
                    case 6: { // CmdReset
                        LogHelper.logError(TAG,"CmdReset {}",toHex(inMessage.getData()));
                        // With no credential loaded the reset is skipped but still acknowledged.
                        if (softwareCredential != null) {
                            softwareCredential.reset();
                        }
                        outMessage = new BtMessage(BtMessage.OUTGOING, 6, null);
                        break;
                    }
                    case 8: { // CmdInUse
                        LogHelper.logError(TAG,"CmdInUse {}",toHex(inMessage.getData()));
                        outMessage = new BtMessage(BtMessage.OUTGOING, 8, null);
                        break;
                    }
                    case 12: { // CmdColdReset
                        LogHelper.logError(TAG,"CmdColdReset : CmdColdReset {}",toHex(inMessage.getData()));
                        outMessage = new BtMessage(BtMessage.OUTGOING, 12, null);
                        break;
                    }
                    case 7: { // CmdAlive, logged only every 30th time
                        if (aliveCount % 30 == 0) {
                            LogHelper.logError(TAG,"CmdAlive {}",toHex(inMessage.getData()));
                        }
                        aliveCount++;
                        outMessage = new BtMessage(BtMessage.OUTGOING, 7, null);
                        break;
                    }

                    case 10: { // CmdGenerateSessionPin
                        LogHelper.logError(TAG,"CmdGenerateSessionPin {}",toHex(inMessage.getData()));
                        // The transformed body is compared as upper-case hex: only a one-byte
                        // result 0x01, hex "01", counts as authenticated, while "00" or "0101" do
                        // not.
                        byte[] decryptedData = entBluetoothSession.encryptData(inMessage.getBody());
                        String sessionPinData = toHex(decryptedData);
                        LogHelper.logError(TAG,"CmdGenerateSessionPin : CmdGenerateSessionPinData {}",sessionPinData);
                        try {
                            wakeLock.acquire();
                            try {
                                boolean authenticated=false;
                                if(sessionPinData!=null && sessionPinData.equals("01")){
                                    authenticated=true;
                                }
                                // The credential's reply is kept in pinAuthReturn, which the
                                // success check after sending compares with the failure and error
                                // pairs.
                                pinAuthReturn = softwareCredential.sendResponse(authenticated);
                            } catch (Exception ex) {
                                LogHelper.logWarn(TAG,"Bluetooth Service: Exception in CmdGenerateSessionPin = {}", ex.toString());
                                pinAuthReturn = exceptionResponse;

                                LogHelper.logError(TAG,"R-APDU (exception) {}", toHex(HexUtil.lastTwoBytes(pinAuthReturn)));
                            }
                            byte[] encryptedRTN = entBluetoothSession.encrypt(pinAuthReturn);
                            LogHelper.logError(TAG,"Generating the EntBTMessage to send back to PC for CmdGenerateSessionPin : {}", toHex(encryptedRTN));
                            outMessage = new BtMessage(BtMessage.OUTGOING, 10, encryptedRTN);
                            // The break leaves the switch after the finally block has released the
                            // wake lock.
                            break;
                        } finally {
                            wakeLock.release();
                        }
                    }
                    case 11: { // CmdAuthenticateSessionPin
                        LogHelper.logError(TAG,"CmdAuthenticateSessionPin {}",toHex(inMessage.getData()));
                        byte[] encodedPass = entBluetoothSession.encryptData(inMessage.getBody());
                        LogHelper.logError(TAG,"C-APDU ({})", encodedPass.length);
                        try {
                            wakeLock.acquire();

                            try {
                                // The PIN is checked against the identity from
                                // getAutoConnectCredential, while success marks softwareCredential
                                // as authenticated; a missing identity or failed check answers
                                // with RTN_fail.
                                SmartCredential smartCredential = getAutoConnectCredential();
                                if (smartCredential != null && smartCredential.verifySessionPin(toHex(encodedPass))) {
                                    byte[] RTN;
                                    LogHelper.logError(TAG,"Bluetooth Service : CmdAuthenticateSessionPin :  SessionPin verification is successful and setPivAppletAuthenticated calling to set the PivApplet Authenticated");
                                    softwareCredential.setAuthenticatedPin(true, "default");
                                    RTN = RTN_OK;
                                    byte[] encryptedRTN = entBluetoothSession.encrypt(RTN);
                                    outMessage = new BtMessage(BtMessage.OUTGOING, 11, encryptedRTN);
                                } else {
                                    LogHelper.logError(TAG,"Bluetooth Service: CmdAuthenticateSessionPin is failed and returning SW_COMM_FAILED.");
                                    byte[] RTN;
                                    RTN = RTN_fail;
                                    byte[] encryptedRTN = entBluetoothSession.encrypt(RTN);
                                    outMessage = new BtMessage(BtMessage.OUTGOING, 11, encryptedRTN);
                                }
                            } catch (Exception ex) {
                                LogHelper.logWarn(TAG,"Bluetooth Service: Exception occured while verifying session PIN for command CmdAuthenticateSessionPin {}", ex.toString());
                                byte[] RTN;
                                RTN = exceptionResponse;

                                LogHelper.logError(TAG,"R-APDU (exception) {}", toHex(HexUtil.lastTwoBytes(RTN)));

                                byte[] encryptedRTN = entBluetoothSession.encrypt(RTN);
                                outMessage = new BtMessage(BtMessage.OUTGOING, 11, encryptedRTN);
                            }
                            break;
                        } finally {
                                wakeLock.release();
                        }
                    }
                    default:
                        LogHelper.logWarn(TAG,"Bad command: {}", toHex(inMessage.getData()));
                        // Unknown command types are answered instead of ending the session.
                        outMessage = new BtMessage(BtMessage.OUTGOING, 9, null);
                        break;
                }
                // the response to CmdAlive is not logged
                if (cmd != 7) {
                    LogHelper.logError(TAG,"RSP {}", toHex(outMessage.getData()));
                }

                // The reply is written and flushed before any PIN success event, so listeners hear
                // of success only once the peer has its answer.
                out.write(outMessage.getData());
                out.flush();

                if (cmd == 10) {
                    // Success is reported for any reply other than the two failure pairs,
                    // including whatever sendResponse returned.
                    if( !(Arrays.equals(pinAuthReturn, RTN_fail) || Arrays.equals(pinAuthReturn, RTN_ERROR))) {
                        notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,BluetoothConnectionDetail.GENERATE_SESSION_PIN_SUCCESS,connectedDevice);
                    }
                }

            } catch (IOException e) {
                LogHelper.logWarn(TAG,"IO Exception while communicating with the driver: {}",e.getMessage());
                // getAndSet reads and resets the flag at once: false means the link failed without
                // a local request and is reported as DEVICE_OUT_OF_RANGE; true means disconnectAll
                // or the proximity logic cut it, so detail stays null and the final status event
                // below is skipped.
                if (!outOfRange.getAndSet(false)) {
                    status = BluetoothConnectionStatus.DISCONNECTED;
                    detail = BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE;
                } else {
                    status = BluetoothConnectionStatus.DISCONNECTED;
                }
                break;
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException raised while handling a command ends the session
                // with BLUETOOTH_COMMAND_ERROR.
                LogHelper.logWarn(TAG,"Bluetooth Reader Protocol: {}", e.getMessage());
                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR;
                break;
            } catch (EntBTSessionException e) {
                // A session-crypto failure ends the session as BLUETOOTH_SESSION_EXPIRED.
                LogHelper.logWarn(TAG,"Bluetooth Service: Session Exception: {}",e.getMessage());
                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED;
                break;
            }

        }

        // Closing the streams also closes the socket in socketRef and clears it, so a later
        // RfcommServiceFinder starts from no socket.
        closeStreams(in,out);
        LogHelper.logError(TAG,"Cancelling RSSI monitor in the driver communication");
        // Stops whichever monitor rssiMonitorRef holds now, normally the one started above, waking
        // its wait so its thread ends.
        rssiMonitorRef.get().stopMonitoring();
        if (currentConnectedDevice() != null) {
            // The reference is emptied rather than nulled, so boundDevice survives a session that
            // ended.
            connectedDeviceRef.set(null);

        }

        if (listeners != null && !listeners.isEmpty()) {
            // A session whose last command was CmdGenerateSessionPin reports a PIN failure here
            // and again below when a detail is set; otherwise listeners get a refresh with no
            // device.
            if (cmd == 10) {
                notifyServiceEvent(status, BluetoothConnectionDetail.GENERATE_SESSION_PIN_FAILURE,connectedDevice);
            } else {
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,BluetoothConnectionDetail.REFRESH_STATUS,null);
            }
        }

        if(status == null && detail == null) {
                LogHelper.logError(TAG,"he connected device is no more; need to update connections on screen");
                status = BluetoothConnectionStatus.DISCONNECTED;
                detail = BluetoothConnectionDetail.DEVICE_NOT_REACHABLE; // Device not reachable.
        }

        // The final event carries the detail chosen in the catch block, replaced by a PIN failure
        // when the last command was CmdGenerateSessionPin.
        if(status!=null && detail!=null) {
             if (cmd == 10) {
               notifyServiceEvent(status, BluetoothConnectionDetail.GENERATE_SESSION_PIN_FAILURE,connectedDevice);
             } else {
               notifyServiceEvent(status, detail,connectedDevice);
               }
        }

    }


        /**
         * Formats each byte as two upper-case hex digits, padding values below 16 with a zero; for
         * example {0x0A, 0xFF} gives "0AFF".
         */
        private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Cancels notification 42, then closes input, output and the shared socket; a failure closing
     * the socket is logged and socketRef is still cleared.
     */
    private void closeStreams(InputStream in,OutputStream out) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(42);

        // Close the open streams and the socket
        try {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            if (socketRef.get() != null) {
                try {
                    socketRef.get().close();
                } catch (IOException e) {
                    LogHelper.logError(TAG,"Problem closing Bluetooth socket: {}",e.getMessage());
                }
                socketRef.set(null);
            }
        } catch (IOException e) {
            LogHelper.logWarn(TAG,"Exception while trying to close the input or output stream: {}",e.getMessage());
        }
    }

    private void notifyServiceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail,NamedBluetoothDevice device) {
        // The field is copied to a local first, so removeAllListeners nulling it during delivery
        // does not break the loop; CopyOnWriteArrayList lets listeners be added or removed while
        // events are delivered.
        List<BluetoothServiceListener> currentListeners = listeners;
        if ((currentListeners == null) || (currentListeners.size() == 0)) {
            LogHelper.logWarn(TAG,"No listeners found, exiting notification..");
            return;
        }
        for (BluetoothServiceListener l: currentListeners) {
            l.serviceEvent(status,detail,device);
        }
    }
    /**
     * Like notifyServiceEvent, but reads the field directly on each use.
     */
    private void notifyScannedPeripheral(NamedBluetoothDevice device, BluetoothConnectionDetail detail) {
        if ((listeners == null) || (listeners.size() == 0)) {
            LogHelper.logError(TAG,"No scan listeners found, exiting notification..");
            return;
        }
        for (BluetoothServiceListener l: listeners) {
            l.scannedPeripheral(detail,device);
        }
    }

    /**
     * A null field and an empty reference both give null.
     */
    private NamedBluetoothDevice currentConnectedDevice() {
        return connectedDeviceRef!=null?connectedDeviceRef.get():null;
    }

    /**
     * The stored address of the auto-connect device, or null when it is unset or the SDK is not
     * initialized.
     */
    private String getAutoConnectAddress() {
        try {
            return DataStore.getOptionsStore().getAutoConnectDevice();
        } catch (InitializationException e) {
            return null;
        }
    }

    /**
     * Starts a new AutoConnectListener only when nothing is connected, the session switch allows
     * it, the stored option is on and no listener is running. The credential is checked first, so
     * a missing identity, or one that may not be used on this device, is reported as
     * AUTO_CONNECT_ERROR instead of starting.
     */
    private void startAutoConnect() {

       OptionsStore options = null;
        try {
            options = DataStore.getOptionsStore();
        } catch (InitializationException e) {
            notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR,BluetoothConnectionDetail.ERROR_STARTING_AUTO_CONNECT,null);
        }
        if (currentConnectedDevice() == null && !autoConnectDisabled.get() && options.isAutoConnect() ) {
            if (autoConnectListener == null || !autoConnectListener.isListening()) {

                SmartCredential autoConnectCredential = getAutoConnectCredential();
                if (autoConnectCredential == null) {
                    LogHelper.logInfo(TAG,"Auto-connect identity has not been set!");
                    notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                }
                else if (SmartCredentialSDK.isActivationOrUsageAllowed(autoConnectCredential.getAllowUnsecured())) {
                    // A fresh thread is needed each time, since a Java thread can be started only
                    // once.
                    autoConnectListener = new AutoConnectListener();
                    LogHelper.logError(TAG,"Auto connect Listener start requested!");
                    autoConnectListener.start();
                }
                else {
                    cancelAutoConnect();
                    LogHelper.logInfo(TAG,"Auto connect to identity not initiated since it cannot be used on an unsecured device");
                    notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                }
            }
        }
    }
    /**
     * Prepares shared state before any client binds: data store, adapter, wake lock and the
     * proximity receiver; then it loads the active credential in the background and moves the
     * service to the foreground with notification id 110.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate() {

        super.onCreate();
        LogHelper.logError(TAG,"Bluetooth service onCreate() been called");
        // DataStore must be initialized before any getOptionsStore call, including the credential
        // lookup below.
        DataStore.init(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The tag string only labels the wake lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Acme SC SDK");
        // rssiReceiver is registered from the start, but it does nothing until some monitor is
        // placed in rssiMonitorRef.
        if (rssiReceiverRegistered.compareAndSet(false,true)) {
            registerRssiReceiver();
        }
        SmartCredential activeCredential = getAutoConnectCredential();
        if (activeCredential != null) {
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queuing behind them.
            new CredentialLoaderTask(activeCredential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        SmartCredentialNotificationManager smartCredentialNotificationMgr = SmartCredentialNotificationManager.getInstance();
        LogHelper.logError(TAG,"Starting BluetoothService as a foreground Service");
        // Tapping the notification opens the system app-details settings for the package named by
        // the notification manager; the pending intent is immutable and updates any matching
        // earlier one.
        Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        notificationIntent.setData(Uri.parse("package:" + smartCredentialNotificationMgr.getPackageName()));
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelid = "BluetoothService_service";
        String channelName = "BluetoothService";
        // Channel importance is none, so notifications posted on it are not shown.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel channel = new NotificationChannel(
                channelid, channelName, importance);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelid)
                .setCategory("service")
                .setVisibility(1)
                .setSmallIcon(smartCredentialNotificationMgr.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentText(smartCredentialNotificationMgr.getNotificationDescription())
                .setContentTitle(smartCredentialNotificationMgr.getNotificationTitle())
                .build();
        // Runs as a foreground service under id 110, the id that onDestroy and onTaskRemoved
        // cancel.
        startForeground(110, notification);
        LogHelper.logError(TAG,"Bluetooth service onCreate() been complete");
    }

    /**
     * Tears down in an order that keeps auto-connect from restarting: the session switch goes off
     * before disconnectAll, whose link loss could otherwise make rssiReceiver call
     * startAutoConnect, and receivers are unregistered only if their flags show them registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.logError(TAG,"Bluetooth service onDestroy() been called");
        autoConnectDisabled.set(true);
        disconnectAll();
        if (bleService != null) {
            bleService.clearListeners();
        }

        if (autoConnectListener != null && autoConnectListener.isListening()) {
            autoConnectListener.stopListening();
        }
        if (rssiReceiverRegistered.compareAndSet(true,false)) {
            unregisterReceiver(rssiReceiver);
        }
        if (classicScanning.compareAndSet(true,false)) {
            unregisterReceiver(scanReceiver);
        }
        // Clears the foreground notification 110 along with the notifications with ids 42 and 45.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(42);
        notificationManager.cancel(110);
        notificationManager.cancel(45);
    }

    /**
     * Does no work per start; START_STICKY asks the system to recreate the service after it has
     * been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logError(TAG,"Bluetooth service has been started");
        final Handler handler = new Handler();
        return START_STICKY;
    }

    /**
     * Thread that repeats classic discovery rounds while running, so rssiReceiver can read the
     * monitored device's signal from ACTION_FOUND broadcasts; a new instance is made for each
     * session or check because a thread can be started only once.
     */
    private class RssiMonitor extends Thread {
        private AtomicBoolean running = new AtomicBoolean();
        /**
         * Bound monitors come from the RFCOMM auto-connect check; for them rssiReceiver cuts links
         * without telling listeners, and only unbound monitors ignore readings while nothing is
         * connected.
         */
        private boolean bound = false;
        private AtomicReference<RssiTracker> collector = new AtomicReference<>();
        private NamedBluetoothDevice device;


        /**
         * running starts true only when loadCollector finds a threshold for this device, so a
         * device without one gives a monitor whose run ends at once.
         */
        public RssiMonitor (NamedBluetoothDevice device,boolean bound) {
            this.device = device;
            this.bound = bound;
            running.set(loadCollector());
        }

        /**
         * Builds the RssiTracker from the first stored ProximityDisconnect whose name matches the
         * device ignoring case; false when none matches or the store cannot be read.
         */
        private boolean loadCollector() {
            try {
                for (ProximityDisconnect proximityDisconnect : DataStore.getOptionsStore().decodeProximityDisconnect()) {

                    if (proximityDisconnect.getName().equalsIgnoreCase(device.getName())) {
                        collector.set(new RssiTracker(proximityDisconnect.getRssi()));
                        return true;
                    }
                }
            } catch (Exception e) {
                LogHelper.logWarn(TAG,"Unable to initialize MonitorRSSI: {}", e.toString());
            }
            return false;
        }

        /**
         * Holds the service lock so the change and the notify cannot fall between
         * RssiMonitor.run's check of running and its wait; only the first call logs and notifies.
         */
        public void stopMonitoring() {

            synchronized (BluetoothService.this) {
                if (running.compareAndSet(true,false)) {
                    LogHelper.logError(TAG,"Requesting MonitorRSSI to stop: {}",
                            Thread.currentThread().getId());
                    // Wakes the monitor thread waiting in run, which then sees running false and
                    // leaves its round.
                    BluetoothService.this.notify();
                }
            }
        }


        /**
         * Feeds a reading to the tracker and returns its verdict; with no tracker the link is
         * kept.
         */
        public boolean isDisconnect2(short value) {
            RssiTracker collector2 = collector.get();

            if (collector2 == null) {
                LogHelper.logWarn(TAG,"isDisconnect(value) No collector for RSSI values!");
                return false;
            }
            return collector2.addReading(value);

        }

        public NamedBluetoothDevice getDevice() {
            return device;
        }

        /**
         * Throws IllegalStateException when there is no tracker; the RFCOMM auto-connect check
         * catches it and tries again after its next sleep.
         */
        public int getLastValue2() {
            RssiTracker collector2 = collector.get();

            if (collector2 == null) {
                LogHelper.logWarn(TAG,"getLastValue() No collector for RSSI values!");
                throw new IllegalStateException();
            }
            return collector2.getLastRssi();
        }

        /**
         * Integer.MIN_VALUE when there is no tracker, so any reading compared against it passes.
         */
        public int getThreshold2() {
            RssiTracker collector2 = collector.get();

            if (collector2 == null) {
                LogHelper.logWarn(TAG,"getThreshold() No collector for RSSI values!");
                return Integer.MIN_VALUE;
            }
            return collector2.getThreshold();
        }

        public boolean isBound() {
            return bound;
        }

        /**
         * Delegates to the tracker's timeout; with no tracker a disconnect is never asked for.
         */
        public boolean isDisconnectRequired() {
            RssiTracker collector2 = collector.get();

            if (collector2 == null) {
                LogHelper.logError(TAG,"isDisconnect() No collector for RSSI values!");
                return false;
            }
            return collector2.isTimedOut();
        }

        public boolean isRunning() {
            return running.get();
        }


        /**
         * Each round starts discovery, arms a 5000 ms timer that cancels discovery if the round is
         * still active, waits on the service lock until rssiReceiver ends the round or
         * stopMonitoring is called, then pauses 1000 ms.
         */
        @Override
        public void run() {

            LogHelper.logError(TAG,"MonitorRSSI started with thread id: {}",Thread.currentThread().getId());

            // startDiscovery is called in the loop condition, so a refused start ends monitoring
            // and is logged below as a failure.
            while (running.get() && bluetoothAdapter.startDiscovery())
            {
                // Set before the wait so the round counts as active until rssiReceiver clears it.
                discoveryActive.set(true);
                Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (discoveryActive.get()) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                    }
                },5000);
                // Waiting in a loop on both flags covers wakeups that leave the round still
                // active; an interrupt ends the wait early.
                synchronized (BluetoothService.this) {
                    while (discoveryActive.get() && running.get()) {
                        try {
                            BluetoothService.this.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                // The timer thread is discarded every round so timers do not pile up.
                timer.cancel();
                if (running.get()) {
                   try {
                      Thread.sleep(1000L);
                   } catch (InterruptedException e) {
                   }
               } else {
                   // Stopping in the middle of a round cancels the discovery still running.
                   bluetoothAdapter.cancelDiscovery();
               }
            }

            // running can only still be true here when startDiscovery failed, since a stop request
            // has already cleared it.
            if (running.compareAndSet(true,false)) {
                LogHelper.logError(TAG,"MonitorRSSI: Failed to start Bluetooth Discovery");
            }
            LogHelper.logError(TAG,"MonitorRSSI stopped");
        }
    }


    /**
     * Finder for non-classic devices: it applies the auto-connect checks, then calls
     * BluetoothLEService.connect and records the result; later link changes arrive through
     * BleEventListener.
     */
    private class BleServiceFinder extends BluetoothTask {

        private final NamedBluetoothDevice device;

        private BleServiceFinder(NamedBluetoothDevice device)  {

            // Nothing counts as connected from here until run records a CONNECTED result.
            connectedDeviceRef=new AtomicReference<>();
            this.device = device;
            if (device == null) {
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR,null);
            } else {
                // Takes this device as the binding only when none exists.
                if (boundDevice == null) {
                      boundDevice = device;
                }
            }
        }

        /**
         * Reached through stopListening and the identity check to abort an attempt; it cuts the
         * connected or bound device and always returns true.
         */
        @Override
        public synchronized boolean isReady() {
            LogHelper.logError(TAG,"Trying to abort auto connect for some reason");
            disconnectAll();
            return true; }

        @Override
        public void run() {
            LogHelper.logError(TAG,"SC loaded: {}", String.valueOf(softwareCredential));

            // AutoConnect Checks
            if (isAutoConnectEnabled2()) {
                try {
                    DataStore.getOptionsStore();
                } catch (InitializationException e) {
                   LogHelper.logError(e,TAG,"SDK Initialization Exception");
                }
                // The credential loads in the background, so an attempt made before
                // CredentialLoaderTask finishes is reported as a missing identity.
                if (softwareCredential == null) {
                    LogHelper.logInfo(TAG,"Auto-connect identity has not been set!");
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                    return;
                }
                // An identity that may not be used on this device aborts the attempt through
                // isReady, which also cuts any existing link.
                if (!SmartCredentialSDK.isActivationOrUsageAllowed(getAutoConnectCredential().getAllowUnsecured())) {
                    LogHelper.logError(TAG,"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                    isReady();
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED,null);
                    return;
                }
            }

            // The last argument passes whether auto-connect is on at this moment.
            BluetoothLEConnectionResult connectionResult = bleService.connect(device.getAddress(),softwareCredential, isAutoConnectEnabled2());

            if (connectionResult == null) {
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,BluetoothConnectionDetail.DEVICE_NOT_REACHABLE,device);
            } else {
                BluetoothConnectionStatus s = connectionResult.getStatus();
                LogHelper.logError(TAG,"BLE connection Thread returned with detail: {}",connectionResult.getDetail());
                switch(s) {
                    case CONNECTED:
                        // BleEventListener may have nulled the reference since the constructor
                        // ran, so it is recreated before use.
                        if (connectedDeviceRef == null ) {
                            connectedDeviceRef = new AtomicReference<>();
                        }
                        connectedDeviceRef.set(device);
                        break;
                    case DISCONNECTED:
                        connectedDeviceRef = null;
                        boundDevice = null;
                        // With auto-connect on, a failed connection is thrown as
                        // IllegalStateException so AutoConnectListener sleeps 2000 ms and tries
                        // again; otherwise run simply returns.
                        if (isAutoConnectEnabled2()) {
                            throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Finder for classic devices: the constructor prepares an RFCOMM socket for a fixed service
     * UUID, and run connects it, falls back to channel 1, gates auto-connect on signal strength,
     * and hands the streams to handleSession on a new thread.
     */
    private class RfcommServiceFinder extends BluetoothTask {

        private final NamedBluetoothDevice device;

        private RfcommServiceFinder(NamedBluetoothDevice device)  {
            // The same UUID string is checked again after a fallback connection.
            UUID serviceUuid = UUID.fromString("F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4");
            BluetoothSocket tmp = null;

            // Nothing counts as connected until the session thread records this device.
            connectedDeviceRef=new AtomicReference<>();
            this.device = device;
            try {
                if (device != null) {
                    tmp = bluetoothAdapter.getRemoteDevice(device.getAddress()).createRfcommSocketToServiceRecord(serviceUuid);
                } else {
                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR,null);
                }
            } catch (IOException e) {
                LogHelper.logWarn(TAG,"Error creating RFCOMM socket for {}: {}",device.getName(),e.getMessage());
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,BluetoothConnectionDetail.SERVICE_COMM_ERROR,null);
            }
            // Takes this device as the binding only when none exists, even if socket creation
            // failed.
            if (boundDevice == null ) {
                boundDevice = device;
            }
            // Stored even when null, in which case run finds no socket and does nothing.
            socketRef.set(tmp);
        }

        /**
         * Synchronized on the finder so isReady and run do not close the shared socket at the same
         * time; closing a BluetoothSocket also aborts a connect blocked on it.
         */
        private synchronized void closeSocket() {
            LogHelper.logError(TAG,"Close socket called??");
            if (socketRef.get() != null) {

                try {
                    socketRef.get().close();
                } catch (IOException e) {
                    LogHelper.logError(TAG,"Problem closing Bluetooth socket: {}",e.getMessage());
                }
                socketRef.set(null);
            }
        }

        /**
         * Abort path used by stopListening and the RSSI checks: closes the socket and stops the
         * current monitor; always returns true.
         */
        @Override
        public synchronized boolean isReady() {
            LogHelper.logError(TAG,"Trying to abort auto connect for some reason");
            closeSocket();
            RssiMonitor monitor = rssiMonitorRef.get();

            if (monitor != null) {
                monitor.stopMonitoring();
            }
            return true; }

        @Override
        public void run() {

            // No socket means creation failed in the constructor and there is nothing to connect.
            if (socketRef.get() != null) {
                

                // Check for Binding
                if (boundDevice == null) {
                    LogHelper.logInfo(TAG,"No Binding exists");
                    closeSocket();
                    return;
                }

                // Cancel device discovery
                bluetoothAdapter.cancelDiscovery();

                // Make the connection to the Bluetooth Reader

                LogHelper.logError(TAG,"BluetoothServiceFinder: Waiting to connect to {} ({})", device.getName(), device.getAddress().substring(0, 11));
                // Discovery is cancelled just above because a running discovery slows socket
                // connection; connect blocks until it succeeds, fails or the socket is closed.
                try {
                    socketRef.get().connect();
                } catch (IOException e) {
                    LogHelper.logWarn(TAG,"Bluetooth Socket threw an exception: {}",e.getMessage());

                   try {
                    LogHelper.logInfo(TAG,"Trying Fallback.. ");

                        // The fallback looks up the hidden createRfcommSocket(int) by reflection
                        // and opens channel 1 directly, without the service record lookup.
                        Method mMethod = socketRef.get().getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] { int.class });

                        BluetoothSocket mSocket = (BluetoothSocket)mMethod.invoke(socketRef.get().getRemoteDevice(), 1);
                        socketRef.set(mSocket);

                        Thread.sleep(500);
                        socketRef.get().connect();

                        LogHelper.logError(TAG,"BluetoothServiceFinder: Connected through fallback socket to {} checking the UUIDs..", device.getName());
                        // The fallback channel is not tied to the service UUID, so the device's
                        // advertised UUIDs are searched and the connection rejected if the service
                        // is not among them.
                        boolean found = false;
                        for (ParcelUuid uuid: socketRef.get().getRemoteDevice().getUuids()) {
                            LogHelper.logError(TAG,"Found service {}",uuid.toString().substring(0, 8));
                            if (uuid.toString().equalsIgnoreCase("F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4")) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            throw new Exception("Connected without Acme Service");
                        }

                        LogHelper.logError(TAG,"BluetoothServiceFinder: Successfully connected to Acme service through fallback socket to {}",
                                device.getName());


                   } catch (Exception e2) {

                        LogHelper.logWarn(TAG,"Couldn't establish Bluetooth connection: {}",e2.getMessage());
                        closeSocket();

                        // Check to see if the device is in the role of AutoConnect
                        // Exit early if the AutoConnect Device is not reachable

                        if (isAutoConnectEnabled2() && getAutoConnectAddress()!=null && getAutoConnectAddress().equals(device.getAddress())) {
                            // AutoConnect service listening on its own thread, it should try to connect again.
                            boundDevice = null;
                            connectedDeviceRef = null;
                            throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
                        } else {
                           // A failure outside auto-connect is reported to listeners with no
                           // device.
                           notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE,null);
                        }
                        // The binding and connection are cleared on both paths; the auto-connect
                        // path does it before throwing.
                        boundDevice = null;
                        connectedDeviceRef = null;
                        // Exit the communication sequence.
                        return;
                    }
                }
                LogHelper.logError(TAG,"BluetoothServiceFinder: Successfully connected to {} ({})", device.getName(), device.getAddress().substring(0, 11));
                // Only auto-connect attempts are gated on signal strength and rechecked; a manual
                // connection goes straight to the session thread.
                if (isAutoConnectEnabled2()) {
                    rssiMonitorRef.set(new RssiMonitor(device,true));

                    if (rssiMonitorRef.get().isRunning()) {
                        LogHelper.logError(TAG,"Must check RSSI for AutoConnect!");
                        // Starts at Integer.MAX_VALUE; if no reading is taken during the five
                        // tries it stays there and passes both tests below.
                        int rssi = Integer.MAX_VALUE;

                        rssiMonitorRef.get().start();

                        // Up to five tries 2000 ms apart; the first successful read stops the
                        // monitor, and with running false the loop ends early.
                        for (int i = 0;rssiMonitorRef.get().isRunning() && i < 5;i++) {

                            try {
                                Thread.sleep(2000L);
                                rssi = rssiMonitorRef.get().getLastValue2();
                                rssiMonitorRef.get().stopMonitoring();
                            } catch (IllegalStateException e) {
                                LogHelper.logError(TAG,"No data yet for RSSI value; sleep then try again");
                            } catch (InterruptedException e) {
                                LogHelper.logError(TAG,"Sleep waiting on RSSI data was interupted; try again");
                            }
                        }

                        // A value of Short.MIN_VALUE or less means no usable reading; the attempt
                        // is aborted and thrown so AutoConnectListener tries again after 2000 ms.
                        if (rssi <= Short.MIN_VALUE) {
                            isReady();
                            throw new IllegalStateException("AutoConnect RSSI signal could not be determined.");
                        } else {
                            LogHelper.logError(TAG,"Got RSSI value for AutoConnect: {}",rssi);
                            // For example, with a stored threshold of -70 a reading of -80 aborts
                            // the attempt, while -60 lets it go on.
                            if (rssi < rssiMonitorRef.get().getThreshold2()) {
                                isReady();
                                throw new IllegalStateException("AutoConnect RSSI signal is not strong enough.");
                            }
                        }
                    }
                    // Auto-connect may have been switched off during the RSSI wait of up to 5 ×
                    // 2000 ms; then no session is started.
                    if (!isAutoConnectEnabled2()) {
                        LogHelper.logError(TAG,"AutoConnect is no longer applicable!");
                        return;
                    }
                    // AutoConnect Checks
                    try {
                        DataStore.getOptionsStore();
                    } catch (InitializationException e) {
                       LogHelper.logError(e,TAG,"SDK Initialization Exception");
                    }
                    // Same identity checks as the BLE finder, made here after the socket is
                    // connected.
                    if (softwareCredential == null) {
                        LogHelper.logInfo(TAG,"Auto-connect identity has not been set!");
                        notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY,null);
                        return;
                    }
                    if (!SmartCredentialSDK.isActivationOrUsageAllowed(getAutoConnectCredential().getAllowUnsecured())) {
                        LogHelper.logError(TAG,"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                        isReady();
                        notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED,null);
                        return;
                    }
                }

                // The session runs on its own thread, so run returns at once and
                // AutoConnectListener can finish its pass.
                new Thread() {
                    @Override
                    public void run() {
                        InputStream tmpIn = null;
                        OutputStream tmpOut = null;

                        try {
                            tmpIn = socketRef.get().getInputStream();
                            tmpOut = socketRef.get().getOutputStream();
                            // The device is given the socket as its current connection before the
                            // session starts.
                            device.setCurrentConnection(socketRef.get());
                            if (connectedDeviceRef == null) {
                                connectedDeviceRef = new AtomicReference<>();
                            }
                            connectedDeviceRef.set(device);
                            // The device must be recorded before handleSession, which returns at
                            // once without a connected device; the call blocks until the session
                            // ends.
                            handleSession(tmpIn, tmpOut,isAutoConnectEnabled2());
                        } catch (IOException e) {
                            LogHelper.logWarn(TAG,"Error setting up communication with Bluetooth Reader -> {}", Log.getStackTraceString(e));
                            closeSocket();
                            // Stream setup failures are reported only for manual connections.
                            if (!isAutoConnectEnabled2()) {
                                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR,null);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Thread that connects the stored auto-connect device: each pass finds it among bonded devices
     * and runs a finder on this thread. A finder's IllegalStateException means try again after
     * 2000 ms; any other finished pass ends listening, so after a successful RFCOMM start or BLE
     * connect the thread exits and startAutoConnect must create a new one.
     */
    private class AutoConnectListener extends Thread {
        private AtomicBoolean listening = new AtomicBoolean();
        private AtomicReference<BluetoothTask> finder = new AtomicReference<>();
        private OptionsStore optionsStore;

        public AutoConnectListener() {
            // Listening starts true only when there is an adapter; without one run does nothing.
            listening.set(bluetoothAdapter != null);
            try {
                optionsStore = DataStore.getOptionsStore();
            } catch (InitializationException e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        /**
         * Flips listening once and aborts the finder in progress through its isReady; the loop
         * notices at its next check.
         */
        public boolean stopListening() {
            if (listening.compareAndSet(true,false)) {
                LogHelper.logError(TAG,"Requesting AutoConnectListener to stop");
                BluetoothTask f = finder.get();
                if (f != null) {
                    return f.isReady();
                }
            }
            return true;
        }

        public boolean isListening() {
            return listening.get();
        }
        @Override
        public void run() {

            while(listening.get()) {

                LogHelper.logError(TAG,"Auto-connect attempt is now taking place");

                // When auto-connect is off or disabled for the session the pass does nothing, and
                // listening is cleared below.
                if( !autoConnectDisabled.get() && isAutoConnectEnabled2()) {
                    NamedBluetoothDevice autoConnectDevice = null;
                    String address = null;
                    
                    if (boundDevice != null) {
                        LogHelper.logError(TAG,"First loop: Bound device is: {} ({}) Type: {}",boundDevice.getName(), boundDevice.getAddress().substring(0, 11),
                                boundDevice.getDeviceType());
                    } else {
                        LogHelper.logError(TAG,"First loop: no bound device");
                    }
                    // The stored address is matched against the bonded devices ignoring case, and
                    // the first match wins.
                    address = optionsStore.getAutoConnectDevice();
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    List<BluetoothDevice> discoveredPeripherals = new ArrayList<>();
                    if (bondedDevices != null) {
                        // Scan all the bonded devices for matching Auto-Connect address
                        for (BluetoothDevice device : bondedDevices) {
                            String address2 = device.getAddress();
                            LogHelper.logError(TAG,"Bonded device: {} ({}) Type: {}",device.getName(), address2, device.getType());
                            if (address2 != null && address2.equalsIgnoreCase(address)) {
                                autoConnectDevice = new NamedBluetoothDevice(device, device.getName(), address2, device.getType());
                                break;
                            }
                        }
                    }

                    // A stored device that is no longer bonded switches auto-connect off and
                    // clears the stored address, but only while Bluetooth is on, since the bonded
                    // set is empty while it is off.
                    if (autoConnectDevice == null) {
                        // Device must be unpaired
                        // Turn off Auto Connect since it is out of the system options
                        if (bluetoothAdapter.isEnabled()) {
                            optionsStore.setAutoConnect(false);
                            optionsStore.setAutoConnectDevice(null);
                            LogHelper.logError(TAG,"AutoConnect turned off since {} is no longer paired.",address);
                        }

                    }
                    else {

                        // Auto-connect device was found

                        // Attempt to connect to the device
                        // This call will block until it succeeds (loop ends) or fails (exception)
                        if (listening.get() && currentConnectedDevice() == null) {
                            // Runs the finder on this thread; finder.set comes first so
                            // stopListening can abort it while it runs.
                            try {
                                finder.set(createFinder(autoConnectDevice));
                                finder.get().run();
                            } catch (IllegalStateException e) {
                                // continue skips the listening.set(false) at the end of the pass,
                                // which is what makes the loop try again.
                                LogHelper.logWarn(TAG,e.getMessage());
                                try {
                                    Thread.sleep(2000L);
                                } catch (InterruptedException e2) {
                                }
                                // try again
                                continue;
                            } finally {
                                // Runs before the continue too, so a later stopListening never
                                // aborts a finder that has already finished.
                                finder.set(null);
                            }
                        }
                    }
                }
                // Any pass that is not retried ends the listener, whether it connected, found
                // nothing or was told to stop.
                listening.set(false);
            }


            LogHelper.logError(TAG,"AutoConnectListener is no longer running");
        }
    }

    /**
     * Receives BLE link results from BluetoothLEService and passes them to listeners; a disconnect
     * also drops the connection and the binding and sends a refresh first.
     */
    private class BleEventListener implements BluetoothLEListener {

        @Override
        public void onConnectionChanged(BluetoothLEConnectionResult connectionResult) {
            if (connectionResult.getStatus() == BluetoothConnectionStatus.DISCONNECTED) {

                // Unlike disconnectAll, a BLE disconnect nulls connectedDeviceRef itself and
                // clears the binding as well.
                connectedDeviceRef = null;
                boundDevice = null;

                // The refresh goes out even when the disconnect event itself is held back below.
                notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,BluetoothConnectionDetail.REFRESH_STATUS,null);
                LogHelper.logError(TAG,"Disconnected. GATT status code: {}",connectionResult.getGattStatus());

                // While auto-connect is enabled only GATT codes 0x13, 0x08 and 0 are passed on to listeners
                if ((connectionResult.getGattStatus() != 0x13
                        && connectionResult.getGattStatus() != 0x08
                        && connectionResult.getGattStatus() != 0
                        || !isAutoConnectEnabled2())
                        && isAutoConnectEnabled2()) {
                    return;
                }
            }
            // When auto-connect is off, every result, connected or not, reaches listeners here.
            notifyServiceEvent(connectionResult.getStatus(), connectionResult.getDetail(), connectionResult.getDevice());
        }

        @Override
        public void scannedPeripheral(BluetoothConnectionDetail detail,NamedBluetoothDevice scannedPeripheral) {
            notifyScannedPeripheral(scannedPeripheral,detail);
        }

    }

    /**
     * When the app's task is removed, the notifications with ids 42, 110 and 45 are cancelled; the
     * service is not stopped here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(42);
        notificationManager.cancel(110);
        notificationManager.cancel(45);
    }

    /**
     * Binder implementation of BluetoothServiceInterface that acts directly on the service's
     * fields; most store errors are logged and swallowed rather than passed to the caller.
     */
    private class ServiceBinder2 extends Binder implements BluetoothServiceInterface {

        private ServiceBinder2() {
          super();
        }

        /**
         * Always returns null; scanned BLE peripherals reach callers only through
         * scannedPeripheral events.
         */
        @Override
        public List<NamedBluetoothDevice> getBLEScannedPeripherals() {
            return null;
        }

        /**
         * Returns null when the options store cannot be read or decoded.
         */
        @Override
        public List<NamedBluetoothDevice> getBTDevices() {
            try {
                return DataStore.getOptionsStore().decodeBTPairedDevices();
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
            return null;
        }

        /**
         * Adds the device only when no stored device has the same address, compared exactly, then
         * writes the whole encoded list back.
         */
        @Override
        public void addBTDevice(NamedBluetoothDevice device) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> devices = optionsStore.decodeBTPairedDevices();
                // isDeviceInStore decodes the store a second time, and a decode failure there
                // counts as not stored.
                if (!isDeviceInStore(device.getAddress())) {
                    devices.add(device);
                    optionsStore.setBTPairedDevices(NamedBluetoothDevice.encode(devices));
                }
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        /**
         * Stores the encoding of a null list in place of all stored devices.
         */
        @Override
        public void clearBTDeviceStore() {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                optionsStore.setBTPairedDevices(NamedBluetoothDevice.encode(null));
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        @Override
        public boolean isClassic(NamedBluetoothDevice device) {
            return isClassic2(device);
        }

        /**
         * Builds a finder for the current binding; constructing it empties the connected-device
         * reference, and the finder connects only when its run is called.
         */
        @Override
        public BluetoothTask getBluetoothServiceFinder() {
            return createFinder(boundDevice);
        }

        /**
         * Exact, case-sensitive address match, unlike removeBTDevice, which ignores case.
         */
        @Override
        public boolean isDeviceInStore(String address) {
            try {
                for (NamedBluetoothDevice device : DataStore.getOptionsStore().decodeBTPairedDevices()) {
                    if (device.getAddress().equals(address)) {
                        LogHelper.logError(TAG, "Device: {} is already in store. Skipping", address);
                        return true;
                    }
                }
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
            return false;
        }

        @Override
        public List<NamedBluetoothDevice> getBondedDevices() {
            return getBondedDevices2();
        }

        /**
         * Exact name match, unlike the case-insensitive lookups used by the monitor; -1 when no
         * entry matches or the store fails.
         */
        @Override
        public int getRssiConnectionThreshold(NamedBluetoothDevice device) {
            try {
                for (ProximityDisconnect proximityDisconnect : DataStore.getOptionsStore().decodeProximityDisconnect()) {

                    if (proximityDisconnect.getName().equals(device.getName())) {
                        return proximityDisconnect.getRssi();
                    }
                }
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
            return -1;
        }
        /**
         * Returns true only on the call that switches monitoring from disabled to enabled; that
         * call registers rssiReceiver if needed and starts a monitor for the connected device, if
         * any. Later calls return false.
         */
        @Override
        public boolean enableMonitorRSSI() {
            if (rssiMonitorDisabled.compareAndSet(true,false)) {

                if (rssiReceiverRegistered.compareAndSet(false,true)) {
                    registerRssiReceiver();
                }
                NamedBluetoothDevice device = getConnectedDevice();

                if (device != null) {
                    rssiMonitorRef.set(new RssiMonitor(device,false));
                    rssiMonitorRef.get().start();
                }
                return true;
            }
            else if (rssiMonitorRef.get() != null) {
                rssiMonitorRef.get().isRunning();
            }
            return false;
        }

        /**
         * After this, rssiReceiver is unregistered, so ACL disconnects no longer restart
         * auto-connect through it.
         */
        @Override
        public void disableMonitorRSSI() {

            if (rssiMonitorDisabled.compareAndSet(false, true)) {
                if (rssiReceiverRegistered.compareAndSet(true, false)) {
                    BluetoothService.this.unregisterReceiver(rssiReceiver);

                }
                LogHelper.logError(TAG,"Request to disable RSSI Monitor");
                RssiMonitor monitor = rssiMonitorRef.get();
                if (monitor != null) {
                    monitor.stopMonitoring();
                }
            }
        }

        /**
         * Adds a name and threshold entry; whether an entry with the same name is replaced depends
         * on ProximityDisconnect equality. loadCollector reads the value when the next monitor is
         * created.
         */
        @Override
        public void setRssiConnectionThreshold(NamedBluetoothDevice device, int rssi) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                Set<ProximityDisconnect> proximityDisconnectSet = optionsStore.decodeProximityDisconnect();

                proximityDisconnectSet.add(new ProximityDisconnect(device.getName(), rssi));
                optionsStore.setProximityDisconnect(ProximityDisconnect.toJsonArray(proximityDisconnectSet));
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        /**
         * Removes entries whose stored name equals the argument ignoring case, then writes the set
         * back even when nothing matched.
         */
        @Override
        public void removeRssiConnectionThreshold(String address) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                Set<ProximityDisconnect> proximityDisconnectSet = optionsStore.decodeProximityDisconnect();
                Iterator<ProximityDisconnect> iterator = proximityDisconnectSet.iterator();

                while (iterator.hasNext()) {
                    ProximityDisconnect current = iterator.next();
                    if (current.getName().equalsIgnoreCase(address)) {
                        iterator.remove();
                    }
                }
                optionsStore.setProximityDisconnect(ProximityDisconnect.toJsonArray(proximityDisconnectSet));
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        /**
         * Removes every stored device whose address equals the argument ignoring case and writes
         * the list back.
         */
        @Override
        public void removeBTDevice(String address) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> devices = optionsStore.decodeBTPairedDevices();
                Iterator<NamedBluetoothDevice> iterator = devices.iterator();
                while (iterator.hasNext()) {
                    NamedBluetoothDevice current = iterator.next();
                    if (current.getAddress().equalsIgnoreCase(address)) {
                        iterator.remove();
                    }
                }
                optionsStore.setBTPairedDevices(NamedBluetoothDevice.encode(devices));
            } catch (Exception e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }

        /**
         * May be null; a BLE disconnect, unBind or failed attempt clears it.
         */
        @Override
        public NamedBluetoothDevice getBoundDevice() {
            return boundDevice;
        }

        /**
         * Null whenever no session or BLE link is recorded, including just after a finder is
         * constructed.
         */
        @Override
        public NamedBluetoothDevice getConnectedDevice() {
            return currentConnectedDevice();
        }

        /**
         * Recreates the list if removeAllListeners nulled it; a listener already present is not
         * added twice.
         */
        @Override
        public void addListener(BluetoothServiceListener l)  {
            LogHelper.logError(TAG,"Add bluetooth listener");
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
            }
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }

        /**
         * Nulls the list rather than clearing it; the notify methods and addListener handle null.
         */
        @Override
        public void removeAllListeners() {
            LogHelper.logError(TAG,"Remove all listeners");
            listeners = null;
        }

        /**
         * Has no effect after removeAllListeners.
         */
        @Override
        public void removeListener(BluetoothServiceListener l) {
            LogHelper.logError(TAG,"Remove bluetooth listener");
            if (listeners != null) {
                listeners.remove(l);
            }

        }

        /**
         * Stops the user scan only if one is running, then restores the rssiReceiver that
         * startScanning unregistered.
         */
        @Override
        public void stopScanning()
        {
            if (classicScanning.compareAndSet(true,false)) {
                LogHelper.logError(TAG,"Bluetooth classic scanning stopped");
                bluetoothAdapter.cancelDiscovery();
                BluetoothService.this.unregisterReceiver(scanReceiver);
                if (rssiReceiverRegistered.compareAndSet(false, true)) {
                    registerRssiReceiver();
                }
            }
        }

        @Override
        public void startScanning() {
            // The discovered list is reset on every call, even if a scan is already running, so
            // devices found again are reported again.
            discoveredDevices = new ArrayList<NamedBluetoothDevice>();
            if (classicScanning.compareAndSet(false,true)) {
                LogHelper.logError(TAG,"Bluetooth classic scanning started");
                // rssiReceiver also listens for ACTION_FOUND, so it is unregistered during the
                // scan and stopScanning registers it again.
                if (rssiReceiverRegistered.compareAndSet(true, false)) {
                    BluetoothService.this.unregisterReceiver(rssiReceiver);
                }
                startClassicScan();
            }
        }

        /**
         * bleService is created by initializeBLEComponents, which must have run first.
         */
        @Override
        public void startBLEScanning() {
            bleService.startLeScan();
        }

        @Override
        public void stopBLEScanning() {
            bleService.stopLeScan();
        }

        /**
         * Creates the BLE components on first use so the check can be answered.
         */
        @Override
        public boolean isBLESupported() {

            if  (bleService == null) {
                initializeBLEComponents();
            }
            return bleService.isBluetoothLeSupported();
         }

        /**
         * Repeated calls reuse the existing service and listener, so the listener is added to
         * BluetoothLEService only once.
         */
        @Override
        public void initializeBLEComponents() {

            if (bleService == null) {
                bleService = BluetoothLEService.getInstance(getApplicationContext());
            }
            if (bleListener == null) {
                bleListener = new BleEventListener();
                bleService.addListener(bleListener);
            }
        }

        /**
         * Opens no link itself: it loads the current identity if none is loaded, reports a missing
         * identity or binding, and turns the stored auto-connect option off, telling listeners so.
         */
        @Override
        public void connect() {
            SmartCredential smartCredential = getCurrentIdentity();
            // setCurrentIdentity loads the credential in the background, so the null check right
            // after can still find no credential on a first call.
            if (softwareCredential == null && smartCredential != null) {
                       setCurrentIdentity(smartCredential);
            }
            if (softwareCredential == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
                return;
            }
            LogHelper.logError(TAG,"SC loaded: {}", softwareCredential.toString());
            // A missing binding is reported but does not end the method.
            if (boundDevice == null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_DEVICE_BINDING, null);
            }
            // disable AutoConnect if it is active
            if (isAutoConnectEnabled()) {
                // Only the stored option is turned off; a running AutoConnectListener sees the
                // change at its next check of the option.
                setAutoConnectEnabled(false);
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT, null);
            }
        }

        /**
         * The worker is created once and reused; its readings reach listeners as signal-strength
         * events.
         */
        @Override
        public void startDiscovery(String address)
        {

            if (discoveryWorker == null) {
                discoveryWorker = new BluetoothDiscoveryWorker(getApplicationContext()) {
                    @Override
                    protected void notifyStatus(BluetoothConnectionStatus status, BluetoothConnectionDetail detail,
                                                int rssi) {
                        notifySignalStrength(status, detail, rssi);
                    }
                };
            }
            discoveryWorker.startDiscovery(address);
        }

        @Override
        public void stopDiscovery()
        {
            if (discoveryWorker != null) {
                discoveryWorker.stopDiscovery();
            }
        }

        @Override
        public boolean isAutoConnectEnabled() {
            return isAutoConnectEnabled2();
        }

        /**
         * Persists the option only; it neither starts nor stops a listener.
         */
        @Override
        public void setAutoConnectEnabled(boolean enabled) {
            try {
                OptionsStore options = DataStore.getOptionsStore();
                options.setAutoConnect(enabled);
            } catch (InitializationException e) {
                LogHelper.logError(TAG,"Unable to persist auto connect device and identity");
            }
        }

        /**
         * In-memory only, so it is lost when the service is recreated, while the stored option
         * survives.
         */
        @Override
        public boolean isAutoConnectDisabledForSession() {
            return autoConnectDisabled.get();
        }

        @Override
        public void setAutoConnectDisabledForSession(boolean disabled) {
            autoConnectDisabled.set(disabled);
        }

        /**
         * Records the device as the binding and, when auto is true, stores its address and starts
         * auto-connect; when false, it stops any running auto-connect. The binding is replaced
         * even when ERROR_ALREADY_BOUND is reported, and listeners always receive
         * DEVICE_BINDING_CHANGE with the new device.
         */
        @Override
        public void bind(NamedBluetoothDevice autoConnectDevice,boolean auto) {
            // Clearing first means an auto binding never reports ERROR_ALREADY_BOUND.
            if (auto) {
                boundDevice = null;
            }
            if (boundDevice != null) {
                notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_ALREADY_BOUND, boundDevice);
            }
            try {
                OptionsStore options = DataStore.getOptionsStore();
                if (auto) {
                    options.setAutoConnectDevice(autoConnectDevice.getAddress());
                    // startAutoConnect runs before boundDevice is assigned below, so the
                    // listener's first pass may log that there is no bound device.
                    startAutoConnect();
                } else {
                  cancelAutoConnect();
                }

            } catch (InitializationException e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
            boundDevice = autoConnectDevice;
            SmartCredential smartCredential = getCurrentIdentity();
            if (softwareCredential == null && smartCredential != null) {
                setCurrentIdentity(smartCredential);
            }
            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE, boundDevice);
        }


        /**
         * Cuts whatever is connected or bound, then drops the binding and tells listeners there is
         * no bound device.
         */
        @Override
        public void unBind() {
            LogHelper.logWarn(TAG, "Unbind request for device: {}", boundDevice);
            closeConnection(boundDevice);
            boundDevice = null;
            notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE, null);

        }

        @Override
        public void closeConnection(NamedBluetoothDevice device) {
            // disconnectAll picks its own target: the connected device, or the bound one when none
            // is connected.
            disconnectAll();
        }
        /**
         * Same lookup as getAutoConnectCredential: the stored auto-connect identity first, then
         * the current credential serial.
         */
        @Override
        public SmartCredential getCurrentIdentity() {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                String serial = optionsStore.getAutoConnectIdentity();
                if (serial == null) {
                    serial = optionsStore.getCurrentSmartCredentialSerialNumber();
                }
                if (serial != null)
                    return SmartCredentialStore.getInstance(BluetoothService.this.getApplicationContext())
                            .getSmartCredentialWithSerialNumber(serial);
            } catch (InitializationException e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
            return null;
        }
        /**
         * Starts loading the credential with execute(), which queues it on AsyncTask's serial
         * executor, and persists its serial as the auto-connect identity, so later identity
         * lookups use this serial.
         */
        @Override
        public void setCurrentIdentity(SmartCredential smartCredential) {
            new CredentialLoaderTask(smartCredential).execute();
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                optionsStore.setAutoConnectIdentity(smartCredential.getSerialNumber());
            } catch (InitializationException e) {
                LogHelper.logError(e,TAG,"SDK Initialization Exception");
            }
        }
    }



}
