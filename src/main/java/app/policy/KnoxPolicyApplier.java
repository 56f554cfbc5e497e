/*
 * Reads and writes device-management policies through Knox SDK wrappers for two scopes. The
 * workspace scope is built from a DeviceManagerWrapper, a KnoxManagerWrapper and, when a container
 * id exists, that container's manager; the personal scope comes from a second DeviceManagerWrapper
 * built with the COMP flag. Configuration arrives as string maps keyed by policy names. The build*
 * methods produce default maps, the apply* methods turn each key into a value and call a setter
 * that writes only when the device state differs, collecting per-key results in an ErrorList, and
 * the get* methods read the same keys back. The build, apply and get methods repeat the same
 * SDK-level and null gates for each gated key, and audit logging edits an AuditLogRulesInfo
 * locally and then pushes it in one call.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import app.device2.ConfigUtils;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import m0.KnoxCapabilities;
import m0.KnoxSupport;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.AuditLogWrapper;
import app.knox.policy.BrowserPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.ContainerPolicyAdapter;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.ContainerConfigurationPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.ProfilePolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;
import password.ErrorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

/**
 * Applies and reads Knox SDK policies for the workspace and the personal profile
 * through wrapper classes.
 */
public class KnoxPolicyApplier {
    /**
     * Kept for the AuditLogWrapper instances that the audit-log methods create on every call.
     */
    private final Context context;
    /**
     * Passed to each AuditLogWrapper and used to pick the wording of the admin-activation failure
     * message; the apply and get methods take their own personal argument instead of reading this.
     */
    private final boolean personal;
    /**
     * Shared logger instance; every setter sends its failure warnings here.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    
    /**
     * Workspace browser wrapper, used only for the JavaScript setting.
     */
    private final BrowserPolicyWrapper browserPolicy;
    /**
     * Workspace password-policy wrapper; despite the field name it also carries password
     * visibility and multifactor state.
     */
    private final PasswordPolicyWrapper biometricPolicy;
    private final PhoneRestrictionPolicyWrapper phoneRestrictionPolicy;
    /**
     * Workspace restriction wrapper for audio, video, share list, account sync, crash report and
     * voice assistant settings; it is also handed to PolicyEnforcer.
     */
    private final RestrictionPolicyAdapter mediaPolicy;
    private final WifiPolicyAdapter wifiPolicy;
    private final CertificatePolicyWrapper certificatePolicy;
    /**
     * Null below TIRAMISU or when no profile policy is available; every use except
     * setScreenCapture checks for null first, and setScreenCapture is only reached behind that
     * check.
     */
    private final ProfilePolicyWrapper screenCapturePolicy;
    /**
     * Null when no Knox container id was found; then the move-apps-to-container restriction is
     * skipped.
     */
    private final ContainerPolicyAdapter rcpPolicy;
    /**
     * Comes from the container's application policy when a container exists, otherwise from the
     * device's application policy.
     */
    private final ApplicationPolicyWrapper adminActivationPolicy;
    /**
     * Null without a container; the external storage whitelist keys are then left out of the
     * build, apply and get maps.
     */
    private final ContainerConfigurationPolicyWrapper containerConfigPolicy;
    /**
     * Holds the phone, wifi, restriction, application and certificate wrappers and does the
     * crash-report, voice assistant and external storage writes for this class.
     */
    private final PolicyEnforcer policyEnforcer;

    // Personal container policies
    private final PasswordPolicyWrapper personalBiometricPolicy;
    /**
     * Personal-scope restriction wrapper; it serves only the personal branch of the standard
     * policies.
     */
    private final RestrictionPolicyAdapter personalMediaPolicy;
    /**
     * Personal-scope application wrapper, used only for the personal prevent-new-admin-activation
     * key.
     */
    private final ApplicationPolicyWrapper personalAdminActivationPolicy;

    /**
     * Builds every wrapper once, so the device state seen by the getters always comes through
     * these same objects. Optional wrappers end up null instead of throwing, and the later methods
     * test those fields before use.
     */
    public KnoxPolicyApplier(Context context, boolean personal) {
        this.context = context;
        this.personal = personal;

        // Initialize DeviceManagerWrapper for workspace policies
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);

        // Set workspace policies
        this.browserPolicy = new BrowserPolicyWrapper(deviceManager.getBrowserPolicy2());
        // One wrapper serves biometric, password visibility and multifactor settings for the
        // workspace.
        this.biometricPolicy = new PasswordPolicyWrapper(deviceManager.getPasswordPolicy());
        this.phoneRestrictionPolicy = new PhoneRestrictionPolicyWrapper(deviceManager.getPhoneRestrictionPolicy());

