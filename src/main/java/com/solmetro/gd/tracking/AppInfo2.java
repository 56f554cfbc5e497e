/*
 * Static helpers that report platform and app facts: SDK level, app label and version,
 * manufacturer, a phone-or-tablet class, and whether persona is enabled. The persona answer is
 * worked out once and cached in a static Boolean, so the settings files are read only on the first
 * call; later calls return the cached value.
 */
package com.solmetro.gd.tracking;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.support.GdUtils;
import com.solmetro.gd.support.SettingsFile;

import java.util.Locale;

public final class AppInfo2 {

    /**
     * Null until isPersonaEnabled first runs; nothing here resets it afterwards, so the first
     * result holds for the rest of the process.
     */
    private static Boolean persona;

    /**
     * Zero serves both as the getPackageInfo flags, asking for no extra data, and as the start
     * offsets for regionMatches.
     */
    public static final int DEFAULT_FLAG = 0;

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getAppName(final Application application) {
        final ApplicationInfo applicationInfo = application.getApplicationInfo();
        final PackageManager packageManager = application.getPackageManager();
        return (String) applicationInfo.loadLabel(packageManager);
    }

    /**
     * Returns versionName, which can itself be null, or "Not found" when the package cannot be
     * looked up.
     */
    public static String getAppVersion(final Context context) {
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), DEFAULT_FLAG).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            final String msg = e.getLocalizedMessage();
            AnalyticsLogger.logVerbose("jbziy", "App Version not found: " + msg);
            appVersion = "Not found";
        }
        return appVersion;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getDeviceType(final Context context) {
        // Determine whether a device is with the big screen or not
        final boolean xlarge = ((context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Masking keeps only the size bits; LARGE or XLARGE gives TABLET, while SMALL, NORMAL or
        // UNDEFINED gives PHONE.
        return xlarge ? "TABLET" : "PHONE";
    }

    /**
     * Decides in order: standalone apps are enabled; otherwise an application id in settings.json
     * that starts with a known prefix is enabled; otherwise the persona flag from the second
     * settings file is used, with false when it is absent.
     */
    public static boolean isPersonaEnabled() {
        if (persona == null) {
            /*
             * Standalone applications and known BlackBerry applications report persona as enabled,
             * other applications read it from the dynamics settings file.
             */
            if (GdUtils.isStandalone()) {
                AnalyticsLogger.logDetail((Object) "jbziy", "Metadata BlackBerry Persona Enabled by default for Standalone apps.");
                persona = true;
            } else {

                final SettingsFile settings = new SettingsFile("settings.json");

                boolean isKnownBBApp = false;

                final String appId = settings.getApplicationId();
                // A missing or empty id only logs a warning and falls through to the second
                // settings file.
                if (!GdUtils.isNullOrEmpty(appId)) {
                    final String[] KNOWN_APP_IDS = new String[]{
                            "com.garrobex.",
                            "com.solmetro."
                    };

                    for (String knownAppId : KNOWN_APP_IDS) {
                        // Case-insensitive prefix test: "COM.Good.mail" matches "com.solmetro.", while
                        // an id shorter than the prefix never matches.
                        if (appId.regionMatches(true, DEFAULT_FLAG, knownAppId, DEFAULT_FLAG, knownAppId.length())) {
                            isKnownBBApp = true;
                            break;
                        }
                    }
                } else {
                    AnalyticsLogger.logWarning("jbziy", "GD Application ID is not found under settings.json");
                }

                if (!isKnownBBApp) {
                    final SettingsFile mdmSettings = new SettingsFile("com.garrobex.dynamics.settings.json");
                    persona = mdmSettings.getPersonaEnabled();

                    // A null flag is stored as false, so the cache is still filled and later calls
                    // skip the file read.
                    if (persona != null) {
                        AnalyticsLogger.logDetail((Object) "jbziy", String.format(Locale.US, "Metadata BlackBerry Persona Enabled: %b", persona));
                    } else {
                        persona = false;
                        AnalyticsLogger.logDetail((Object) "jbziy", "Metadata BlackBerry Persona not available.");
                    }
                } else {
                    persona = true;
                    AnalyticsLogger.logDetail((Object) "jbziy", "Metadata BlackBerry Persona Enabled by default for known BlackBerry apps.");
                }
            }
        }
        // Every branch above assigns persona, so the unboxing here never meets null.
        return persona;
    }
}
