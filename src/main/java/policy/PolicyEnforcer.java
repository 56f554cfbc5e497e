/*
 * Translates a map of string policy keys into Android device policy and user restriction calls for
 * a managed work profile, and for its personal parent profile on organization-owned devices, and
 * reads the current state back into a key/value map. applyPolicies and getPolicyKeys each pick a
 * personal or a common routine from a profile flag. Most appliers read a key with a default,
 * compare it with the current platform state, write only when the two differ, and gather outcomes
 * into an ErrorList. Calls that take a parentProfile flag use the parent profile instance only on
 * Android R or later, and only when the device is organization-owned with a managed profile;
 * otherwise they act on the admin's own profile. The apply routines also rewrite entries in the
 * map they are given, such as the system app bookkeeping keys and the forced VPN sub-keys, so
 * callers must pass a mutable map and will see those edits afterwards.
 */
package policy;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.device2.ConfigUtils;
import app.config.PreferredActivityManager;

import com.garrobex.ema.diagnostic.DiagnosticActivity;
import com.garrobex.ema.ui.FakeBugReportActivity;

import password.PasswordQualities;
import policycontroller.PasswordComplexityPolicy;
import policycontroller.PasswordPolicyController;
import password.ErrorList;
import util.PlatformCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import logging.ReportLogger;

/**
 * Holds no mutable state of its own: every field is final, and each method reads or writes
 * platform state through the managers and context supplied at construction.
 */
public class PolicyEnforcer {
    /**
     * Shared logger instance; every message here is tagged with this class.
     */
    private final ReportLogger reportLogger = ReportLogger.getInstance();
    /**
     * Registers and removes preferred activities by class name against an IntentFilter; used for
     * the diagnostic activity and the fake bug report activity.
     */
    private final PreferredActivityManager profileBridge;
    /**
     * Admin-side manager for the profile this enforcer runs in. Every restriction, keyguard,
     * account and app call goes through it or through its parent profile instance, except the
     * password writes.
     */
    private final DevicePolicyManager devicePolicyManager;
    private final Context context;
    private final ComponentName adminComponent;
    /**
     * Reports restrictions in effect for the current user. Many setters compare against it first
     * so that a restriction already in the wanted state is not rewritten.
     */
    private final UserManager userManager;
    /**
     * Read only in the common path, where it is handed to applyPasswordPolicies, so password rules
     * go to this manager rather than to devicePolicyManager.
     */
    private final DevicePolicyManager secondaryPolicyManager;

    /**
     * The first argument becomes devicePolicyManager and the fifth becomes secondaryPolicyManager.
     * Swapping them would send password rules and every other policy to the wrong manager. Nothing
     * is validated or copied.
     */
    public PolicyEnforcer(DevicePolicyManager currentPolicyEnforcer2, UserManager userManager2, Context context2, ComponentName adminComponent2, DevicePolicyManager secondaryPolicyEnforcer, PreferredActivityManager preferredActivityManager) {
        this.context = context2;
        this.adminComponent = adminComponent2;
        this.secondaryPolicyManager = secondaryPolicyEnforcer;
        this.devicePolicyManager = currentPolicyEnforcer2;
        this.userManager = userManager2;
        profileBridge = preferredActivityManager;
    }

    /**
     * Acts only when the restriction state disagrees with the request. A present restriction
     * compares equal to allowed=true, so it is cleared; an absent restriction compares equal to
     * allowed=false, so it is added. When they already agree, nothing is written or logged. The
     * parentProfile flag is passed to hasRestriction, clearRestriction and addRestriction, which
     * all use the same parent-profile test.
     */
    void setContentCaptureAllowed(boolean parentProfile, boolean allowed) {
        if (hasRestriction(UserManager.DISALLOW_CONTENT_CAPTURE, parentProfile) == allowed) {
            if (allowed) {
                clearRestriction(UserManager.DISALLOW_CONTENT_CAPTURE, parentProfile);
                reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Allow AI assistant to use screen content");
                return;
            }
            addRestriction(UserManager.DISALLOW_CONTENT_CAPTURE, parentProfile);
            reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Disallow AI assistant to use screen content");
        }
    }

    /**
     * Same compare-then-toggle pattern as setContentCaptureAllowed, applied to the content
     * suggestions restriction. For example, with allowed=false and no restriction present,
     * hasRestriction returns false, which equals allowed, so the restriction is added.
     */
    void updateContentSuggestions(boolean parentProfile, boolean allowed) {
        if (hasRestriction(UserManager.DISALLOW_CONTENT_SUGGESTIONS, parentProfile) == allowed) {
            if (allowed) {
                clearRestriction(UserManager.DISALLOW_CONTENT_SUGGESTIONS, parentProfile);
                reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Allow AI to offer suggestions based on screen content");
                return;
            }
            addRestriction(UserManager.DISALLOW_CONTENT_SUGGESTIONS, parentProfile);
            reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Disallow AI to offer suggestions based on screen content");
        }
    }

    /**
     * Removes the four forced-VPN sub-keys when force.vpn is false or missing, so later readers of
     * the map no longer see them. With force.vpn true, the map is left unchanged. The map must be
     * mutable.
     */
    void filterVpnPolicies(Map<String, String> map) {
        if (!ConfigUtils.getBooleanOrDefault(map, "force.vpn", false)) {
            removeInapplicablePolicy(map, "force.vpn.bscp");
            removeInapplicablePolicy(map, "force.vpn.packageid");
            removeInapplicablePolicy(map, "force.vpn.force.work");
            removeInapplicablePolicy(map, "force.vpn.force.work.exempted");
        }
    }

    /**
     * Builds one nested bundle per unlock method under its own key, each carrying an enabled flag.
     * The NFC and places bundles carry two extra flags each. The idle timeout is stored as an int
     * on the outer bundle rather than inside a nested one. The finished bundle is written for a
     * fixed trust agent component through setTrustAgentConfiguration2.
     */
    private void configureTrustAgents(boolean parentProfile, boolean allowFaceUnlock, boolean allowVoiceUnlock, boolean allowOnBodyUnlock, boolean allowBluetoothUnlock, boolean allowNfc, boolean allowUnsecureNfc, boolean allowSecureNfc, boolean allowPlaces, boolean allowCustomPlaces, int idleTimeout) {
        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Configure trust agents");
        // disableTrustAgents targets this same component, so the enable and disable paths
        // overwrite each other's configuration.
        ComponentName componentName = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.trustagent.GoogleTrustAgent");
        PersistableBundle persistableBundle = new PersistableBundle();
        PersistableBundle persistableBundle2 = new PersistableBundle();
        persistableBundle2.putBoolean("enabled", allowFaceUnlock);
        persistableBundle.putPersistableBundle("google.trustagent.faceunlock", persistableBundle2);
        PersistableBundle persistableBundle3 = new PersistableBundle();
        persistableBundle3.putBoolean("enabled", allowVoiceUnlock);
        persistableBundle.putPersistableBundle("google.trustagent.voiceunlock", persistableBundle3);
        PersistableBundle persistableBundle4 = new PersistableBundle();
        persistableBundle4.putBoolean("enabled", allowOnBodyUnlock);
        persistableBundle.putPersistableBundle("google.trustagent.onbodyunlock", persistableBundle4);
        PersistableBundle persistableBundle5 = new PersistableBundle();
        persistableBundle5.putBoolean("enabled", allowBluetoothUnlock);
        persistableBundle.putPersistableBundle("google.trustagent.bluetoothunlock", persistableBundle5);
        PersistableBundle persistableBundle6 = new PersistableBundle();
        persistableBundle6.putBoolean("enabled", allowNfc);
        persistableBundle6.putBoolean("unsecure_tag_enabled", allowUnsecureNfc);
        persistableBundle6.putBoolean("secure_tag_enabled", allowSecureNfc);
        persistableBundle.putPersistableBundle("google.trustagent.nfcunlock", persistableBundle6);
        PersistableBundle persistableBundle7 = new PersistableBundle();
        persistableBundle7.putBoolean("enabled", allowPlaces);
        persistableBundle7.putBoolean("custom_places_enabled", allowCustomPlaces);
        persistableBundle.putPersistableBundle("google.trustagent.placesunlock", persistableBundle7);
        // idleTimeout is passed through unchanged; both callers default it to 240 when the key is
        // missing.
        persistableBundle.putInt("google.trustagent.idletimeout", idleTimeout);
        setTrustAgentConfiguration2(parentProfile, componentName, persistableBundle);
    }

