package knoxpolicies;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.config.ActivityLauncher;
import app.device2.ConfigUtils;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

import com.garrobex.emalib.util.ErrorCode;

import password.ErrorList;
import password.MisaBexHelper;
import password.PasswordQualities;
import passwordpolicy.PasswordPolicyDefaults;
import policy.PolicyException;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base of the Knox policy sets (KNOX_DUAL_SPACE, KNOX_USER_PRIVACY, KNOX_WORK_SPACE_ONLY): the
 * device admin password quality, developer mode and USB debugging through the Knox restriction
 * policy, and the certificate revocation and OCSP checks. Subclasses add their Knox policies; the
 * rest give the no-permission answers of passwordpolicy.PasswordPolicyDefaults.
 */
public abstract class BasePolicies extends PasswordPolicyDefaults {
    /** Revocation and OCSP checks are set for all applications. */
    private static final String ALL_PACKAGES = "*";

    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final Context context;
    protected final ComponentName componentName;
    protected final String packageName;
    protected final ActivityLauncher activityLauncher;
    protected final DevicePolicyManager devicePolicy;
    protected final RestrictionPolicyAdapter featurePolicy;
    protected final DeviceSettingsPolicy restrictionPolicy;
    protected final PasswordPolicyWrapper passwordComplexity;
    protected final CertificatePolicyWrapper revocationChecks;

