/*
 * Wraps an Android Bluetooth device with a name, address and type, and turns lists of them into
 * JSON arrays and back for storage. JSON and Java serialization both keep only the name, address
 * and type. The device and any open socket are lost, so decoded instances hold no device. Equality
 * and hashing use only the device. A socket handed to setCurrentConnection is closed and cleared
 * by cancelConnection, and both methods are synchronized on the instance.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Object used to represent and encode / decode a connected bluetooth endpoint
 */
public class NamedBluetoothDevice implements Serializable {
    private transient BluetoothDevice device;
    private transient BluetoothSocket currentConnection;
    private String name;
    private String address;
    private int deviceType;

    /**
     * Constructor
     *
     * @param d - The endpoint device from the Android bluetooth API
     * @param name - A friendly name
     * @param address - The bluetooth address
     * @param type - The bluetooth API device type
     */
    public NamedBluetoothDevice(final BluetoothDevice d, final String name, final String address, final int type) {
        this.device = d;
        this.name = name;
        this.address = address;
        // A dual-mode type is stored as classic when ProxySettings reports that the address lacks
        // low energy support; every other type is stored unchanged.
        if(!ProxySettings.supportsLowEnergy(address) && type == BluetoothDevice.DEVICE_TYPE_DUAL)
            deviceType = BluetoothDevice.DEVICE_TYPE_CLASSIC;
        else
            deviceType = type;
    }

    /**
     * Reads the keys that encode() writes; a missing key or a non-integer type throws
     * JSONException, and the device stays null.
     */
    public NamedBluetoothDevice(JSONObject json) throws JSONException {
        name = json.getString("name");
        address = json.getString("address");
        deviceType = json.getInt("type");

    }

    /**
     * Constructs a list of NamedBluetoothDevice objects from a JsonArray.
     *
     * @param namedDeviceJsonArray - The JSON array to decode
     * @return A list of NamedBluetoothDevice objects
     */
    public static List<NamedBluetoothDevice> decode(final JSONArray namedDeviceJsonArray) {
        // A null array gives an empty list; entries that fail to decode are logged and skipped, so
        // the list can be shorter than the array.
        if(namedDeviceJsonArray == null)
            return new ArrayList<NamedBluetoothDevice>();

        final int jsonArrayLength = namedDeviceJsonArray.length();
        final List<NamedBluetoothDevice> namedDevices = new ArrayList<NamedBluetoothDevice>(jsonArrayLength);
        for(int i = 0; i < jsonArrayLength; i++) {
            try {
                namedDevices.add(new NamedBluetoothDevice(namedDeviceJsonArray.getJSONObject(i)));
            } catch(Exception e) {
                LogHelper.logWarn("NamedBluetoothDevice", "Unable to decode Paired Devices JSON Array: {}", e.toString());
            }
        }
        return namedDevices;

    }

    /**
     * Converts a list of NamedBluetoothDevices to a JsonArray
     *
     * @param namedDevices - The devices to convert to a JsonArray
     * @return A Json array created from the namedDevices
     */
    public static JSONArray encode(final List<NamedBluetoothDevice> namedDevices) {
        final JSONArray jsonArray = new JSONArray();
        if(namedDevices != null) {
            // An entry whose encoding throws, including a null element, is logged and left out; a
            // null list gives an empty array.
            for(NamedBluetoothDevice namedDevice: namedDevices) {
                try {
                    jsonArray.put(namedDevice.encode());
                } catch(Exception e) {
                    LogHelper.logWarn("NamedBluetoothDevice", "Unable to encode Paired Devices JSON Array: {}", e.toString());
                }
            }
        }
        return jsonArray;
    }

    public synchronized void cancelConnection() {
        if(currentConnection != null) {
            try {
                // A failure to close is ignored and the reference is cleared either way, so a
                // second call does nothing.
                currentConnection.close();
            } catch(IOException e) {}
            currentConnection = null;
        }
    }

    public JSONObject encode() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("type", deviceType);
        jsonObject.put("address", address);
        return jsonObject;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(!(obj instanceof NamedBluetoothDevice))
            return false;
        NamedBluetoothDevice other = (NamedBluetoothDevice)obj;
        // Name, address and type are not compared, and two instances that both lack a device are
        // equal.
        if(device == null) {
            if(other.device != null)
                return false;
        } else if(!device.equals(other.device))
            return false;
        return true;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Kept in step with equals: the result is 31 when there is no device, otherwise 31 plus
        // the device hash.
        result = prime * result + ((device == null) ? 0 : device.hashCode());
        return result;
    }

    public synchronized void setCurrentConnection( BluetoothSocket currentConnection) {
        this.currentConnection = currentConnection;
    }

    @Override
    public String toString() {
        return getName();
    }
}
