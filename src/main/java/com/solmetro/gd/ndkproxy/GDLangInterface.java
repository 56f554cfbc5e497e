package com.solmetro.gd.ndkproxy;

public class GDLangInterface {

	/**
	 * Look up a localized string through the native layer.
	 * 
	 * @param objidAndKey
	 *            lookup key
	 * @return a string result
	 */
	public synchronized static String lookup(String objidAndKey) {
		return nativeLookup(objidAndKey);
	}

	private native static String nativeLookup(String objidAndKey);
}
