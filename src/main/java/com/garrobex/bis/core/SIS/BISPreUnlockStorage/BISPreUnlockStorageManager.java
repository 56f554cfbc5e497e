/*
 * Keeps a key-value map of pre-unlock settings plus two crash-string arrays in memory, and saves
 * the map to a file through native read, exists, write and delete methods. loadFromFile rebuilds
 * the map and both crash arrays from the file's JSON. Each public mutator that changes state
 * serializes the whole map to a JSON string at call time and hands that snapshot to scheduleWrite.
 * scheduleWrite queues the snapshot on one background thread. Every public accessor and mutator
 * except hasKey first asks GdUtils.isKeyBlocked and returns a default or does nothing when the key
 * is blocked.
 */
package com.garrobex.bis.core.SIS.BISPreUnlockStorage;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.init.Initializer;
import com.solmetro.gd.support.GdUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BISPreUnlockStorageManager class handles management of BIS preunlock storage map &
 * scheduling file writes that are only operations used to write to preunlock storage file.
 * File writes are run one after another on a single-thread executor.
 */
public class BISPreUnlockStorageManager {

    /**
     * private instance of storage map
     */
    private ConcurrentHashMap<String, Object> storageMap;

    /**
     * Crash arrays kept separately from the storage map
     */
    private JSONArray crashArray;

    /**
     * Held apart from storageMap: loadFromFile fills it from the file, but no method here saves
     * it, and pruneStorage leaves it unchanged.
     */
    private JSONArray nativeCrashArray;

    /**
     * Allow-list for pruneStorage: only these keys survive a prune, so "crashArray" is dropped
     * from the map by a prune.
     */
    private static final String[] preUnlockKeys = {
            "AnalyticsEntitlementStatus",
            "BISEntitlementStatus",
            "isLocationPermissionGranted",
            "isNeverAskAgainSelected",
            "BISConsentStatus",
            "isLocationDenyOptionSelectedExplicitLy"
    };

