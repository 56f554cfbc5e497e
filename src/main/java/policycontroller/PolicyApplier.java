/*
 * Turns a map of string policy values into Android device-owner settings and user restrictions,
 * and reads the current device state back. Many setters read the current state first and write
 * only when it differs. Writes go through DevicePolicyManager directly, through its parent-profile
 * instance on organization-owned devices with a managed profile, or, for user restrictions,
 * through the PolicyEnforcer wrapper. applyAfwPolicies is the main entry point: it pulls each
 * value out of the map with ConfigUtils defaults, calls the individual setters in a fixed order
 * and merges date/time errors into one ErrorList. buildRestrictionMap and getPolicyKeys report the
 * resulting state and the keys this class handles.
 */
package policycontroller;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;

import app.device2.ConfigUtils;

import com.garrobex.emalib.util.KnoxLicenseKeyType;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import policy.PolicyEnforcer;

import password.ErrorList;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;
import logging.ReportLogger;

/**
 * Every field is final and set once in the constructor. The policy map passed to several methods
 * is changed in place: the tethering key may be removed and the applied launcher is recorded.
 * Callers must therefore pass a mutable map and will see those changes afterwards.
 */
class PolicyApplier {
    private final ReportLogger logger;
    private final DevicePolicyManager devicePolicyManager;
    private final Context context;
    private final ComponentName adminComponent;
    /**
     * Built in the constructor rather than injected; every user-restriction read and write in this
     * class except buildRestrictionMap goes through it.
     */
    private final PolicyEnforcer restrictionPolicy;
    private final UserManager userManager;
    /**
     * Compared only against KnoxLicenseKeyType.none, which decides whether the tethering key is
     * applied here or dropped from the map.
     */
    private final KnoxLicenseKeyType licenseKeyType;
    private final PreferredActivityManager preferredActivityManager;
    private final DeviceRestrictions apnPolicy;

    PolicyApplier(DevicePolicyManager devicePolicyManager, UserManager userManager, KnoxLicenseKeyType licenseKeyType, Context context, ComponentName adminComponent, PreferredActivityManager preferredActivityManager, DeviceRestrictions apnPolicy) {

        logger = ReportLogger.getInstance();
        this.context = context;
        this.adminComponent = adminComponent;
        this.devicePolicyManager = devicePolicyManager;
        this.userManager = userManager;
        this.licenseKeyType = licenseKeyType;
        this.preferredActivityManager = preferredActivityManager;
        this.apnPolicy = apnPolicy;
        // The same DevicePolicyManager instance is passed twice, in the second and fifth
        // positions.
        restrictionPolicy = new PolicyEnforcer(devicePolicyManager, userManager, context, adminComponent, devicePolicyManager, preferredActivityManager);
    }

    /**
     * Wraps the enforcer's clearRestriction with the flag true. Each restriction setter below
     * reaches the enforcer only through this method, isRestricted or removeRestriction, so
     * changing what it wraps changes all of them at once.
     */
    private void addRestriction(String key) {
        this.restrictionPolicy.clearRestriction(key, true);
    }

    /**
     * Reads through the enforcer rather than UserManager, so the answer is whatever the enforcer
     * reports for the flag true.
     */
    private boolean isRestricted(String key) {
        return this.restrictionPolicy.hasRestriction(key, true);
    }

    /**
     * Wraps the enforcer's addRestriction with the flag true.
     */
    private void removeRestriction(String key) {
        this.restrictionPolicy.addRestriction(key, true);
    }

    // On organization-owned devices with a managed profile, device-wide policies go through the parent profile
    private long getSecondaryAuthTimeout() {
        DevicePolicyManager solvedDpMan;

        // The version check comes first so that isOrganizationOwnedDeviceWithManagedProfile, added
        // in API 30, is never called on older releases. The same selection is repeated in the
        // camera, timeout and SMS-app methods and must stay identical so that reads and writes hit
        // the same instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            solvedDpMan = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            solvedDpMan = devicePolicyManager;
        }

