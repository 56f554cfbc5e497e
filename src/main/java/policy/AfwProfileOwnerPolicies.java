/*
 * Reads and writes the work-profile policies that a profile owner admin controls through
 * DevicePolicyManager and UserManager. These cover cross-profile restrictions, intent filters,
 * widget providers, notification listeners, calendar and cross-profile packages, and password
 * rules. applyAfwPolicies is the write path: it takes string config values keyed by policy name,
 * calls each setter in a fixed order, and collects the failures the setters report into an
 * ErrorList under the key that failed. getCrossProfilePolicies reads the current state back under
 * the same keys. getAllowedPolicyKeys lists which keys apply for the running SDK level and the
 * configured password quality or complexity. Devices on SDK S and above take the
 * password-complexity branch everywhere, and older devices take the password-quality branch.
 */
package policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.provider.MediaStore;

import app.device2.ConfigUtils;

import password.ErrorList;

import password.PasswordQualities;
import policycontroller.PasswordComplexityPolicy;
import policycontroller.PasswordPolicyController;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * All three collaborators are fixed at construction, and every DevicePolicyManager call in the
 * class passes adminComponent as the acting admin.
 */
public class AfwProfileOwnerPolicies {
    /**
     * Shared logging singleton, used only for info, debug, warning and error messages.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    public AfwProfileOwnerPolicies(DevicePolicyManager devicePolicyManager, UserManager userManager, ComponentName adminComponent) {
        this.adminComponent = adminComponent;
        this.devicePolicyManager = devicePolicyManager;
        this.userManager = userManager;
    }

    /**
     * Reads the expiration through the parent profile instance, so the value checked belongs to
     * the parent user rather than the work profile. An expiration of 0 is treated as no expiration
     * and returns false. Otherwise the password counts as expired from the exact millisecond of
     * expiration, so expiration 5000 with now 5000 returns true.
     */
    public boolean isPasswordExpired() {
        long expiration = devicePolicyManager.getParentProfileInstance(adminComponent).getPasswordExpiration(adminComponent);
        long now = System.currentTimeMillis();
        logger.log(ReportLogger.infoLevel, AfwProfileOwnerPolicies.class, "Expiration:  " + expiration);
        logger.log(ReportLogger.infoLevel, AfwProfileOwnerPolicies.class, "CurrentTime: " + now);
        return expiration != 0 && now >= expiration;
    }

    /**
     * The argument is passed straight through as the disabled flag despite its name. The platform
     * is written only when the stored value differs, so repeated calls with the same value cost
     * one read.
     */
    void setCrossProfileCallerIdDisabled(boolean enabled) {
        if (devicePolicyManager.getCrossProfileCallerIdDisabled(adminComponent) != enabled) {
            devicePolicyManager.setCrossProfileCallerIdDisabled(adminComponent, enabled);
        }
    }

