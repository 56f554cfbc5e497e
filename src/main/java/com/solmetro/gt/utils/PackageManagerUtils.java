package com.solmetro.gt.utils;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Contains helper methods for {@link PackageManager} and similar functionality.
 */
public final class PackageManagerUtils {

	private static final String TAG = PackageManagerUtils.class.getSimpleName();

	/**
	 * Returns true if the installed package matches either the version code or the version name. A
	 * missing package is logged and gives false.
	 */
	private static boolean checkPackageVersion(final String packageName, final int targetVersionCode,
			final String targetVersionName) {
		if (GTBaseContext.getInstance().getApplicationContext() == null) {
			throw new IllegalArgumentException("A valid context must be provided");
		}
		if (packageName == null) {
			throw new IllegalArgumentException("Package name is mandatory");
		}

		final PackageManager manager = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
		try {
			final PackageInfo pinfo = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			// -1 means no version code was given, so only the name can match.
			if (targetVersionCode != -1 && targetVersionCode == pinfo.versionCode) {
				return true;
			}
			// Names are compared ignoring case. Either a code match or a name match is enough.
			if (null != targetVersionName && targetVersionName.equalsIgnoreCase(pinfo.versionName)) {
				return true;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("checkPackageVersion", "Unable to query PackageInfo from pm for package: " + packageName, e);
		}
		return false;
	}

	public static List<ResolveInfo> getInstalledGDApplicationSupportingServiceICC(String packageName) {
		final PackageManager pm = GTBaseContext.getInstance().getApplicationContext().getPackageManager();

		// Initial Intent to get any package which supports gd icc service
		final Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
		// Limits the query to this one package.
		iccIntent.setPackage(packageName);

		// GET_META_DATA fills serviceInfo.metaData, which is what IccProtocol.getIccVersion reads.
		return pm.queryIntentServices(iccIntent, PackageManager.GET_META_DATA);
	}

	public static List<ResolveInfo> getInstalledGDApplicationsSupportingServiceICC() {
		final PackageManager pm = GTBaseContext.getInstance().getApplicationContext().getPackageManager();

		// Initial Intent to get any package which supports gd icc service
		final Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");

		return pm.queryIntentServices(iccIntent, PackageManager.GET_META_DATA);
	}

	/** Returns the activities that handle the ICC command action. */
	public static List<ResolveInfo> getInstalledGdApplications() {
        return GTBaseContext.getInstance().getApplicationContext().getPackageManager()
                .queryIntentActivities(new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"), 0);
    }

	/**
	 * Returns one entry per package, in the order the activities resolve. Each entry is re-read
	 * with GET_META_DATA. If that lookup fails, the entry falls back to the info from the activity
	 * query, which was made with flags 0.
	 */
	public static List<ApplicationInfo> getInstalledGdApplicationsWithMetaData() {
		final PackageManager pm = GTBaseContext.getInstance().getApplicationContext().getPackageManager();

		final List<ResolveInfo> appsWithMatchingIntents = getInstalledGdApplications();
		final List<ApplicationInfo> appInfo = new ArrayList<ApplicationInfo>();

		final Set<String> addedApps = new HashSet<String>();
		for (final ResolveInfo info : appsWithMatchingIntents) {
			ApplicationInfo infoSource = info.activityInfo.applicationInfo;
			final String pkgName = infoSource.packageName;
			try {
				infoSource = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e("getInstalledGdApplicationsWithMetaData",
						"Unable to query ApplicaitonInfo from pm for package: " + pkgName
										+ " Defaulting to ResolvedInfo value", e);
			}
			// A package with several matching activities is kept only once, using its first entry.
			if (addedApps.add(pkgName)) {
				appInfo.add(infoSource);
			}
		}
		return appInfo;
	}

	/**
	 * Checks if an application (package name) given by text is installed and returns information about it.
	 * @param parsedText - at least a package name that is being checked
	 */
	public static IccAppInfo isAppInstalled(final String parsedText) {
		// -1 and null turn the version check off.
		return isAppInstalled(parsedText, -1, null, false);
	}

	/**
	 * Order is: ICC service lookup (unless isReceivingActivityOnly), then activity lookup, then
	 * the optional version check. packageName is passed on as the version name.
	 */
	private static IccAppInfo isAppInstalled(String parsedText, final int version, final String packageName,
			final boolean isReceivingActivityOnly) {

		// Drops the service class name and the one separator character before it, e.g.
		// "com.example.app.com.good.gd.service.GDIccService" becomes "com.example.app".
		if(parsedText.endsWith("com.solmetro.gd.service.GDIccService")) {
			parsedText = parsedText.substring(0, parsedText.indexOf("com.solmetro.gd.service.GDIccService") - 1);
		}

		// This not-installed value is what is returned when nothing matches.
		IccAppInfo callingActivity = new IccAppInfo(false, null, null, null, null, null);
		if(!isReceivingActivityOnly) {
			List<ResolveInfo> installedGDApplicationSupportingServiceICC = PackageManagerUtils.getInstalledGDApplicationSupportingServiceICC(parsedText);

			// If nothing matched and the text names a receiving activity, retry with the package part in front of it.
			if(installedGDApplicationSupportingServiceICC != null && installedGDApplicationSupportingServiceICC.isEmpty() && parsedText.endsWith("IccReceivingActivity")) {
				// Cuts the text at the first "IccReceivingActivity" and drops the separator before
				// it, e.g. "com.example.app.IccReceivingActivity" gives "com.example.app".
				final String parentApplicationPackageName = parsedText.substring(0, parsedText.indexOf("IccReceivingActivity") - 1);

				installedGDApplicationSupportingServiceICC = PackageManagerUtils.getInstalledGDApplicationSupportingServiceICC(parentApplicationPackageName);
				// parsedText is replaced only when the parent package has the service. Otherwise
				// the later activity matching still uses the full text.
				if(installedGDApplicationSupportingServiceICC != null && !installedGDApplicationSupportingServiceICC.isEmpty()) {
					// The parent package hosts the ICC service, so use it from here on.
					parsedText = parentApplicationPackageName;
				}
			}

			// An exact package match always overwrites the result. A
			// "<package>.iccReceivingActivity" match is used only if nothing matched before it.
			if(installedGDApplicationSupportingServiceICC != null) {
				final Iterator<ResolveInfo> iterator = installedGDApplicationSupportingServiceICC.iterator();
				while (iterator.hasNext()) {
					final ResolveInfo info = iterator.next();
					final String packageNameReceivingIntent = info.serviceInfo.packageName;
					IccVersion version2 = IccProtocol.getIccVersion(info.serviceInfo.metaData);
					// Exact package name match.
					if (parsedText.equals(packageNameReceivingIntent)) {
						callingActivity = new IccAppInfo(true, packageNameReceivingIntent, null, "com.solmetro.gd.service.GDIccService", version2, parsedText);
					}
					// If package name is not exactly same and just follows receiving activity format.
					else if (parsedText.startsWith(packageNameReceivingIntent)
							&& parsedText.substring(packageNameReceivingIntent.length()).equalsIgnoreCase(".iccReceivingActivity")
							&& !callingActivity.isAppInstalled()) {
						callingActivity = new IccAppInfo(true, packageNameReceivingIntent, null, "com.solmetro.gd.service.GDIccService", version2, parsedText);
					}
				}
			}
			// A service match returns here, after its own version check.
			if (callingActivity.isAppInstalled()) {
				if ((version != -1 || packageName != null)
						&& !checkPackageVersion(callingActivity.getPackageName(), version, packageName)) {
					return new IccAppInfo(false, null, null, null, null, null);
				}
				return callingActivity;
			}
		}

		// Activities are matched in three ways: "<package>.<activity>", bare package, and bare
		// activity name.
		final List<ResolveInfo> installedApplications = PackageManagerUtils.getInstalledGdApplications();

		if (installedApplications != null) {
			final Iterator<ResolveInfo> iterator = installedApplications.iterator();

			while (iterator.hasNext()) {
				final ResolveInfo info = iterator.next();

				// Skip the ICC proxy activity.
				if (info.activityInfo.name.equalsIgnoreCase("com.solmetro.gt.ndkproxy.icc.IccActivity")) {
					continue;
				}

				// the parsedText var could be a package name followed by the activity name
				if (parsedText.equalsIgnoreCase(info.activityInfo.packageName + "." + info.activityInfo.name)) {
					GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + parsedText + ") TRUE \n");
					callingActivity = new IccAppInfo(
							true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
				}
				// We could also have just a package name
				else if (parsedText.equalsIgnoreCase(info.activityInfo.packageName)) {
					// For a bare package match, the first activity is taken. It is replaced by a
					// later one only while the held one is com.solmetro.gd.GDIccReceivingActivity.
					if (!callingActivity.isAppInstalled()) {
						callingActivity = new IccAppInfo(true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
					// prefer another activity of the package over the generic GD receiving activity
					} else if (callingActivity.isAppInstalled() && callingActivity.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity")) {
						callingActivity = new IccAppInfo(true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
					}
				}
				else if (parsedText.equalsIgnoreCase(info.activityInfo.name)) {
					GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + parsedText + ") TRUE \n");
					// A bare activity-name match never replaces an earlier result.
					if (!callingActivity.isAppInstalled()) {
						callingActivity = new IccAppInfo(
								true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
					}
				}
			}

			// Fallback for "<package>.iccReceivingActivity" (any case) when no activity matched
			// directly. Example: "com.example.app.IccReceivingActivity" looks for activities of
			// "com.example.app".
			if (!callingActivity.isAppInstalled()) {
				final int iccReceivingActivityEndTokenIndex = parsedText.lastIndexOf(".");

				// Text with no dot, or with its only dot at index 0, is treated as malformed. It
				// returns not-installed straight away, with no version check.
				if (iccReceivingActivityEndTokenIndex > 0) {
					final String packageName2 = parsedText.substring(0, iccReceivingActivityEndTokenIndex);
					final String lastToken = parsedText.substring(iccReceivingActivityEndTokenIndex);
					if (lastToken.equalsIgnoreCase(".iccReceivingActivity")) {
						final Iterator<ResolveInfo> iterator2 = installedApplications.iterator();
						while (iterator2.hasNext()) {
							final ResolveInfo info = iterator2.next();

							// Skip the ICC proxy activity.
							if (info.activityInfo.name.equalsIgnoreCase("com.solmetro.gt.ndkproxy.icc.IccActivity")) {
								continue;
							}

							if (packageName2.equalsIgnoreCase(info.activityInfo.packageName)) {
								if (!callingActivity.isAppInstalled()) {
									callingActivity = new IccAppInfo(
											true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
								} else if (callingActivity.isAppInstalled() && callingActivity.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity")) {
									callingActivity = new IccAppInfo(
											true, info.activityInfo.packageName, info.activityInfo.name, null, null, parsedText);
								}
							}
						}
					}
				} else {
					GTLog.DBGPRINTF(12, TAG, "isAppInstalled(" + parsedText + ") IN - badly formatted Activity name");
					return callingActivity;
				}
			}
		}

		// The version check runs only when a code or a name was passed. If it fails, the match is
		// replaced by not-installed.
		final boolean isVersionProvided = (version != -1 || packageName != null);
		if (callingActivity.isAppInstalled() && isVersionProvided) {
			if (!checkPackageVersion(callingActivity.getPackageName(), version, packageName)) {
				callingActivity = new IccAppInfo(false, null, null, null, null, null);
			}
		}
		GTLog.DBGPRINTF(16, TAG, "isAppInstalled(" + parsedText + ") " + callingActivity.isAppInstalled() + "\n");
		return callingActivity;
	}

	/**
	 * Checks if an application (package name) with a given version name is installed and returns information about it.
	 *
	 * @param packageName
	 *            - at least a package name that is being checked.
	 * @param versionName
	 *            - String version name.
	 * @return information about the app; not installed if it is missing or of another version.
	 */
	public static IccAppInfo isAppInstalled(final String packageName, final String versionName) {
        return isAppInstalled(packageName, -1, versionName, false);
	}

	/**
	 * Checks if an application (package name) given by text is installed and returns information about it.
	 *
	 * @param packageName
	 *            - at least a package name that is being checked.
	 * @param isReceivingActivityOnly
	 *            - if true, skips the lookup of the ICC service and only checks activities.
	 */
	public static IccAppInfo isAppInstalled(final String packageName, boolean isReceivingActivityOnly) {
        return isAppInstalled(packageName, -1, null, isReceivingActivityOnly);
	}

}
