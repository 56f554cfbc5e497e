package handler;

import android.content.ComponentName;
import android.content.Context;

import app.config.ActivityLauncher;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;
import app.policy.PolicyEnforcer;
import password.PasswordQualities;
import policy.PolicyException;
import knoxpolicies.PolicyKeys;
import logging.ReportLogger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the Knox policy handlers: the device policy enforcer and the policy key helpers, the
 * password history, expiry, visibility and biometric settings of a password policy, and the
 * packages the revocation and OCSP checks are set for. Subclasses apply them to their own policy objects.
 */
public abstract class BasePolicyHandler {
    /** Biometric kinds as numbered by the password policy. */
    private static final int BIOMETRIC_FINGERPRINT = 1;
    private static final int BIOMETRIC_IRIS = 2;

    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final Context context;
    protected final ComponentName componentName;
    protected final PolicyEnforcer featurePolicy;
    protected final PolicyKeys policyMapper = new PolicyKeys();
    /** Revocation and OCSP checks are set for all applications. */
    protected final List<String> revocationCheckPackages = Collections.singletonList("*");

    protected BasePolicyHandler(Context context, ComponentName componentName, String packageName,
                                ActivityLauncher activityLauncher) throws PolicyException {
        this.context = context;
        this.componentName = componentName;
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
        featurePolicy = new PolicyEnforcer(
                new PhoneRestrictionPolicyWrapper(deviceManager.getPhoneRestrictionPolicy()),
                new WifiPolicyAdapter(deviceManager.getWifiPolicy()),
                new RestrictionPolicyAdapter(deviceManager.getRestrictionPolicy2()),
                new ApplicationPolicyWrapper(deviceManager.getApplicationPolicy()),
                new CertificatePolicyWrapper(KnoxManagerWrapper.wrapInstance(context).getCertificatePolicy()));
    }

    protected abstract boolean setRevocationChecks(List<String> packages, boolean enable);

    protected abstract boolean setRevocationCheckList(List<String> packages, boolean enable);

    protected void logUnsupported(String message) {
        logger.log(ReportLogger.warningLevel, getClass(), message);
    }

    /**
     * The policy is not applied by this handler, so its key is dropped from the map and not kept
     * as a setting.
     */
    protected void recordPolicy(Map<String, String> policies, String key) {
        logger.log(ReportLogger.infoLevel, getClass(), "Policy " + key + " is not applied: " + policies.remove(key));
    }

    protected String getPasswordQualityKey(int quality) {
        return PasswordQualities.getQualityTypeName(quality);
    }

    protected Integer getPasswordHistory(PasswordPolicyWrapper passwordPolicy) {
        return passwordPolicy.getPasswordHistory(componentName);
    }

    /** Writes only when the value differs; true when the policy holds the value afterwards. */
    protected boolean setPasswordHistory(PasswordPolicyWrapper passwordPolicy, int history) {
        if (passwordPolicy.getPasswordHistory(componentName) != history) {
            passwordPolicy.setPasswordHistory(componentName, history);
        }
        return passwordPolicy.getPasswordHistory(componentName) == history;
    }

    protected Integer getPasswordExpiry(PasswordPolicyWrapper passwordPolicy) {
        return passwordPolicy.getPasswordExpires(componentName);
    }

    protected boolean setPasswordExpiry(PasswordPolicyWrapper passwordPolicy, int expiry) {
        passwordPolicy.setPasswordExpires(componentName, expiry);
        return passwordPolicy.getPasswordExpires(componentName) == expiry;
    }

    protected boolean getFingerprintState(PasswordPolicyWrapper passwordPolicy) {
        return passwordPolicy.isPasswordVisibilityEnabled2();
    }

    protected boolean setPasswordVisibility(PasswordPolicyWrapper passwordPolicy, boolean visible) {
        return passwordPolicy.isPasswordVisibilityEnabled2() == visible || passwordPolicy.setPasswordVisibilityEnabled(visible);
    }

    protected boolean setBiometricAuthentication(PasswordPolicyWrapper passwordPolicy, boolean enable) {
        return passwordPolicy.isBiometricAuthenticationEnabled(BIOMETRIC_FINGERPRINT) == enable
                || passwordPolicy.setBiometricAuthenticationEnabled(BIOMETRIC_FINGERPRINT, enable);
    }

    protected boolean setIrisAuthentication(PasswordPolicyWrapper passwordPolicy, boolean enable) {
        return passwordPolicy.isBiometricAuthenticationEnabled(BIOMETRIC_IRIS) == enable
                || passwordPolicy.setBiometricAuthenticationEnabled(BIOMETRIC_IRIS, enable);
    }
}
