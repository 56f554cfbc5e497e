package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Object used to map the Identity Serial to the Pin
 */
public class IdentityPinMap implements Serializable {

    String serial;
    String pin;

    public IdentityPinMap(String serial, String pin) {
        this.serial = serial;
        this.pin = pin;
    }

    /**
     * Both keys are required; a missing "serial" or "pin" throws JSONException.
     */
    public IdentityPinMap(JSONObject json) throws JSONException {
        serial = json.getString("serial");
        pin = json.getString("pin");
    }


    /**
     * Constructs a set of IdentityPinMap objects from a JsonArray.
     *
     * @param namedDeviceJsonArray - The JSON array to decode
     * @return A set of IdentityPinMap objects
     */
    public static Set<IdentityPinMap> fromJsonArray(final JSONArray namedDeviceJsonArray) {
        // A null array yields an empty, modifiable set rather than null.
        if(namedDeviceJsonArray == null)
            return new HashSet<IdentityPinMap>();

        final int jsonArrayLength = namedDeviceJsonArray.length();
        // This class keeps Object's equals and hashCode, so entries that share a serial are all
        // kept.
        final Set<IdentityPinMap> namedDevices = new HashSet<IdentityPinMap>(jsonArrayLength);
        for(int i = 0; i < jsonArrayLength; i++) {
            // A malformed entry is logged and skipped so the rest still load.
            try {
                namedDevices.add(new IdentityPinMap(namedDeviceJsonArray.getJSONObject(i)));
            } catch(Exception e) {
                LogHelper.logWarn("IdentityPinMap", "Unable to encode identity pin mapping JSON Array: {}", e.toString());
            }
        }
        return namedDevices;

    }

    /**
     * Converts a set of IdentityPinMap objects to a JsonArray
     *
     * @param keyValues - The entries to convert to a JsonArray
     * @return A Json array created from the entries
     */
    public static JSONArray toJsonArray(final Set<IdentityPinMap> keyValues) {
        final JSONArray jsonArray = new JSONArray();
        if(keyValues != null) {
            for(IdentityPinMap namedDevice: keyValues) {
                // An entry that fails to encode is logged and left out of the array.
                try {
                    jsonArray.put(namedDevice.toJson());
                } catch(Exception e) {
                    LogHelper.logWarn("IdentityPinMap", "Unable to encode identity pin mapping JSON Array: {}", e.toString());
                }
            }
        }
        return jsonArray;
    }

    /**
     * Keys must match those read by the JSON constructor.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("serial", serial);
        jsonObject.put("pin", pin);
        return jsonObject;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }


    public String getSerial() {
        return serial;
    }
}
