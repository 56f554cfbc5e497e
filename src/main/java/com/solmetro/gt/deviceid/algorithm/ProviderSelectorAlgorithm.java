package com.solmetro.gt.deviceid.algorithm;

import android.content.pm.ResolveInfo;

import com.solmetro.gt.deviceid.provider.GTDeviceIDProviderService;
import com.solmetro.gt.utils.PackageManagerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed GD apps (those answering the ICC command action) as candidates that may
 * provide the device ID through their GTDeviceIDProviderService.
 */
public class ProviderSelectorAlgorithm {
	public List<ProviderObject> getPotentialProviders() {
		List<ProviderObject> providers = new ArrayList<ProviderObject>();
		List<String> seen = new ArrayList<String>();
		for (ResolveInfo info : PackageManagerUtils.getInstalledGDApplicationsSupportingServiceICC()) {
			String packageName = info.serviceInfo.packageName;
			if (!seen.contains(packageName)) {
				seen.add(packageName);
				providers.add(new ProviderObject(packageName, GTDeviceIDProviderService.class.getName()));
			}
		}
		return providers;
	}
}