    /**
     * Builds a snapshot of the live policy state under the same keys the config uses, with raw
     * platform values such as lists, sets, booleans and longs rather than strings.
     * allow.share.into.profile is reported as the negation of its restriction, while
     * allow.unified.password reports the no_unified_password restriction as is, matching the
     * argument of setUnifiedPasswordRestriction.
     */
    public Map<String, Object> getCrossProfilePolicies() {
        Map<String,Object> policies = new HashMap<>();
        policies.put("set.permitted.notification.listeners", devicePolicyManager.getPermittedCrossProfileNotificationListeners(adminComponent));
        policies.put("disallow.cross.profile.copy.paste", userManager.hasUserRestriction("no_cross_profile_copy_paste"));
        policies.put("set.cross.profile.caller.id.disabled", devicePolicyManager.getCrossProfileCallerIdDisabled(adminComponent));
        policies.put("add.cross.profile.widget.provider", devicePolicyManager.getCrossProfileWidgetProviders(adminComponent));
        // The two helpers return different key sets: the complexity map carries
        // password.afw.complexity, and the quality map carries password.afw.quality plus the
        // character-count and length keys.
        policies.putAll(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? getPasswordComplexityPolicies() : getPasswordQualityPolicies());
        policies.put("set.cross.profile.contacts.search.disabled", devicePolicyManager.getCrossProfileContactsSearchDisabled(adminComponent));
        // Reported in the platform's milliseconds, whereas setPasswordStrongAuthTimeout takes
        // hours; a stored 86400000 shows up here, not 24.
        policies.put("password.afw.properties.secondary.auth.timeout", devicePolicyManager.getRequiredStrongAuthTimeout(adminComponent));
        policies.put("allow.share.into.profile", !userManager.hasUserRestriction("no_sharing_into_profile"));
        policies.put("allow.unified.password", userManager.hasUserRestriction("no_unified_password"));
        policies.put("allowed.work.calendar.apps", devicePolicyManager.getCrossProfileCalendarPackages(adminComponent));
        // getCrossProfilePackages exists only from API level R, so older devices get no
        // allowed.crossprofile.apps entry at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            policies.put("allowed.crossprofile.apps", devicePolicyManager.getCrossProfilePackages(adminComponent));
        }
        return policies;
    }

    /**
     * A null string leaves the list empty, so the calendar package set is cleared rather than left
     * alone. A JSON parse failure returns false before anything is written, keeping the previous
     * packages. Comparison is done as sets, so ordering and duplicates in the config do not cause
     * a rewrite: ["a","b","a"] against a stored {a,b} writes nothing.
     */
    boolean setCrossProfileCalendarApps(String json) {
        List<String> appPkgList = new ArrayList<>();
        try {
            if (json != null) {
                appPkgList = ConfigUtils.parseJsonStringList(json);
            }
        } catch (JSONException jsonException) {
            logger.log(ReportLogger.warningLevel, AfwProfileOwnerPolicies.class, "Failed to convert list of apps allowed to access work calendar");
            return false;
        }
        // Converting to a HashSet both removes duplicates and makes the equals check against the
        // platform's set order-insensitive.
        Set<String> appPkgSet = new HashSet<>(appPkgList);
        if (!appPkgSet.equals(devicePolicyManager.getCrossProfileCalendarPackages(adminComponent))) {
            devicePolicyManager.setCrossProfileCalendarPackages(adminComponent, appPkgSet);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Set cross profile calendar packages " + appPkgSet);
        }
        return true;
    }

    /**
     * Same sync pattern as the calendar apps: null clears, unparseable JSON returns false with no
     * write, and the set is written only if it differs from what the platform holds. Only
     * applyAfwPolicies on R and above calls it.
     */
    boolean setCrossProfileAppPackages(String apps) {
        List<String> pkgList = new ArrayList<>();
        try {
            if (apps != null) {
                pkgList = ConfigUtils.parseJsonStringList(apps);
            }
        } catch (JSONException jsonException) {
            logger.log(ReportLogger.warningLevel,
                    AfwProfileOwnerPolicies.class,
                    "Failed to convert list of " +
                    "apps allowed to request user consent for cross profile communication");
            return false;
        }
        Set<String> pkgSet = new HashSet<>(pkgList);
        if (!pkgSet.equals(devicePolicyManager.getCrossProfilePackages(adminComponent))) {
            devicePolicyManager.setCrossProfilePackages(adminComponent, pkgSet);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Set cross profile app packages " + pkgSet);
        }
        return true;
    }

    /**
     * Returns the config keys that apply on this device; the policies map is read only to decide
     * which password keys to include. Cross-profile keys are always listed. Before S, each step up
     * in quality adds more keys. For example, the name of PASSWORD_QUALITY_SOMETHING adds wipe
     * attempts, age and lock period, any other non-unspecified quality also adds history and
     * minimum length, and only the COMPLEX name adds the six character-count keys.
     */
    public List<String> getAllowedPolicyKeys(Map<String, String> policies) {
        List<String> allowedKeys = new ArrayList<>();
        allowedKeys.add("add.cross.profile.widget.provider");
        allowedKeys.add("set.permitted.notification.listeners");
        allowedKeys.add("set.permitted.notification.listeners.whitelisted");
        allowedKeys.add("add.cross.profile.intent.filter.alarm");
        allowedKeys.add("add.cross.profile.intent.filter.camera");
        allowedKeys.add("add.cross.profile.intent.filter.create.email");
        allowedKeys.add("allow.hub.intents");
        allowedKeys.add("add.cross.profile.intent.filter.image");
        allowedKeys.add("add.cross.profile.intent.filter.location");
        allowedKeys.add("add.cross.profile.intent.filter.media");
        allowedKeys.add("add.cross.profile.intent.filter.video");
        allowedKeys.add("set.cross.profile.caller.id.disabled");
        allowedKeys.add("disallow.cross.profile.copy.paste");
        allowedKeys.add("set.cross.profile.contacts.search.disabled");
        allowedKeys.add("password.afw.properties.secondary.auth.timeout");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            allowedKeys.add("password.afw.quality");

            // A missing quality keeps only password.afw.quality itself. The name comparisons
            // ignore case, so a config value differing only in case from the PasswordQualities
            // name still matches.
            String quality = policies.get("password.afw.quality");
            if (quality != null &&
                !quality.equalsIgnoreCase(
                        PasswordQualities.getQualityTypeName(
                                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED))) {

                allowedKeys.add("password.afw.wipe.attempts");
                allowedKeys.add("password.afw.age.period");
                allowedKeys.add("password.afw.lock.auto.period");
                if (!quality.equalsIgnoreCase(
                        PasswordQualities.getQualityTypeName(
                                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING))) {

                    allowedKeys.add("password.afw.history.count");
                    allowedKeys.add("password.afw.length.min.count");
                    if (quality.equalsIgnoreCase(
                            PasswordQualities.getQualityTypeName(
                                    DevicePolicyManager.PASSWORD_QUALITY_COMPLEX))) {

                        allowedKeys.add("password.afw.properties.alphabetic.count");
                        allowedKeys.add("password.afw.properties.lowercase.count");
                        allowedKeys.add("password.afw.properties.nonletter.count");
                        allowedKeys.add("password.afw.properties.numeric.count");
                        allowedKeys.add("password.afw.properties.symbol.count");
                        allowedKeys.add("password.afw.properties.uppercase.count");
                    }
                }
            }
        } else {
            allowedKeys.add("password.afw.complexity");

            String complexity = policies.get("password.afw.complexity");
            // With no complexity configured, the default from PasswordComplexityPolicy decides
            // whether the four password keys below are allowed.
            if (complexity == null) {
                complexity = PasswordQualities.getComplexityName(
                        PasswordComplexityPolicy.getQualityFromMap(policies, false));
            }
            // If the complexity resolves to the NONE name, only password.afw.complexity is
            // allowed. Any other complexity adds the four timing and history keys. No length or
            // character-count keys are ever allowed on S and above.
            if (complexity != null &&
                !complexity.equalsIgnoreCase(PasswordQualities.getComplexityName(
                        DevicePolicyManager.PASSWORD_COMPLEXITY_NONE))) {

                allowedKeys.add("password.afw.wipe.attempts");
                allowedKeys.add("password.afw.age.period");
                allowedKeys.add("password.afw.lock.auto.period");
                allowedKeys.add("password.afw.history.count");
            }
        }
        // These trailing keys are added regardless of password settings; allowed.crossprofile.apps
        // again depends on API level R.
        allowedKeys.add("allow.share.into.profile");
        allowedKeys.add("allow.unified.password");
        allowedKeys.add("allowed.work.calendar.apps");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            allowedKeys.add("allowed.crossprofile.apps");
        }
        return allowedKeys;
    }

    /**
     * Syncs the platform's widget providers to the configured list by difference instead of
     * clearing everything. For example, current {A,B} with config [B,C] removes A, drops B from
     * the pending list, then adds C. A failed add or remove is logged and makes the result false,
     * but the loop continues, so the remaining changes are still attempted.
     */
    boolean setCrossProfileWidgets(String json) {
        List<String> widgets = new ArrayList<>();
        try {
            if (json != null) {
                widgets.addAll(ConfigUtils.parseJsonStringList(json));
            }
        } catch (JSONException jsonException) {
            logger.log(ReportLogger.warningLevel, AfwProfileOwnerPolicies.class, "Failed to convert list of widgets to whitelist");
            return false;
        }
        boolean successful = true;
        // Remove providers no longer configured; the rest are left to add
        for (String widget : devicePolicyManager.getCrossProfileWidgetProviders(adminComponent)) {
            if (!widgets.contains(widget)) {
                if (!devicePolicyManager.removeCrossProfileWidgetProvider(adminComponent, widget)) {
                    logger.log(ReportLogger.warningLevel, AfwProfileOwnerPolicies.class, "Failed to remove whitelist for widget: " + widget);
                    successful = false;
                }
            } else {
                // Already-present providers are taken off the pending list so the second loop adds
                // only new ones; this is safe because the loop iterates the platform's list, not
                // widgets.
                widgets.remove(widget);
            }
        }

        // Whatever is left in widgets at this point was configured but not yet registered.
        for (String widget : widgets) {
            if (!devicePolicyManager.addCrossProfileWidgetProvider(adminComponent, widget)) {
                logger.log(ReportLogger.warningLevel, AfwProfileOwnerPolicies.class, "Failed to whitelist widget: " + widget);
                successful = false;
            }
        }
        return successful;
    }

    /**
     * The complexity is read without the admin argument, so it is the required complexity as the
     * platform reports it for this caller. When it is "None" only the complexity key is returned.
     * The platform's millisecond values are converted with integer division, to seconds for the
     * age period and to minutes for the lock period: a lock timeout of 90000 ms is reported as 1.
     */
    Map<String, Object> getPasswordComplexityPolicies() {
        Map<String, Object> complexityPolicies = new HashMap<>();
        String complexity = PasswordQualities.getComplexityName(devicePolicyManager.getRequiredPasswordComplexity());
        complexityPolicies.put("password.afw.complexity", complexity);
        if (!"None".equals(complexity)) {
            long expirationTimeout = devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
            complexityPolicies.put("password.afw.age.period", expirationTimeout / 1000L);
            complexityPolicies.put("password.afw.history.count", devicePolicyManager.getPasswordHistoryLength(adminComponent));
            complexityPolicies.put("password.afw.wipe.attempts", devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent));
            long maximumTimeToLock = devicePolicyManager.getMaximumTimeToLock(adminComponent);
            complexityPolicies.put("password.afw.lock.auto.period", maximumTimeToLock / 60000L);
        }
        return complexityPolicies;
    }

    /**
     * value true means sharing is allowed, so a restriction flag equal to value marks a mismatch.
     * With value true and the restriction present, it is cleared; with value false and no
     * restriction, it is added. In both other cases the state already matches and nothing is
     * written.
     */
    void setShareIntoProfileAllowed(boolean value) {
        final boolean disallowIntoProfile = userManager.hasUserRestriction("no_sharing_into_profile");
        if (disallowIntoProfile == value) {
            if (value) {
                devicePolicyManager.clearUserRestriction(adminComponent, "no_sharing_into_profile");
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, "no_sharing_into_profile");
            }
        }
    }

    /**
     * An absent setting defaults to "system_only", which sets an empty list, whereas "all" passes
     * null. The returned ErrorList is keyed by the listener setting, or by the whitelisted-list
     * key when that branch runs.
     */
    ErrorList applyPermittedNotificationListeners(Map<String, String> configPolicies) {
        String key = "set.permitted.notification.listeners";
        boolean success = true;
        String permittedValue = ConfigUtils.getStringOrDefault(configPolicies, "set.permitted.notification.listeners", "system_only");
        switch (permittedValue) {
            case "system_only":
                devicePolicyManager.setPermittedCrossProfileNotificationListeners(adminComponent, Collections.emptyList());
                break;
            case "whitelisted":
                // Switching the key here makes a parse failure in the package list report against
                // the list key rather than against the mode key.
                key = "set.permitted.notification.listeners.whitelisted";
                String packageList = ConfigUtils.getStringOrDefault(configPolicies, "set.permitted.notification.listeners.whitelisted", "");
                try {
                    List<String> allowedPackages = ConfigUtils.parseJsonStringList(packageList);
                    devicePolicyManager.setPermittedCrossProfileNotificationListeners(adminComponent, allowedPackages);
                } catch (JSONException e) {
                    logger.log(ReportLogger.errorLevel, AfwProfileOwnerPolicies.class, "Cannot parse package list: " + packageList);
                    success = false;
                }
                break;
            case "all":
                devicePolicyManager.setPermittedCrossProfileNotificationListeners(adminComponent, null);
                break;
            // An unrecognised mode writes nothing, so the previously permitted listeners remain in
            // force, and the result is marked as failed.
            default:
                logger.log(ReportLogger.errorLevel, AfwProfileOwnerPolicies.class, "Unknown notification listener type: " + permittedValue);
                success = false;
                break;
        }
        return new ErrorList(success, key);
    }

    /**
     * Quality read for this admin; "Unspecified" yields only the quality key. Any other quality
     * reports every count and timing value, even those getAllowedPolicyKeys would not allow for
     * that quality. Age is reported in seconds and lock period in minutes by integer division, as
     * in the complexity variant.
     */
    Map<String, Object> getPasswordQualityPolicies() {
        Map<String, Object> qualityPolicies = new HashMap<>();
        String quality = PasswordQualities.getQualityTypeName(devicePolicyManager.getPasswordQuality(adminComponent));
        qualityPolicies.put("password.afw.quality", quality);
        if (!"Unspecified".equals(quality)) {
            qualityPolicies.put("password.afw.properties.lowercase.count", devicePolicyManager.getPasswordMinimumLowerCase(adminComponent));
            qualityPolicies.put("password.afw.properties.uppercase.count", devicePolicyManager.getPasswordMinimumUpperCase(adminComponent));
            qualityPolicies.put("password.afw.properties.alphabetic.count", devicePolicyManager.getPasswordMinimumLetters(adminComponent));
            qualityPolicies.put("password.afw.properties.numeric.count", devicePolicyManager.getPasswordMinimumNumeric(adminComponent));
            qualityPolicies.put("password.afw.properties.symbol.count", devicePolicyManager.getPasswordMinimumSymbols(adminComponent));
            qualityPolicies.put("password.afw.properties.nonletter.count", devicePolicyManager.getPasswordMinimumNonLetter(adminComponent));
            long expirationTimeout = devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
            qualityPolicies.put("password.afw.age.period", expirationTimeout / 1000L);
            qualityPolicies.put("password.afw.length.min.count", devicePolicyManager.getPasswordMinimumLength(adminComponent));
            qualityPolicies.put("password.afw.history.count", devicePolicyManager.getPasswordHistoryLength(adminComponent));
            qualityPolicies.put("password.afw.wipe.attempts", devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent));
            long maximumTimeToLock = devicePolicyManager.getMaximumTimeToLock(adminComponent);
            qualityPolicies.put("password.afw.lock.auto.period", maximumTimeToLock / 60000L);
        }
        return qualityPolicies;
    }

    /**
     * Converts hours to the milliseconds the platform stores, so 24 hours becomes 86400000. Zero
     * stays 0. The write is skipped when the stored value already matches.
     */
    void setPasswordStrongAuthTimeout(long timeoutHours) {
        long previousValue = devicePolicyManager.getRequiredStrongAuthTimeout(adminComponent);
        long timeoutMs = 0;
        if (timeoutHours != 0) {
            timeoutMs = timeoutHours * 60 * 60 * 1000L;
        }
        if (previousValue != timeoutMs) {
            devicePolicyManager.setRequiredStrongAuthTimeout(adminComponent, timeoutMs);
        }
    }

    /**
     * The argument is the desired state of the no_unified_password restriction itself, and it is
     * changed only when it differs from the current state.
     */
    void setUnifiedPasswordRestriction(boolean disallowUnified) {
        if (userManager.hasUserRestriction("no_unified_password") != disallowUnified) {
            if (disallowUnified) {
                devicePolicyManager.addUserRestriction(adminComponent,  "no_unified_password");
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, "no_unified_password");
            }
        }
    }

    void setContactsSearchDisabled(boolean disabled) {
        if (devicePolicyManager.getCrossProfileContactsSearchDisabled(adminComponent) != disabled) {
            devicePolicyManager.setCrossProfileContactsSearchDisabled(adminComponent, disabled);
        }
    }

    /**
     * On S and above the whole complexity policy is delegated to PasswordComplexityPolicy. Below
     * S, an explicit quality name is resolved through PasswordQualities, and a missing quality key
     * leads to setComplexQualityEnabled(true) instead. Each numeric setting read below defaults to
     * 0 when its key is absent.
     */
    void applyPasswordPolicies(Map<String, String> policies) {
        logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Start processing of password policies for profile owner");
        PasswordPolicyController applier = new PasswordPolicyController(devicePolicyManager, adminComponent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            new PasswordComplexityPolicy(devicePolicyManager).applyComplexity(policies, true);
        } else {
            String qualityName = policies.get("password.afw.quality");
            if (qualityName == null) {
                applier.setComplexQualityEnabled(true);
            } else {
                applier.applyPasswordQuality(PasswordQualities.getQualityType(qualityName));
            }
        }
        // Character counts and minimum length exist only in the quality model, so they are applied
        // only before S. The timing and history settings after this block apply on every SDK
        // level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            applier.setPasswordMinimumCounts(
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.alphabetic.count", 0),
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.lowercase.count", 0),
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.uppercase.count", 0),
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.numeric.count", 0),
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.symbol.count", 0),
                    ConfigUtils.getIntOrPut(policies, "password.afw.properties.nonletter.count", 0));

            applier.applyMinimumLength(ConfigUtils.getIntOrPut(policies, "password.afw.length.min.count", 0));
        }
        // Lock period and expiration are read as longs and passed in config units; the conversion
        // is left to PasswordPolicyController.
        applier.applyMaxTimeToLock(ConfigUtils.getLongOrDefault(policies, "password.afw.lock.auto.period", 0L));
        applier.applyMaxFailedAttempts(ConfigUtils.getIntOrPut(policies, "password.afw.wipe.attempts", 0));
        applier.applyExpirationTimeout(ConfigUtils.getLongOrDefault(policies, "password.afw.age.period", 0L));
        // History length is applied last. Nothing here reads back the platform to skip unchanged
        // values; that is left to PasswordPolicyController.
        applier.applyHistoryLength(ConfigUtils.getIntOrPut(policies, "password.afw.history.count", 0));

        logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "End processing of password policies for profile owner");
    }

    /**
     * True only when the no_unified_password restriction is set and the platform also reports that
     * the profile uses a unified password.
     */
    public boolean isUnifiedPasswordActive() {
        return userManager.hasUserRestriction("no_unified_password") && devicePolicyManager.isUsingUnifiedPassword(adminComponent);
    }

    /**
     * Set a device's policies within Android work.
     * @param configPolicies - The policies.
     * @param permittedPolicies - The policies the device is permitted to use.
     */
    public ErrorList applyAfwPolicies(Map<String, String> configPolicies, List<String> permittedPolicies) {
        // Applies every profile-owner policy in a fixed order, falling back to a default for each
        // absent key. Copy-paste is disallowed by default, while caller ID blocking, contacts
        // search blocking and the unified-password restriction are off by default. Only the
        // widget, notification-listener, calendar and cross-profile-app steps report failures into
        // the result; the other setters return nothing, so their outcome is not reflected.
        logger.log(ReportLogger.infoLevel, AfwProfileOwnerPolicies.class, "Setting AfW Profile Owner policies");
        ErrorList result = new ErrorList();
        setCrossProfileCopyPasteDisallowed(ConfigUtils.getBooleanOrDefault(configPolicies, "disallow.cross.profile.copy.paste", true));
        setCrossProfileCallerIdDisabled(ConfigUtils.getBooleanOrDefault(configPolicies, "set.cross.profile.caller.id.disabled", false));
        // permittedPolicies is consulted only by the intent-filter step, and there only to gate
        // one filter.
        setCrossProfileIntentFilters(configPolicies, permittedPolicies);
        // A failed widget sync is recorded under the widget key, so partial failures are still
        // attributed to one key.
        result.addError(setCrossProfileWidgets(configPolicies.get("add.cross.profile.widget.provider")), "add.cross.profile.widget.provider");
        applyPasswordPolicies(configPolicies);
        setContactsSearchDisabled(ConfigUtils.getBooleanOrDefault(configPolicies, "set.cross.profile.contacts.search.disabled",  false));
        result.merge(applyPermittedNotificationListeners(configPolicies));
        setPasswordStrongAuthTimeout(ConfigUtils.getLongOrDefault(configPolicies, "password.afw.properties.secondary.auth.timeout",0L));
        setShareIntoProfileAllowed(ConfigUtils.getBooleanOrDefault(configPolicies, "allow.share.into.profile", true));
        setUnifiedPasswordRestriction(ConfigUtils.getBooleanOrDefault(configPolicies, "allow.unified.password", false));
        // The default is an empty string rather than null, so an absent key is passed to the JSON
        // parser instead of taking the null path in setCrossProfileCalendarApps.
        result.addError(setCrossProfileCalendarApps(ConfigUtils.getStringOrDefault(configPolicies, "allowed.work.calendar.apps", "")), "allowed.work.calendar.apps");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.addError(setCrossProfileAppPackages(ConfigUtils.getStringOrDefault(configPolicies, "allowed.crossprofile.apps", "")), "allowed.crossprofile.apps");
        }
        return result;
    }

    /**
     * Adds or clears no_cross_profile_copy_paste only when its current state differs from the
     * argument.
     */
    void setCrossProfileCopyPasteDisallowed(boolean disallow) {
        if (userManager.hasUserRestriction("no_cross_profile_copy_paste") != disallow) {
            if (disallow) {
                devicePolicyManager.addUserRestriction(adminComponent, "no_cross_profile_copy_paste");
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent, "no_cross_profile_copy_paste");
            }
        }
    }

    /**
     * Every call first clears all cross-profile intent filters for this admin, then rebuilds the
     * full set. A filter missing from the current config therefore disappears, and so does any
     * filter added earlier through addCrossProfileIntentFilter. FLAG_PARENT_CAN_ACCESS_MANAGED
     * forwards intents from the parent user into the work profile, and
     * FLAG_MANAGED_CAN_ACCESS_PARENT forwards them the other way. Location, alarm and hub filters
     * default to on, and the email, image, video, camera and media filters default to off.
     */
    void setCrossProfileIntentFilters(Map<String, String> values, List<String> allowedPolicies) {
        devicePolicyManager.clearCrossProfileIntentFilters(adminComponent);

        logger.log(ReportLogger.infoLevel, AfwProfileOwnerPolicies.class, "Setting crossProfileIntentFilters");
        // Gated by the permitted-policies list rather than the config values, and a null list
        // skips it. The filter matches ACTION_VIEW with the scheme and authority parsed from the
        // fixed URI. The null port lets any port match.
        if (allowedPolicies != null && allowedPolicies.contains("allow.google.play.cross.profile.intents")) {
            IntentFilter googlePlayFilter = new IntentFilter(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=com.garrobex.protect");
            googlePlayFilter.addDataScheme(uri.getScheme());
            googlePlayFilter.addDataAuthority(uri.getAuthority(), null);

            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, googlePlayFilter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        }

        // Added unconditionally; both actions share one filter, forwarded from the work profile to
        // the parent.
        IntentFilter diagnosticFilter = new IntentFilter();
        diagnosticFilter.addAction("com.garrobex.enterprise.mdm.dpm.display");
        diagnosticFilter.addAction("com.garrobex.enterprise.mdm.dpm.query");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponent, diagnosticFilter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added DIAGNOSTIC crossProfileIntentFilter");

        // Three fixed actions added unconditionally: the first is forwarded from parent to work
        // profile, the next two from work profile to parent. The variable is reused, and each call
        // registers the filter object passed at that moment.
        IntentFilter protectFilter = new IntentFilter("com.garrobex.protect.ACTION_GRANT_ACCESS_PRIMARY");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponent, protectFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        protectFilter = new IntentFilter("com.garrobex.protect.ACTION_GRANT_ACCESS_WORK");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponent, protectFilter,DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        protectFilter = new IntentFilter("com.garrobex.protect.START_AUTHORIZATION_ACTIVITY");
        devicePolicyManager.addCrossProfileIntentFilter(adminComponent, protectFilter,DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added cross-profile intent filters for P4M");

        if (ConfigUtils.getBooleanOrDefault(values, "allow.hub.intents", true)) {
            // Hub bootstrap intents are forwarded in both directions
            IntentFilter managedFilter = new IntentFilter("com.garrobex.infrastructure.bootstrap.managed");
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, managedFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added MANAGED crossProfileIntentFilter");
            IntentFilter primaryFilter = new IntentFilter("com.garrobex.infrastructure.bootstrap.primary");
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, primaryFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added PRIMARY crossProfileIntentFilter");
        }
        // Forwards geo: scheme views from the parent into the work profile; it is on unless
        // explicitly set to false.
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.location", true)) {
            IntentFilter geoFilter = new IntentFilter();
            geoFilter.addAction(Intent.ACTION_VIEW);
            geoFilter.addCategory(Intent.CATEGORY_DEFAULT);
            geoFilter.addDataScheme("geo");
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, geoFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added geoFilter crossProfileIntentFilter");
        }

        // Registers two filters, both forwarded from the work profile to the parent: ACTION_SEND
        // for any MIME type, and ACTION_SENDTO for the mailto scheme.
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.create.email",false)) {
            IntentFilter emailFilter = new IntentFilter();
            emailFilter.addAction(Intent.ACTION_SEND);
            try {
                emailFilter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) { }
            emailFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, emailFilter,DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            emailFilter = new IntentFilter();
            emailFilter.addAction(Intent.ACTION_SENDTO);
            emailFilter.addDataScheme("mailto");
            emailFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, emailFilter,DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added email crossProfileIntentFilter");
        }

        // The alarm actions are given as literal strings and share one filter forwarded into the
        // work profile; it is enabled by default.
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.alarm", true)) {
            IntentFilter alarmFilter = new IntentFilter();
            alarmFilter.addAction("android.intent.action.SET_ALARM");
            alarmFilter.addAction("android.intent.action.SHOW_ALARMS");
            alarmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, alarmFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added alarms crossProfileIntentFilter");
        }
        // Image capture, video capture and camera launch each get their own filter and are off
        // unless the config sets them to true.
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.image", false)) {
            IntentFilter imageFilter = new IntentFilter();
            imageFilter.addAction("android.media.action.IMAGE_CAPTURE");
            imageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, imageFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added image crossProfileIntentFilter");
        }
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.video", false)) {
            IntentFilter videoFilter = new IntentFilter();
            videoFilter.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
            videoFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, videoFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added video crossProfileIntentFilter");
        }
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.camera", false)) {
            IntentFilter cameraFilter = new IntentFilter();
            cameraFilter.addAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            cameraFilter.addAction(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
            cameraFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, cameraFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added camera crossProfileIntentFilter");
        }
        // One VIEW filter covering audio, ogg, image and video MIME types, forwarded from the
        // parent into the work profile.
        if (ConfigUtils.getBooleanOrDefault(values, "add.cross.profile.intent.filter.media", false)) {
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_VIEW);
            try {
                mediaFilter.addDataType("audio/*");
                mediaFilter.addDataType("application/ogg");
                mediaFilter.addDataType("image/*");
                mediaFilter.addDataType("video/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
            }
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            devicePolicyManager.addCrossProfileIntentFilter(adminComponent, mediaFilter,DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            logger.log(ReportLogger.debugLevel, AfwProfileOwnerPolicies.class, "Added media crossProfileIntentFilter");
        }
    }

    /**
     * Passes the int straight through as the platform's flags argument, for example
     * FLAG_PARENT_CAN_ACCESS_MANAGED. A filter added this way is removed by the next
     * setCrossProfileIntentFilters call, because that call clears all filters first.
     */
    public void addCrossProfileIntentFilter(IntentFilter filter, int targetProfile) {
        devicePolicyManager.addCrossProfileIntentFilter(adminComponent, filter, targetProfile);
    }
}
