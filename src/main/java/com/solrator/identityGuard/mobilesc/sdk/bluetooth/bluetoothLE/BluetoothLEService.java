/*
 * Runs a single BLE central that scans for peripherals advertising the reader service, connects to
 * one, and relays commands that arrive as characteristic notifications to a JavaScriptCredential.
 * Responses are written back in MTU-sized chunks. The handshake follows callback order: a
 * connection requests an MTU, the MTU result starts service discovery, and discovery subscribes
 * the open characteristic. A nonzero notification there makes the phone send its adapter name, and
 * completing that write loads the session key and subscribes the auth characteristic. connect()
 * blocks its caller with wait() until notifyListeners hands a disconnect or connection-established
 * result to notifyWaitingThread. A ConnectionTimeoutTimer started per connect reports the device
 * unreachable unless onConnected or a disconnect cancels it first.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtil;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.DerReader;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BluetoothLEService {

	/**
	 * Package-visible so ConnectionTimeoutTimer logs under the same tag.
	 */
	final static String TAG = "BluetoothLEService";

	private JavaScriptCredential credential;
	/**
	 * setNotification compares a characteristic's UUID against this and notifyCharacteristicUuid
	 * to decide which descriptor branch runs; other UUIDs get only the local notification change.
	 */
	private static final UUID authCharacteristicUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	private static final UUID notifyCharacteristicUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

	private Context context;
	/**
	 * Set by connect(). connectGatt is always called with autoConnect false, so this flag only
	 * changes which detail getConnectionDetail reports.
	 */
	private boolean autoConnect;
	private BluetoothManager bluetoothManager;
	/**
	 * Current connection: set in connectToDevice and cleared by closeGatt. Several callbacks read
	 * it through BluetoothLEService.this.gatt rather than using the gatt parameter they receive.
	 */
	private BluetoothGatt gatt;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Guard in startLeScan; it is set true when a scan starts and false by stopLeScan or the
	 * rejected branch.
	 */
	private boolean scanning;
	/**
	 * Null until a result is built. connect() waits while it stays null, and initialize() resets
	 * it so each connect waits afresh. buildConnectionResult also overwrites it on every listener
	 * notification.
	 */
	private BluetoothLEConnectionResult connectionResult;
	private List<BluetoothLEListener> listeners = new ArrayList<BluetoothLEListener>();
	/**
	 * True from an APDU_PROCESS_STARTED notification until handleCommand finds the 2000 ms window
	 * after lastAnimationTime has passed.
	 */
	private boolean animating = false;
	// far in the future, but still safe to add the 2000 ms animation window to
	private long lastAnimationTime = Long.MAX_VALUE - 2000L;
	/**
	 * Lets disconnectDevice find a connection by address. Entries are added in connectToDevice and
	 * removed only in disconnectDevice.
	 */
	private Map<String, BluetoothGatt> gattByAddress = new HashMap<String, BluetoothGatt>();
	/**
	 * Private so callers go through getInstance; the stored context is used for system services
	 * and for connectGatt.
	 */
	private BluetoothLEService(Context context) {
		// legacy scan callback; it is built but never registered
		new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Only the first 11 characters of the colon-separated address are logged, e.g.
				// AA:BB:CC:DD of AA:BB:CC:DD:EE:FF, so the last two octets never appear in logs.
				LogHelper.logError(TAG, "onLeScan: Scanned peripheral device: {} with address: {} with type: {}", device.getName(),
						device.getAddress().substring(0, 11), device.getType());
				addScannedDevice(device);
			}
		};
		this.context = context;
	}

	/**
	 * Lazily creates the instance on the first call; the context passed on any later call is
	 * ignored.
	 */
	public static BluetoothLEService getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothLEService(context);
		}
		return instance;
	}

	/**
	 * Receives all GATT events for connections opened by connectToDevice. Android delivers these
	 * off the main thread, and the writes and descriptor work they trigger are posted to the
	 * main-looper handler.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// The device comes from the stored connection, so it must be non-null here; closeGatt
			// clears it.
			final BluetoothDevice device = BluetoothLEService.this.gatt.getDevice();
			LogHelper.logError(TAG, "onCharacteristicChanged device: {} name: {} characteristic value: {}", device.getAddress().substring(0, 11),
					device.getName(), characteristic.getValue());

			final NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device, device.getName(),   device.getAddress(), device.getType());
			// Empty or missing values are dropped before either characteristic is parsed.
			if (characteristic.getValue() == null || characteristic.getValue().length == 0)
				return;
			// Open characteristic: a notification whose first two bytes, read big-endian, are
			// nonzero makes the phone send the local adapter's name.
			if (characteristic.getUuid().equals(openCharacteristic.getUuid())) {
				LogHelper.logError(TAG, "Process open characteristic value..");
				byte[] value = characteristic.getValue();

				// Example: bytes 01 02 give 0x0100 + 0x02 = 258, so the name is sent; 00 00 gives
				// 0 and nothing is sent.
				if (value != null && value.length > 0 && (((value[0] << 8) & 0xFF00) + (value[1] & 0xFF)) > 0) {
					String deviceName = BluetoothAdapter.getDefaultAdapter().getName();
					LogHelper.logError(TAG, "Send device name: {}", deviceName);

					byte[] nameData = deviceName.getBytes(StandardCharsets.UTF_8);

					// Message type 100 carries the UTF-8 name. When its last chunk finishes
					// writing, onCharacteristicWrite loads the key and subscribes the auth
					// characteristic.
					BtMessage response = new BtMessage(BtMessage.OUTGOING, 100, nameData);
					sendData(response.getData(), characteristic, gatt, 0);
				}
			}

			// Auth characteristic: one message may span several notifications, so bytes are
			// collected across calls until the declared length has arrived.
			if (characteristic.getUuid().equals(authCharacteristic.getUuid())) {
				LogHelper.logError(TAG, "on auth characteristic changed");
				byte[] value = characteristic.getValue();
				if (receiveBuffer == null) {
					// the first two bytes hold the payload length
					expectedLength = ((value[0] & 0xff) << 8) + (value[1] & 0xff) + 2;
					receiveBuffer = new ArrayList<Byte>();
					receivedLength = 0;
				}
				// Reads no more than is still missing, so bytes past expectedLength in a final
				// notification are dropped. Example: 7 expected, 5 held, a 4-byte notification
				// adds 2.
				int readLen = Math.min(expectedLength - receivedLength, characteristic.getValue().length);
				for (int i = 0; i < readLen; i++) {
					receiveBuffer.add(characteristic.getValue()[i]);
				}
				receivedLength += readLen;
				// The complete buffer, length header included, goes to handleCommand. Nulling the
				// buffer afterwards makes the next notification start a new message.
				if (receivedLength == expectedLength) {
					byte[] readBuffer = new byte[expectedLength];
					for (int i = 0; i < expectedLength; i++) {
						readBuffer[i] = receiveBuffer.get(i);
					}
					handleCommand(readBuffer, expectedLength, namedDevice);
					receiveBuffer = null;
				}

			}
		}

		// Only logs; the read requested by setNotification for unbonded peers ends here.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			LogHelper.logError(TAG, "onCharacteristicRead: {} status: {}",
					characteristic.getUuid(), status);
		}

		// Drives chunked sending. Each completed write posts the next chunk, so only one write is
		// outstanding at a time until writeIndex reaches chunkCount. After the last chunk of a
		// write to the open characteristic, the session is rebuilt and the auth characteristic
		// subscribed.
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
			LogHelper.logError(TAG, "onCharacteristicWrite: {}",
					characteristic.getUuid());
			String status_string = (status == BluetoothGatt.GATT_SUCCESS) ? "Success" : "Failure";
			String deviceInfo = "Write operation on " + characteristic.getUuid().toString() + " : " + status_string;
			LogHelper.logError(TAG, "Write status: {} : {}", status, deviceInfo);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// writing stays true while chunks remain; handleCommand reads it to delay a
					// new response by 100 ms.
					if (writeIndex >= chunkCount) {
						writing = false;
					}
					if (writeIndex < chunkCount) {
						characteristic.setValue(chunks[writeIndex]);
						characteristic.setWriteType(getWriteType(characteristic));
						LogHelper.logError(TAG, "Write characteristic value: {}", writeIndex);
						writeIndex++;
						writing = true;
						gatt.writeCharacteristic(characteristic);
					} else {
						if (characteristic.equals(openCharacteristic)) {
							BluetoothDevice device = BluetoothLEService.this.gatt.getDevice();
							loadBlePublicKey();
							LogHelper.logError(TAG, "Subscribe to auth characteristic: {}", authCharacteristic);
							setNotification(authCharacteristic, true);
						}
					}
				}
			}, 0);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogHelper.logError(TAG, "onConnectionStateChange: {} ({}) status: {} newState: {}",
					gatt.getDevice().getName(), gatt.getDevice().getAddress().substring(0, 11), status, newState);
			BluetoothDevice device = gatt.getDevice();
			BluetoothConnectionStatus bluetoothStatus = null;
			BluetoothConnectionDetail connectionDetail = null;

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogHelper.logError(TAG, "{} : STATE_CONNECTED", device.getName());
				// Only the MTU request happens here; service discovery waits for onMtuChanged.
				requestHigherMtu();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				LogHelper.logError(TAG, "{} Refresh Device cache on disconnect",
						device.getName());
				// Refreshing on every disconnect makes the next connection discover services anew
				// instead of using cached ones.
				refreshGattCache(gatt);
				gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

				LogHelper.logError(TAG, "{} : STATE_DISCONNECTED - Status: {}", device.getName(), status);
				LogHelper.logError(TAG, "Attempts Remaining: {}", 2 - retryCount);
				// A disconnect with status code 133 is retried by closing and reconnecting at most
				// twice. The first gives retryCount 1 and the second 2; a third takes the else
				// branch, which resets the count.
				if (status == 133 && retryCount < 2) {
					retryCount++;
					LogHelper.logError(TAG, "Retry Attempt: {}", retryCount);
					try {
						closeGatt();
						connectToDevice(device);
					} catch (Exception e) {
						LogHelper.logError(e, TAG,
								"Error while closing the connection and connecting to device: {}", device.getName());
					}
				} else {
					retryCount = 0;
					LogHelper.logError(TAG,  "Retry attempts initialized again: {}", retryCount);
					// While the connection timer still runs, nothing is reported here.
					// cancelConnectionTimer(true, ...) below reports DEVICE_NOT_REACHABLE through
					// onDeviceUnreachable instead, and once a timer has been cancelled, the
					// DISCONNECTED result is sent here and the gatt closed.
					if (connectionTimer == null) {
						final NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device, device.getName(), device.getAddress(),
								device.getType());
						bluetoothStatus = BluetoothConnectionStatus.DISCONNECTED;
						// Status 0 maps to DEVICE_CONNECTION_LOST, and any other status to
						// DEVICE_OUT_OF_RANGE or DEVICE_NOT_REACHABLE depending on autoConnect.
						connectionDetail = getConnectionDetail(bluetoothStatus, status);
						notifyListeners(bluetoothStatus, connectionDetail, namedDevice, status);
						closeGatt();
					}

					connectionStatus = ConnectionStatus.DISCONNECTED;
					cancelConnectionTimer(true, device);
				}

			}
		}


		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		// Logs only. On insufficient authentication the bond state only selects which message is
		// logged; no bonding is started.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			LogHelper.logError(TAG, "onDescriptorWrite: {} status: {}",
					descriptor.getUuid(), status);
			if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
					LogHelper.logError(TAG, "Bond State None");
				} else {
					LogHelper.logInfo(TAG, "The phone is trying to read from paired device without encryption. Android Bug?");
				}
			}
		}


		// chunkSize becomes the MTU minus the 3-byte ATT write header; e.g. a granted 247 gives
		// 244-byte chunks. On failure the previous value stays, and discovery starts either way.
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			LogHelper.logError(TAG, "onMtuChanged call. MTU changed to: {}", mtu);
			if (status == BluetoothGatt.GATT_SUCCESS)
				chunkSize = mtu - 3;
			
			LogHelper.logError(TAG, "Discovering services..");
			BluetoothLEService.this.gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogHelper.logError(TAG, "On services discovered..");
			List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// getGattServices returns null once closeGatt has cleared the connection.
				if (getGattServices() != null) {
					for (BluetoothGattService gattService : getGattServices()) {
						if (gattService.getUuid().toString().equalsIgnoreCase(GattUuidLookup.READER_SERVICE_UUID)) {
							LogHelper.logError(TAG, "Discovered Entrust BT reader Service");
							characteristics = gattService.getCharacteristics();
							break;
						}

					}

					if (!characteristics.isEmpty()) {

						for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
							// lookupName falls back to "none", so unknown UUIDs match neither
							// name.
							if (GattUuidLookup.lookupName(gattCharacteristic.getUuid().toString(), "none").equals("BT_SERVICE_AUTH_CHARACTERISTIC_UUID")) {
								authCharacteristic = gattCharacteristic;
							}
							if (GattUuidLookup.lookupName(gattCharacteristic.getUuid().toString(), "none").equals("BT_SERVICE_OPEN_CHARACTERISTIC_UUID")) {
								openCharacteristic = gattCharacteristic;
							}

						}

						if (authCharacteristic != null && openCharacteristic != null) {
							LogHelper.logError(TAG, "Subscribing to unauthenticated characteristic.");
							setNotification(openCharacteristic, true);
						}
						else {
							LogHelper.logInfo(TAG, "Connected to device without Entrust characteristics.  Disconnecting.");
							disconnectDevice(gatt.getDevice().getAddress());
						}

					} else {
						LogHelper.logInfo(TAG, "Connected to device without Entrust service.  Disconnecting.");
						disconnectDevice(gatt.getDevice().getAddress());
					}
				} else {
					LogHelper.logWarn(TAG, "onServicesDiscovered failed: {}", status);
				}
			} else {
				LogHelper.logInfo(TAG, "onServicesDiscovered failed: gatt is null");
			}
		}


		// Parses one complete message, builds a response by message type and writes it on the auth
		// characteristic. Types 2, 3 and 4 also mark the connection established through
		// onConnected, and unknown types get a type 9 reply. Session or key failures disconnect
		// instead of replying.
		private void handleCommand(byte[] inBytes, int length, NamedBluetoothDevice device) {
			BtMessage response = null;
			byte[] data = null;
			// A chunked send still in progress postpones this response by 100 ms.
			int delay = writing ? 100 : 0;
			if (inBytes.length < 4) {
				LogHelper.logInfo(TAG, "command is too short!!!");
			}
			BtMessage command = new BtMessage(BtMessage.INCOMING, inBytes);
			int commandCode = command.getMessageType();
			try {
				switch (commandCode) {
				case 1:
					LogHelper.logError(TAG, "CmdPresence {}", toHex(command.getData()));
					byte[] btOptionsKey = null;

					// A stored DER public key is hashed by the session; without one, the session's
					// own public key hash is returned.
					if (sessionOptions != null) {
						String publicKey = sessionOptions.getBLEPublicKey();
						if (publicKey != null) {
							btOptionsKey = HexUtil.fromHexString(publicKey);
						}
					}

					if (btOptionsKey == null)
						response = command.createResponse(session.getPublicKeyHash());
					else {
						data = session.computeKeyHash(btOptionsKey);
						response = command.createResponse(data);

					}
					// Set after this reply is built, so the presence reply is sent unencrypted
					// while later createResponse and encryptIfNeeded calls go through the session.
					encrypted = true;
					break;

				case 2:
					LogHelper.logError(TAG, "CmdReqSessKeyWithPubKey {}", toHex(command.getData()));
					// Runs before key parsing, so listeners see the connection as established even
					// if parsing then throws.
					onConnected(device);
					// The full DER and the hex of the integer extracted from it are both stored.
					// loadBlePublicKey reads the stored modulus on the next connection.
					byte[] publicKeyDer = command.getModulus(false);
					byte[] publicKeyData = getPublicKeyModulusBytes(publicKeyDer);
					String publicKey = HexUtil.toHexString(publicKeyData);
					if (sessionOptions != null) {
						sessionOptions.setBLEPublicKeyModulus(publicKey);
						sessionOptions.setBLEPublicKey(HexUtil.toHexString(publicKeyDer));
					}
					else {
						LogHelper.logInfo(TAG, "Not storing public key: options null.");
					}
					data = session.encryptSessionKeyWith(publicKeyData);
					response = new BtMessage(BtMessage.OUTGOING, 2, data);
					break;

				case 3:
					LogHelper.logError(TAG, "CmdReqSessKeyNoPubKey {}", toHex(command.getData()));
					onConnected(device);
					// No public key is passed, unlike type 2.
					data = session.encryptSessionKeyWith(null);
					response = new BtMessage(BtMessage.OUTGOING, 3, data);
					break;

				case 4:
					LogHelper.logError(TAG, "CmdRequestATR {}", toHex(command.getData()));
					onConnected(device);
					byte[] question = hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429");
					// Goes through createResponse, so it is encrypted once a type 1 message has
					// set encrypted.
					response = createResponse(4, question);
					break;

				case 5:
					LogHelper.logError(TAG, "CmdSendData {}", toHex(command.getData()));
					byte[] responseData;
					// The body passes through session.encryptData only once encrypted is set;
					// otherwise it is forwarded unchanged.
					data = encryptIfNeeded(command.getBody());
					LogHelper.logError(TAG, "Request data received: {} bytes", data.length);
					LogHelper.logError(TAG, "C-APDU ({}) {}", data.length, toHex(HexUtil.firstFiveBytes(data)));
					// The 300000 ms timeout bounds the wake lock if transceive never returns;
					// finally releases it on both paths.
					wakeLock.acquire(300000);
					try {
						// Without a credential, null is passed to createResponse as the response
						// body.
						if (credential == null) {
							LogHelper.logInfo(TAG, "SC is null");
							responseData = null;
						} else {
							responseData = credential.transceive(data);
							LogHelper.logError(TAG, "R-APDU ({}) {}", responseData.length, toHex(HexUtil.lastTwoBytes(responseData)));

						}
					} catch (Exception e) {
						LogHelper.logError(TAG, "Bluetooth Service: Transceive Exception = {}", e.toString());
						// A failed transceive is answered with the fixed probeBytes instead of
						// dropping the request.
						responseData = probeBytes;
						LogHelper.logInfo(TAG, "R-APDU (exception) " + toHex(HexUtil.lastTwoBytes(responseData)));
					} finally {
						wakeLock.release();
					}

					response = createResponse(5, responseData);
					break;

				case 6:
					LogHelper.logError(TAG, "CmdReset {}", toHex(command.getData()));
					response = new BtMessage(BtMessage.OUTGOING, 6, null);

					if (credential != null) {
						// The reply is built before the reset, so it is sent even if reset has no
						// credential to act on.
						credential.reset();
					}
					break;

				default:
					response = new BtMessage(BtMessage.OUTGOING, 9, null);
					LogHelper.logWarn(TAG, "Bad command: {}", toHex(command.getData()));
					break;
				}

				// Every branch that reaches here has set response; the two catch blocks skip the
				// send.
				sendData(response.getData(), authCharacteristic, gatt, delay);

			} catch (EntBTSessionException e) {
				LogHelper.logWarn(TAG, "Bluetooth LE Service: Session Exception: {}", e.getMessage());
				disconnectDevice(gatt.getDevice().getAddress());
			} catch (IdentityGuardSCException ex) {
				LogHelper.logWarn(TAG, "Bluetooth LE Service: Failed to parse RSA public key from driver: {}", ex.getMessage());
				disconnectDevice(gatt.getDevice().getAddress());
			}
			// The first type 4, 5 or 6 command while connected notifies APDU_PROCESS_STARTED and
			// records the time. A later command arriving over 2000 ms afterwards only reopens the
			// window, so the next such command notifies again. Example: start at t, a command at
			// t+2500 resets, the following one notifies.
			if ((commandCode == 5 || commandCode == 4 || commandCode == 6)
					&& !animating && connectionStatus == ConnectionStatus.CONNECTED) {
				LogHelper.logError(TAG, "APDU animation start");
				animating = true;
				notifyListeners(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.APDU_PROCESS_STARTED, device, 0);
				lastAnimationTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() > lastAnimationTime + 2000 && connectionStatus == ConnectionStatus.CONNECTED) {
				animating = false;
				lastAnimationTime = Long.MAX_VALUE - 2000L;
			}
		}
	};

	/**
	 * Reads an RSA public key from DER and returns the first integer as BigInteger.toByteArray
	 * bytes, which are two's complement; a value with its top bit set gains a leading 00 byte.
	 */
	private byte[] getPublicKeyModulusBytes(byte[] publicKeyBytes) throws IdentityGuardSCException {
		DerReader reader = new DerReader(publicKeyBytes);
		BigInteger[] rsaPublicKey = reader.readRsaPublicKey();
		return rsaPublicKey[0].toByteArray();
	}

	/**
	 * Two hex digits per byte, high nibble first; e.g. "3B" gives 0x3B. An odd-length string
	 * throws StringIndexOutOfBoundsException on its final pair.
	 */
	private byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len/2];
		for (int i = 0; i < len; i += 2) {
			data[i/2] = (byte)( (Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Resets encryption and builds a fresh session from the stored modulus if one exists,
	 * otherwise from DEFAULT_KEY. A stored key the session rejects is erased from the options and
	 * replaced by DEFAULT_KEY. A DEFAULT_KEY failure becomes an IllegalArgumentException on the
	 * main-looper thread where this runs.
	 */
	private void loadBlePublicKey() {
		encrypted = false;
		// fetch public key
		try {
			// Reloaded on each connection. On InitializationException, sessionOptions keeps
			// whatever value it held before.
			sessionOptions = DataStore.getBTOptionsStore();
		} catch (InitializationException ex) {
			LogHelper.logError(ex, TAG, "SDK Initialization Exception");
		}

		String publicKeyString = null;

		if (sessionOptions != null) {
			publicKeyString = sessionOptions.getBLEPublicKeyModulus();
		} else {
			LogHelper.logInfo(TAG, "Not retrieving public key: options null.");
		}

		byte[] publicKey = null;
		if (publicKeyString != null) {
			publicKey = HexUtil.fromHexString(publicKeyString);
		}

		if (publicKey == null) {
			LogHelper.logError(TAG, "No public key stored on device!!.");
			try {
				session = new BtSessionCrypto(BtSessionCrypto.DEFAULT_KEY);
			} catch (EntBTSessionException e) {
				throw new IllegalArgumentException(e.toString());
			}
		} else {
			try {
				session = new BtSessionCrypto(publicKey);
			} catch (EntBTSessionException e) {
				if (sessionOptions != null) {
					sessionOptions.setBLEPublicKeyModulus(null);
					sessionOptions.setBLEPublicKey(null);
				}
				else {
					LogHelper.logInfo(TAG, "Not storing null public key: options null.");
				}

				try {
					session = new BtSessionCrypto(BtSessionCrypto.DEFAULT_KEY);
				} catch (EntBTSessionException e2) {
					throw new IllegalArgumentException(e.toString());
				}
			}
		}
	}

	/**
	 * The granted MTU arrives in onMtuChanged. High priority is switched back to balanced on
	 * disconnect.
	 */
	private void requestHigherMtu() {
		LogHelper.logError(TAG, "Requesting higher MTU for: {} type: {}", gatt.getDevice().getAddress().substring(0, 11),
				gatt.getDevice().getType());
		gatt.requestMtu(512);
		gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
	}

	/**
	 * Encrypts only after a type 1 message has set encrypted; before that the bytes go out as
	 * given.
	 */
	private BtMessage createResponse(int command, byte[] responseData) throws EntBTSessionException {
		byte[] data = encrypted ? session.encrypt(responseData) : responseData;
		return new BtMessage(BtMessage.OUTGOING, command, data);
	}

	/**
	 * Reached from the timer's onFinish and from cancelConnectionTimer(true, ...). Reports
	 * DISCONNECTED with DEVICE_NOT_REACHABLE and reason 133, which also wakes a waiting connect().
	 */
	final void onDeviceUnreachable(BluetoothDevice device) {
		disconnectDevice(device.getAddress());
		closeGatt();
		final NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device,
				device.getName(), device.getAddress(), device.getType());
		notifyListeners(BluetoothConnectionStatus.DISCONNECTED,
				BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, namedDevice, 133);
	}

	/**
	 * Assigns connectionResult as a side effect, so each call replaces the value connect() may
	 * return.
	 */
	private BluetoothLEConnectionResult buildConnectionResult(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int disconnectReason,
			NamedBluetoothDevice bluetoothDevice) {
		return connectionResult = new BluetoothLEConnectionResult.Builder().setStatus(status).setDetail(detail).setDevice(bluetoothDevice)
				.setDisconnectReason(disconnectReason).build();
	}

	/**
	 * Two uppercase digits per byte; e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	private String toHex(byte[] data) {
		StringBuilder builder = new StringBuilder(data.length * 2);
		for (byte b : data) {
			int i = (b & 0xFF);
			if (i < 0x10)
				builder.append('0');
			builder.append(Integer.toHexString(i));
		}
		return builder.toString().toUpperCase();
	}

	/**
	 * Splits data into chunkSize pieces and writes the first after delay ms on the main looper;
	 * onCharacteristicWrite writes the rest, one per completion. Example: 50 bytes with chunkSize
	 * 20 give chunks of 20, 20 and 10. A null array ends in the caught NullPointerException with
	 * nothing written.
	 */
	private void sendData(final byte[] data, final BluetoothGattCharacteristic characteristic, final BluetoothGatt gatt, int delay) {
		if (delay != 0)
			LogHelper.logError(TAG, "Send in progress when changed received.This is bad!! Delayed Write..");

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// split the data into chunks of at most chunkSize bytes
					chunkCount = (int) Math.ceil((double) data.length / (double) chunkSize);
					chunks = new byte[chunkCount][chunkSize];
					// Resetting the shared chunk state here replaces any sequence
					// onCharacteristicWrite was still sending.
					writeIndex = 0;
					int dataIndex = 0;
					for (int i = 0; i < chunks.length; i++) {
						int dataEnd = dataIndex + chunkSize > data.length ? data.length : dataIndex + chunkSize;
						chunks[i] = Arrays.copyOfRange(data, dataIndex, dataEnd);
						dataIndex += chunkSize;
					}

					characteristic.setValue(chunks[writeIndex]);
					characteristic.setWriteType(getWriteType(characteristic));
					LogHelper.logError(TAG, "Write first characteristic value");
					writeIndex++;
					writing = true;
					gatt.writeCharacteristic(characteristic);
				} catch(NullPointerException ex){
					LogHelper.logError(ex, TAG, "Error while writing first characteristic value");
				}

			}
		}, delay);
	}

	/**
	 * Does nothing without a running timer. With timedOut it also reports the device unreachable.
	 * Clearing the field tells onConnectionStateChange that no attempt is pending.
	 */
	private void cancelConnectionTimer(boolean timedOut, BluetoothDevice timedOutDevice) {
		if (connectionTimer != null) {
			connectionTimer.cancel();
			if (timedOut) {
				onDeviceUnreachable(timedOutDevice);
			}
			connectionTimer = null;
		}
	}

	/**
	 * True from the first chunk write until a completed write finds no chunks left.
	 */
	private boolean writing;

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic,
	 * int)} callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || gatt == null) {
			return;
		}
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Runs connectGatt on the main looper. The new gatt becomes the current connection, is
	 * recorded under the device address, and has its cache refreshed.
	 */
	private void connectToDevice(final BluetoothDevice device) {
		LogHelper.logError(TAG, "Connecting via BLE to peripheral: {} ({})", device.getName(),
				device.getAddress().substring(0, 11));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				gatt = device.connectGatt(context, false, gattCallback, 2);
						gattByAddress.put(device.getAddress(), gatt);
				refreshGattCache(gatt);
			}
		}, 0);
	}

	/**
	 * Blocks until a disconnect, an unreachable report or an established connection sets
	 * connectionResult. Because the connection, timer and callbacks all post to the main looper,
	 * calling this on the main thread would keep them from ever running. Returns null if
	 * initialization fails, the device or credential is missing, or the wait is interrupted.
	 */
	public BluetoothLEConnectionResult connect(String deviceAddress, JavaScriptCredential credential, boolean isAutoConnect) {
		if (initialize()) {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
			if (device != null && credential != null) {
				this.credential = credential;
				this.autoConnect = isAutoConnect;
				connectToDevice(device);
				startConnectionTimer(device);
				synchronized (this) {
					// The loop re-checks after every wakeup. An interrupt returns null but leaves
					// the connection attempt and timer running.
					while (connectionResult == null) {
						try {
							LogHelper.logError(TAG, "Waiting for BLE connection");
							wait();
						} catch (InterruptedException ex) {
							LogHelper.logWarn(TAG, "BLE connection interrupted!");
							return null;
						}
					}
					return connectionResult;
				}
			} else {
				LogHelper.logError(TAG, "Device/Smart credential not found.  Unable to connect.");
				return null;
			}
		}
		return null;
	}

	/**
	 * connectionResult is set before notify, so the loop in connect() sees it non-null when it
	 * wakes.
	 */
	private void notifyWaitingThread(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int disconnectReason,
			NamedBluetoothDevice bluetoothDevice) {
		buildConnectionResult(status, detail, disconnectReason, bluetoothDevice);
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Recreated by initialize and by every scan stop, so each scan reports devices from scratch.
	 */
	private List<NamedBluetoothDevice> scannedDevices;

	/**
	 * Duplicates are detected through NamedBluetoothDevice equality, and only new devices reach
	 * listeners.
	 */
	private void addScannedDevice(BluetoothDevice device) {
		NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device, device.getName(), device.getAddress(), device.getType());

		if (!scannedDevices.contains(namedDevice)) {
			LogHelper.logError(TAG, "Scanned peripheral device: {} with address: {} with type: {}", device.getName(),
					device.getAddress().substring(0, 11), device.getType());
			scannedDevices.add(namedDevice);
			notifyScannedPeripheral(namedDevice, BluetoothConnectionDetail.BLE_PERIPHERAL_SCANNED);
		}
	}

	/**
	 * Disconnects, closes and clears the current connection; later calls return at once until a
	 * new gatt is set.
	 */
	public void closeGatt() {
		if (gatt == null)
			return;
		LogHelper.logError(TAG, "Gatt closed");
		gatt.disconnect();
		if (gatt != null) {
			gatt.close();
		}
		gatt = null;
	}

	public void addListener(BluetoothLEListener listener) {
		listeners.add(listener);
	}

	/**
	 * Acts only for an address in gattByAddress. It turns off both notifications on the current
	 * connection, cancels a running timer without reporting, requests a disconnect and drops the
	 * map entry. Closing is left to onConnectionStateChange.
	 */
	public void disconnectDevice(String deviceAddress) {
		LogHelper.logError(TAG,"BLE Disconnect in progress..");

		if (!gattByAddress.isEmpty() && gattByAddress.containsKey(deviceAddress)) {
			if (openCharacteristic != null && authCharacteristic != null) {
				setNotification(openCharacteristic, false);
				setNotification(authCharacteristic, false);
			}
			BluetoothGatt gatt = gattByAddress.get(deviceAddress);
			if (gatt != null) {
				LogHelper.logError(TAG, "Stopping timer if any..");
				cancelConnectionTimer(false, gatt.getDevice());
				LogHelper.logError(TAG, "BLE Disconnected");
				gatt.disconnect();
			} else {
				LogHelper.logError(TAG, "Disconnect may not be complete.Gatt turned out null");
			}
			gattByAddress.remove(deviceAddress);
		}
	}

	@SuppressLint("InvalidWakeLockTag")
	public boolean initialize() {
		connectionResult = null;
		connectionTimer = null;
		animating = false;
		writing = false;
		connectionStatus = ConnectionStatus.INITIALIZED;
		if (isBluetoothLeSupported() == false) {
			LogHelper.logInfo(TAG, "Bluetooth LE not supported on this device.");
			return false;
		}
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				LogHelper.logInfo(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			LogHelper.logInfo(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		if(!bluetoothAdapter.isEnabled()) { // get the BT status
			LogHelper.logInfo(TAG, "Bluetooth is disabled.");
			return false;
		}

		scannedDevices = new ArrayList<>();
		PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Entrust SC SDK");
		// Created only once, so startScan and stopScan always receive the same callback instance.
		if (scanCallback == null) scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				// Only all-match results for LE or dual-mode devices are kept; classic-only
				// devices are skipped.
				if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
					BluetoothDevice device = result.getDevice();
					LogHelper.logError(TAG, "onScanResult: Scanned peripheral device: {} with address: {} with type: {}", device.getName(),
							device.getAddress().substring(0, 11), device.getType());
					if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
						addScannedDevice(device);
					}
				}
			}
		};

		return true;
	}

	/**
	 * Uses its own manager lookup, so it works before initialize has stored one.
	 */
	public boolean isBluetoothLeSupported() {
		BluetoothManager localBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (localBluetoothManager == null)
			return false;
		if (localBluetoothManager.getAdapter() == null) {
			return false;
		}
		return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	private ScanCallback scanCallback;

	/**
	 * Counts consecutive status-133 disconnects; reset on any other terminal disconnect.
	 */
	private int retryCount = 0;

	/**
	 * Starts a low-latency scan filtered to the reader service and stops it after 5000 ms. new
	 * Handler() uses the caller's looper, so the calling thread must have one. If a scan is marked
	 * running or initialization fails, the list is cleared and listeners are told the scan
	 * stopped.
	 */
	public void startLeScan() {
		LogHelper.logError(TAG, "BLE Scanning started..");
		if (!scanning && initialize()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopLeScan();
				}
			}, 5000L);
			bluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(), new ScanSettings.Builder().setScanMode
					(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
			scanning = true;
		} else {
			scanning = false;
			scannedDevices = new ArrayList<>();
			notifyScannedPeripheral(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
		}
	}

	/**
	 * One filter on the reader service UUID, so only peripherals advertising it reach
	 * scanCallback.
	 */
	private static List<ScanFilter> buildScanFilters() {
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		ScanFilter.Builder builder = new ScanFilter.Builder();
		builder.setServiceUuid(ParcelUuid.fromString(GattUuidLookup.READER_SERVICE_UUID));
		scanFilters.add(builder.build());
		return scanFilters;
	}

	/**
	 * Any Throwable from stopping, such as a missing adapter or scanner, is ignored and listeners
	 * are still told. Because the scheduled stop from startLeScan still fires, an earlier manual
	 * stop can make SCAN_STOPPED arrive twice.
	 */
	public void stopLeScan() {
		try {
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		} catch (Throwable t) {
			// ignore;
		}
		scanning = false;
		scannedDevices = new ArrayList<>();
		notifyScannedPeripheral(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
	}

	public void clearListeners() {
		listeners.clear();
	}

	private List<BluetoothGattService> getGattServices() {
		if (gatt == null)
			return null;
		return gatt.getServices();
	}

	/**
	 * Applied to incoming command bodies; unchanged until a type 1 message sets encrypted.
	 */
	private byte[] encryptIfNeeded(byte[] databytes) throws EntBTSessionException {
		if (encrypted) {
			return session.encryptData(databytes);
		} else {
			return databytes;
		}
	}


	// <editor-fold desc="Private methods">
		private void startConnectionTimer(BluetoothDevice device) {
		// The task creates the CountDownTimer when the post runs, so connectionTimer stays null
		// until then.
		new Handler(Looper.getMainLooper())
				.post(new ConnectionTimeoutTask(this, device));
	}

	/**
	 * CONNECTED gives the auto or plain established detail by autoConnect. DISCONNECTED with
	 * status 0 gives DEVICE_CONNECTION_LOST; otherwise it gives DEVICE_OUT_OF_RANGE with
	 * autoConnect or DEVICE_NOT_REACHABLE without. Example: status 133, autoConnect false gives
	 * DEVICE_NOT_REACHABLE. Other states return null.
	 */
	private BluetoothConnectionDetail getConnectionDetail(BluetoothConnectionStatus connectionStatus, int status) {
		BluetoothConnectionDetail connectionDetail = null;
		switch (connectionStatus) {
		case CONNECTED:
			connectionDetail = autoConnect ? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED
					: BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED;
			break;
		case DISCONNECTED:
			connectionDetail = status == BluetoothGatt.GATT_SUCCESS ? BluetoothConnectionDetail.DEVICE_CONNECTION_LOST
					: autoConnect ? BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE : BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
			break;
		default:
			break;
		}
		return connectionDetail;
	}

	/**
	 * Prefers write-without-response when the characteristic supports it, which means the write
	 * callback does not wait for a peer acknowledgement.
	 */
	private int getWriteType(BluetoothGattCharacteristic c) {
		final int properties = c.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		} else
			return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	}

	/**
	 * Changes local notification state and, when enabling ff01 or ff00, writes
	 * ENABLE_INDICATION_VALUE to the client config descriptor on the main looper. For ff00 it also
	 * requests a read if the peer is not bonded. Disabling makes no descriptor write.
	 */
	private void setNotification(final BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || gatt == null) {
			LogHelper.logError(TAG, "BluetoothAdapter not initialized");
			return;
		}
		boolean notificationResult = gatt.setCharacteristicNotification(characteristic, enabled);
		LogHelper.logError(TAG, "Subscribed: {} for {} properties: {} returned: {}", enabled, characteristic.getUuid(), characteristic.getProperties(),
				notificationResult);

		if (enabled) {

			if (notifyCharacteristicUuid.equals(characteristic.getUuid())) {
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuidLookup.CLIENT_CONFIG_DESCRIPTOR_UUID));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						boolean descriptorWriteResult = gatt.writeDescriptor(descriptor);
						LogHelper.logError(TAG, "Open characteristic Descriptor: {} write result: {}", descriptor.getUuid().toString(),
								descriptorWriteResult);
					}
				}, 0);
			}
			else if (authCharacteristicUuid.equals(characteristic.getUuid())) {
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuidLookup.CLIENT_CONFIG_DESCRIPTOR_UUID));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						boolean descriptorWriteResult = gatt.writeDescriptor(descriptor);
						LogHelper.logError(TAG, "Auth characteristic Descriptor: {} write result: {}", descriptor.getUuid().toString(),
								descriptorWriteResult);
						Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
						// The read is requested only for peers missing from the bonded set; its
						// result is only logged in onCharacteristicRead.
						if (!bondedDevices.contains(gatt.getDevice())) {
							readCharacteristic(characteristic);
						}
					}
				}, 0);
			}
		}
	}
	/**
	 * refresh is a hidden BluetoothGatt method reached by reflection. If it is absent or fails,
	 * the error is logged and the connection proceeds.
	 */
	private void refreshGattCache(BluetoothGatt gatt) {
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				localMethod.invoke(localBluetoothGatt);
			}
		} catch (Exception localException) {
			LogHelper.logInfo(TAG, "An exception occured while refreshing device");
		}
	}

	/**
	 * Both are set during discovery and are not reset by initialize, so they carry over until the
	 * next discovery replaces them.
	 */
	private BluetoothGattCharacteristic authCharacteristic;
	private BluetoothGattCharacteristic openCharacteristic;
	/**
	 * INITIALIZED comes from initialize, CONNECTED from onConnected, and DISCONNECTED from a
	 * terminal disconnect.
	 */
	enum ConnectionStatus {
		CONNECTED, DISCONNECTED, INITIALIZED
	};
	/**
	 * Package-visible so ConnectionTimeoutTimer can read it.
	 */
	ConnectionStatus connectionStatus;
	/**
	 * Passes a null device with scan-stop events.
	 */
	private void notifyScannedPeripheral(final NamedBluetoothDevice namedDevice, BluetoothConnectionDetail detail) {
		if (listeners != null && listeners.size() != 0) {
			for (BluetoothLEListener listener : listeners) {
				listener.scannedPeripheral(detail, namedDevice);
			}
		} else {
			LogHelper.logError(TAG, "No listeners found,exiting notification..");
		}
	}
	/**
	 * Package-visible so ConnectionTimeoutTask and ConnectionTimeoutTimer can set and clear it;
	 * null means no attempt is being timed.
	 */
	CountDownTimer connectionTimer;
	/**
	 * Acts only on the first of types 2 to 4 per connection. It cancels the timer without
	 * reporting, then sends REFRESH_STATUS followed by the established detail; the latter wakes
	 * connect().
	 */
	private void onConnected(final NamedBluetoothDevice namedDevice) {
		if (connectionStatus != ConnectionStatus.CONNECTED) {
			connectionStatus = ConnectionStatus.CONNECTED;
			cancelConnectionTimer(false, null);
			BluetoothConnectionStatus connectionStatus = BluetoothConnectionStatus.CONNECTED;
			notifyListeners(connectionStatus, BluetoothConnectionDetail.REFRESH_STATUS, namedDevice, 0);
			lastAnimationTime = Long.MAX_VALUE - 2000L;
			BluetoothConnectionDetail connectionDetail = getConnectionDetail(connectionStatus, 0);
			notifyListeners(connectionStatus, connectionDetail, namedDevice, 0);
		}
	}
	/**
	 * Disconnects and established details wake connect(). Every call also goes to each listener,
	 * and the result rebuilt per listener leaves connectionResult holding the last one sent.
	 */
	private void notifyListeners(BluetoothConnectionStatus connectionStatus, BluetoothConnectionDetail connectionDetail,
            final NamedBluetoothDevice namedDevice, int status) {
		if (connectionStatus == BluetoothConnectionStatus.DISCONNECTED
				|| connectionDetail == BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED
				|| connectionDetail == BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED) {
			LogHelper.logError(TAG, "Notify waiting thread with status: {} and detail: {}", connectionStatus, connectionDetail);
			notifyWaitingThread(connectionStatus, connectionDetail, status, namedDevice);
		}
		if (listeners == null || listeners.size() == 0) {
			LogHelper.logError(TAG, "No listeners found, exiting notification..");
		} else {
			for (BluetoothLEListener listener : listeners) {
				BluetoothLEConnectionResult connectionResult = buildConnectionResult(connectionStatus, connectionDetail, status, namedDevice);
				listener.onConnectionChanged(connectionResult);
			}
		}
	}
	// </editor-fold>


	private ArrayList<Byte> receiveBuffer;
	/**
	 * Count of bytes collected toward expectedLength for the message in receiveBuffer.
	 */
	private int receivedLength;
	private int expectedLength;
	/**
	 * Number of chunks in the current send; writeIndex is the next one to write.
	 */
	private Integer chunkCount = 0;
	private int writeIndex = 0;
	private byte[][] chunks = null;
	/**
	 * Static, so an MTU-derived value persists across connections. 20 equals mtu - 3 for the
	 * default 23-byte ATT MTU.
	 */
	private static Integer chunkSize = 20;

	private EntBTSessionOptions sessionOptions;
	/**
	 * Built by loadBlePublicKey after the name exchange; key hashing, session-key encryption and
	 * response encryption all go through it.
	 */
	private BtSessionCrypto session = null;
	/**
	 * Cleared by loadBlePublicKey and set after the first type 1 message.
	 */
	private boolean encrypted = false;
	/**
	 * Created by initialize; held only while a type 5 command is forwarded.
	 */
	private PowerManager.WakeLock wakeLock;
	private static BluetoothLEService instance;
	/**
	 * Sent as the response body when transceive throws.
	 */
	private final byte[] probeBytes = new byte[] { 100, 36 };
}