    protected BasePolicies(Context context, ComponentName componentName, String packageName,
                           ActivityLauncher activityLauncher) throws PolicyException {
        this.context = context;
        this.componentName = componentName;
        this.packageName = packageName;
        this.activityLauncher = activityLauncher;
        devicePolicy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicy == null) {
            failWithMessage("Failed to get device policy service");
        }
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
        featurePolicy = new RestrictionPolicyAdapter(deviceManager.getRestrictionPolicy2());
        restrictionPolicy = new DeviceSettingsPolicy(featurePolicy);
        passwordComplexity = new PasswordPolicyWrapper(deviceManager.getPasswordPolicy());
        revocationChecks = new CertificatePolicyWrapper(KnoxManagerWrapper.wrapInstance(context).getCertificatePolicy());
    }

    protected final void failWithMessage(String message) throws PolicyException {
        throw new PolicyException(ErrorCode.ERROR_IT_POLICY, message);
    }

    protected final void failWithCause(String message, Throwable cause) throws PolicyException {
        PolicyException exception = new PolicyException(ErrorCode.ERROR_IT_POLICY, message);
        exception.initCause(cause);
        throw exception;
    }

    protected void setPasswordQuality(int quality) {
        devicePolicy.setPasswordQuality(componentName, quality);
    }

    protected int getPasswordQuality() {
        return devicePolicy.getPasswordQuality(componentName);
    }

    protected String getPasswordQualityKey(int quality) {
        return PasswordQualities.getQualityTypeName(quality);
    }

    /** Records the key in the policy map under its failure marker, for the error report. */
    protected void addPolicyError(Map<String, String> policies, String key) {
        policies.put(key + ".error", Boolean.TRUE.toString());
    }

    /** Writes only when the current value differs; true when the device holds the value. */
    protected boolean setRevocationChecks(CertificatePolicyWrapper checks, boolean enable) {
        return checks.isRevocationCheckEnabled(ALL_PACKAGES) == enable
                || checks.enableRevocationCheck(ALL_PACKAGES, enable);
    }

    protected boolean setOcspChecks(CertificatePolicyWrapper checks, boolean enable) {
        return checks.isOcspCheckEnabled(ALL_PACKAGES) == enable || checks.enableOcspCheck(ALL_PACKAGES, enable);
    }

    protected boolean getFingerprintState(PasswordPolicyWrapper passwordPolicy) {
        return passwordPolicy.isPasswordVisibilityEnabled2();
    }

    protected boolean setPasswordVisibility(PasswordPolicyWrapper passwordPolicy, boolean visible) {
        return passwordPolicy.isPasswordVisibilityEnabled2() == visible || passwordPolicy.setPasswordVisibilityEnabled(visible);
    }

    /** The keys handled here; subclasses add theirs. */
    protected List<String> getPolicyNames() {
        List<String> names = new ArrayList<>();
        names.add("password.quality");
        names.add("allow.developer.mode");
        names.add("set.usb.debugging.enabled");
        names.add("enable.revocation.check");
        names.add("enable.ocsp.check");
        return names;
    }

    public List<String> getPolicyKeys(Map<String, String> policies) {
        return getPolicyNames();
    }

    public Map<String, Object> getGlobalPolicies() {
        Map<String, Object> policies = new Hashtable<>();
        policies.put("allow.developer.mode", featurePolicy.isDeveloperModeAllowed());
        policies.put("set.usb.debugging.enabled", featurePolicy.isUsbDebuggingEnabled());
        policies.put("enable.revocation.check", revocationChecks.isRevocationCheckEnabled(ALL_PACKAGES));
        policies.put("enable.ocsp.check", revocationChecks.isOcspCheckEnabled(ALL_PACKAGES));
        return policies;
    }

    public Map<String, Object> getPersonalPolicies() {
        Map<String, Object> policies = new Hashtable<>();
        policies.put("password.quality", getPasswordQualityKey(getPasswordQuality()));
        return policies;
    }

    @Override
    public Map<String, Object> getPolicyStatus() throws PolicyException {
        Map<String, Object> status = new Hashtable<>();
        status.putAll(getGlobalPolicies());
        status.putAll(getPersonalPolicies());
        return status;
    }

    /** Developer mode and USB debugging; absent keys allow both. */
    public void normalizePolicies(Map<String, String> policies) throws PolicyException {
        ErrorList errors = new ErrorList();
        errors.addError(restrictionPolicy.setDeveloperMode(ConfigUtils.getBooleanOrDefault(policies, "allow.developer.mode", true)),
                "allow.developer.mode");
        errors.addError(restrictionPolicy.setUsbDebugging(ConfigUtils.getBooleanOrDefault(policies, "set.usb.debugging.enabled", true)),
                "set.usb.debugging.enabled");
        MisaBexHelper.applyMisaBex(context, errors);
    }

    public void applyGlobalPolicies(Map<String, String> policies) throws PolicyException {
        normalizePolicies(policies);
        ErrorList errors = new ErrorList();
        boolean revocation = ConfigUtils.getBooleanOrDefault(policies, "enable.revocation.check", false);
        errors.addError(setRevocationChecks(revocationChecks, revocation), "enable.revocation.check");
        // OCSP checking needs revocation checking.
        errors.addError(setOcspChecks(revocationChecks,
                revocation && ConfigUtils.getBooleanOrDefault(policies, "enable.ocsp.check", false)), "enable.ocsp.check");
        MisaBexHelper.applyMisaBex(context, errors);
    }

    public void applyPersonalPolicies(Map<String, String> policies) {
        String quality = policies.get("password.quality");
        if (quality != null) {
            setPasswordQuality(PasswordQualities.getQualityType(quality));
        }
    }

    public void applyPolicies(Map<String, String> policies, List<String> enabledKeys) throws PolicyException {
        applyGlobalPolicies(policies);
        applyPersonalPolicies(policies);
    }

    public void applyKnoxPolicies(Map<String, String> policies) throws PolicyException {
        applyPolicies(policies, new ArrayList<>());
    }

    /** Applies the values that absent keys stand for. */
    public void applyDefaults() throws PolicyException {
        applyPolicies(new HashMap<>(), new ArrayList<>());
    }

    /** Keys of this policy set that the new map lacks keep their old values. */
    public void applyOverrides(Map<String, String> oldPolicies, Map<String, String> newPolicies) {
        if (oldPolicies == null) {
            return;
        }
        for (String key : getPolicyNames()) {
            if (!newPolicies.containsKey(key) && oldPolicies.containsKey(key)) {
                newPolicies.put(key, oldPolicies.get(key));
            }
        }
    }

    /** Policies hold only while this application is an active device admin. */
    public boolean isApplied() throws PolicyException {
        return devicePolicy.isAdminActive(componentName);
    }

    public boolean isAnyEnabled() throws PolicyException {
        return !featurePolicy.isDeveloperModeAllowed() || revocationChecks.isRevocationCheckEnabled(ALL_PACKAGES);
    }

    public boolean isCompatible() {
        return DeviceManagerWrapper.getApiLevel() > 0;
    }

    public boolean isPasswordCompliant() throws PolicyException {
        return isPasswordSufficient();
    }

    public void commitChanges() throws PolicyException {
    }

    public boolean isAdminPolicyRequired(Map<String, String> restrictions) {
        return hasRequiredPolicies(restrictions);
    }

    @Override
    public void commitPolicies() {
        try {
            commitChanges();
        } catch (PolicyException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to commit policies: " + e.getMessage());
        }
    }

    @Override
    public void enforcePolicies(Map<String, String> misaBex, List<String> errors) throws PolicyException {
        applyPolicies(misaBex, errors);
    }

    @Override
    public void recordPolicyErrors(@NonNull Map<String, String> misaBex, @NonNull List<String> errors) {
        for (String key : getPolicyKeys(misaBex)) {
            if (misaBex.containsKey(key + ".error")) {
                errors.add(key);
            }
        }
    }

    @Override
    public List<String> getMissingPolicies(Map<String, String> misaBex) {
        List<String> missing = new ArrayList<>();
        for (String key : getPolicyKeys(misaBex)) {
            if (!misaBex.containsKey(key)) {
                missing.add(key);
            }
        }
        return missing;
    }

    @Override
    public int getPolicyCount(Map<String, String> misaBex) {
        return getPolicyKeys(misaBex).size() - getMissingPolicies(misaBex).size();
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> misaBex) {
        return false;
    }

    @Override
    public boolean validatePolicies(Map<String, String> misaBex) {
        return getMissingPolicies(misaBex).isEmpty();
    }

    @Override
    public void applyDeviceSettings(Map<String, String> misaBex) {
        applyPersonalPolicies(misaBex);
    }

    @Override
    public void applyPolicy(Map<String, String> policyStatus) {
        applyPersonalPolicies(policyStatus);
    }

    @Override
    public boolean isAdminActive() {
        return devicePolicy.isAdminActive(componentName);
    }

    @Override
    public void activateAdmin() throws password.PasswordPolicyException {
        if (!isAdminActive()) {
            throw new password.PasswordPolicyException("Device admin is not active");
        }
    }

    @Override
    public boolean isPolicyCompliant() {
        return isPasswordSufficient();
    }

    @Override
    public boolean isPasswordSufficient() {
        return devicePolicy.isActivePasswordSufficient();
    }

    @Override
    public boolean isPasswordSet() {
        return getPasswordQuality() != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    @Override
    public boolean isLockscreenSet() {
        return isPasswordSufficient();
    }

    @Override
    public boolean isEncryptionActive() {
        return devicePolicy.getStorageEncryptionStatus() >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    @Override
    public boolean isAvailable() {
        return isCompatible();
    }

    @Override
    public int getPasswordAttempts() {
        return devicePolicy.getCurrentFailedPasswordAttempts();
    }

    @Override
    public void setMaxAttempts(int maxAttempts) {
        devicePolicy.setMaximumFailedPasswordsForWipe(componentName, maxAttempts);
    }

    @Override
    public int getLockTimeout() {
        return (int) devicePolicy.getMaximumTimeToLock(componentName);
    }

    @Override
    public void setLockTimeout(int timeout) {
        devicePolicy.setMaximumTimeToLock(componentName, timeout);
    }

    @Override
    public void setKeyguardDisabled(boolean isDisabled) {
        devicePolicy.setKeyguardDisabledFeatures(componentName,
                isDisabled ? DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL : DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
    }

    @Override
    public void addFilter(IntentFilter filter, int priority) {
    }
}
