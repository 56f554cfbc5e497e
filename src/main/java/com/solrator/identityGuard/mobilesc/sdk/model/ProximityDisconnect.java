package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Object used to map a device name to an rssi value for proximity disconnect
 */
public class ProximityDisconnect implements Serializable {

    String name;
    int rssi;

    /**
     * No range check is made on rssi; the value is stored as given.
     */
    public ProximityDisconnect(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    /**
     * Both "name" and "rssi" are required; a missing key throws JSONException.
     */
    public ProximityDisconnect(JSONObject json) throws JSONException {
        name = json.getString("name");
        rssi = json.getInt("rssi");
    }


    /**
     * Constructs a set of ProximityDisconnect objects from a JsonArray.
     *
     * @param namedDeviceJsonArray - The JSON array to decode
     * @return A set of ProximityDisconnect objects
     */
    public static Set<ProximityDisconnect> fromJsonArray(final JSONArray namedDeviceJsonArray) {
        // A null array yields an empty set; bad entries are logged and skipped.
        if(namedDeviceJsonArray == null)
            return new HashSet<ProximityDisconnect>();

        final int jsonArrayLength = namedDeviceJsonArray.length();
        // Entries equal in both name and rssi collapse to one. The same name with a different
        // rssi, for example ("A", -70) and ("A", -80), stays as two entries.
        final Set<ProximityDisconnect> namedDevices = new HashSet<ProximityDisconnect>(jsonArrayLength);
        for(int i = 0; i < jsonArrayLength; i++) {
            try {
                namedDevices.add(new ProximityDisconnect(namedDeviceJsonArray.getJSONObject(i)));
            } catch(Exception e) {
                LogHelper.logWarn("ProximityDisconnect", "Unable to decode Proximity Disconnect JSON Array: {}", e.toString());
            }
        }
        return namedDevices;

    }

    /**
     * Converts a set of ProximityDisconnect objects to a JsonArray
     *
     * @param keyValues - The entries to convert to a JsonArray
     * @return A Json array created from the entries
     */
    public static JSONArray toJsonArray(final Set<ProximityDisconnect> keyValues) {
        final JSONArray jsonArray = new JSONArray();
        if(keyValues != null) {
            for(ProximityDisconnect namedDevice: keyValues) {
                try {
                    // An entry that fails to encode is logged and left out of the array.
                    jsonArray.put(namedDevice.toJson());
                } catch(Exception e) {
                    LogHelper.logWarn("ProximityDisconnect", "Unable to encode Proximity Disconnect JSON Array: {}", e.toString());
                }
            }
        }
        return jsonArray;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("rssi", rssi);
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain ProximityDisconnect.
        if(o == null || getClass() != o.getClass()) return false;

        ProximityDisconnect that = (ProximityDisconnect) o;

        if(rssi != that.rssi) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    /**
     * Must stay consistent with equals, since these objects are kept in HashSets.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + rssi;
        return result;
    }
}
