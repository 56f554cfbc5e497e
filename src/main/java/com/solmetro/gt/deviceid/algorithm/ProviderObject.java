package com.solmetro.gt.deviceid.algorithm;

/**
 * An installed app that may hold the device ID, and the service to bind to ask for it.
 */
public class ProviderObject {
	private final String mPackageName;
	private final String mComponentName;

	public ProviderObject(String packageName, String componentName) {
		mPackageName = packageName;
		mComponentName = componentName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getComponentName() {
		return mComponentName;
	}
}
