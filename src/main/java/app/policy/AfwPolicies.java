/*
 * Configures three password-sequence rules and the screen timeout through Knox policy wrappers.
 * The constructor builds the password, phone, Wi-Fi, restriction, application and certificate
 * wrappers once. It hands all but the password wrapper to a PolicyEnforcer and keeps the password
 * wrapper here to pass into each enforcer call. applyPolicies reads the three rules from a string
 * config map and reports each outcome under its config key; reset drives them back to 0, and
 * getPasswordPolicyValues reads them back under the same keys. buildFacialAuthPolicies produces
 * either a facial-auth flag or values for those same keys, depending on whether face
 * authentication is allowed.
 */
package app.policy;

import android.content.Context;

import app.device2.ConfigUtils;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;

import password.ErrorList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.ReportLogger;

public class AfwPolicies {

    /**
     * Kept outside the enforcer because PolicyEnforcer's password methods take this wrapper as an
     * argument rather than holding it.
     */
    private final PasswordPolicyWrapper passwordPolicy;
    private final PolicyEnforcer policyEnforcer;
    private final SystemManager systemManager;

    private final ReportLogger logger = ReportLogger.getInstance();

    public AfwPolicies(Context context, boolean isDeviceOwner) {
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(isDeviceOwner, context);
        passwordPolicy = new PasswordPolicyWrapper(deviceManager.getPasswordPolicy());
        PhoneRestrictionPolicyWrapper phonePolicy = new PhoneRestrictionPolicyWrapper(deviceManager.getPhoneRestrictionPolicy());
        WifiPolicyAdapter wifiPolicy = new WifiPolicyAdapter(deviceManager.getWifiPolicy());
        RestrictionPolicyAdapter restrictionPolicy = new RestrictionPolicyAdapter(deviceManager.getRestrictionPolicy2());
        ApplicationPolicyWrapper appPolicy = new ApplicationPolicyWrapper(deviceManager.getApplicationPolicy());
        KnoxManagerWrapper knoxManager = new KnoxManagerWrapper(context);
        CertificatePolicyWrapper securityPolicy = new CertificatePolicyWrapper(knoxManager.getCertificatePolicy());
        policyEnforcer = new PolicyEnforcer(phonePolicy, wifiPolicy, restrictionPolicy, appPolicy, securityPolicy);
        // Screen timeout goes through the CustomDeviceManager singleton's SystemManager, not
        // through the policies obtained from DeviceManagerWrapper.
        systemManager = CustomDeviceManager.getInstance().getSystemManager();
    }

    public void setScreenTimeout(int expectedTimeOutInMilliSeconds) {
        systemManager.setScreenTimeout(expectedTimeOutInMilliSeconds);
    }

    public int getScreenTimeout() {
        return systemManager.getScreenTimeout();
    }

    /**
     * When allowed but the supported biometric list has no "Face" entry, the result is an empty
     * map, so nothing is applied. When not allowed, the map sets to "0" the three password keys
     * that applyPolicies reads, so passing it to applyPolicies zeroes those rules.
     */
    public Map<String, String> buildFacialAuthPolicies(boolean isAllowed) {
        Map<String, String> facialAuthPolicies = new LinkedHashMap<>();

        if(isAllowed) {

            if(!policyEnforcer.isBiometricAvailable(passwordPolicy, "Face")) {
                return facialAuthPolicies;
            }

            facialAuthPolicies.put("set.facial.authentication.enabled", "true");
        }
        else {
            facialAuthPolicies.put("onesdk.do.maximum.character.sequence.length", "0");
            facialAuthPolicies.put("onesdk.do.maximum.numeric.sequence.length", "0");
            facialAuthPolicies.put("onesdk.do.minimum.changed.characters", "0");
        }
        return facialAuthPolicies;
    }

    /**
     * Uses the same keys as applyPolicies, with the current device values boxed as Integer; it is
     * a HashMap, so iteration order is not fixed.
     */
    public Map<String, Object> getPasswordPolicyValues() {
        Map<String, Object> passwordPolicyValues = new HashMap<>();
        passwordPolicyValues.put("onesdk.do.maximum.character.sequence.length",
                passwordPolicy.getMaximumCharacterSequenceLength());
        passwordPolicyValues.put("onesdk.do.maximum.numeric.sequence.length",
                passwordPolicy.getMaximumNumericSequenceLength());
        passwordPolicyValues.put("onesdk.do.minimum.changed.characters",
                passwordPolicy.getMinimumCharacterChangeLength());
        return passwordPolicyValues;
    }

    public boolean isIptablesLoggingDisabled(){
        return passwordPolicy.enforcePwdChange();
    }

    public ErrorList applyPolicies(Map<String, String> config) {
        ErrorList resultRecorder = new ErrorList();

        logger.log(ReportLogger.infoLevel,AfwPolicies.class,"Setting AfW Knox Device Owner policies");

        // Each value comes from ConfigUtils.getIntOrSupply with the config key, a supplier of the
        // current device value and 0. Each boolean result is recorded under its key, and all three
        // steps run even if an earlier one fails.
        resultRecorder.addError(
                policyEnforcer.setMaxCharacterSequenceLength(passwordPolicy,
                        ConfigUtils.getIntOrSupply(config,"onesdk.do.maximum.character.sequence.length",
                                passwordPolicy::getMaximumCharacterSequenceLength,0)),
                "onesdk.do.maximum.character.sequence.length");
        resultRecorder.addError(
                policyEnforcer.setMaxNumericSequenceLength(passwordPolicy,
                        ConfigUtils.getIntOrSupply(config,"onesdk.do.maximum.numeric.sequence.length",
                                passwordPolicy::getMaximumNumericSequenceLength,0)),
                "onesdk.do.maximum.numeric.sequence.length");
        resultRecorder.addError(
                policyEnforcer.setMinimumChangedCharacters(passwordPolicy,
                        ConfigUtils.getIntOrSupply(config,"onesdk.do.minimum.changed.characters",
                                passwordPolicy::getMinimumCharacterChangeLength,0)),
                "onesdk.do.minimum.changed.characters");
        return resultRecorder;
    }

    /**
     * Sets the three password rules back to 0, the value that imposes no rule.
     */
    public void reset() {
        // The enforcer's boolean results are discarded here, so a failed reset is not reported to
        // the caller.
        policyEnforcer.setMaxCharacterSequenceLength(passwordPolicy, 0);
        policyEnforcer.setMaxNumericSequenceLength(passwordPolicy, 0);
        policyEnforcer.setMinimumChangedCharacters(passwordPolicy, 0);
    }
}
