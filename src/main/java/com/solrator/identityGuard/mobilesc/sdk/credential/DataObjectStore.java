/*
 * Keeps byte arrays in memory under random hex handles and writes them to, or reads them from, a
 * JSON object whose dataItems array holds handle and data pairs. Each method that changes the
 * entries clears the cached JSON, so toJson rebuilds it on its next call.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

public class DataObjectStore {

	private SecureRandom random = new SecureRandom();
	private Map<String, byte[]> data = new HashMap<String, byte[]>();
	private String cachedJson = null;

	/**
	 * Draws 8 random bytes and renders them with SCUtils.asHex; store repeats this until the
	 * handle is unused.
	 */
	private String randomHandle() {
		byte[] bytes = new byte[8];
		this.random.nextBytes(bytes);
		return SCUtils.asHex(bytes);
	}

	public synchronized String toJson() {
		if (this.cachedJson != null) {
			return this.cachedJson;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (final String handle : this.data.keySet()) {
				final byte[] bytes = this.data.get(handle);
				final JSONObject obj = new JSONObject();
				obj.put("handle", handle);
				obj.put("data", SCUtils.asHex(bytes));
				array.put(obj);
			}
			jsonObject.put("dataItems", array);
		} catch (Exception e) {
			LogHelper.logWarn("DataManager", "Failure while converting DataManager to JSON. Error: {}", e.getMessage());
		}
		this.cachedJson = jsonObject.toString();
		return this.cachedJson;
	}

	public synchronized String store(byte[] input) {
		this.cachedJson = null;
		String handle;
		do {
			handle = randomHandle();
		} while (this.data.containsKey(handle));

		// The caller's array is stored by reference, so later changes to it show up in getData.
		this.data.put(handle, input);
		return handle;
	}

	/**
	 * Merges into the current entries without clearing them; a handle already present is
	 * overwritten.
	 */
	public void loadFromJson(JSONObject json) {
		this.cachedJson = null;
		Object dataItems = json.opt("dataItems");
		if (dataItems instanceof JSONArray) {
			JSONArray dataArray = (JSONArray) dataItems;
			for (int i = 0; i < dataArray.length(); i++) {
				Object opt = dataArray.opt(i);
				if (opt instanceof JSONObject) {
					JSONObject obj = (JSONObject) opt;
					String handle = (String) obj.opt("handle");
					String dataHex = (String) obj.opt("data");
					try {
						final byte[] bytes = SCUtils.fromHex(dataHex);
						this.data.put(handle, bytes);
					} catch (Exception e) {
						LogHelper.logWarn("DataManager", "Failed to load data item with handle: {}", handle);
					}
				}
			}
		}
	}

	public byte[] getData(String dataHandle) {
		return this.data.get(dataHandle);
	}

	public boolean remove(String dataHandle) {
		this.cachedJson = null;
		this.data.remove(dataHandle);
		// Returns true whether or not the handle was present.
		return true;
	}
}