        // ProfilePolicy might not be available on older devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && deviceManager.getProfilePolicy() != null) {
            this.screenCapturePolicy = new ProfilePolicyWrapper(deviceManager.getProfilePolicy());
        } else {
            this.screenCapturePolicy = null;
        }

        this.mediaPolicy = new RestrictionPolicyAdapter(deviceManager.getRestrictionPolicy2());
        this.wifiPolicy = new WifiPolicyAdapter(deviceManager.getWifiPolicy());

        // Initialize KnoxManagerWrapper for certificate and container policies
        KnoxManagerWrapper knoxManager = new KnoxManagerWrapper(context);
        // The certificate wrapper is shared with PolicyEnforcer, so both read and write the same
        // certificate state.
        this.certificatePolicy = new CertificatePolicyWrapper(knoxManager.getCertificatePolicy());

        // Initialize ApplicationPolicyWrapper for policies
        ApplicationPolicyWrapper appPolicy = new ApplicationPolicyWrapper(deviceManager.getApplicationPolicy());
        // PolicyEnforcer receives a separate application wrapper, not adminActivationPolicy, even
        // when both are built from the device's application policy.
        this.policyEnforcer = new PolicyEnforcer(
            phoneRestrictionPolicy,
            wifiPolicy,
            mediaPolicy,
            appPolicy,
            certificatePolicy
        );

        // Despite the variable name, this value is used as the container id passed to
        // getKnoxContainerManager; a value of zero or below means no container and takes the
        // fallback branch.
        int knoxVersion = KnoxSupport.getFirstContainerId();
        if (knoxVersion > 0) {
            // KNOX is available
            KnoxContainerManager container = knoxManager.getKnoxContainerManager(knoxVersion);
            // These three wrappers are bound to the container found above, not to the device-wide
            // policy objects.
            this.rcpPolicy = new ContainerPolicyAdapter(container.getRCPPolicy());
            this.adminActivationPolicy = new ApplicationPolicyWrapper(container.getApplicationPolicy());
            this.containerConfigPolicy = new ContainerConfigurationPolicyWrapper(container.getContainerConfigurationPolicy());
        } else {
            // KNOX is not available
            this.rcpPolicy = null;
            // With no container, admin activation still works against the device's application
            // policy, so applyPremiumPolicies can call it without a null check.
            this.adminActivationPolicy = new ApplicationPolicyWrapper(deviceManager.getApplicationPolicy());
            this.containerConfigPolicy = null;
        }

        // Setup personal container policies
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The SDK check comes first so the short-circuit never calls
        // isOrganizationOwnedDeviceWithManagedProfile on releases below R, where that platform
        // method does not exist; the package check requires this fixed package to be the profile
        // owner.
        boolean isCOMP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()
                && devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client");

        // Initialize personal wrappers with the COMP flag
        DeviceManagerWrapper personalDeviceManager = new DeviceManagerWrapper(isCOMP, context);
        // These three wrappers read and write through the COMP-aware device manager, so personal
        // settings reach the profile selected by isCOMP.
        this.personalBiometricPolicy = new PasswordPolicyWrapper(personalDeviceManager.getPasswordPolicy());
        this.personalMediaPolicy = new RestrictionPolicyAdapter(personalDeviceManager.getRestrictionPolicy2());
        this.personalAdminActivationPolicy = new ApplicationPolicyWrapper(personalDeviceManager.getApplicationPolicy());
    }

    /**
     * Follows the class's compare-then-set pattern: it returns true with no write when the browser
     * already matches, and false only when the setter reports failure, after logging a warning.
     */
    private boolean setBrowserJavaScript(boolean enabled) {
        boolean result = true;
        if (browserPolicy.getJavaScriptSetting2() != enabled) {
            result = browserPolicy.setJavaScriptSetting(enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set browser JavaScript allowed to " + enabled);
            }
        }
        return result;
    }

    /**
     * Delegates with biometric type 1, the type setFingerprintAuth uses after its "Fingerprint"
     * check; it is passed as the current-state getter for the fingerprint key.
     */
    private Boolean isFingerprintAuthEnabled() {
        return isBiometricAuthEnabled(1);
    }

    /**
     * Takes the wrapper as a parameter so the same logic serves the workspace and personal
     * restriction wrappers.
     */
    private boolean setVideoRecord(RestrictionPolicyAdapter policy, boolean enabled) {
        boolean result = true;
        if (policy.isVideoRecordAllowed() != enabled) {
            result = policy.allowVideoRecord(enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set video record allowed to " + enabled);
            }
        }
        return result;
    }

    /**
     * Works only on the workspace restriction wrapper; the personal side has no share-list key.
     */
    private boolean setShareList(boolean enabled) {
        boolean result = true;
        if (mediaPolicy.isShareListAllowed() != enabled) {
            result = mediaPolicy.allowShareList(enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set share list to" + enabled);
            }
        }
        return result;
    }

    /**
     * Returns false without querying the enabled state when the supported map is null or lacks the
     * type as a key; for example type 2 with a map holding only key 1 yields false.
     */
    private boolean isBiometricAuthEnabled(int type) {
        Map<Integer, String> supportedBiometrics = biometricPolicy.getSupportedBiometricAuthentications2();
        boolean isBiometricAuthSupported = supportedBiometrics != null && supportedBiometrics.containsKey(type);
        return isBiometricAuthSupported && biometricPolicy.isBiometricAuthenticationEnabled(type);
    }

    /**
     * The "*" argument asks about all packages, matching the scope setOcspCheck writes.
     */
    private Boolean isOcspCheckEnabled() {
        return certificatePolicy.isOcspCheckEnabled("*");
    }

    /**
     * Accepts 0 to 2 inclusive; for example 3 or -1 returns false and leaves the rules object
     * unchanged, and the caller records that false under the outcome-rule key.
     */
    private boolean setOutcomeRule(int outcomeRule, AuditLogRulesInfo rules) {
        if (outcomeRule < 0 || outcomeRule > 2) {
            return false;
        }
        rules.setOutcomeRule(outcomeRule);
        return true;
    }

    /**
     * Changes only the local rules object; nothing reaches the device until setAuditRules pushes
     * it, so this always reports success.
     */
    private boolean setKernelLogs(boolean kernelLogs, AuditLogRulesInfo rules) {
        rules.setKernelLogsEnabled(kernelLogs);
        return true;
    }

    /**
     * Unlike the compare-then-set helpers, this calls the wrapper every time without reading the
     * current state first.
     */
    private boolean setIptablesLogging(boolean enable, AuditLogWrapper auditLog) {
        return enable ? auditLog.enableIptablesLogging() : auditLog.disableIptablesLogging();
    }

    /**
     * Reads and writes with the "*" package argument, so one call covers every package on the
     * device.
     */
    private boolean setOcspCheck(boolean enabled) {
        boolean result = true;
        if (certificatePolicy.isOcspCheckEnabled("*") != enabled) {
            result = certificatePolicy.enableOcspCheck("*", enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set ocsp check for all packages on the device to " + enabled);
            }
        }
        return result;
    }

    /**
     * Same compare-then-set pattern as setOcspCheck, applied to the revocation check for all
     * packages.
     */
    private boolean setRevocationCheck(boolean enabled) {
        boolean result = true;
        if (certificatePolicy.isRevocationCheckEnabled("*") != enabled) {
            result = certificatePolicy.enableRevocationCheck("*", enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set revocation check for all packages on the device to " + enabled);
            }
        }
        return result;
    }

    /**
     * Dereferences screenCapturePolicy without a null check, so callers must already have
     * confirmed the field is set.
     */
    private boolean setScreenCapture(boolean enable) {
        boolean result = true;
        if (screenCapturePolicy.getRestriction("restriction_property_screencapture_save_to_owner") != enable) {
            result = screenCapturePolicy.setRestriction("restriction_property_screencapture_save_to_owner", enable);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set restriction for screencapture to " + enable);
            }
        }
        return result;
    }

    /**
     * The support check looks for the "Iris" value in the supported map, and the read and write
     * then use type 2. When Iris is not listed it only logs at info level and returns true, so an
     * unsupported device never counts as a failure.
     */
    private boolean setIrisAuth(boolean enabled) {
        boolean result = true;
        Map<Integer, String> supportedBiometrics = biometricPolicy.getSupportedBiometricAuthentications2();
        if (supportedBiometrics == null || !supportedBiometrics.containsValue("Iris")) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Iris authentication is not available on the device");
        } else if (biometricPolicy.isBiometricAuthenticationEnabled(2) != enabled) {
            result = biometricPolicy.setBiometricAuthenticationEnabled(2, enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set allow Iris authentication to " + enabled);
            }
        }
        return result;
    }

    /**
     * The flag must match the wrapper's current state to skip the write; the personal branch calls
     * this only below R.
     */
    private boolean setGoogleAccountSync(RestrictionPolicyAdapter policy, boolean enabled) {
        boolean result = true;
        if (policy.isGoogleAccountsAutoSyncAllowed() != enabled) {
            result = policy.allowGoogleAccountsAutoSync(enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set allow Google account auto sync " + enabled);
            }
        }
        return result;
    }

    /**
     * Used as the current-state supplier for the revocation key in applyPremiumPolicies.
     */
    private Boolean isRevocationCheckEnabled() {
        return certificatePolicy.isRevocationCheckEnabled("*");
    }

    /**
     * Requires containerConfigPolicy to be non-null; applyPremiumPolicies only passes it behind
     * that check. It converts the current whitelist to a JSON array string through ConfigUtils so
     * it can stand in for the string config value.
     */
    private String getExternalStoragePackages() {
        return ConfigUtils.toJsonArray(containerConfigPolicy.getExternalStorageWhiteListPackages());
    }

    /**
     * The support test matches the "Fingerprint" value, while the read and write use type 1;
     * unsupported devices log at info level and return true.
     */
    private boolean setFingerprintAuth(boolean enabled) {
        Map<Integer, String> supportedBiometrics = biometricPolicy.getSupportedBiometricAuthentications2();
        boolean result = true;
        if (supportedBiometrics == null || !supportedBiometrics.containsValue("Fingerprint")) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Fingerprint authentication is not available on the device");
        } else if (biometricPolicy.isBiometricAuthenticationEnabled(1) != enabled) {
            result = biometricPolicy.setBiometricAuthenticationEnabled(1, enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set allow Fingerprint authentication to " + enabled);
            }
        }
        return result;
    }

    /**
     * Shared by both scopes through the wrapper parameter, like setVideoRecord.
     */
    private boolean setAudioRecord(RestrictionPolicyAdapter policy, boolean enabled) {
        boolean result = true;
        if (policy.isAudioRecordAllowed() != enabled) {
            result = policy.allowAudioRecord(enabled);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set audio record allowed to " + enabled);
            }
        }
        return result;
    }

    /**
     * Method-reference form of a constant false, passed where a value supplier is required.
     */
    private static Boolean getFalse() {
        return false;
    }

    /**
     * The failure-notification step runs only when the validation step succeeded or already
     * matched. For example, if enabling validation fails, the notification setting is left
     * untouched and false is returned.
     */
    private boolean setCertificateValidation(boolean enable) {
        boolean result = true;

        if (certificatePolicy.isCertificateValidationAtInstallEnabled2() != enable) {
            result = certificatePolicy.enableCertificateValidationAtInstall(enable);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to " + (enable ? "enable" : "disable") + " validation of certificates");
            }
        } else {
            result = true;
            logger.log(ReportLogger.debugLevel, KnoxPolicyApplier.class, "Validation of certificate has already been " + (enable ? "enabled" : "disabled"));
        }

        if (result) {
            if (certificatePolicy.isCertificateFailureNotificationEnabled2() != enable) {
                result = certificatePolicy.enableCertificateFailureNotification(enable);
                if (!result) {
                    logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to " + (enable ? "enable" : "disable") + " certificate failure notification");
                }
            } else {
                logger.log(ReportLogger.debugLevel, KnoxPolicyApplier.class, "Certificate failure notification has been " + (enable ? "enabled" : "disabled"));
            }
        }
        return result;
    }

    /**
     * Maps each flag to a group number and its config key in a fixed order, 1 to 5. For example
     * security and network set give groups [1, 3] and the two matching key names. With no flag
     * set, the rules get an empty group list and the array is empty.
     */
    private String[] setAuditGroups(boolean security, boolean system, boolean network, boolean events, boolean application, AuditLogRulesInfo rules) {
        List<String> list = new ArrayList<>();
        List<Integer> groups = new ArrayList<>();
        if (security) {
            groups.add(1);
            list.add("set.audit.log.group.security.module");
        }
        if (system) {
            groups.add(2);
            list.add("set.audit.log.group.system.module");
        }
        if (network) {
            groups.add(3);
            list.add("set.audit.log.group.network.module");
        }
        if (events) {
            groups.add(4);
            list.add("set.audit.log.group.events.module");
        }
        if (application) {
            groups.add(5);
            list.add("set.audit.log.group.application.module");
        }
        rules.setGroupsRule(groups);
        // The returned key names let the caller record the later rules push under each selected
        // group key.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Calls enable or disable every time; there is no check of the current state.
     */
    private boolean enableAuditLog(boolean enable, AuditLogWrapper auditLog) {
        return enable ? auditLog.enableAuditLog() : auditLog.disableAuditLog();
    }

    /**
     * The parameter shadows the field so one method serves both the workspace and personal
     * application wrappers.
     */
    private boolean setNewAdminActivation(ApplicationPolicyWrapper adminActivationPolicy, boolean enable) {
        boolean result = true;

        // The setter runs only when the prevented state differs from enable. Because &&
        // short-circuits, a matching state makes no call and returns true, and only a failed
        // setter returns false.
        if (adminActivationPolicy.isAdminActivationPrevented() != enable && !adminActivationPolicy.setAdminActivationPrevented(enable)) {
            logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set prevent new admin activation to " + enable + ". The user might need to remove activated administration applications on the " + (personal ? "workspace" : "device"));
            result = false;
        }
        return result;
    }

    /**
     * Delegates with biometric type 2, the type setIrisAuth uses after its "Iris" check.
     */
    private Boolean isIrisAuthEnabled() {
        return isBiometricAuthEnabled(2);
    }

    /**
     * Accepts 1 to 5 inclusive; 0 or 6 returns false and leaves the rules untouched.
     */
    private boolean setSeverityRule(int severityRule, AuditLogRulesInfo rules) {
        if (severityRule > 5 || severityRule < 1) {
            return false;
        }
        rules.setSeverityRule(severityRule);
        return true;
    }

    /**
     * This single push sends every change made to the rules object; edits made to it before this
     * call have no effect on the device until it runs.
     */
    private boolean setAuditRules(AuditLogRulesInfo auditLogRulesInfo, AuditLogWrapper auditLog) {
        return auditLog.setAuditLogRules(auditLogRulesInfo);
    }

    /**
     * Always copies the incoming blocked list under the from.server key, even when it is null.
     * When the previous config had a server value and the new one has none, the list is set to "",
     * so a list removed on the server side becomes an explicit empty list instead of a missing
     * key.
     */
    public void fillBlockedWifiNetworks(Map<String, String> config, Map<String, String> oldConfig) {
        String wifiBlacklist = config.get("blocked.wifi.networks");
        config.put("blocked.wifi.networks.from.server", wifiBlacklist);
        if (oldConfig != null && oldConfig.get("blocked.wifi.networks.from.server") != null) {
            if (wifiBlacklist == null) {
                config.put("blocked.wifi.networks", "");
            }
        }
    }

    /**
     * Same pattern as fillBlockedWifiNetworks for the container external storage list, but only
     * below R; on R and above the map is left as it is.
     */
    public void fillExternalStorageApps(Map<String, String> config, Map<String, String> oldConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String value = config.get("onesdk.allow.external.storage.access.apps.list.container");
            config.put("onesdk.allow.external.storage.access.apps.list.container.from.server", value);
            // Example: old config held a from.server value and the new config lacks the list, so
            // the list key is set to "" while from.server holds null.
            if (oldConfig != null && oldConfig.get("onesdk.allow.external.storage.access.apps.list.container.from.server") != null && value == null) {
                config.put("onesdk.allow.external.storage.access.apps.list.container", "");
            }
        }
    }

    /**
     * Public counterpart of isRevocationCheckEnabled, reading the all-packages revocation state.
     */
    public boolean isRevocationEnabled() {
        return certificatePolicy.isRevocationCheckEnabled("*");
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. Every standard default is "true", and the
     * SDK gates match those in applyStandardPolicies and getStandardPolicies so the key sets line
     * up for a given scope.
     */
    public Map<String, String> buildStandardPolicies(boolean isPersonal) {
        Map<String, String> policies = new LinkedHashMap<>();
        if (isPersonal) {
            policies.put("onesdk.personal.allow.audio.record", "true");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                policies.put("onesdk.personal.allow.google.accounts.auto.sync.container", "true");
            }
            policies.put("onesdk.personal.allow.google.crash.report.container", "true");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                policies.put("onesdk.personal.allow.s.voice", "true");
            }
            policies.put("onesdk.personal.allow.video.record", "true");
            policies.put("onesdk.do.set.password.visibility", "true");
        } else {
            policies.put("onesdk.allow.audio.record.container", "true");
            policies.put("onesdk.set.biometric.authentication.enabled.container", "true");
            policies.put("onesdk.allow.google.accounts.auto.sync.container", "true");
            policies.put("onesdk.allow.google.crash.report.container", "true");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                policies.put("onesdk.allow.s.voice", "true");
            }
            policies.put("onesdk.set.iris.authentication.enabled.container", "true");
            policies.put("onesdk.allow.share.list.container", "true");
            policies.put("onesdk.allow.video.record.container", "true");
            policies.put("onesdk.set.javascript.setting.container", "true");
            policies.put("onesdk.set.password.visibility.enabled.container", "true");
        }
        return policies;
    }

    /**
     * Public so callers can pass either the workspace or the personal password wrapper; it writes
     * only when the state differs.
     */
    public boolean setPasswordVisibility(PasswordPolicyWrapper policy, boolean enable) {
        boolean result = true;
        if (policy.isPasswordVisibilityEnabled2() != enable) {
            result = policy.setPasswordVisibilityEnabled(enable);
            if (!result) {
                logger.log(ReportLogger.warningLevel, KnoxPolicyApplier.class, "Failed to set password visibility enabled to " + enable);
            }
        }
        return result;
    }

    /**
     * Picks the wrapper, key and getter by scope with a default of false, then writes only on a
     * change; the setter's result is not reported to the caller.
     */
    public void applyMultifactorAuthentication(Map<String, String> config, boolean personal) {
        PasswordPolicyWrapper policy = personal ? personalBiometricPolicy : biometricPolicy;
        String configName = personal ? "onesdk.enforce.personal.multifactor.authentication" : "onesdk.enforce.multifactor.authentication.container";

        ConfigUtils.ValueSupplier getter = personal ?
            personalBiometricPolicy::isMultifactorAuthenticationEnabled2 :
            biometricPolicy::isMultifactorAuthenticationEnabled2;

        // The getter passed here reads the same wrapper that is compared below.
        boolean newState = ConfigUtils.getBooleanOrSupply(config, configName, getter, false);

        // Only set if state is different
        if (policy.isMultifactorAuthenticationEnabled2() == newState) {
            return;
        }

        // These multifactor keys appear in buildDefaultPolicies and getPremiumPolicies but are
        // written here, not in applyPremiumPolicies.
        policy.setMultifactorAuthenticationEnabled(newState);
    }

    /**
     * For each key it resolves a boolean through getBooleanOrSupply, using that policy's
     * current-state getter and a default of true, and passes the setter's result with the key to
     * the ErrorList. The personal branch uses only the personal wrappers and the workspace branch
     * only the workspace ones.
     */
    public ErrorList applyStandardPolicies(Map<String, String> config, boolean personal) {
        ErrorList results = new ErrorList();

        if (personal) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Setting AfW KNOX standard personal policies");
            results.addError(setAudioRecord(personalMediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.personal.allow.audio.record", personalMediaPolicy::isAudioRecordAllowed, true)), "onesdk.personal.allow.audio.record");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Personal account auto-sync is handled only below R, matching the gate in
                // buildStandardPolicies and getStandardPolicies.
                results.addError(setGoogleAccountSync(personalMediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.personal.allow.google.accounts.auto.sync.container", personalMediaPolicy::isGoogleAccountsAutoSyncAllowed, true)), "onesdk.personal.allow.google.accounts.auto.sync.container");
            }
            results.addError(policyEnforcer.setGoogleCrashReportAllowed(personalMediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.personal.allow.google.crash.report.container", personalMediaPolicy::isGoogleCrashReportAllowed, true)), "onesdk.personal.allow.google.crash.report.container");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Below TIRAMISU only; the same gate appears in the build and get methods for this
                // key.
                results.addError(policyEnforcer.setSVoiceAllowed(personalMediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.personal.allow.s.voice", personalMediaPolicy::isSVoiceAllowed, true)), "onesdk.personal.allow.s.voice");
            }
            results.addError(setVideoRecord(personalMediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.personal.allow.video.record", personalMediaPolicy::isVideoRecordAllowed, true)), "onesdk.personal.allow.video.record");
            results.addError(setPasswordVisibility(personalBiometricPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.do.set.password.visibility", personalBiometricPolicy::isPasswordVisibilityEnabled2, true)), "onesdk.do.set.password.visibility");
        } else {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Setting AfW KNOX standard workspace policies");
            results.addError(setAudioRecord(mediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.audio.record.container", mediaPolicy::isAudioRecordAllowed, true)), "onesdk.allow.audio.record.container");
            // The current-state getter is isFingerprintAuthEnabled, which reports false on devices
            // that do not list biometric type 1.
            results.addError(setFingerprintAuth(ConfigUtils.getBooleanOrSupply(config, "onesdk.set.biometric.authentication.enabled.container", this::isFingerprintAuthEnabled, true)), "onesdk.set.biometric.authentication.enabled.container");
            results.addError(setGoogleAccountSync(mediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.google.accounts.auto.sync.container", mediaPolicy::isGoogleAccountsAutoSyncAllowed, true)), "onesdk.allow.google.accounts.auto.sync.container");
            results.addError(policyEnforcer.setGoogleCrashReportAllowed(mediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.google.crash.report.container", mediaPolicy::isGoogleCrashReportAllowed, true)), "onesdk.allow.google.crash.report.container");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                results.addError(policyEnforcer.setSVoiceAllowed(mediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.s.voice", mediaPolicy::isSVoiceAllowed, true)), "onesdk.allow.s.voice");
            }
            // The current-state getter is isIrisAuthEnabled, built on the type-2 support check.
            results.addError(setIrisAuth(ConfigUtils.getBooleanOrSupply(config, "onesdk.set.iris.authentication.enabled.container", this::isIrisAuthEnabled, true)), "onesdk.set.iris.authentication.enabled.container");
            results.addError(setShareList(ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.share.list.container", mediaPolicy::isShareListAllowed, true)), "onesdk.allow.share.list.container");
            results.addError(setVideoRecord(mediaPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.video.record.container", mediaPolicy::isVideoRecordAllowed, true)), "onesdk.allow.video.record.container");
            // The browser JavaScript key exists only for the workspace scope.
            results.addError(setBrowserJavaScript(ConfigUtils.getBooleanOrSupply(config, "onesdk.set.javascript.setting.container", browserPolicy::getJavaScriptSetting2, true)), "onesdk.set.javascript.setting.container");
            results.addError(setPasswordVisibility(biometricPolicy, ConfigUtils.getBooleanOrSupply(config, "onesdk.set.password.visibility.enabled.container", biometricPolicy::isPasswordVisibilityEnabled2, true)), "onesdk.set.password.visibility.enabled.container");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Biometric type 4 under this key is written outside the ErrorList and its setter
                // result is not checked; the key has no entry in the build or get maps.
                boolean isFaceAuthEnabled = ConfigUtils.getBooleanOrDefault(config, "set.facial.authentication.enabled", true);
                if (biometricPolicy.isBiometricAuthenticationEnabled(4) != isFaceAuthEnabled) {
                    biometricPolicy.setBiometricAuthenticationEnabled(4, isFaceAuthEnabled);
                }
            }
        }
        return results;
    }

    /**
     * The personal branch handles only prevent-new-admin-activation. The workspace branch first
     * applies container, screenshot, storage and certificate policies, then selects the workspace
     * admin-activation wrapper; both branches end with the shared call below, so admin activation
     * is always applied last.
     */
    public ErrorList applyPremiumPolicies(Map<String, String> config, boolean personal) {
        ErrorList results = new ErrorList();

        String policyName;
        ConfigUtils.ValueSupplier getter;
        ApplicationPolicyWrapper policy;

        if (personal) {
            policyName = "onesdk.personal.prevent.new.admin.activation";
            getter = personalAdminActivationPolicy::isAdminActivationPrevented;
            policy = personalAdminActivationPolicy;
        } else {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Setting AfW KNOX premium workspace policies");
            // Moving apps into the container is always disallowed here and not configurable. Its
            // result is not recorded in the returned ErrorList.
            if (rcpPolicy != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                rcpPolicy.allowMoveAppsToContainer(false);
            }
            if (screenCapturePolicy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Unlike the other keys, the supplier here is getFalse and not a reader of the
                // current restriction; it runs only when screenCapturePolicy is non-null on
                // TIRAMISU or later, which setScreenCapture needs.
                results.addError(setScreenCapture(ConfigUtils.getBooleanOrSupply(config, "onesdk.allow.screenshots.save.to.personal", KnoxPolicyApplier::getFalse, false)), "onesdk.allow.screenshots.save.to.personal");
            }
            if (containerConfigPolicy != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // The value is a string, resolved with getExternalStoragePackages as its supplier
                // so that the current whitelist in JSON form can stand in for it; the null check
                // keeps getExternalStoragePackages from touching a missing wrapper.
                results.addError(policyEnforcer.setExternalStorageWhitelist(containerConfigPolicy, ConfigUtils.getStringOrSupply(config, "onesdk.allow.external.storage.access.apps.list.container", this::getExternalStoragePackages, null)), "onesdk.allow.external.storage.access.apps.list.container");
            }
            // Certificate validation and failure notification are one key here, and
            // setCertificateValidation runs both steps in order.
            results.addError(setCertificateValidation(ConfigUtils.getBooleanOrSupply(config, "onesdk.enable.certificate.validation", certificatePolicy::isCertificateValidationAtInstallEnabled2, false)), "onesdk.enable.certificate.validation");
            results.addError(setRevocationCheck(ConfigUtils.getBooleanOrSupply(config, "onesdk.enable.revocation.check.container", this::isRevocationCheckEnabled, false)), "onesdk.enable.revocation.check.container");
            results.addError(setOcspCheck(ConfigUtils.getBooleanOrSupply(config, "onesdk.enable.ocsp.check.container", this::isOcspCheckEnabled, false)), "onesdk.enable.ocsp.check.container");
            policyName = "onesdk.prevent.new.admin.activation";
            getter = adminActivationPolicy::isAdminActivationPrevented;
            policy = adminActivationPolicy;
        }

        // Default false; the key, getter and wrapper come from whichever branch ran above.
        results.addError(setNewAdminActivation(policy, ConfigUtils.getBooleanOrSupply(config, policyName, getter, false)), policyName);
        return results;
    }

    /**
     * Uses a HashMap, so key order is not kept, unlike the build methods. Values are the wrappers'
     * Boolean results, read with the same keys and SDK gates as applyStandardPolicies.
     */
    public Map<String, Object> getStandardPolicies(boolean personal) {
        Map<String, Object> map = new HashMap<>();
        if (personal) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Getting AfW KNOX standard personal policies");
            map.put("onesdk.personal.allow.audio.record", personalMediaPolicy.isAudioRecordAllowed());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                map.put("onesdk.personal.allow.google.accounts.auto.sync.container", personalMediaPolicy.isGoogleAccountsAutoSyncAllowed());
            }
            map.put("onesdk.personal.allow.google.crash.report.container", personalMediaPolicy.isGoogleCrashReportAllowed());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                map.put("onesdk.personal.allow.s.voice", personalMediaPolicy.isSVoiceAllowed());
            }
            map.put("onesdk.personal.allow.video.record", personalMediaPolicy.isVideoRecordAllowed());
            map.put("onesdk.do.set.password.visibility", personalBiometricPolicy.isPasswordVisibilityEnabled2());
        } else {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Getting AfW KNOX standard workspace policies");
            map.put("onesdk.allow.audio.record.container", mediaPolicy.isAudioRecordAllowed());
            // Reads biometric type 1 directly, without the supported-type check that
            // isFingerprintAuthEnabled performs.
            map.put("onesdk.set.biometric.authentication.enabled.container", biometricPolicy.isBiometricAuthenticationEnabled(1));
            map.put("onesdk.allow.google.accounts.auto.sync.container", mediaPolicy.isGoogleAccountsAutoSyncAllowed());
            map.put("onesdk.allow.google.crash.report.container", mediaPolicy.isGoogleCrashReportAllowed());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                map.put("onesdk.allow.s.voice", mediaPolicy.isSVoiceAllowed());
            }
            // Reads biometric type 2 directly, without the supported-type check that
            // isIrisAuthEnabled performs.
            map.put("onesdk.set.iris.authentication.enabled.container", biometricPolicy.isBiometricAuthenticationEnabled(2));
            map.put("onesdk.allow.share.list.container", mediaPolicy.isShareListAllowed());
            map.put("onesdk.allow.video.record.container", mediaPolicy.isVideoRecordAllowed());
            map.put("onesdk.set.javascript.setting.container", browserPolicy.getJavaScriptSetting2());
            map.put("onesdk.set.password.visibility.enabled.container", biometricPolicy.isPasswordVisibilityEnabled2());
        }
        return map;
    }

    /**
     * Premium defaults are "false", except the external storage list, which defaults to an empty
     * string. The two optional keys appear only under the same null and SDK checks used by
     * applyPremiumPolicies and getPremiumPolicies.
     */
    public Map<String, String> buildDefaultPolicies(boolean personal) {
        Map<String, String> policies = new LinkedHashMap<>();
        if (personal) {
            policies.put("onesdk.personal.prevent.new.admin.activation", "false");
            policies.put("onesdk.enforce.personal.multifactor.authentication", "false");
        } else {
            policies.put("onesdk.enable.certificate.validation", "false");
            policies.put("onesdk.enable.ocsp.check.container", "false");
            policies.put("onesdk.enable.revocation.check.container", "false");
            policies.put("onesdk.prevent.new.admin.activation", "false");
            policies.put("onesdk.enforce.multifactor.authentication.container", "false");
            if (containerConfigPolicy != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                policies.put("onesdk.allow.external.storage.access.apps.list.container", "");
            }
            if (screenCapturePolicy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                policies.put("onesdk.allow.screenshots.save.to.personal", "false");
            }
        }
        return policies;
    }

    /**
     * The admin activation keys hold the allowed state, which is the negation of prevented.
     */
    public Map<String, Object> getPremiumPolicies(boolean personal) {
        Map<String, Object> map = new HashMap<>();
        if (personal) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Getting AfW KNOX premium personal policies");
            map.put("onesdk.personal.prevent.new.admin.activation", !personalAdminActivationPolicy.isAdminActivationPrevented());
            // The multifactor value is read as is, with no negation, unlike the admin activation
            // entry above it.
            map.put("onesdk.enforce.personal.multifactor.authentication", personalBiometricPolicy.isMultifactorAuthenticationEnabled2());
        } else {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Getting AfW KNOX premium workspace policies");
            map.put("onesdk.enable.certificate.validation", certificatePolicy.isCertificateValidationAtInstallEnabled2());
            map.put("onesdk.enable.revocation.check.container", certificatePolicy.isRevocationCheckEnabled("*"));
            map.put("onesdk.enable.ocsp.check.container", certificatePolicy.isOcspCheckEnabled("*"));
            map.put("onesdk.prevent.new.admin.activation", !adminActivationPolicy.isAdminActivationPrevented());
            map.put("onesdk.enforce.multifactor.authentication.container", biometricPolicy.isMultifactorAuthenticationEnabled2());
            if (containerConfigPolicy != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Stores the whitelist as the wrapper returns it, not as the JSON string produced
                // by getExternalStoragePackages.
                map.put("onesdk.allow.external.storage.access.apps.list.container", containerConfigPolicy.getExternalStorageWhiteListPackages());
            }
            if (screenCapturePolicy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Reads the same restriction property that setScreenCapture writes.
                map.put("onesdk.allow.screenshots.save.to.personal", screenCapturePolicy.getRestriction("restriction_property_screencapture_save_to_owner"));
            }
        }
        return map;
    }

    /**
     * The scope comes from the personal field set at construction, not from a parameter.
     */
    public void setSeverityRules(int severityRule, boolean isCOMP) {
        if (isCOMP) {
            // When isCOMP is set, the rule is written and pushed through the COMP wrapper first;
            // the non-COMP wrapper's rules are always written and pushed. Out-of-range values
            // leave both untouched and the boolean results are dropped.
            AuditLogWrapper compAuditLog = new AuditLogWrapper(context, personal, true);
            AuditLogRulesInfo compRules = compAuditLog.getAuditLogRules();
            if (setSeverityRule(severityRule, compRules)) {
                setAuditRules(compRules, compAuditLog);
            }
        }
        // A new wrapper is built on every call and fetches the current rules, so only the severity
        // field changes before the push.
        AuditLogWrapper auditLog = new AuditLogWrapper(context, personal, false);
        AuditLogRulesInfo rules = auditLog.getAuditLogRules();
        if (setSeverityRule(severityRule, rules)) {
            setAuditRules(rules, auditLog);
        }
    }

    /**
     * Returns an empty ErrorList without touching the device when premium is unsupported.
     * Otherwise it probes the audit log service, applies the enable or disable flag, and, only
     * when enabling, edits the severity, outcome, kernel-log and group fields of one rules object
     * and pushes it once.
     */
    public ErrorList applyAuditLogPolicies(Map<String, String> config, boolean isCOMP) {
        // Default false, so a config without this key disables audit logging.
        boolean isAuditLogEnabled = ConfigUtils.getBooleanOrDefault(config, "set.audit.log.enable", false);
        AuditLogWrapper auditLog = new AuditLogWrapper(context, personal, isCOMP);
        ErrorList results;

        if (!KnoxCapabilities.isPremiumSupported()) {
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Not Knox premium capable. Not applying audit log policies");
            return new ErrorList();
        }

        try {
            // The return value is ignored; this call only tests whether the service can be
            // reached, which a SecurityException rules out.
            auditLog.isAuditLogEnabled();
        } catch (SecurityException e) {
            if (isAuditLogEnabled) {
                logger.log(ReportLogger.errorLevel, KnoxPolicyApplier.class, "Audit log service is not available. Can't enable audit logging");
                // Enabling was requested but cannot happen, so the enable key is recorded as a
                // failure.
                return new ErrorList(false, "set.audit.log.enable");
            }
            logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Audit log service is not available");
            // Disabling was requested and the service is unavailable, so nothing needs to be
            // turned off and the key counts as a success.
            return new ErrorList(true, "set.audit.log.enable");
        }

        logger.log(ReportLogger.infoLevel, KnoxPolicyApplier.class, "Applying audit logging policies.");

        boolean result = enableAuditLog(isAuditLogEnabled, auditLog);
        // When disabling, this single entry is the whole result, because the block below is
        // skipped.
        results = new ErrorList(result, "set.audit.log.enable");

        if (isAuditLogEnabled) {
            // Uses <= R, so R itself still gets iptables logging, unlike the < R gates elsewhere
            // in this class.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                results.addError(setIptablesLogging(ConfigUtils.getBooleanOrDefault(config, "enable.IP.Tables.Logging", false), auditLog), "enable.IP.Tables.Logging");
            }

            AuditLogRulesInfo auditLogRulesInfo = auditLog.getAuditLogRules();
            // Default severity 2 falls inside the accepted 1 to 5 range; a configured value
            // outside that range is recorded as a failure and leaves the existing severity in the
            // rules.
            results.addError(setSeverityRule(ConfigUtils.getIntOrPut(config, "set.audit.log.severity", 2), auditLogRulesInfo), "set.audit.log.severity");
            // Default outcome 0 is the lowest accepted value in the 0 to 2 range.
            results.addError(setOutcomeRule(ConfigUtils.getIntOrPut(config, "set.audit.log.outcome.rule", 0), auditLogRulesInfo), "set.audit.log.outcome.rule");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                results.addError(setKernelLogs(ConfigUtils.getBooleanOrDefault(config, "set.kernel.logs.enable", false), auditLogRulesInfo), "set.kernel.logs.enable");
            }

            // Each group flag defaults to false, so an empty config selects no groups and clears
            // the group rule.
            String[] logPackagesArr = setAuditGroups(
                ConfigUtils.getBooleanOrDefault(config, "set.audit.log.group.security.module", false),
                ConfigUtils.getBooleanOrDefault(config, "set.audit.log.group.system.module", false),
                ConfigUtils.getBooleanOrDefault(config, "set.audit.log.group.network.module", false),
                ConfigUtils.getBooleanOrDefault(config, "set.audit.log.group.events.module", false),
                ConfigUtils.getBooleanOrDefault(config, "set.audit.log.group.application.module", false),
                auditLogRulesInfo
            );

            // The push happens even when severity or outcome was rejected, carrying whatever
            // fields the rules object holds at that point.
            result = setAuditRules(auditLogRulesInfo, auditLog);
            // The push result is recorded under each selected group key; with no group selected
            // the array is empty.
            results.addErrors(result, logPackagesArr);
        }

        return results;
    }
}
