package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import belvivex.BelviVexSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Dual DAR settings held in the string map. The timeout and the package list both have defaults
 * when absent.
 */
public class BelviVexProfile extends Profile {
	// Key values for Dual DAR
	public static final String DUAL_DAR_DE_RESTRICTION = "BelviVexDeRestriction";
	public static final String DUAL_DAR_TIMEOUT = "BelviVexTimeout";
	public static final String DUAL_DAR_NON_BLOCKABLE_APPS_LIST = "BelviVexNonBlockableAppsList";

	/**
	 * Construct a BelviVexProfile object with the given name
	 * @param name - The user friendly name of the profile
	 */
	public BelviVexProfile(String name) {
		super(name, DbEnum.DUAL_DAR);
	}

	/**
	 * @param id - the unique profile ID in the database table
	 * @param name - The user friendly profile name
	 * @param signature - the BES profile signature
	 * @param parameters - a lookup table of key value pairs where all profile parameters are held
	 */
	public BelviVexProfile(int id, String name, String signature, Map<String, String> parameters) {
		this(name);
		super.id = id;
		super.signature = signature;
		super.parameters = parameters;
	}

	public boolean getBelviVexDeRestriction() {
		String boolString = parameters.get(DUAL_DAR_DE_RESTRICTION);
		return boolString != null && Boolean.parseBoolean(boolString);
	}

	public long getBelviVexTimeout() {
		String longString = parameters.get(DUAL_DAR_TIMEOUT);
		// Null or empty falls back to BelviVexSettings.defaultTimeout. Any other non-numeric text
		// throws NumberFormatException.
		return TextUtils.isEmpty(longString) ? BelviVexSettings.defaultTimeout : Long.parseLong(longString);
	}

	public List<String> getWhitelistedPackages() {
		String csvPackages = parameters.get(DUAL_DAR_NON_BLOCKABLE_APPS_LIST);
		// Never returns null. Blank or absent gives a new, modifiable empty list, while a stored
		// list comes back fixed-size.
		if (csvPackages != null && csvPackages.trim().length() > 0) {
			return Arrays.asList(csvPackages.split(",")); // Separate each package name into a list
		}
		return new ArrayList<>();
	}

	public void setBelviVexTimeout(long timeout) {
		parameters.put(DUAL_DAR_TIMEOUT, String.valueOf(timeout));
	}

	public void setWhitelistedPackages(List<String> packages) {
		String packageVals = "";
		if (packages != null && packages.size() > 0) {
			packageVals = TextUtils.join(",", packages);
		}
		// A null or empty list stores "", which getWhitelistedPackages reads back as an empty
		// list.
		parameters.put(DUAL_DAR_NON_BLOCKABLE_APPS_LIST, packageVals);
	}
}