    /**
     * Uses the parent profile instance only when parentProfile is set, the platform is R or later,
     * and the device is organization-owned with a managed profile. In every other case, including
     * parentProfile=true on older platforms, the configuration lands on the admin's own profile.
     */
    private void setTrustAgentConfiguration2(boolean parentProfile, ComponentName componentName, PersistableBundle persistableBundle) {
        DevicePolicyManager targetManager;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            targetManager = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            targetManager = devicePolicyManager;
        }
        targetManager.setTrustAgentConfiguration(adminComponent, componentName, persistableBundle);
    }

    /**
     * Applies the same three-part parent test. The local variable shadows the field so that the
     * chosen manager can replace it without touching the field.
     */
    public void clearRestriction(String key, boolean parentProfile) {
        DevicePolicyManager devicePolicyManager = this.devicePolicyManager;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            devicePolicyManager = devicePolicyManager.getParentProfileInstance(adminComponent);
        }
        devicePolicyManager.clearUserRestriction(adminComponent, key);
    }

    // Sets or clears the given keyguard-disabled feature bits, writing only on change
    public void updateKeyguardFeature(boolean parentProfile, int feature, boolean disable) {
        // Reads the current disabled mask, then ORs the feature bits in to disable them or masks
        // them out to enable them. Example: current 6 with feature 16 and disable=true gives 22,
        // which differs, so it is written. Current 6 with feature 4 and disable=false gives ~4 & 6
        // = 2. When the bits are already in the wanted state, the mask is unchanged and the write
        // is skipped. Several bits can be passed at once.
        int current = getKeyguardFeatures(parentProfile);
        int updated;
        if (disable) {
            updated = feature | current;
        } else {
            updated = ~feature & current;
        }
        if (updated != current) {
            setKeyguardFeatures(parentProfile, updated);
        }
    }

    /**
     * Reports current state as policy keys: profileStatus true yields the personal.* keys, false
     * yields the work keys. Keys named allow.* store the negation of their restriction and
     * disallow.* keys store the restriction itself, matching how the appliers read the same keys.
     * Only the password part uses the manager argument; every other value comes from the fields.
     * Values are Boolean, Integer, Long, String or List objects, not strings.
     */
    @SuppressLint("InlinedApi")
    public Map<String, Object> buildPolicyMap(boolean profileStatus, DevicePolicyManager manager) {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (profileStatus) {
            // On Q and earlier, the unknown-sources and modify-accounts keys are reported for the
            // personal side. Later releases omit them, which matches the version gates in
            // listPersonalPolicyKeys.
            int androidVersion = Build.VERSION.SDK_INT;
            if (androidVersion <= Build.VERSION_CODES.Q) {
                Map<String, Object> policies = hashMap;
                policies.put("personal.install.non.market.apps", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)));
                policies.put("personal.disallow.modify.accounts", Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)));
            }
            Map<String, Object> policies2 = hashMap;
            policies2.put("personal.disallow.debugging.features", Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)));
            policies2.put("personal.set_screen_capture_disabled", Boolean.valueOf(devicePolicyManager.getScreenCaptureDisabled(adminComponent)));
            // Copied into an ArrayList because Arrays.asList returns a fixed-size view whose
            // remove would throw. The Google account type is reported as its own boolean key and
            // then removed, so the types key holds only the other account types.
            List<String> parseAccountTypes = new ArrayList<>(Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled()));
            policies2.put("personal.disallow.modify.accounts.google", Boolean.valueOf(parseAccountTypes.contains("com.google")));
            parseAccountTypes.remove("com.google");
            policies2.put("personal.disallow.modify.accounts.types", parseAccountTypes);
            // Autofill and printing are reported for the personal side only up to Q, in line with
            // buildPersonalAfwPolicies applying them only there.
            if (androidVersion <= Build.VERSION_CODES.Q) {
                policies2.put("personal.allow.autofill", Boolean.valueOf(!userManager.hasUserRestriction("no_autofill")));
                policies2.put("personal.allow.printing", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_PRINTING)));
            }
            policies2.put("personal.allow.ai.screen.content", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONTENT_CAPTURE)));
            policies2.put("personal.allow.ai.screen.content.suggestions", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONTENT_SUGGESTIONS)));
        } else {
            Map<String, Object> policies3 = hashMap;
            policies3.put("allow.additional.ca", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS)));
            policies3.put("allow.app.settings", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL)));
            policies3.put("install.non.market.apps", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)));
            policies3.put("allow.location", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION)));
            policies3.put("disallow.debugging.features", Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)));
            policies3.put("disallow.modify.accounts", Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)));
            policies3.put("disallow.remove.user", Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_REMOVE_USER)));
            policies3.put("disallow.config.vpn", Boolean.valueOf(userManager.hasUserRestriction("no_config_vpn")));
            policies3.put("ensure.verify.apps", Boolean.valueOf(userManager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS)));
            policies3.put("set_screen_capture_disabled", Boolean.valueOf(devicePolicyManager.getScreenCaptureDisabled(adminComponent)));
            policies3.put("global.install.non.market.apps", Boolean.valueOf(isUnknownSourcesGloballyDisabled()));
            // On S and later, the password state is read as a required complexity; earlier
            // releases read a legacy quality with its length and character counts. This mirrors
            // the two branches of applyPasswordPolicies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                policies3.putAll(buildAfwPasswordComplexity(manager));
            } else {
                policies3.putAll(buildPasswordPolicyMap(manager));
            }
            List<String> parseAccountTypes2 = new ArrayList<>(Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled()));
            policies3.put("disallow.modify.accounts.google", Boolean.valueOf(parseAccountTypes2.contains("com.google")));
            parseAccountTypes2.remove("com.google");
            policies3.put("disallow.modify.accounts.types", parseAccountTypes2);
            // These two entries hold Lists, or null when the platform reports no allowlist in
            // force, rather than strings.
            policies3.put("set.permitted.input.whitelisted", devicePolicyManager.getPermittedInputMethods(adminComponent));
            policies3.put("set.permitted.accessibility.services.whitelisted", devicePolicyManager.getPermittedAccessibilityServices(adminComponent));
            policies3.put("blackberry.bluetooth.work.contacts", Boolean.valueOf(!devicePolicyManager.getBluetoothContactSharingDisabled(adminComponent)));
            policies3.put("app.permission.policy", Integer.valueOf(devicePolicyManager.getPermissionPolicy(adminComponent)));
            // When the secure setting has never been written, getInt throws. The key is then left
            // out of the map with a warning instead of failing the whole read.
            try {
                policies3.put("app.skip.hints", Integer.valueOf(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS)));
            } catch (Settings.SettingNotFoundException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, e.getMessage());
            }
            // The always-on VPN package is read three times. force.vpn is true when it is
            // non-empty, packageid holds the raw value (possibly null), and bscp is 1 only when
            // the package equals one fixed package name, otherwise 0.
            policies3.put("force.vpn", Boolean.valueOf(!TextUtils.isEmpty(devicePolicyManager.getAlwaysOnVpnPackage(adminComponent))));
            policies3.put("force.vpn.packageid", devicePolicyManager.getAlwaysOnVpnPackage(adminComponent));
            policies3.put("force.vpn.bscp", Integer.valueOf("com.garrobex.enterprise.bscp".equals(devicePolicyManager.getAlwaysOnVpnPackage(adminComponent)) ? 1 : 0));
            policies3.put("allow.autofill", Boolean.valueOf(!userManager.hasUserRestriction("no_autofill")));
            policies3.put("allow.device.bluetooth.sharing", Boolean.valueOf(!userManager.hasUserRestriction("no_bluetooth_sharing")));
            policies3.put("allow.printing", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_PRINTING)));
            policies3.put("allow.configure.location", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION)));
            policies3.put("allow.ai.screen.content", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONTENT_CAPTURE)));
            policies3.put("allow.ai.screen.content.suggestions", Boolean.valueOf(!userManager.hasUserRestriction(UserManager.DISALLOW_CONTENT_SUGGESTIONS)));
        }
        return hashMap;
    }

    /**
     * Returns an empty ErrorList without writing when nothing would change. Otherwise it writes
     * null for "all" or the parsed list, and records the outcome under
     * set.permitted.input.methods, plus the whitelisted key when the list is non-empty. A JSON
     * parse failure returns an error for the whitelisted key without writing anything.
     */
    ErrorList applyPermittedInputMethods(String allowedMethods, String whitelisted) {
        List<String> list;
        List<String> arrayList;
        // A null result means no input method allowlist is in force; the removeAll below edits
        // this returned list only for the comparison.
        List<String> permittedInputMethods = devicePolicyManager.getPermittedInputMethods(adminComponent);
        if (allowedMethods.equalsIgnoreCase("all")) {
            if (permittedInputMethods == null) {
                return new ErrorList();
            }
        } else {
            try {
                list = ConfigUtils.parseJsonStringList(whitelisted);
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert permitted input services list");
                return new ErrorList(false, "set.permitted.input.whitelisted");
            }
            // Nothing to change when the current list already holds exactly the requested methods
            if (permittedInputMethods != null && list != null && permittedInputMethods.size() == list.size()) {
                permittedInputMethods.removeAll(list);
                if (permittedInputMethods.isEmpty()) {
                    return new ErrorList();
                }
            }
        }
        // Reached for "all" only when an allowlist is currently set; passing null to the platform
        // lifts it.
        if (allowedMethods.equalsIgnoreCase("all")) {
            return new ErrorList(devicePolicyManager.setPermittedInputMethods(adminComponent, null), "set.permitted.input.methods");
        }
        // The whitelisted string is parsed again and copied into a fresh ArrayList. A null string
        // yields an empty list, which is sent as an empty allowlist rather than as no restriction.
        if (whitelisted == null) {
            arrayList = new ArrayList<>();
        } else {
            try {
                arrayList = new ArrayList<>(ConfigUtils.parseJsonStringList(whitelisted));
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert permitted input services list");
                return new ErrorList(false, "set.permitted.input.whitelisted");
            }
        }
        boolean permittedInputMethods2 = devicePolicyManager.setPermittedInputMethods(adminComponent, arrayList);
        ErrorList policyResult = new ErrorList();
        // With an empty list, only the methods key carries the outcome; otherwise both keys share
        // the same result.
        if (arrayList.isEmpty()) {
            policyResult.addError(permittedInputMethods2, "set.permitted.input.methods");
        } else {
            policyResult.addErrors(permittedInputMethods2, "set.permitted.input.methods", "set.permitted.input.whitelisted");
        }
        return policyResult;
    }

    /**
     * A true argument allows configuring location. When the restriction state equals the argument,
     * true clears the restriction and false adds it. Callers pass allow.configure.location. Unlike
     * addRestriction, this always acts on the admin's own profile.
     */
    void setLocationConfigDisabled(boolean dpmLocationConfigDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION) == dpmLocationConfigDisabled) {
            if (dpmLocationConfigDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_LOCATION);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_LOCATION);
            }
        }
    }

    /**
     * Writes password rules through the given manager, not the field; the common path passes
     * secondaryPolicyManager. On S and later, the rules follow password.complexity, or
     * password.quality when complexity is absent; earlier releases use password.quality alone. In
     * both branches, an unusable or disabled setting sets timing, wipe and history values to 0 and
     * turns the complex quality flag off.
     */
    public void applyPasswordPolicies(Map<String, String> policies, DevicePolicyManager manager) {
        Map<String, String> map = policies;
        DevicePolicyManager devicePolicyManager2 = manager;
        ReportLogger reportLogger2 = reportLogger;
        Level level = ReportLogger.debugLevel;
        reportLogger2.log(level, PolicyEnforcer.class, "Start processing of password policies");
        String quality = map.get("password.quality");
        PasswordPolicyController passwordPolicy = new PasswordPolicyController(devicePolicyManager2, adminComponent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean passwordEnabled;
            PasswordComplexityPolicy complexityPolicy = new PasswordComplexityPolicy(devicePolicyManager2);
            String complexity = map.get("password.complexity");
            // With neither key present, the plain password flag decides whether rules apply; once
            // either key is present, the password counts as enabled.
            if (quality == null && complexity == null) {
                passwordPolicy.setComplexQualityEnabled(true);
                passwordEnabled = ConfigUtils.getBooleanOrDefault(map, "password", false);
            } else {
                passwordEnabled = true;
            }
            // password.complexity takes precedence whenever the key exists, even when its value
            // maps to 0; hasQuality is then false too, so the reset branch runs. Example:
            // complexity absent and quality mapping to a nonzero type gives hasQuality true, and
            // the full branch runs if passwordEnabled.
            boolean isValidComplexity = map.containsKey("password.complexity") && PasswordQualities.getComplexityType(complexity) != 0;
            boolean hasQuality = !map.containsKey("password.complexity") && PasswordQualities.getQualityType(quality) != 0;
            if (!isValidComplexity && !hasQuality || !passwordEnabled) {
                complexityPolicy.applyDefaultComplexity();
                passwordPolicy.applyMaxTimeToLock(0L);
                passwordPolicy.applyMaxFailedAttempts(0);
                passwordPolicy.applyHistoryLength(0);
                passwordPolicy.applyExpirationTimeout(0L);
                passwordPolicy.setComplexQualityEnabled(false);
            } else {
                // Each timing, wipe and history value defaults to 0 when its key is absent.
                complexityPolicy.applyComplexity(map, false);
                passwordPolicy.applyMaxTimeToLock(ConfigUtils.getLongOrDefault(map, "password.lock.auto.period", 0L));
                passwordPolicy.applyMaxFailedAttempts(ConfigUtils.getIntOrPut(map, "password.wipe.attempts", 0));
                passwordPolicy.applyExpirationTimeout(ConfigUtils.getLongOrDefault(map, "password.age.period", 0L));
                passwordPolicy.applyHistoryLength(ConfigUtils.getIntOrPut(map, "password.history.count", 0));
            }
        } else {
            // Without a quality key, the password flag decides whether any rules apply. With a
            // quality key, validQuality stays true and the quality type alone decides.
            boolean validQuality = true;
            if (quality != null) {
                passwordPolicy.applyPasswordQuality(PasswordQualities.getQualityType(quality));
            } else {
                passwordPolicy.setComplexQualityEnabled(true);
                validQuality = ConfigUtils.getBooleanOrDefault(map, "password", false);
            }
            // The character counts default to 1 alphabetic, 1 numeric and 1 symbol, with 0
            // lowercase, uppercase and non-letter; resetPasswordPolicies writes the same counts.
            if (PasswordQualities.getQualityType(quality) != 0 && validQuality) {
                passwordPolicy.applyMinimumLength(ConfigUtils.getIntOrPut(map, "password.length.min.count", 0));
                passwordPolicy.setPasswordMinimumCounts(ConfigUtils.getIntOrPut(map, "password.properties.alphabetic.count", 1), ConfigUtils.getIntOrPut(map, "password.properties.lowercase.count", 0), ConfigUtils.getIntOrPut(map, "password.properties.uppercase.count", 0), ConfigUtils.getIntOrPut(map, "password.properties.numeric.count", 1), ConfigUtils.getIntOrPut(map, "password.properties.symbol.count", 1), ConfigUtils.getIntOrPut(map, "password.minimum.non.letter.count", 0));
                passwordPolicy.applyMaxTimeToLock(ConfigUtils.getLongOrDefault(map, "password.lock.auto.period", 0L));
                passwordPolicy.applyMaxFailedAttempts(ConfigUtils.getIntOrPut(map, "password.wipe.attempts", 0));
                passwordPolicy.applyExpirationTimeout(ConfigUtils.getLongOrDefault(map, "password.age.period", 0L));
                passwordPolicy.applyHistoryLength(ConfigUtils.getIntOrPut(map, "password.history.count", 0));
            } else {
                resetPasswordPolicies(passwordPolicy);
            }
        }
        reportLogger.log(level, PolicyEnforcer.class, "End processing of password policies");
    }

    /**
     * A true argument allows printing: a present restriction is cleared when true, and an absent
     * one is added when false. Callers pass allow.printing or personal.allow.printing, and both
     * calls act on the admin's own profile through the field managers.
     */
    void setPrintingDisabled(boolean dpmPrintingDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_PRINTING) == dpmPrintingDisabled) {
            if (dpmPrintingDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_PRINTING);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_PRINTING);
            }
        }
    }

    /**
     * Same allow-style pattern: true, read from allow.app.settings, clears the apps-control
     * restriction when it is set, and false adds it when it is missing.
     */
    void setControlAppsDisabled(boolean dpmControlAppsDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL) == dpmControlAppsDisabled) {
            if (dpmControlAppsDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL);
            }
        }
    }

    /**
     * The argument is in the allowed sense. Its caller defaults allow.device.bluetooth.sharing to
     * false, so a missing key adds the Bluetooth sharing restriction.
     */
    void setBluetoothSharingDisabled(boolean allowSharing) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_BLUETOOTH_SHARING) == allowSharing) {
            if (allowSharing) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
            }
        }
    }

    /**
     * True, from allow.location, clears the share-location restriction if present; false adds it
     * if absent.
     */
    void setLocationSharingDisabled(boolean dpmLocationSharingDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION) == dpmLocationSharingDisabled) {
            if (dpmLocationSharingDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
            }
        }
    }

    /**
     * True, from allow.additional.ca, clears the credential-config restriction and false adds it;
     * nothing is written when the state already matches.
     */
    void setCredentialConfigDisabled(boolean allowAdditionalCa) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS) == allowAdditionalCa) {
            if (allowAdditionalCa) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
            }
        }
    }

    /**
     * Reconciles disabled account types by set difference: requested types not yet disabled are
     * disabled, and currently disabled types no longer requested are re-enabled. Example: current
     * [a, b] and requested [b, c] disables c, re-enables a and leaves b untouched. Because a JSON
     * parse failure yields an empty request, every currently disabled type is re-enabled in that
     * case, except the Google type when requested.
     */
    void applyAccountRestrictions(boolean parentProfile, boolean disableGoogleAccount, String disabledAccountTypes) {
        ReportLogger reportLogger2 = reportLogger;
        Level level = ReportLogger.debugLevel;
        reportLogger2.log(level, PolicyEnforcer.class, "Google accounts disallowed: " + disableGoogleAccount);
        reportLogger.log(level, PolicyEnforcer.class, "Disallowed account types: " + disabledAccountTypes);
        List<String> accountTypes = parseAccountTypes(disabledAccountTypes, disableGoogleAccount);
        String[] currentTypes = getDisabledAccountTypes(parentProfile);
        // A null array from the platform is treated as no disabled types.
        List<String> currentList = Arrays.asList(currentTypes == null ? new String[0] : currentTypes);
        for (String accountType : accountTypes) {
            if (!currentList.contains(accountType)) {
                setAccountManagementDisabled(parentProfile, accountType, true);
            }
        }
        for (String accountType2 : currentList) {
            if (!accountTypes.contains(accountType2)) {
                setAccountManagementDisabled(parentProfile, accountType2, false);
            }
        }
    }

    /**
     * Uses the same parent test as getDisabledAccountTypes, so the change lands on the profile
     * that applyAccountRestrictions compared against.
     */
    private void setAccountManagementDisabled(boolean parentProfile, String accountType, boolean disabled) {
        DevicePolicyManager currentPolicyEnforcer2;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            currentPolicyEnforcer2 = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            currentPolicyEnforcer2 = devicePolicyManager;
        }
        currentPolicyEnforcer2.setAccountManagementDisabled(adminComponent, accountType, disabled);
    }

    /**
     * Reads from the same profile that setAccountManagementDisabled writes to; a mismatch would
     * make the diff disable or re-enable the wrong types.
     */
    private String[] getDisabledAccountTypes(boolean parentProfile) {
        DevicePolicyManager currentPolicyEnforcer2;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            currentPolicyEnforcer2 = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            currentPolicyEnforcer2 = this.devicePolicyManager;
        }
        return currentPolicyEnforcer2.getAccountTypesWithManagementDisabled();
    }

    /**
     * Empty or null input gives an empty list. The Google type is appended only once, even when
     * the JSON already lists it. A malformed string is logged as an error and ignored rather than
     * thrown.
     */
    private List<String> parseAccountTypes(String disabledAccountTypes, boolean disableGoogleAccount) {
        List<String> accountTypes = new ArrayList<>();
        if (!StringUtils.isEmpty(disabledAccountTypes)) {
            try {
                accountTypes.addAll(ConfigUtils.parseJsonStringList(disabledAccountTypes));
            } catch (JSONException e) {
                reportLogger.logWithException(ReportLogger.errorLevel, PolicyEnforcer.class, "Could not parse account types from JSON: " + disabledAccountTypes, e);
            }
        }
        if (disableGoogleAccount) {
            if (!accountTypes.contains("com.google")) {
                accountTypes.add("com.google");
            }
        }
        return accountTypes;
    }

    /**
     * Writes only when the stored permission policy differs; the caller defaults
     * app.permission.policy to 0.
     */
    void applyPermissionPolicy(int permissionPolicy) {
        if (devicePolicyManager.getPermissionPolicy(adminComponent) != permissionPolicy) {
            devicePolicyManager.setPermissionPolicy(adminComponent, permissionPolicy);
        }
    }

    /**
     * Reconciles system apps between the previously applied list currentAllowed and the new list
     * input, both JSON arrays; blacklistStr is comma-separated. Returns false on a parse failure
     * or when a hide fails. failed is filled with the requested apps, loses each app whose enable
     * step throws, and is cleared at the end unless at least one threw.
     */
    boolean applySystemAppPolicy(String input, String currentAllowed, String blacklistStr, List<String> failed) {
        List<String> allowed;
        List<String> arrayList = new ArrayList<>();
        if (input != null) {
            try {
                allowed = ConfigUtils.parseJsonStringList(input);
                arrayList.addAll(allowed);
                failed.addAll(allowed);
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert permitted input services list");
                return false;
            }
        }
        List<String> arrayList2 = new ArrayList<>();
        if (currentAllowed != null) {
            try {
                arrayList2.addAll(ConfigUtils.parseJsonStringList(currentAllowed));
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert allowed system apps list");
                return false;
            }
        }
        // Hide apps that were allowed before but are no longer in the new list
        boolean fullyHidden = true;
        // Apps kept from the previous list are removed from arrayList, so the next loop handles
        // only newly requested apps.
        for (String curr : arrayList2) {
            if (!containsIgnoreCase(arrayList, curr)) {
                reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Hiding app: " + curr);
                // A failed hide counts only when the app is still not hidden afterwards, so an app
                // that was already hidden does not turn the result false.
                if (!devicePolicyManager.setApplicationHidden(adminComponent, curr, true) && !devicePolicyManager.isApplicationHidden(adminComponent, curr)) {
                    reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to hide application: " + curr);
                    fullyHidden = false;
                }
            } else {
                arrayList.remove(curr);
            }
        }
        if (blacklistStr == null) {
            allowed = new ArrayList<>();
        } else {
            // The variable allowed is reused to hold the blacklist; splitting an empty string
            // gives no entries, so no app is treated as blacklisted then.
            allowed = Arrays.asList(StringUtils.split(blacklistStr, ","));
        }
        boolean failedToEnableAll = false;
        // Example: previous [a, b], new [b, c], blacklist "c". a is hidden, b is dropped from the
        // work list, c is suspended instead of enabled, failed is cleared and the result is true.
        for (String curr : arrayList) {
            if (!allowed.contains(curr)) {
                try {
                    if (!arrayList2.contains(curr)) {
                        devicePolicyManager.enableSystemApp(adminComponent, curr);
                        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Enabled system app: " + curr);
                    }
                    if (devicePolicyManager.isApplicationHidden(adminComponent, curr)) {
                        devicePolicyManager.setApplicationHidden(adminComponent, curr, false);
                        devicePolicyManager.setPackagesSuspended(adminComponent, new String[]{curr}, false);
                    }
                } catch (Exception e) {
                    reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Unable to enable system app, since the application isn't installed on the device: " + curr);
                    failed.remove(curr);
                    failedToEnableAll = true;
                }
            } else {
                reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Enabled system app is also in the blacklist, so hiding app: " + curr);
                devicePolicyManager.setPackagesSuspended(adminComponent, new String[]{curr}, true);
            }
        }
        if (!failedToEnableAll) {
            failed.clear();
        }
        return fullyHidden;
    }

    /**
     * A null value writes an empty list; a parse failure returns false without writing. The
     * current list is compared without regard to order and rewritten only when it differs. For
     * example, current [x, y] and requested [y, x] skip the write.
     */
    boolean applyMeteredNetworkPolicy(String value) {
        List<String> list;
        if (value == null) {
            list = new ArrayList<>();
        } else {
            try {
                list = ConfigUtils.parseJsonStringList(value);
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert disallowed metered network apps list");
                return false;
            }
        }
        List<String> currentDisabledPackages = devicePolicyManager.getMeteredDataDisabledPackages(adminComponent);
        if (!isSameList(list, currentDisabledPackages)) {
            this.devicePolicyManager.setMeteredDataDisabledPackages(adminComponent, list);
        }
        return true;
    }

    /**
     * Compares size and containsAll only; l2 must be non-null because it is dereferenced directly.
     */
    private boolean isSameList(List<String> l1, List<String> l2) {
        return l1.size() == l2.size() && l1.containsAll(l2);
    }

    /**
     * Unlike the allow-style setters, true here adds the VPN-config restriction and false clears
     * it, each only on change.
     */
    void setVpnConfigDisabled(boolean disableConfig) {
        if (userManager.hasUserRestriction("no_config_vpn") != disableConfig) {
            if (disableConfig) {
                devicePolicyManager.addUserRestriction(adminComponent, "no_config_vpn");
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, "no_config_vpn");
            }
        }
    }

    /**
     * Always sets keyguard bit 16 first, whatever enabled says, then writes either an all-off
     * trust agent configuration or the requested one. personalProfile is passed on as the
     * parentProfile flag of the keyguard and configuration helpers.
     */
    void updateTrustAgents(boolean personalProfile, boolean enabled, boolean allowFaceUnlock, boolean allowVoiceUnlock, boolean allowOnBodyUnlock, boolean allowBluetoothUnlock, boolean allowNfc, boolean allowUnsecureNfc, boolean allowSecureNfc, boolean allowPlaces, boolean allowCustomPlaces, int idleTimeout) {
        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Enable Trust agents: " + enabled);
        updateKeyguardFeature(personalProfile, 16, true);
        if (!enabled) {
            disableTrustAgents(personalProfile);
        } else {
            configureTrustAgents(personalProfile, allowFaceUnlock, allowVoiceUnlock, allowOnBodyUnlock, allowBluetoothUnlock, allowNfc, allowUnsecureNfc, allowSecureNfc, allowPlaces, allowCustomPlaces, idleTimeout);
        }
    }

    /**
     * Returns an empty map when the legacy quality is 0. Otherwise it reports the quality name,
     * when one exists, and every count and limit. Expiration is divided by 1000 and time-to-lock
     * by 60000, so 300000 ms of lock time reads as 5. Integer division drops remainders, so 90000
     * ms reads back as 1.
     */
    Map<String, Object> buildPasswordPolicyMap(DevicePolicyManager devicePolicyManager2) {
        HashMap<String, Object> hashMap = new HashMap<>();
        Map<String, Object> policies = hashMap;
        int passwordQuality = devicePolicyManager2.getPasswordQuality(adminComponent);
        String qualityTypeName = PasswordQualities.getQualityTypeName(passwordQuality);
        if (passwordQuality != 0) {
            if (qualityTypeName != null) {
                policies.put("password.quality", qualityTypeName);
            }
            policies.put("password.properties.alphabetic.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumLetters(adminComponent)));
            policies.put("password.properties.lowercase.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumLowerCase(adminComponent)));
            policies.put("password.properties.uppercase.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumUpperCase(adminComponent)));
            policies.put("password.properties.numeric.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumNumeric(adminComponent)));
            policies.put("password.properties.symbol.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumSymbols(adminComponent)));
            policies.put("password.minimum.non.letter.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumNonLetter(adminComponent)));
            policies.put("password.age.period", Long.valueOf(devicePolicyManager2.getPasswordExpirationTimeout(adminComponent) / 1000L));
            policies.put("password.history.count", Integer.valueOf(devicePolicyManager2.getPasswordHistoryLength(adminComponent)));
            policies.put("password.lock.auto.period", Long.valueOf(devicePolicyManager2.getMaximumTimeToLock(adminComponent) / 60000L));
            policies.put("password.wipe.attempts", Integer.valueOf(devicePolicyManager2.getMaximumFailedPasswordsForWipe(adminComponent)));
            policies.put("password.length.min.count", Integer.valueOf(devicePolicyManager2.getPasswordMinimumLength(adminComponent)));
        }
        return hashMap;
    }

    /**
     * Stores the raw required password complexity (what applyPasswordPolicies sets on S and later;
     * setting it clears the legacy quality) under password.afw.complexity. The complexity name is
     * added only when PasswordQuality can map it.
     */
    Map<String, Object> buildAfwPasswordComplexity(DevicePolicyManager devicePolicyManager2) {
        HashMap<String, Object> hashMap = new HashMap<>();
        Map<String, Object> policies = hashMap;
        int passwordQuality = devicePolicyManager2.getRequiredPasswordComplexity();
        String complexityName = PasswordQualities.getComplexityName(passwordQuality);
        policies.put("password.afw.complexity", Integer.valueOf(passwordQuality));
        if ("None".equals(complexityName)) {
            policies.remove("password.age.period");
            policies.remove("password.history.count");
            policies.remove("password.lock.auto.period");
            policies.remove("password.wipe.attempts");
        } else {
            if (complexityName != null) {
                policies.put("password.complexity", complexityName);
            }
            // Uses the same unit conversions as buildPasswordPolicyMap: an expiration of 86400000
            // ms is reported as 86400.
            policies.put("password.age.period", Long.valueOf(devicePolicyManager2.getPasswordExpirationTimeout(adminComponent) / 1000L));
            policies.put("password.history.count", Integer.valueOf(devicePolicyManager2.getPasswordHistoryLength(adminComponent)));
            policies.put("password.lock.auto.period", Long.valueOf(devicePolicyManager2.getMaximumTimeToLock(adminComponent) / 60000L));
            policies.put("password.wipe.attempts", Integer.valueOf(devicePolicyManager2.getMaximumFailedPasswordsForWipe(adminComponent)));
        }
        return hashMap;
    }

    /**
     * Adds the restriction on the parent profile only when the three-part parent test holds.
     * Otherwise, including parentProfile=true before R, it is added on the admin's own profile.
     */
    public void addRestriction(String userRestrictionsKey, boolean parentProfile) {
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            devicePolicyManager.getParentProfileInstance(adminComponent).addUserRestriction(adminComponent, userRestrictionsKey);
        } else {
            devicePolicyManager.addUserRestriction(adminComponent, userRestrictionsKey);
        }
    }

    /**
     * True, from allow.nfc, clears the outgoing beam restriction when present; false adds it when
     * absent.
     */
    void setBeamDisabled(boolean dpmBeamDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_BEAM) == dpmBeamDisabled) {
            if (dpmBeamDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
            }
        }
    }

    /**
     * True, from install.non.market.apps or its personal form, clears the unknown-sources
     * restriction. Both callers default the key to false, so a missing key adds the restriction.
     */
    void setUnknownSourcesDisabled(boolean dpmUnknownSourcesDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES) == dpmUnknownSourcesDisabled) {
            if (dpmUnknownSourcesDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
        }
    }

    /**
     * True, from allow.autofill or its personal form (both default to true), clears the autofill
     * restriction; false adds it.
     */
    void setAutofillDisabled(boolean dpmAutofillDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_AUTOFILL) == dpmAutofillDisabled) {
            if (dpmAutofillDisabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_AUTOFILL);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_AUTOFILL);
            }
        }
    }

    /**
     * Reconciles which packages hold the certificate-install delegation scope. Installed packages
     * in the new list that lack it gain the scope on top of their existing scopes; packages that
     * hold it but are no longer listed lose only that scope. A JSON failure returns an error
     * without changes. A SecurityException stops the remaining updates and reports false, leaving
     * earlier updates in place.
     */
    ErrorList applyCertificateDelegates(String value) {
        boolean ret;
        try {
            List<String> currList = this.devicePolicyManager.getDelegatePackages(this.adminComponent, "delegation-cert-install");
            if (currList == null) {
                currList = new ArrayList<>();
            }
            List<String> newList;
            try {
                newList = ConfigUtils.parseJsonStringList(value);
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert certificate delegate apps list");
                return new ErrorList(false, "allowed.certificates.apps");
            }
            for (String packageName : newList) {
                // Packages that are not installed are skipped silently and still count as success.
                if (isPackageInstalled(packageName) && !currList.contains(packageName)) {
                    List<String> scopeList = this.devicePolicyManager.getDelegatedScopes(this.adminComponent, packageName);
                    if (scopeList == null) {
                        scopeList = new ArrayList<>();
                    }
                    // setDelegatedScopes replaces the whole scope list, so the existing scopes are
                    // read first and extended rather than overwritten.
                    scopeList.add("delegation-cert-install");
                    this.devicePolicyManager.setDelegatedScopes(this.adminComponent, packageName, scopeList);
                }
            }
            for (String packageName : currList) {
                if (!newList.contains(packageName)) {
                    List<String> scopeList = this.devicePolicyManager.getDelegatedScopes(this.adminComponent, packageName);
                    scopeList.remove("delegation-cert-install");
                    this.devicePolicyManager.setDelegatedScopes(this.adminComponent, packageName, scopeList);
                }
            }
            ret = true;
        } catch (SecurityException e) {
            ret = false;
            reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to get certificate delegate packages when applying IT policy");
        }
        return new ErrorList(ret, "allowed.certificates.apps");
    }

    /**
     * Outside the parent case, it asks UserManager about the calling user. In the parent case, it
     * checks whether the key is among the restrictions this admin set on the parent profile.
     */
    public boolean hasRestriction(String userRestrictionKey, boolean resolveUser) {
        boolean result = true;
        if (!resolveUser || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            return userManager.hasUserRestriction(userRestrictionKey);
        }
        if (!devicePolicyManager.getParentProfileInstance(adminComponent).getUserRestrictions(adminComponent).containsKey(userRestrictionKey)) {
            result = false;
        }
        return result;
    }

    /**
     * Writes the same bundle layout as configureTrustAgents with every flag off and the idle
     * timeout fixed at 240, so the stored configuration is replaced as a whole.
     */
    private void disableTrustAgents(boolean personalProfile) {
        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Disable all trust agents");
        ComponentName componentName = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.trustagent.GoogleTrustAgent");
        PersistableBundle persistableBundle = new PersistableBundle();
        PersistableBundle persistableBundle2 = new PersistableBundle();
        persistableBundle2.putBoolean("enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.faceunlock", persistableBundle2);
        PersistableBundle persistableBundle3 = new PersistableBundle();
        persistableBundle3.putBoolean("enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.voiceunlock", persistableBundle3);
        PersistableBundle persistableBundle4 = new PersistableBundle();
        persistableBundle4.putBoolean("enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.onbodyunlock", persistableBundle4);
        PersistableBundle persistableBundle5 = new PersistableBundle();
        persistableBundle5.putBoolean("enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.bluetoothunlock", persistableBundle5);
        PersistableBundle persistableBundle6 = new PersistableBundle();
        persistableBundle6.putBoolean("enabled", false);
        persistableBundle6.putBoolean("unsecure_tag_enabled", false);
        persistableBundle6.putBoolean("secure_tag_enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.nfcunlock", persistableBundle6);
        PersistableBundle persistableBundle7 = new PersistableBundle();
        persistableBundle7.putBoolean("enabled", false);
        persistableBundle7.putBoolean("custom_places_enabled", false);
        persistableBundle.putPersistableBundle("google.trustagent.placesunlock", persistableBundle7);
        persistableBundle.putInt("google.trustagent.idletimeout", 240);
        setTrustAgentConfiguration2(personalProfile, componentName, persistableBundle);
    }

    // Reads from the parent profile on organization-owned devices with a managed profile
    private int getKeyguardFeatures(boolean parentProfile) {
        DevicePolicyManager targetManager;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            targetManager = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            targetManager = devicePolicyManager;
        }
        return targetManager.getKeyguardDisabledFeatures(adminComponent);
    }

    /**
     * Must use the same routing as getKeyguardFeatures, because updateKeyguardFeature computes the
     * new mask from what that read returned.
     */
    private void setKeyguardFeatures(boolean parentProfile, int features) {
        DevicePolicyManager targetManager;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            targetManager = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            targetManager = devicePolicyManager;
        }
        targetManager.setKeyguardDisabledFeatures(adminComponent, features);
    }

    /**
     * When biometrics are disallowed, 384 + 32 = 416 sets bits 256, 128 and 32 in one call. When
     * allowed, only bits 256 and 128 follow the iris and facial flags, and bit 32 keeps whatever
     * the caller's fingerprint step wrote just before.
     */
    private void applyBiometricKeyguard(boolean parentProfile, boolean allowBiometrics, boolean allowIris, boolean allowFacial) {
        if (!allowBiometrics) {
            updateKeyguardFeature(parentProfile, 384 + 32, true);
        } else {
            updateKeyguardFeature(parentProfile, 256, !allowIris);
            updateKeyguardFeature(parentProfile, 128, !allowFacial);
        }
    }

    /**
     * Compares through hasRestriction, so the parent case reads the parent profile's restrictions.
     * True adds the restriction and false clears it. Both callers default the key to true.
     */
    void updateDebuggingFeatures(boolean parentProfile, boolean disableDebugging) {
        if (hasRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, parentProfile) != disableDebugging) {
            if (disableDebugging) {
                addRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, parentProfile);
            } else {
                clearRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, parentProfile);
            }
        }
    }

    /**
     * True adds the modify-accounts restriction and false clears it; nothing is written when the
     * state already matches.
     */
    void setAccountModificationDisabled(boolean disableModify) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS) != disableModify) {
            if (disableModify) {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
            }
        }
    }

    /**
     * True adds the remove-user restriction and false clears it, each only on change.
     */
    void setUserRemovalDisabled(boolean dpmUserRemovalDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_REMOVE_USER) != dpmUserRemovalDisabled) {
            if (dpmUserRemovalDisabled) {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_REMOVE_USER);
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_REMOVE_USER);
            }
        }
    }

    /**
     * Writes the global unknown-sources restriction on the admin's own profile;
     * isUnknownSourcesGloballyDisabled reads it back for buildPolicyMap.
     */
    private void setUnknownSourcesGloballyDisabled(boolean dpmUnknownSourcesDisabled) {
        if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY) != dpmUnknownSourcesDisabled) {
            if (dpmUnknownSourcesDisabled) {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
            }
        }
    }

    private boolean isUnknownSourcesGloballyDisabled() {
        return userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
    }

    /**
     * Shares its routing test with applyScreenCaptureDisabled, so updateScreenCaptureDisabled
     * compares against the profile it would change.
     */
    private boolean isScreenCaptureDisabled(boolean parentProfile) {
        DevicePolicyManager devicePolicyManager2;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            devicePolicyManager2 = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            devicePolicyManager2 = devicePolicyManager;
        }
        return devicePolicyManager2.getScreenCaptureDisabled(adminComponent);
    }

    private void applyScreenCaptureDisabled(boolean parentProfile, boolean screenCaptureDisabled) {
        DevicePolicyManager devicePolicyManager2;
        if (parentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
            devicePolicyManager2 = devicePolicyManager.getParentProfileInstance(adminComponent);
        } else {
            devicePolicyManager2 = devicePolicyManager;
        }
        devicePolicyManager2.setScreenCaptureDisabled(adminComponent, screenCaptureDisabled);
    }

    /**
     * Writes only when the stored flag differs from the request.
     */
    void updateScreenCaptureDisabled(boolean parentProfile, boolean screenCaptureDisabled) {
        if (isScreenCaptureDisabled(parentProfile) != screenCaptureDisabled) {
            applyScreenCaptureDisabled(parentProfile, screenCaptureDisabled);
        }
    }

    /**
     * A missing setting becomes -1, which forces a write. Otherwise the stored value counts as set
     * only when it is exactly 1. Example: stored 0 with skipFirstUseHints=true gives false !=
     * true, so "1" is written; stored 2 with false gives false == false, so nothing is written.
     */
    void setSkipFirstUseHints(boolean skipFirstUseHints) {
        int result;
        try {
            result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS);
        } catch (Settings.SettingNotFoundException e) {
            reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Can't read System property - SKIP_FIRST_USE_HINTS");
            result = -1;
        }
        if (result == -1 || (result == 1) != skipFirstUseHints) {
            String value = "0";
            if (skipFirstUseHints) {
                value = "1";
            }
            devicePolicyManager.setSecureSetting(adminComponent, Settings.Secure.SKIP_FIRST_USE_HINTS, value);
        }
    }

    /**
     * Applies the personal-side keys in a fixed order. Most parent-aware calls pass true, while
     * the Q-and-earlier block uses setters that act on the admin's own profile. Only the system
     * app and input method steps add entries to the returned ErrorList.
     */
    private ErrorList buildPersonalAfwPolicies(Map<String, String> moduleConfig) {
        ErrorList result = new ErrorList();
        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Setting Personal Common AFW policies");
        applyAccountRestrictions(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.disallow.modify.accounts.google", false), ConfigUtils.getStringOrDefault(moduleConfig, "personal.disallow.modify.accounts.types", ""));
        updateDebuggingFeatures(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.disallow.debugging.features", true));
        updateScreenCaptureDisabled(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.set_screen_capture_disabled", false));
        int androidVersion = Build.VERSION.SDK_INT;
        if (androidVersion <= Build.VERSION_CODES.Q) {
            setAccountModificationDisabled(ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.disallow.modify.accounts", false));
            setUnknownSourcesDisabled(ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.install.non.market.apps", false));
            setAutofillDisabled(ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.autofill", true));
            setPrintingDisabled(ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.printing", true));
            List<String> failedSystemApp = new ArrayList<>();
            // The map is updated in place. The current key receives the requested list, which
            // becomes currentAllowed on the next run; when some enable failed, the request key is
            // replaced with the JSON of the apps left in failedSystemApp.
            boolean success = applySystemAppPolicy(moduleConfig.get("personal.enable.system.app"), moduleConfig.get("personal.enable.system.app.current"), moduleConfig.get("personal.blacklist.app.current"), failedSystemApp);
            result.addError(success, "personal.enable.system.app");
            moduleConfig.put("personal.enable.system.app.current", moduleConfig.get("personal.enable.system.app"));
            if (!failedSystemApp.isEmpty()) {
                moduleConfig.put("personal.enable.system.app", new JSONArray(failedSystemApp).toString());
            }
        }
        // Integer.MAX_VALUE sets every bit from 0 to 30 in one write, so the individual keyguard
        // keys below are not read. Otherwise each key drives its own bit, with fingerprint handled
        // before the biometric step that may override it.
        if (!ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard", true)) {
            updateKeyguardFeature(true, Integer.MAX_VALUE, true);
        } else {
            updateKeyguardFeature(true, 32, !ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.fingerprint", true));
            updateKeyguardFeature(true, 8, !ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.unredacted", true));
            updateKeyguardFeature(true, 2, !ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.camera", true));
            updateKeyguardFeature(true, 4, !ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.notifications", true));
            updateKeyguardFeature(true, 64, !ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.remoteinput", true));
            applyBiometricKeyguard(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.biometrics", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.iris", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.facial", true));
        }
        // Trust agents are configured whatever the keyguard key says. The face flag defaults to
        // false, the other unlock methods default to true, and the timeout defaults to 240.
        updateTrustAgents(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.face", false), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.voice", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.onbody", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.bluetooth", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.nfc", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.nfc.dumb", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.nfc.smart", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.places", true), ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.keyguard.trustagents.places.custom", true), ConfigUtils.getIntOrPut(moduleConfig, "personal.allow.keyguard.trustagents.timeout", 240));
        if (androidVersion <= Build.VERSION_CODES.Q) {
            // Reads the work-side set.permitted.input.* keys rather than personal.* ones, and
            // applies them to the admin's own profile.
            result.merge(applyPermittedInputMethods(ConfigUtils.getStringOrDefault(moduleConfig, "set.permitted.input.methods", "all"), moduleConfig.get("set.permitted.input.whitelisted")));
        }
        // Suggestions are updated only when screen content is allowed; otherwise the suggestions
        // restriction keeps its previous state.
        boolean allowAiScreenContent = ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.ai.screen.content", true);
        setContentCaptureAllowed(true, allowAiScreenContent);
        if (allowAiScreenContent) {
            updateContentSuggestions(true, ConfigUtils.getBooleanOrDefault(moduleConfig, "personal.allow.ai.screen.content.suggestions", true));
        }
        return result;
    }

    /**
     * Skips null entries, and a null or empty list yields false. The loop does not stop at the
     * first match.
     */
    private boolean containsIgnoreCase(List<String> list, String findString) {
        boolean result = false;
        if (list != null && list.size() > 0) {
            for (String s1 : list) {
                if (s1 != null && s1.equalsIgnoreCase(findString)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * No comparison with current state: the allowlist is always written. "all" writes null and
     * reports under the services key; any other value writes the parsed list, empty when the
     * string is null, and reports under the whitelisted key, as a parse failure does.
     * allowedServices must be non-null; callers default it to "all".
     */
    ErrorList applyPermittedAccessibilityServices(String allowedServices, String permittedAccessibilityServicesWhitelisted) {
        ErrorList result;
        if (allowedServices.equalsIgnoreCase("all")) {
            result = new ErrorList(devicePolicyManager.setPermittedAccessibilityServices(adminComponent, null), "set.permitted.accessibility.services");
        } else {
            List<String> l2 = new ArrayList<>();
            try {
                if (permittedAccessibilityServicesWhitelisted != null) {
                    l2.addAll(ConfigUtils.parseJsonStringList(permittedAccessibilityServicesWhitelisted));
                }
                result = new ErrorList(devicePolicyManager.setPermittedAccessibilityServices(adminComponent, l2), "set.permitted.accessibility.services.whitelisted");
            } catch (JSONException e) {
                reportLogger.log(ReportLogger.warningLevel, PolicyEnforcer.class, "Failed to convert permitted input services list");
                result = new ErrorList(false, "set.permitted.accessibility.services.whitelisted");
            }
        }
        return result;
    }

    /**
     * Registers the diagnostic activity for two fixed actions in the default category. It is
     * called on every common apply run, with no check for an existing entry.
     */
    private void configureDiagnosticCrossProfile() {
        IntentFilter displayResultFilter = new IntentFilter();
        displayResultFilter.addAction("com.garrobex.enterprise.mdm.dpm.display");
        displayResultFilter.addAction("com.garrobex.enterprise.mdm.dpm.query");
        displayResultFilter.addCategory("android.intent.category.DEFAULT");
        profileBridge.addPreferredActivity(DiagnosticActivity.class.getName(), displayResultFilter);
        reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Set diagnostic activity as the only one which can be resolved for DIAGNOSTIC crossProfileIntentFilter");
    }

    /**
     * Applies the work profile keys in order, mostly through the own-profile setters. Results come
     * from the certificate delegate, input method, accessibility, system app and metered network
     * steps. setBugReportEnabled runs third and can throw PolicyException, which stops every later
     * step. filterVpnPolicies runs after the password step and edits the map.
     */
    private ErrorList buildCommonAfwPolicies(Map<String, String> allMdmPolicies) throws PolicyException {
        ErrorList result = new ErrorList();
        reportLogger.log(ReportLogger.infoLevel, PolicyEnforcer.class, "Setting common AFW policies");
        setCredentialConfigDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.additional.ca", true));
        setControlAppsDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.app.settings", true));
        setBugReportEnabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.bug.report", true));
        setAutofillDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.autofill", true));
        setBluetoothSharingDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.device.bluetooth.sharing", false));
        setLocationConfigDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.configure.location", true));
        result.merge(applyCertificateDelegates(ConfigUtils.getStringOrDefault(allMdmPolicies, "allowed.certificates.apps", "")));
        setUnknownSourcesDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "install.non.market.apps", false));
        setBeamDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.nfc", true));
        setPrintingDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.printing", true));
        setLocationSharingDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.location", true));
        // The work contacts key is inverted here: false or missing disables Bluetooth contact
        // sharing.
        setBluetoothContactsDisabled(!ConfigUtils.getBooleanOrDefault(allMdmPolicies, "blackberry.bluetooth.work.contacts", false));
        applyAccountRestrictions(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "disallow.modify.accounts.google", false), ConfigUtils.getStringOrDefault(allMdmPolicies, "disallow.modify.accounts.types", ""));
        setVpnConfigDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "disallow.config.vpn", false));
        updateDebuggingFeatures(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "disallow.debugging.features", true));
        setAccountModificationDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "disallow.modify.accounts", false));
        setUserRemovalDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "disallow.remove.user", false));
        applyPermissionPolicy(ConfigUtils.getIntOrPut(allMdmPolicies, "app.permission.policy", 0));
        updateScreenCaptureDisabled(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "set_screen_capture_disabled", false));
        setSkipFirstUseHints(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "app.skip.hints", false));
        setUnknownSourcesGloballyDisabled(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "global.install.non.market.apps", false));
        result.merge(applyPermittedInputMethods(ConfigUtils.getStringOrDefault(allMdmPolicies, "set.permitted.input.methods", "all"), allMdmPolicies.get("set.permitted.input.whitelisted")));
        setVerifyAppsEnforced(ConfigUtils.getBooleanOrDefault(allMdmPolicies, "ensure.verify.apps", false));
        // Password rules go through secondaryPolicyManager rather than the field manager used by
        // every other step.
        applyPasswordPolicies(allMdmPolicies, secondaryPolicyManager);
        filterVpnPolicies(allMdmPolicies);
        result.merge(applyPermittedAccessibilityServices(ConfigUtils.getStringOrDefault(allMdmPolicies, "set.permitted.accessibility.services", "all"), allMdmPolicies.get("set.permitted.accessibility.services.whitelisted")));
        List<String> failedSystemApp = new ArrayList<>();
        boolean success = applySystemAppPolicy(allMdmPolicies.get("enable.system.app"), allMdmPolicies.get("enable.system.app.current"), allMdmPolicies.get("blacklist.app.current"), failedSystemApp);
        result.addError(success, "enable.system.app");
        // Same in-place bookkeeping as the personal path: the current key takes the requested
        // list, and the request key is narrowed when an enable failed.
        allMdmPolicies.put("enable.system.app.current", allMdmPolicies.get("enable.system.app"));
        if (!failedSystemApp.isEmpty()) {
            allMdmPolicies.put("enable.system.app", new JSONArray(failedSystemApp).toString());
        }
        // Same all-bits shortcut as the personal side. The work side has no camera or notification
        // keys, so only the shortcut touches those bits here.
        if (!ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard", true)) {
            updateKeyguardFeature(false, Integer.MAX_VALUE, true);
        } else {
            updateKeyguardFeature(false, 32, !ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.fingerprint", true));
            updateKeyguardFeature(false, 8, !ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.unredacted", true));
            updateKeyguardFeature(false, 64, !ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.remoteinput", true));
            applyBiometricKeyguard(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.biometrics", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.iris", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.facial", true));
        }
        updateTrustAgents(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.face", false), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.voice", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.onbody", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.bluetooth", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.nfc", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.nfc.dumb", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.nfc.smart", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.places", true), ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.keyguard.trustagents.places.custom", true), ConfigUtils.getIntOrPut(allMdmPolicies, "allow.keyguard.trustagents.timeout", 240));
        configureDiagnosticCrossProfile();
        // Only the parse outcome is recorded; a parse failure leaves the current metered list
        // untouched.
        result.addError(applyMeteredNetworkPolicy(ConfigUtils.getStringOrDefault(allMdmPolicies, "disallowed.metered.network.apps", "")), "disallowed.metered.network.apps");
        boolean allowAiScreenContent = ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.ai.screen.content", true);
        setContentCaptureAllowed(false, allowAiScreenContent);
        if (allowAiScreenContent) {
            updateContentSuggestions(false, ConfigUtils.getBooleanOrDefault(allMdmPolicies, "allow.ai.screen.content.suggestions", true));
        }
        return result;
    }

    /**
     * Queries package info with no flags and treats only NameNotFoundException as not installed.
     * Tiramisu and later use the PackageInfoFlags overload; older releases go through
     * PlatformCompat.
     */
    public boolean isPackageInstalled(String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getPackageManager().getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L));
            } else {
                PlatformCompat.getPackageInfo(context.getPackageManager(), pkg, 0);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the profile flag. Only the common path can throw PolicyException, from its bug
     * report step.
     */
    public ErrorList applyPolicies(Map<String, String> policies, boolean personalProfile) throws PolicyException {
        if (personalProfile) {
            return buildPersonalAfwPolicies(policies);
        }
        return buildCommonAfwPolicies(policies);
    }

    /**
     * Lists the work keys that apply to the pending values; dependent keys appear only when their
     * parent key enables them. Example: allow.keyguard false leaves out the fingerprint,
     * unredacted, facial, iris, biometrics, remote input and all trust agent keys. A
     * set.permitted.input.methods value other than "all" adds the whitelisted key. The map is only
     * read.
     */
    private List<String> listCommonPolicyKeys(Map<String, String> morePending) {
        List<String> persistedMdmPolicies = new ArrayList<>();
        persistedMdmPolicies.add("allow.additional.ca");
        persistedMdmPolicies.add("allow.app.settings");
        persistedMdmPolicies.add("install.non.market.apps");
        persistedMdmPolicies.add("allow.nfc");
        persistedMdmPolicies.add("allow.location");
        persistedMdmPolicies.add("allow.bug.report");
        persistedMdmPolicies.add("enable.system.app");
        persistedMdmPolicies.add("blackberry.bluetooth.work.contacts");
        persistedMdmPolicies.add("disallow.config.vpn");
        persistedMdmPolicies.add("disallow.debugging.features");
        persistedMdmPolicies.add("disallow.modify.accounts");
        persistedMdmPolicies.add("global.install.non.market.apps");
        // The account type keys are listed only when modify.accounts is not disallowed as a whole.
        if (!ConfigUtils.getBooleanOrDefault(morePending, "disallow.modify.accounts", false)) {
            persistedMdmPolicies.add("disallow.modify.accounts.google");
            persistedMdmPolicies.add("disallow.modify.accounts.types");
        }
        persistedMdmPolicies.add("disallow.remove.user");
        persistedMdmPolicies.add("ensure.verify.apps");
        persistedMdmPolicies.add("allow.keyguard");
        if (ConfigUtils.getBooleanOrDefault(morePending, "allow.keyguard", true)) {
            persistedMdmPolicies.add("allow.keyguard.fingerprint");
            persistedMdmPolicies.add("allow.keyguard.unredacted");
            persistedMdmPolicies.add("allow.keyguard.facial");
            persistedMdmPolicies.add("allow.keyguard.iris");
            persistedMdmPolicies.add("allow.keyguard.biometrics");
        }
        persistedMdmPolicies.add("app.permission.policy");
        persistedMdmPolicies.add("app.skip.hints");
        persistedMdmPolicies.add("set.permitted.accessibility.services");
        String permittedAccessibilityAllowed = morePending.get("set.permitted.accessibility.services");
        if (!(permittedAccessibilityAllowed == null || permittedAccessibilityAllowed.equalsIgnoreCase("all"))) {
            persistedMdmPolicies.add("set.permitted.accessibility.services.whitelisted");
        }
        persistedMdmPolicies.add("set.permitted.input.methods");
        String permittedInputMethodsAllowed = morePending.get("set.permitted.input.methods");
        if (!(permittedInputMethodsAllowed == null || permittedInputMethodsAllowed.equalsIgnoreCase("all"))) {
            persistedMdmPolicies.add("set.permitted.input.whitelisted");
        }
        persistedMdmPolicies.add("set_screen_capture_disabled");
        // Before S, the password keys follow the quality. Nothing beyond password.quality is
        // listed when it is missing or names type 0; the timing keys are added for any other
        // quality; history and length are added unless it names 65536; and the character counts
        // only for 393216.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            persistedMdmPolicies.add("password.quality");
            String passwordQuality = morePending.get("password.quality");
            if (!(passwordQuality == null || passwordQuality.equalsIgnoreCase(PasswordQualities.getQualityTypeName(0)))) {
                persistedMdmPolicies.add("password.wipe.attempts");
                persistedMdmPolicies.add("password.age.period");
                persistedMdmPolicies.add("password.lock.auto.period");
                if (!passwordQuality.equalsIgnoreCase(PasswordQualities.getQualityTypeName(65536))) {
                    persistedMdmPolicies.add("password.history.count");
                    persistedMdmPolicies.add("password.length.min.count");
                    if (passwordQuality.equalsIgnoreCase(PasswordQualities.getQualityTypeName(393216))) {
                        persistedMdmPolicies.add("password.properties.alphabetic.count");
                        persistedMdmPolicies.add("password.properties.lowercase.count");
                        persistedMdmPolicies.add("password.minimum.non.letter.count");
                        persistedMdmPolicies.add("password.properties.numeric.count");
                        persistedMdmPolicies.add("password.properties.symbol.count");
                        persistedMdmPolicies.add("password.properties.uppercase.count");
                    }
                }
            }
        } else {
            persistedMdmPolicies.add("password.complexity");
            String passwordComplexity = morePending.get("password.complexity");
            // A missing complexity is derived from the other keys through PasswordComplexityPolicy.
            // Complexity 0 leaves the timing keys out.
            if (passwordComplexity == null) {
                passwordComplexity = PasswordQualities.getComplexityName(PasswordComplexityPolicy.getQualityFromMap(morePending, false));
            }
            if (!(passwordComplexity == null || passwordComplexity.equalsIgnoreCase(PasswordQualities.getComplexityName(0)))) {
                persistedMdmPolicies.add("password.wipe.attempts");
                persistedMdmPolicies.add("password.age.period");
                persistedMdmPolicies.add("password.lock.auto.period");
                persistedMdmPolicies.add("password.history.count");
            }
        }
        persistedMdmPolicies.add("force.vpn");
        persistedMdmPolicies.add("force.vpn.bscp");
        persistedMdmPolicies.add("force.vpn.force.work");
        persistedMdmPolicies.add("force.vpn.packageid");
        persistedMdmPolicies.add("force.vpn.force.work.exempted");
        // Trust agent sub-keys sit under both allow.keyguard and allow.keyguard.trustagents, and
        // the NFC and places sub-keys also need their own flag.
        if (ConfigUtils.getBooleanOrDefault(morePending, "allow.keyguard", true)) {
            persistedMdmPolicies.add("allow.keyguard.remoteinput");
            persistedMdmPolicies.add("allow.keyguard.trustagents");
            if (ConfigUtils.getBooleanOrDefault(morePending, "allow.keyguard.trustagents", true)) {
                persistedMdmPolicies.add("allow.keyguard.trustagents.bluetooth");
                persistedMdmPolicies.add("allow.keyguard.trustagents.face");
                persistedMdmPolicies.add("allow.keyguard.trustagents.timeout");
                persistedMdmPolicies.add("allow.keyguard.trustagents.nfc");
                if (ConfigUtils.getBooleanOrDefault(morePending, "allow.keyguard.trustagents.nfc", true)) {
                    persistedMdmPolicies.add("allow.keyguard.trustagents.nfc.dumb");
                    persistedMdmPolicies.add("allow.keyguard.trustagents.nfc.smart");
                }
                persistedMdmPolicies.add("allow.keyguard.trustagents.onbody");
                persistedMdmPolicies.add("allow.keyguard.trustagents.places");
                if (ConfigUtils.getBooleanOrDefault(morePending, "allow.keyguard.trustagents.places", true)) {
                    persistedMdmPolicies.add("allow.keyguard.trustagents.places.custom");
                }
                persistedMdmPolicies.add("allow.keyguard.trustagents.voice");
            }
        }
        persistedMdmPolicies.add("allow.autofill");
        persistedMdmPolicies.add("allow.device.bluetooth.sharing");
        persistedMdmPolicies.add("allowed.certificates.apps");
        persistedMdmPolicies.add("allow.printing");
        persistedMdmPolicies.add("allow.configure.location");
        persistedMdmPolicies.add("disallowed.metered.network.apps");
        persistedMdmPolicies.add("allow.ai.screen.content");
        // Mirrors the apply path, where suggestions are touched only when screen content is
        // allowed.
        if (ConfigUtils.getBooleanOrDefault(morePending, "allow.ai.screen.content", true)) {
            persistedMdmPolicies.add("allow.ai.screen.content.suggestions");
        }
        return persistedMdmPolicies;
    }

    // When bug reports are allowed, the fake bug report activity is disabled
    private void setBugReportComponentEnabled(boolean bugReportEnabled) {
        // Built from the application context, so the component belongs to this app's package.
        ComponentName componentName = new ComponentName(context.getApplicationContext(), FakeBugReportActivity.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, bugReportEnabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
    }

    /**
     * Matches multi-file send intents in the default category carrying the bug report MIME type. A
     * MIME parse failure is rethrown as PolicyException with the same message.
     */
    IntentFilter buildBugReportFilter() throws PolicyException {
        IntentFilter bugReportBroadcastFilter = new IntentFilter("android.intent.action.SEND_MULTIPLE");
        bugReportBroadcastFilter.addCategory("android.intent.category.DEFAULT");
        try {
            bugReportBroadcastFilter.addDataType("application/vnd.android.bugreport");
            return bugReportBroadcastFilter;
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new PolicyException(e.getMessage());
        }
    }

    /**
     * Allowing bug reports removes the preferred activity and then disables the component.
     * Disallowing enables the component before registering it as preferred for the filter. The
     * filter is built first in both cases, so a filter failure throws before any change.
     */
    void setBugReportEnabled(boolean bugReportSharingEnabled) throws PolicyException {
        IntentFilter bbBugReportFilter = buildBugReportFilter();
        if (bugReportSharingEnabled) {
            profileBridge.deletePreferredActivity(FakeBugReportActivity.class.getName());
            setBugReportComponentEnabled(true);
            return;
        }
        setBugReportComponentEnabled(false);
        profileBridge.addPreferredActivity(FakeBugReportActivity.class.getName(), bbBugReportFilter);
    }

    /**
     * Returns every password rule to its baseline: zero length, lock time, wipe attempts, history
     * and expiration; complex quality off; and the same default character counts used when a
     * legacy quality is applied.
     */
    void resetPasswordPolicies(PasswordPolicyController passwordPolicy) {
        passwordPolicy.applyMinimumLength(0);
        passwordPolicy.applyMaxTimeToLock(0L);
        passwordPolicy.applyMaxFailedAttempts(0);
        passwordPolicy.applyHistoryLength(0);
        passwordPolicy.applyExpirationTimeout(0L);
        passwordPolicy.setComplexQualityEnabled(false);
        passwordPolicy.setPasswordMinimumCounts(1, 0, 0, 1, 1, 0);
    }

    /**
     * Writes the platform flag directly, only when it differs; true disables sharing.
     */
    void setBluetoothContactsDisabled(boolean disabled) {
        if (devicePolicyManager.getBluetoothContactSharingDisabled(adminComponent) != disabled) {
            devicePolicyManager.setBluetoothContactSharingDisabled(adminComponent, disabled);
        }
    }

    /**
     * True adds the verify-apps restriction and false clears it, both only on change.
     */
    void setVerifyAppsEnforced(boolean dpmVerifyAppsEnforced) {
        if (userManager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS) != dpmVerifyAppsEnforced) {
            if (dpmVerifyAppsEnforced) {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
            }
        }
    }

    /**
     * Logs on every call, even when the key was absent, and removes the entry from the caller's
     * map.
     */
    private void removeInapplicablePolicy(Map<String, String> config, String key) {
        reportLogger.log(ReportLogger.debugLevel, PolicyEnforcer.class, "Filter out inapplicable IT policy: " + key);
        config.remove(key);
    }

    /**
     * Dispatches to the personal or common key list; neither modifies the pending map.
     */
    public List<String> getPolicyKeys(Map<String, String> morePending, boolean personalProfile) {
        if (personalProfile) {
            return listPersonalPolicyKeys(morePending);
        }
        return listCommonPolicyKeys(morePending);
    }

    /**
     * Builds the personal key list with version gates matching buildPersonalAfwPolicies: Q and
     * earlier add modify-accounts, unknown sources, system app, autofill and printing. The account
     * type keys appear when modify-accounts is not disallowed, and always after Q, where that key
     * is not applied. The keyguard and trust agent sub-keys depend on personal.allow.keyguard.
     */
    private List<String> listPersonalPolicyKeys(Map<String, String> morePending) {
        List<String> personalConfig = new ArrayList<>();
        personalConfig.add("personal.disallow.debugging.features");
        int androidVersion = Build.VERSION.SDK_INT;
        if (androidVersion <= Build.VERSION_CODES.Q) {
            personalConfig.add("personal.disallow.modify.accounts");
        }
        if (!ConfigUtils.getBooleanOrDefault(morePending, "personal.disallow.modify.accounts", false) || androidVersion > Build.VERSION_CODES.Q) {
            personalConfig.add("personal.disallow.modify.accounts.google");
            personalConfig.add("personal.disallow.modify.accounts.types");
        }
        personalConfig.add("personal.set_screen_capture_disabled");
        personalConfig.add("personal.allow.keyguard");
        if (androidVersion <= Build.VERSION_CODES.Q) {
            personalConfig.add("personal.install.non.market.apps");
            personalConfig.add("personal.enable.system.app");
        }
        if (ConfigUtils.getBooleanOrDefault(morePending, "personal.allow.keyguard", true)) {
            personalConfig.add("personal.allow.keyguard.fingerprint");
            personalConfig.add("personal.allow.keyguard.unredacted");
            personalConfig.add("personal.allow.keyguard.camera");
            personalConfig.add("personal.allow.keyguard.notifications");
            personalConfig.add("personal.allow.keyguard.remoteinput");
            personalConfig.add("personal.allow.keyguard.trustagents");
            personalConfig.add("personal.allow.keyguard.facial");
            personalConfig.add("personal.allow.keyguard.iris");
            personalConfig.add("personal.allow.keyguard.biometrics");
            if (ConfigUtils.getBooleanOrDefault(morePending, "personal.allow.keyguard.trustagents", true)) {
                personalConfig.add("personal.allow.keyguard.trustagents.face");
                personalConfig.add("personal.allow.keyguard.trustagents.voice");
                personalConfig.add("personal.allow.keyguard.trustagents.onbody");
                personalConfig.add("personal.allow.keyguard.trustagents.bluetooth");
                personalConfig.add("personal.allow.keyguard.trustagents.nfc");
                if (ConfigUtils.getBooleanOrDefault(morePending, "personal.allow.keyguard.trustagents.nfc", true)) {
                    personalConfig.add("personal.allow.keyguard.trustagents.nfc.dumb");
                    personalConfig.add("personal.allow.keyguard.trustagents.nfc.smart");
                }
                personalConfig.add("personal.allow.keyguard.trustagents.places");
                if (ConfigUtils.getBooleanOrDefault(morePending, "personal.allow.keyguard.trustagents.places", true)) {
                    personalConfig.add("personal.allow.keyguard.trustagents.places.custom");
                }
                personalConfig.add("personal.allow.keyguard.trustagents.timeout");
            }
        }
        if (androidVersion <= Build.VERSION_CODES.Q) {
            personalConfig.add("personal.allow.autofill");
            personalConfig.add("personal.allow.printing");
        }
        personalConfig.add("personal.allow.ai.screen.content");
        if (ConfigUtils.getBooleanOrDefault(morePending, "personal.allow.ai.screen.content", true)) {
            personalConfig.add("personal.allow.ai.screen.content.suggestions");
        }
        // API level 31 equals VERSION_CODES.S, the threshold buildPolicyMap uses to read
        // complexity through buildAfwPasswordComplexity.
        if (androidVersion >= 31) {
            personalConfig.add("password.afw.complexity");
        }
        return personalConfig;
    }
}