    /**
     * Executor service
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Method to handle the scheduling of writes to the preunlock storage file.
     *
     * @param content json string to be written to file
     */
    private void scheduleWrite(final String content) {
        // Re-creates the executor if it was shut down, so a write scheduled afterwards still runs
        // instead of being rejected.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // A single worker thread runs writes in the order they were scheduled, so the file ends up
        // with the most recently scheduled snapshot.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                writeContentToPreUnlockStorage(content);
            }
        });
    }

    public native boolean writeContentToPreUnlockStorage(String content);

    /**
     * Starts with an empty map and empty crash arrays, so getters return their defaults until
     * loadFromFile or a put adds data.
     */
    public BISPreUnlockStorageManager() {
        storageMap = new ConcurrentHashMap();
        crashArray = new JSONArray();
        nativeCrashArray = new JSONArray();
    }

    /**
     * Recursively turns a JSONObject into a ConcurrentHashMap, with nested arrays becoming
     * ArrayLists and nested objects becoming maps. So after a load, the map's "crashArray" entry
     * is an ArrayList, while the crashArray field holds the JSONArray.
     */
    private static ConcurrentHashMap toMap(JSONObject object) throws JSONException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    private static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0, count = array.length(); i < count; i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Initializes the library first if GdUtils reports it is needed. If the file is missing, the
     * current state stays as it is. A JSON parse failure is only logged, and it leaves the
     * previous map in place.
     */
    public final void loadFromFile() {
        if (GdUtils.needsInitialization()) {
            Initializer.initialize();
        }
        if (checkIfPreUnlockFileExist()) {

            String fileContent = readPreUnlockStorageFileContent();
            try {
                JSONObject preUnlockStorage = new JSONObject(fileContent);
                storageMap = (ConcurrentHashMap<String, Object>) toMap(preUnlockStorage);

                // A crash array is replaced only when its key is present, so a file without it
                // keeps the array already in memory.
                if (preUnlockStorage.has("crashArray")) {
                    crashArray = preUnlockStorage.getJSONArray("crashArray");
                }

                if (preUnlockStorage.has("nativeCrashArray")) {
                    nativeCrashArray = preUnlockStorage.getJSONArray("nativeCrashArray");
                }

            } catch (JSONException e) {
                AnalyticsLogger.logVerbose("BISPreUnlockStorageManager", "Unable to initialize Pre unlock Storage: " + e.getLocalizedMessage());
            }

        }

    }

    /**
     * Rebuilds the map with only the allow-listed keys. For example, {BISConsentStatus=1,
     * crashArray=[...], foo=true} becomes {BISConsentStatus=1}. It also empties crashArray and
     * writes the result. An empty or null map returns early with no write.
     */
    public final void pruneStorage() {
        if (storageMap == null || storageMap.isEmpty()) {
            return;
        }

        Iterator keysItr = storageMap.keySet().iterator();
        List<String> pruneKeys = Arrays.asList(preUnlockKeys);
        ConcurrentHashMap<String, Object> modifiedMap = new ConcurrentHashMap();

        String key;
        while (keysItr.hasNext()) {
            key = (String) keysItr.next();
            if (pruneKeys.contains(key)) {
                modifiedMap.put(key, storageMap.get(key));
            }
        }

        storageMap = modifiedMap;

        crashArray = new JSONArray();

        scheduleWrite(new JSONObject(storageMap).toString());
    }

    /**
     * Converts the named crash array into a queue, with index 0 (the oldest crash) at the head. It
     * returns null when the key is blocked, the key is neither crash key, the array is empty, or
     * reading an element throws.
     */
    public final ArrayDeque<String> getCrashQueue(String key) {
        if (GdUtils.isKeyBlocked(key)) {
            return null;
        }

        JSONArray array = null;
        if ("crashArray".equals(key)) {
            array = crashArray;
        } else if ("nativeCrashArray".equals(key)) {
            array = nativeCrashArray;
        }

        if (array != null && array.length() > 0) {
            ArrayDeque<String> queue = new ArrayDeque<>();
            try {
                for (int i = 0, count = array.length(); i < count; i++) {
                    queue.add(array.getString(i));
                }
                return queue;
            } catch (JSONException e) {
                AnalyticsLogger.logVerbose("BISPreUnlockStorageManager", "Unable to get crash array queue: " + e.getLocalizedMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes the key and writes the remaining map. If the map is already empty, it returns before
     * anything else, so crashArray is not reset in that case.
     */
    public final void removeKey(String key) {
        if (GdUtils.isKeyBlocked(key)) {
            return;
        }

        if (storageMap == null || storageMap.isEmpty()) {
            return;
        }

        if (storageMap.containsKey(key)) {
            storageMap.remove(key);
        }

        // The snapshot is taken before crashArray is reset. The reset only clears the in-memory
        // array that addCrash appends to.
        String jsonString = new JSONObject(storageMap).toString();

        if ("crashArray".equals(key)) {
            crashArray = new JSONArray();
        }

        scheduleWrite(jsonString);
    }


    /**
     * Unlike the other accessors, hasKey skips the blocked-key check.
     */
    public final boolean hasKey(String key) {
        return storageMap != null && storageMap.containsKey(key);
    }

    public final int getConsentStatus() {
        boolean blockedKey = GdUtils.isKeyBlocked("BISConsentStatus");

        if (blockedKey) {
            return -1;
        }

        // Returns -1 for a missing key. The stored value must be an Integer, because unboxing a
        // different type throws.
        return storageMap != null && !storageMap.isEmpty() && storageMap.containsKey("BISConsentStatus") ?
                (int) storageMap.get("BISConsentStatus") : -1;

    }

    public final boolean getBoolean(String key) {
        boolean blockedKey = GdUtils.isKeyBlocked(key);

        if (blockedKey) {
            return false;
        }

        // A missing key reads as false. A stored value that is not a Boolean throws on unboxing.
        return storageMap != null && !storageMap.isEmpty() && storageMap.containsKey(key) ?
                (boolean) storageMap.get(key) : false;
    }

    /**
     * Appends the crash and keeps at most five. For example, a sixth put makes the length 6, so
     * index 0 is removed, leaving the five newest. It then stores the array under "crashArray" and
     * writes the map.
     */
    public final void addCrash(String crashString) {
        if (GdUtils.isKeyBlocked("crashArray")) {
            return;
        }

        if (crashArray != null) {
            crashArray.put(crashString);
            //maintain max crash array limit of 5 & remove oldest crash string
            if (crashArray.length() > 5) {
                crashArray.remove(0);
            }

            storageMap.put("crashArray", crashArray);

            String jsonContent = new JSONObject(storageMap).toString();

            scheduleWrite(jsonContent);
        }
    }


    public final void putBoolean(String key, boolean value) {
        boolean blockedKey = GdUtils.isKeyBlocked(key);

        if (blockedKey) {
            return;
        }

        if (storageMap == null) {
            return;
        }

        // Skips the write when the value is unchanged. This comparison also requires that any
        // existing value be a Boolean.
        if (hasKey(key) && ((boolean) storageMap.get(key) == value)) {
            return; //because current value in storage map is same as incoming value, scheduling a write is redundant
        }

        storageMap.put(key, value);

        scheduleWrite(new JSONObject(storageMap).toString());
    }


    public final void putConsentStatus(int status) {
        boolean blockedKey = GdUtils.isKeyBlocked("BISConsentStatus");

        if (blockedKey) {
            return;
        }

        // An unchanged status schedules no write. Unlike putBoolean, there is no null check on
        // storageMap here.
        if (hasKey("BISConsentStatus") && (status == (int) storageMap.get("BISConsentStatus"))) {
            return; //current consent status & new consent status is same, no need to schedule a file write
        }

        storageMap.put("BISConsentStatus", status);

        scheduleWrite(new JSONObject(storageMap).toString());

    }


    public native String readPreUnlockStorageFileContent();

    public native boolean checkIfPreUnlockFileExist();

    public native void deletePreUnlockStorageFile();

}
