/*
 * Maps GATT UUID strings to readable names through a static table filled when the class loads;
 * lookupName returns the stored name, or the caller's fallback on a miss.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import java.util.HashMap;

/**
 * A simple lookup table mapping UUID strings to readable names
 */
public class GattUuidLookup
{
    /**
     * Lookups are exact and case-sensitive: the reader service key is upper case and the other two
     * keys are lower case.
     */
    static private HashMap<String, String> uuidNames = new HashMap<String, String>();
    static String READER_SERVICE_UUID = "F56A99D9-C330-416C-98BF-9F5E05EDCD7C";
    /**
     * This UUID is not in the table, so lookupName returns the default for it.
     */
    static String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB";

    static
    {
        uuidNames.put(READER_SERVICE_UUID, "Entrust BT Reader");
        uuidNames.put("0000ff00-0000-1000-8000-00805f9b34fb", "BT_SERVICE_AUTH_CHARACTERISTIC_UUID");
        uuidNames.put("0000ff01-0000-1000-8000-00805f9b34fb", "BT_SERVICE_OPEN_CHARACTERISTIC_UUID");
    }

    static public String lookupName(String uuid, String defaultName) {
        String name = GattUuidLookup.uuidNames.get(uuid);
        if (name != null) {
            return name;
        }
        return defaultName;
    }
}
