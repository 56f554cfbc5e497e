/*
 * Manages four Knox profile owner settings: three password rules (maximum character sequence,
 * maximum numeric sequence, minimum changed characters) and the container camera state.
 * buildDefaultPolicies gives fallback values and getPolicyStatus reads the live values.
 * applyPolicies resolves each setting from the supplied map or the live value, pushes it through
 * PolicyEnforcer and records each outcome in an ErrorList under the setting's key. The constructor
 * builds every wrapper from one DeviceManagerWrapper and one KnoxManagerWrapper.
 */
package app.policy;

import android.content.Context;

import app.device2.ConfigUtils;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;

import password.ErrorList;
import logging.ReportLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileOwnerPolicies {

    private final ReportLogger logger;
    private final PasswordPolicyWrapper passwordPolicy;
    /**
     * Used only to read the camera state. Applying it goes through the separate restriction
     * adapter held by policyEnforcer, which is also built from getRestrictionPolicy2.
     */
    private final RestrictionPolicyAdapter cameraPolicy;
    private final PolicyEnforcer policyEnforcer;


    public ProfileOwnerPolicies(final Context context) {
        this.logger = ReportLogger.getInstance();

        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(context);
        // interface for managing password related policies.
        passwordPolicy = new PasswordPolicyWrapper(deviceManagerWrapper.getPasswordPolicy());
        // interface to manage restrictions, used for the camera state
        cameraPolicy = new RestrictionPolicyAdapter(deviceManagerWrapper.getRestrictionPolicy2());

        // interface for phone restriction policies
        PhoneRestrictionPolicyWrapper phonePolicyWrapper =
                new PhoneRestrictionPolicyWrapper(deviceManagerWrapper
                        .getPhoneRestrictionPolicy());
        // interface used for wifi related management policies
        WifiPolicyAdapter wifiPolicyAdapter =
                new WifiPolicyAdapter(deviceManagerWrapper
                        .getWifiPolicy());
        // interface to manage restrictions policies
        RestrictionPolicyAdapter restrictionPolicyAdapter =
                new RestrictionPolicyAdapter(deviceManagerWrapper
                        .getRestrictionPolicy2());
        // interface to manage application policies
        ApplicationPolicyWrapper applicationPolicyWrapper =
                new ApplicationPolicyWrapper(deviceManagerWrapper
                        .getApplicationPolicy());
        // interface to manage certificate policies
        KnoxManagerWrapper knoxManagerWrapper =
                new KnoxManagerWrapper(context);
        CertificatePolicyWrapper certificatePolicyWrapper =
                new CertificatePolicyWrapper(knoxManagerWrapper
                        .getCertificatePolicy());


        policyEnforcer = new PolicyEnforcer(
                phonePolicyWrapper,
                wifiPolicyAdapter,
                restrictionPolicyAdapter,
                applicationPolicyWrapper,
                certificatePolicyWrapper
        );
    }

    /**
     * Insertion-ordered fallback values: "0" for each password rule and "true" for the camera. The
     * keys match those read by getPolicyStatus and applyPolicies.
     */
    public Map<String, String> buildDefaultPolicies() {

        Map<String, String> defaultValues = new LinkedHashMap<>();
        defaultValues.put("onesdk.po.maximum.character.sequence.length", "0");
        defaultValues.put("onesdk.po.maximum.numeric.sequence.length", "0");
        defaultValues.put("onesdk.po.minimum.changed.characters", "0");
        defaultValues.put("onesdk.set.camera.state.container", "true");

        return defaultValues;
    }

    /**
     * Values are stored as the wrappers return them, under the same keys used for defaults and
     * applying.
     */
    public Map<String, Object> getPolicyStatus() {
        Map<String, Object> policyValues = new HashMap<>();

        policyValues.put(
                "onesdk.po.maximum.character.sequence.length",
                passwordPolicy.getMaximumCharacterSequenceLength());
        policyValues.put(
                "onesdk.po.maximum.numeric.sequence.length",
                passwordPolicy.getMaximumNumericSequenceLength());
        policyValues.put(
                "onesdk.po.minimum.changed.characters",
                passwordPolicy.getMinimumCharacterChangeLength());
        policyValues.put(
                "onesdk.set.camera.state.container",
                cameraPolicy.isCameraEnabled());

        return policyValues;
    }

    /**
     * Delegates entirely to the password wrapper's enforcePwdChange and returns its boolean.
     */
    public boolean disableIptablesLogging() {
        return passwordPolicy.enforcePwdChange();
    }

    public ErrorList applyPolicies(final Map<String, String> currentValues) {
        ErrorList localErrors = new ErrorList();

        logger.log(ReportLogger.infoLevel, ProfileOwnerPolicies.class,
                "Setting AfW Knox Profile Owner policies");

        // Each password value comes from ConfigUtils.getIntOrSupply, with the live value as
        // supplier and 0 as default, and is then applied through policyEnforcer on passwordPolicy.
        int maxCharacterSequenceLength = ConfigUtils.getIntOrSupply(currentValues,
                "onesdk.po.maximum.character.sequence.length",
                passwordPolicy::getMaximumCharacterSequenceLength,
                0);
        boolean result = policyEnforcer.setMaxCharacterSequenceLength(passwordPolicy,
                maxCharacterSequenceLength);
        // Each result is recorded and the next setting is still applied, so one failed rule does
        // not stop the rest.
        localErrors.addError(result, "onesdk.po.maximum.character.sequence.length");

        int maxNumericSequenceLength = ConfigUtils.getIntOrSupply(currentValues,
                "onesdk.po.maximum.numeric.sequence.length",
                passwordPolicy::getMaximumNumericSequenceLength,
                0);
        result = policyEnforcer.setMaxNumericSequenceLength(passwordPolicy,
                maxNumericSequenceLength);
        localErrors.addError(result, "onesdk.po.maximum.numeric.sequence.length");

        int minChangedCharacters = ConfigUtils.getIntOrSupply(currentValues,
                "onesdk.po.minimum.changed.characters",
                passwordPolicy::getMinimumCharacterChangeLength,
                0);
        result = policyEnforcer.setMinimumChangedCharacters(passwordPolicy,
                minChangedCharacters);
        localErrors.addError(result, "onesdk.po.minimum.changed.characters");

        // The camera defaults to true, unlike the password rules, which default to 0. The resolved
        // state goes to setCameraAllowed, which acts through the enforcer's own restriction
        // adapter rather than cameraPolicy.
        boolean cameraState = ConfigUtils.getBooleanOrSupply(currentValues,
                "onesdk.set.camera.state.container",
                cameraPolicy::isCameraEnabled,
                true);
        result = policyEnforcer.setCameraAllowed(cameraState);
        localErrors.addError(result, "onesdk.set.camera.state.container");

        return localErrors;
    }
}