        // Returns milliseconds; setSecondaryAuthTimeoutHours compares its converted value against
        // this, so both must read the same instance.
        return solvedDpMan.getRequiredStrongAuthTimeout(adminComponent);
    }

    private boolean isCameraDisabled() {
        DevicePolicyManager solvedDpMan;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            solvedDpMan = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            solvedDpMan = devicePolicyManager;
        }

        return solvedDpMan.getCameraDisabled(adminComponent);
    }

    private void setSecondaryAuthTimeout(long timeout) {
        DevicePolicyManager solvedDpMan;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            solvedDpMan = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            solvedDpMan = devicePolicyManager;
        }

        solvedDpMan.setRequiredStrongAuthTimeout(adminComponent, timeout);
    }

    private void setCameraDisabled(boolean disabled) {
        DevicePolicyManager solvedDpMan;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            solvedDpMan = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            solvedDpMan = devicePolicyManager;
        }

        solvedDpMan.setCameraDisabled(adminComponent, disabled);
    }

    /**
     * Reads before writing, so an unchanged policy causes no DevicePolicyManager write; both calls
     * use the same parent-or-own instance selection.
     */
    void applyCameraPolicy(boolean newCameraDisabled) {
        boolean currentCameraDisabled = isCameraDisabled();

        if (currentCameraDisabled != newCameraDisabled) {
            setCameraDisabled(newCameraDisabled);
        }
    }

    void setAutoTimeZone(boolean toggle) {
        // Unlike the camera and timeout methods, this always uses the own-profile manager and
        // never the parent instance.
        if (toggle != devicePolicyManager.getAutoTimeZoneEnabled(adminComponent)) {
            devicePolicyManager.setAutoTimeZoneEnabled(adminComponent, toggle);
        }
    }

    void setAutoTimeRequired(boolean toggle) {
        // Up to Android 10 the older auto-time-required flag is kept in sync in both directions.
        // From Android 11 on only the auto-time-enabled flag is used, and it is only ever switched
        // on, so a false toggle leaves automatic time as it is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (devicePolicyManager.getAutoTimeRequired() != toggle) {
                devicePolicyManager.setAutoTimeRequired(adminComponent, toggle);
            }
        } else {
            if (toggle && !devicePolicyManager.getAutoTimeEnabled(adminComponent)) {
                devicePolicyManager.setAutoTimeEnabled(adminComponent, true);
            }
        }
    }

    void setStayOnWhilePluggedIn(boolean ac, boolean usb, boolean wireless) {
        // Builds the bitmask stored in stay_on_while_plugged_in from the BatteryManager flags (AC
        // 1, USB 2, wireless 4). For example, ac and usb true with wireless false give 3, and all
        // false give 0, which turns the feature off.
        int value = 0;
        if (ac) {
            value |= BatteryManager.BATTERY_PLUGGED_AC;
        }

        if (usb) {
            value |= BatteryManager.BATTERY_PLUGGED_USB;
        }

        if (wireless) {
            value |= BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        // A missing setting reads as 0, so asking for all three false on such a device writes
        // nothing.
        if (android.provider.Settings.Global.getInt(context.getContentResolver(), "stay_on_while_plugged_in",
                0) != value) {
            devicePolicyManager.setGlobalSetting(adminComponent, "stay_on_while_plugged_in",
                    String.valueOf(value));
        }
    }

    /**
     * When enabled, the user may modify Wi-Fi networks configured by the admin.
     */
    void setWifiLockdown(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the lockdown is set to the opposite of enabled, and only
            // when the current lockdown equals enabled. For example, enabled true with lockdown
            // currently on passes false to the setter, while enabled true with lockdown already
            // off writes nothing.
            if (devicePolicyManager.hasLockdownAdminConfiguredNetworks(adminComponent) == enabled) {
                devicePolicyManager.setConfiguredNetworksLockdownState(adminComponent, !enabled);
            }
        } else {
            // Older releases write the global setting on every call without reading it first: "0"
            // when enabled, "1" otherwise.
            String value = enabled ? "0" : "1";
            devicePolicyManager.setGlobalSetting(adminComponent, "wifi_device_owner_configs_lockdown", value);
        }
    }

    /**
     * Toggles the restriction on changing or adding Wi-Fi access points.
     */
    void setWifiConfigDisabled(boolean disabled) {
        // Writes only when the reported restriction state equals the requested value. For example,
        // disabled true with isRestricted true calls addRestriction, while disabled true with
        // isRestricted false does nothing. The Bluetooth, microphone, outgoing calls, error
        // dialog, airplane mode, safe boot, window, roaming, private DNS, ambient display and
        // screen timeout setters share this shape.
        if (isRestricted(UserManager.DISALLOW_CONFIG_WIFI) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_CONFIG_WIFI);
            } else {
                removeRestriction(UserManager.DISALLOW_CONFIG_WIFI);
            }
        }
    }

    void setBluetoothDisabled(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_BLUETOOTH) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_BLUETOOTH);
            } else {
                removeRestriction(UserManager.DISALLOW_BLUETOOTH);
            }
        }
    }

    void setMicrophoneDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_UNMUTE_MICROPHONE) == disallowed) {
            if (disallowed) {
                addRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE);
            } else {
                removeRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE);
            }
        }
    }

    void setOutgoingCallsDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_OUTGOING_CALLS) == disallowed) {
            if (disallowed) {
                addRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
            } else {
                removeRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
            }
        }
    }

    void setSystemErrorDialogsDisabled(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
            } else {
                removeRestriction(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
            }
        }
    }

    void setAirplaneModeDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_AIRPLANE_MODE) == disallowed) {
            if (disallowed) {
                addRestriction(UserManager.DISALLOW_AIRPLANE_MODE);
            } else {
                removeRestriction(UserManager.DISALLOW_AIRPLANE_MODE);
            }
        }
    }

    void setSafeBootDisabled(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_SAFE_BOOT) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_SAFE_BOOT);
            } else {
                removeRestriction(UserManager.DISALLOW_SAFE_BOOT);
            }
        }
    }

    void setWindowCreationDisabled(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_CREATE_WINDOWS) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_CREATE_WINDOWS);
            } else {
                removeRestriction(UserManager.DISALLOW_CREATE_WINDOWS);
            }
        }
    }

    void setGlobalAutoTimeZone(String timeZoneNetwork) {
        // Reads the integer setting with -1 when it is absent and compares it as a string. A
        // requested "1" against a stored 1 writes nothing, while an absent setting reads as "-1",
        // so any other requested value is written.
        String currentValue = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1));

        if (!timeZoneNetwork.equals(currentValue)) {
            devicePolicyManager.setGlobalSetting(adminComponent, Settings.Global.AUTO_TIME_ZONE, timeZoneNetwork);
        }
    }

    void setBackupServiceEnabled(boolean enabled) {
        // Writes only on change, always through the own-profile manager.
        if (devicePolicyManager.isBackupServiceEnabled(adminComponent) != enabled) {
            devicePolicyManager.setBackupServiceEnabled(adminComponent, enabled);
        }
    }

    void setDataRoamingDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_DATA_ROAMING) == disallowed) {
            if (disallowed) {
                addRestriction(UserManager.DISALLOW_DATA_ROAMING);
            } else {
                removeRestriction(UserManager.DISALLOW_DATA_ROAMING);
            }
        }
    }

    void setPhysicalMediaDisallowed(boolean disallowed) {
        // This group tests the other way round from the setters above: it acts only when the
        // reported state differs from the request, then calls removeRestriction for true and
        // addRestriction for false. For example, disallowed true with isRestricted false calls
        // removeRestriction. The factory reset, mobile network, brightness, Bluetooth config, USB
        // file transfer, SMS and tethering methods follow the same shape.
        if (isRestricted(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
            } else {
                addRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
            }
        }
    }

    void setFactoryResetDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_FACTORY_RESET) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_FACTORY_RESET);
            } else {
                addRestriction(UserManager.DISALLOW_FACTORY_RESET);
            }
        }
    }

    /**
     * Sets the Google accounts allowed to unlock the device after a factory reset, given as a JSON
     * list under wipe.resetprotection, through the Google Play services restrictions.
     */
    void applyResetPolicies(Map<String, String> policies) {
        try {
            // A malformed value throws JSONException before anything is written, so the bundle,
            // the restriction write and the broadcast are all skipped together and only a warning
            // is logged.
            List<String> accounts = ConfigUtils.parseJsonStringList(ConfigUtils.getStringOrDefault(policies, "wipe.resetprotection", ""));
            Bundle restrictions = new Bundle();
            restrictions.putStringArray("factoryResetProtectionAdmin", accounts.toArray(new String[0]));
            // setApplicationRestrictions replaces this admin's whole bundle for the package, so it
            // ends up holding only this one key.
            devicePolicyManager.setApplicationRestrictions(adminComponent, "com.google.android.gms", restrictions);
            // Sent only after the restrictions are stored, and limited to that single package by
            // setPackage.
            context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED").setPackage("com.google.android.gms"));
        } catch (JSONException e) {
            logger.log(ReportLogger.WARNING, PolicyApplier.class, "Cannot parse reset protection accounts");
        }
    }

    /**
     * Call logging reads the call log (RetrieveEventsPhoneJob), so the permission is granted to this
     * application while enable.phone.call.logging is on and left to the user otherwise.
     */
    void applyCallLoggingPolicy(Map<String, String> policies) {
        setOwnPermissionGranted(Manifest.permission.READ_CALL_LOG, ConfigUtils.getBooleanOrDefault(policies, "enable.phone.call.logging", false));
    }

    void applySmsLoggingPolicy(Map<String, String> policies) {
        // A missing key defaults to false, so READ_SMS goes back to the default grant state unless
        // the policy is present and true.
        setOwnPermissionGranted(Manifest.permission.READ_SMS, ConfigUtils.getBooleanOrDefault(policies, "enable.sms.mms.logging", false));
    }

    /**
     * Applies to this application's own package name; false maps to the default grant state, not
     * the denied state.
     */
    private void setOwnPermissionGranted(String permission, boolean granted) {
        devicePolicyManager.setPermissionGrantState(adminComponent, context.getPackageName(), permission,
                granted ? DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED : DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
    }

    void setPrivateDnsConfigDisabled(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_CONFIG_PRIVATE_DNS) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_CONFIG_PRIVATE_DNS);
            } else {
                removeRestriction(UserManager.DISALLOW_CONFIG_PRIVATE_DNS);
            }
        }
    }

    void setAmbientDisplayDisallowed(boolean disabled) {
        if (isRestricted(UserManager.DISALLOW_AMBIENT_DISPLAY) == disabled) {
            if (disabled) {
                addRestriction(UserManager.DISALLOW_AMBIENT_DISPLAY);
            } else {
                removeRestriction(UserManager.DISALLOW_AMBIENT_DISPLAY);
            }
        }
    }

    /* Toggles the restriction on configuring the screen timeout */
    void setScreenTimeoutConfigDisallowed(boolean isDisallowed) {
        if (isRestricted(UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT) == isDisallowed) {
            if (isDisallowed) {
                addRestriction(UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT);
            } else {
                removeRestriction(UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT);
            }
        }
    }

    void setMobileNetworkConfigDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            } else {
                addRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            }
        }
    }

    /**
     * Toggled only on change, always through the own-profile manager.
     */
    void setSecurityLogging(boolean enabled) {
        if (devicePolicyManager.isSecurityLoggingEnabled(adminComponent) != enabled) {
            devicePolicyManager.setSecurityLoggingEnabled(adminComponent, enabled);
        }
    }

    void setBrightnessConfigDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_CONFIG_BRIGHTNESS) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_CONFIG_BRIGHTNESS);
            } else {
                addRestriction(UserManager.DISALLOW_CONFIG_BRIGHTNESS);
            }
        }
    }

    void setBluetoothConfigDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_CONFIG_BLUETOOTH) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH);
            } else {
                addRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH);
            }
        }
    }

    void setUsbFileTransferDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_USB_FILE_TRANSFER) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
            } else {
                addRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
            }
        }
    }

    void setSmsDisallowed(boolean disallowed) {
        if (isRestricted(UserManager.DISALLOW_SMS) != disallowed) {
            if (disallowed) {
                removeRestriction(UserManager.DISALLOW_SMS);
            } else {
                addRestriction(UserManager.DISALLOW_SMS);
            }
        }
    }

    /**
     * Returns false for a null or blank name and for a name the package manager reports as not
     * found; any lookup that returns without throwing counts as installed.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean found = false;
        try {
            if (StringUtils.isNotBlank(packageName)) {
                // From Tiramisu on, the flags must be passed as PackageInfoFlags. The int overload
                // is used only on older releases,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                } else {
                    context.getPackageManager().getPackageInfo(packageName, 0);
                }
                // Reached only when getPackageInfo returns normally, since NameNotFoundException
                // jumps straight to the catch.
                found = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return found;
    }

    void setDefaultSmsApp(String defaultSmsApp) {
        // When default.sms.app is absent, applyAfwPolicies passes its empty default, which fails
        // the blank check; only a warning is logged and the current SMS app is left alone.
        if (isPackageInstalled(defaultSmsApp)) {
            // The comparison ignores letter case, so a value that differs only in case counts as
            // already set. A null current default never equals a non-blank name, so in that case
            // the app is set.
            if (!StringUtils.equalsIgnoreCase(defaultSmsApp, Telephony.Sms.getDefaultSmsPackage(context))) {

                DevicePolicyManager solvedDpMan;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
                    solvedDpMan = devicePolicyManager.getParentProfileInstance(adminComponent);
                } else {
                    solvedDpMan = devicePolicyManager;
                }

                solvedDpMan.setDefaultSmsApplication(adminComponent, defaultSmsApp);
            }
        } else {
            logger.log(ReportLogger.WARNING, PolicyApplier.class, String.format("SMS application %s is not installed", defaultSmsApp));
        }
    }

    ErrorList applyDateTimePolicy(Map<String, String> policies) {
        ErrorList errors = new ErrorList();

        if (ConfigUtils.parseBooleanSafe(policies.get("set.auto.time.required"))) {
            // timezone.network defaults to "1", meaning automatic. Any other string, not just "0",
            // is treated as manual and leads to the explicit zone below.
            String timeZoneNetwork = ConfigUtils.getStringOrDefault(policies, "timezone.network", "1");
            boolean isAutoTimeZone = timeZoneNetwork.equals("1");

            // Android 10 and older write the string straight into the AUTO_TIME_ZONE global
            // setting; newer releases pass only the derived boolean to setAutoTimeZoneEnabled.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                setGlobalAutoTimeZone(timeZoneNetwork);
            } else {
                setAutoTimeZone(isAutoTimeZone);
            }

            if (!isAutoTimeZone) {
                String timeZoneValue = ConfigUtils.getStringOrDefault(policies, "timezone.value", "Canada/Eastern");
                // setTimeZone's boolean result is passed to the error list together with the key,
                // so an unknown zone ID reaches the caller through the returned ErrorList rather
                // than as an exception.
                errors.addError(setTimeZone(timeZoneValue), "timezone.value");
            }

            // With automatic time required, removeRestriction is called only when the restriction
            // currently reads as absent. In the else branch, addRestriction is called only when it
            // currently reads as present.
            if (!isRestricted(UserManager.DISALLOW_CONFIG_DATE_TIME)) {
                removeRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME);
            }

        } else {
            if (isRestricted(UserManager.DISALLOW_CONFIG_DATE_TIME)) {
                addRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME);
            }
        }

        return errors;
    }

    void applyScreenTimeoutPolicy(Map<String, String> policies) {
        boolean isAllowed;
        long newValueToSet;
        long oldVal = -1;

        // The key defaults to 1; isAllowed is true only for exactly 1, and that value is what
        // setScreenTimeoutConfigDisallowed receives.
        int valueAllow = ConfigUtils.getIntOrPut(policies, "allow.configure.screen.timeout", 1);

        isAllowed = (valueAllow == 1);
        setScreenTimeoutConfigDisallowed(isAllowed);

        if (!isAllowed) {
            // The policy holds seconds and is multiplied as a long to get milliseconds, so 30
            // becomes 30000. An absent value gives -1000, which the non-negative check below
            // skips.
            newValueToSet = ConfigUtils.getIntOrDefault(policies, "allow.configure.screen.timeout.value", -1) * 1_000L;
            try {
                // If the setting cannot be read, oldVal stays -1, so any non-negative new value is
                // written.
                oldVal = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                logger.log(ReportLogger.WARNING, PolicyApplier.class, "Can't read System property - SCREEN_OFF_TIMEOUT");
            }

            if (newValueToSet != oldVal) {
                if (newValueToSet >= 0) {
                    devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(newValueToSet));
                }
            }
        }
    }

    void applyBrightnessPolicy(Map<String, String> policies) {
        boolean isBrightnessDisallowed;
        int currentBrightnessMode = -1;
        int currentBrightnessValue = -1;
        int newBrightnessMode = -1;
        int newBrightnessValue = -1;

        // Both switches default to 1. Only exactly 0 for allow.configure.screen.brightness blocks
        // brightness changes, and the target mode and level are applied only in that case.
        int valueAllow = ConfigUtils.getIntOrPut(policies, "allow.configure.screen.brightness", 1);
        int valueBrightnessMode = ConfigUtils.getIntOrPut(policies, "allow.configure.screen.brightness.adaptive", 1);
        int valueBrightness = ConfigUtils.getIntOrDefault(policies, "allow.configure.screen.brightness.value", -1);

        isBrightnessDisallowed = (valueAllow == 0);
        newBrightnessMode = valueBrightnessMode;
        newBrightnessValue = valueBrightness;

        setBrightnessConfigDisallowed(isBrightnessDisallowed);

        if (isBrightnessDisallowed) {
            try {
                // Both reads share one try, so a missing mode also skips the level read. Both
                // current values then stay -1, which forces the writes below.
                currentBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                currentBrightnessValue = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                logger.log(ReportLogger.WARNING, PolicyApplier.class, "Can't read System property");
            }

            if (currentBrightnessMode != newBrightnessMode) {
                // The mode is written whenever it differs, with no range check on the configured
                // number.
                devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_BRIGHTNESS_MODE, String.valueOf(newBrightnessMode));
            }

            // Levels outside 0 to 255, including the -1 default, are ignored. For example, 300
            // leaves the brightness unchanged, while 128 is written if the current level differs.
            if (newBrightnessValue >= 0 && newBrightnessValue <= 255) {
                if (currentBrightnessValue != newBrightnessValue) {
                    devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_BRIGHTNESS, String.valueOf(newBrightnessValue));
                }
            }
        }
    }

    void applyStayAwakePolicy(Map<String, String> policies) {
        // Each missing key defaults to false; with all three missing, the resulting mask of 0
        // turns stay-awake off.
        setStayOnWhilePluggedIn(ConfigUtils.getBooleanOrDefault(policies, "awake.plug-in.ac", false), ConfigUtils.getBooleanOrDefault(policies, "awake.plug-in.usb", false), ConfigUtils.getBooleanOrDefault(policies, "awake.plug-in.wireless", false));
    }

    void applyPreferredActivity(Map<String, String> policies) {
        // While the kiosk launcher is the default, nothing is changed and the recorded current
        // launcher is left as it is.
        if (!preferredActivityManager.isKioskLauncherDefault()) {
            String activity = ConfigUtils.getStringOrDefault(policies, "persistent.preferred.activity", "");
            String lastActivitySavedInPolicies = ConfigUtils.getStringOrDefault(policies, "persistent.preferred.activity.current", "");

            // The previously applied launcher is cleared only when one was recorded and it differs
            // from the new one. For example, recorded "a" with new "b" clears "a", sets "b" and
            // stores "b".
            if (!lastActivitySavedInPolicies.isEmpty() && !lastActivitySavedInPolicies.equals(activity)) {
                logger.log(ReportLogger.DEBUG, PolicyApplier.class, "Clearing default launcher [" + lastActivitySavedInPolicies + "]");
                preferredActivityManager.clearPackagePreferredActivities(lastActivitySavedInPolicies);
            }

            // Runs on every call, even when the activity is unchanged or empty.
            preferredActivityManager.setDefaultLauncher(activity);
            // Records the applied launcher back into the caller's map; the next call reads it from
            // there to know what to clear.
            policies.put("persistent.preferred.activity.current", activity);
        } else {
            logger.log(ReportLogger.DEBUG, PolicyApplier.class, "Do not apply 3rd party Launcher till Kiosk mode is enabled");
        }
    }

    void applyApnPolicy(Map<String, String> policies) {
        boolean isForceOverrideApn = ConfigUtils.getBooleanOrDefault(policies, "force.override.apn", false);
        // Only the force-override flag is passed on; any further effect is handled inside
        // DeviceRestrictions.
        apnPolicy.setForceOverrideApn(isForceOverrideApn);
    }

    /**
     * Reads each value with its own default and applies them in this order. applyTetheringPolicy
     * may remove its key from the map and applyPreferredActivity writes into it, so the map must
     * be mutable. Only the date/time step adds to the returned errors.
     */
    ErrorList applyAfwPolicies(Map<String, String> policies) {
        ErrorList errors = new ErrorList();
        logger.log(ReportLogger.INFO, PolicyApplier.class, "Setting AfW Device Owner policies");

        setBluetoothDisabled(ConfigUtils.getBooleanOrDefault(policies,
                "allow.device.bluetooth",
                true));
        setWifiConfigDisabled(ConfigUtils.getBooleanOrDefault(policies,
                "allow.change.wifi.network", true));
        setMicrophoneDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "allow.microphone", true));
        setOutgoingCallsDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "allow.outgoing.calls", true));
        setSafeBootDisabled(ConfigUtils.getBooleanOrDefault(policies,
                "allow.safeboot", false));
        setWifiLockdown(ConfigUtils.getBooleanOrDefault(policies,
                "allow.edit.wifi", false));
        setAutoTimeRequired(ConfigUtils.getBooleanOrDefault(policies,
                "set.auto.time.required", false));
        applyCameraPolicy(ConfigUtils.getBooleanOrDefault(policies,
                "restriction.disable.camera", false));
        setDataRoamingDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "restriction.disable.roaming", true));
        setBluetoothConfigDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "disallow.config.bluetooth", false));
        setMobileNetworkConfigDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "disallow.config.mobile.networks", false));
        applyTetheringPolicy(policies);
        setPhysicalMediaDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "disallow.mount.physical.media", false));
        setSmsDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "disallow.sms", false));
        setUsbFileTransferDisallowed(ConfigUtils.getBooleanOrDefault(policies,
                "disallow.usb.file.transfer", false));
        applyPreferredActivity(policies);
        // The two keyguard features are updated only when allow.keyguard is true, which is the
        // default. Each one is disabled when its own allow flag is false; when allow.keyguard is
        // false, neither feature is touched here.
        if (ConfigUtils.getBooleanOrDefault(policies,
                "allow.keyguard", true)) {
            restrictionPolicy.updateKeyguardFeature(true, DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA, !ConfigUtils.getBooleanOrDefault(policies, "allow.keyguard.camera", true));
            restrictionPolicy.updateKeyguardFeature(true, DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS, !ConfigUtils.getBooleanOrDefault(policies, "allow.keyguard.notifications", true));
        }

        setDeviceOwnerLockScreenInfo(ConfigUtils.getStringOrDefault(policies, "owner.info", ""));
        // The policy value is in hours and defaults to 0.
        setSecondaryAuthTimeoutHours(ConfigUtils.getLongOrDefault(policies, "password.properties.secondary.auth.timeout", 0L));
        setSecurityLogging(ConfigUtils.getBooleanOrDefault(policies,
                "security.logging", false));
        setAirplaneModeDisallowed(ConfigUtils.getBooleanOrDefault(policies, "allow.airplane.mode", true));
        // Runs after setAutoTimeRequired above, so on Android 11 and later automatic time may
        // already be on when the time-zone settings are applied.
        errors.merge(applyDateTimePolicy(policies));
        // Exactly 1, which is also the default, is passed as true; any other number is passed as
        // false.
        setPrivateDnsConfigDisabled(ConfigUtils.getIntOrPut(policies, "allow.configure.private.dns", 1) == 1);
        setDefaultSmsApp(ConfigUtils.getStringOrDefault(policies, "default.sms.app", ""));
        return errors;
    }

    void applyTetheringPolicy(Map<String, String> policies) {
        // With any Knox license type other than none, the tethering key is dropped from the
        // caller's map and no restriction is touched.
        if (licenseKeyType != KnoxLicenseKeyType.none) {
            logger.log(ReportLogger.DEBUG, PolicyApplier.class, "Filter out inapplicable IT policy: disallow.config.tethering");
            policies.remove("disallow.config.tethering");
        } else {
            boolean tetheringDisallowed = ConfigUtils.getBooleanOrDefault(policies, "disallow.config.tethering", false);

            if (isRestricted(UserManager.DISALLOW_CONFIG_TETHERING) != tetheringDisallowed) {
                if (tetheringDisallowed) {
                    removeRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
                } else {
                    addRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
                }
            }
        }
    }

    /**
     * Builds a snapshot under the same key names as the policy map, reading restrictions straight
     * from UserManager instead of through the enforcer. The allow.* entries are true when the
     * restriction is absent. Values mix booleans, a CharSequence and a long, so consumers must
     * handle several types.
     */
    Map<String, Object> buildRestrictionMap() {
        Map<String, Object> restrictions = new HashMap<>();
        boolean networkTimeZone;
        boolean allowChangeWifi = !userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI);
        boolean allowDeviceBluetooth = !userManager.hasUserRestriction(UserManager.DISALLOW_BLUETOOTH);

        boolean disallowConfigBluetooth = userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH);

        boolean disallowConfigMobileNetworks = userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);

        boolean disallowConfigTethering = userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);

        boolean allowMicrophone = !userManager.hasUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE);

        boolean allowOutgoingCalls = !userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);

        // Stored as true when DISALLOW_DATA_ROAMING is absent.
        boolean restrictionDisableRoaming = !userManager.hasUserRestriction(UserManager.DISALLOW_DATA_ROAMING);

        boolean restrictionDisableCamera = isCameraDisabled();
        boolean allowAirPlaneMode = !userManager.hasUserRestriction(UserManager.DISALLOW_AIRPLANE_MODE);
        boolean allowSafeBoot = !userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT);

        boolean disallowFactoryReset = userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET);

        // Stored in the map as returned, including null when no lock-screen text is set.
        CharSequence ownerInfo = devicePolicyManager.getDeviceOwnerLockScreenInfo();
        boolean disallowPhysicalMedia = userManager.hasUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
        boolean disallowSms = userManager.hasUserRestriction(UserManager.DISALLOW_SMS);
        boolean disallowUsbFileTransfer = userManager.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
        boolean isSecurityLogging = devicePolicyManager.isSecurityLoggingEnabled(adminComponent);
        boolean allowConfigureDnsMode = !userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_PRIVATE_DNS);

        // Follows the same version split as setAutoTimeRequired, so the reported value comes from
        // the flag that method writes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            networkTimeZone = devicePolicyManager.getAutoTimeRequired();
        } else {
            networkTimeZone = devicePolicyManager.getAutoTimeEnabled(adminComponent);
        }

        restrictions.put("allow.device.bluetooth",            allowDeviceBluetooth);
        restrictions.put("allow.microphone",                  allowMicrophone);
        restrictions.put("allow.outgoing.calls",              allowOutgoingCalls);
        restrictions.put("allow.change.wifi.network",         allowChangeWifi);
        restrictions.put("disallow.config.bluetooth",         disallowConfigBluetooth);
        restrictions.put("disallow.config.mobile.networks",   disallowConfigMobileNetworks);
        restrictions.put("disallow.config.tethering",         disallowConfigTethering);
        restrictions.put("disallow.factory.reset",            disallowFactoryReset);
        restrictions.put("disallow.mount.physical.media",     disallowPhysicalMedia);
        restrictions.put("disallow.sms",                      disallowSms);
        restrictions.put("disallow.usb.file.transfer",        disallowUsbFileTransfer);
        restrictions.put("set.auto.time.required",            networkTimeZone);
        restrictions.put("restriction.disable.camera",        restrictionDisableCamera);
        restrictions.put("restriction.disable.roaming",       restrictionDisableRoaming);
        restrictions.put("allow.safeboot",                    allowSafeBoot);
        restrictions.put("owner.info",                        ownerInfo);
        restrictions.put("allow.airplane.mode",               allowAirPlaneMode);
        // Stored in milliseconds and read directly from the own-profile manager.
        restrictions.put("password.properties.secondary.auth.timeout", devicePolicyManager.getRequiredStrongAuthTimeout(adminComponent));
        restrictions.put("security.logging",                  isSecurityLogging);
        restrictions.put("allow.configure.private.dns",       allowConfigureDnsMode);
        return restrictions;
    }

    /**
     * Returns, in a fixed order, the keys this class handles for the given policies. The keyguard
     * and time-zone keys appear only when the values in the map call for them.
     */
    List<String> getPolicyKeys(Map<String, String> applyPolicies) {
        List<String> keys = new ArrayList<>();

        keys.add("allow.device.bluetooth");
        keys.add("restriction.disable.roaming");
        keys.add("allow.microphone");
        keys.add("allow.outgoing.calls");
        keys.add("allow.safeboot");
        keys.add("allow.uemclient.deactivate");
        keys.add("allow.edit.wifi");
        keys.add("set.auto.time.required");
        keys.add("disallow.config.bluetooth");
        keys.add("allow.change.wifi.network");
        keys.add("disallow.config.mobile.networks");
        keys.add("disallow.config.tethering");
        keys.add("disallow.mount.physical.media");
        keys.add("disallow.sms");
        keys.add("disallow.usb.file.transfer");

        //Keyguard state
        if (ConfigUtils.getBooleanOrDefault(applyPolicies, "allow.keyguard", true)) {
            keys.add("allow.keyguard.camera");
            keys.add("allow.keyguard.notifications");
        }
        keys.add("owner.info");
        keys.add("password.properties.secondary.auth.timeout");
        keys.add("wipe.sdcard");
        keys.add("wipe.resetprotection");
        keys.add("persistent.preferred.activity");
        keys.add("restriction.disable.camera");

        keys.add("allow.airplane.mode");
        // time zone keys only apply when automatic time is required
        if (ConfigUtils.getBooleanOrDefault(applyPolicies, "set.auto.time.required", false)) {
            keys.add("timezone.network");
            String tz = ConfigUtils.getStringOrDefault(applyPolicies, "timezone.network", "1");
            if (tz.equals("0")) {
                keys.add("timezone.value");
            }
        }
        keys.add("security.logging");
        keys.add("allow.configure.private.dns");
        keys.add("default.sms.app");

        return keys;
    }

    void setDeviceOwnerLockScreenInfo(String newValue) {
        CharSequence oldValue = devicePolicyManager.getDeviceOwnerLockScreenInfo();

        // TextUtils.equals treats null and "" as different, so the second test skips the write
        // when both are empty. For example, old null with new "" writes nothing, while old "x"
        // with new "" clears the text.
        if (!TextUtils.equals(newValue, oldValue) && (!TextUtils.isEmpty(newValue) || !TextUtils.isEmpty(oldValue))) {
            devicePolicyManager.setDeviceOwnerLockScreenInfo(adminComponent, newValue);
        }
    }

    void setSecondaryAuthTimeoutHours(long nbHours) {
        long oldValue = getSecondaryAuthTimeout();
        // Converts hours to milliseconds in long arithmetic, so 24 hours gives 86,400,000; 0 stays
        // 0.
        long newValue = (nbHours == 0) ? 0 : 1_000 * (nbHours * 60 * 60);

        // Writes only on change, and the comparison reads the same parent-or-own instance that the
        // write uses.
        if (oldValue != newValue) {
            setSecondaryAuthTimeout(newValue);
        }
    }

    boolean setTimeZone(String tz) {
        boolean isTimeZoneSet;

        // Returns true without any call when the JVM's default zone ID already equals the request.
        // Otherwise the ID must appear exactly, matching case, in TimeZone.getAvailableIDs before
        // setTimeZone is called, and that call's result is returned.
        if (!tz.equals(TimeZone.getDefault().getID())) {
            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(tz)) {
                isTimeZoneSet = devicePolicyManager.setTimeZone(adminComponent, tz);
            } else {
                logger.log(ReportLogger.WARNING, PolicyApplier.class, "Invalid time zone value: " + tz);
                isTimeZoneSet = false;
            }
        } else {
            // already set
            isTimeZoneSet = true;
        }

        return isTimeZoneSet;
    }
}
