package com.solmetro.gt.utils;

import com.solmetro.gt.icc.IccVersion;

/**
 * What is known about an ICC peer app: whether it is installed, its package, the activity or ICC
 * service that receives its messages, the service's ICC version, and the ID it was asked for by.
 */
public class IccAppInfo {
	private final boolean mInstalled;
	private final String mPackageName;
	private String mActivityName;
	private final String mServiceName;
	private final IccVersion mServiceVersion;
	private final String mCatalogueNativeID;

	public IccAppInfo(boolean installed, String packageName, String activityName, String serviceName,
			IccVersion serviceVersion, String catalogueNativeID) {
		mInstalled = installed;
		mPackageName = packageName;
		mActivityName = activityName;
		mServiceName = serviceName;
		mServiceVersion = serviceVersion;
		mCatalogueNativeID = catalogueNativeID;
	}

	public boolean isAppInstalled() {
		return mInstalled;
	}

	public String getPackageName() {
		return mPackageName;
	}

	/** Connections are kept per package, so the package is the app's name in ICC. */
	public String getApplicationName() {
		return mPackageName;
	}

	public String getActivityName() {
		return mActivityName;
	}

	public void setActivityName(String activityName) {
		mActivityName = activityName;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public IccVersion getServiceVersion() {
		return mServiceVersion;
	}

	public String getCatalogueNativeID() {
		return mCatalogueNativeID;
	}
}
