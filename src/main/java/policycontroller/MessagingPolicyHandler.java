/*
 * Applies and reports messaging, biometric and password settings on top of WorkProfilePolicy,
 * using device restriction wrappers built once in the constructor. The constructor wraps each
 * policy object from DeviceManagerWrapper and KnoxManagerWrapper and hands most of them to
 * policyRules, keeping featureSupport for biometric queries. applyPolicy runs the superclass
 * first, then gathers a per-key ErrorList from each sub-policy, merges them and passes the whole
 * list to MisaBexHelper.applyMisaBex. filterPolicies builds the ordered default key map that
 * getPolicyKeys lists, and getPolicyStatus reports current values under the same keys. Several
 * methods branch on facePolicy being non-null to pick the face and global path over iris-only
 * handling.
 */
package policycontroller;

import android.content.ComponentName;
import android.content.Context;

import app.device2.ConfigUtils;

import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import app.policy.AfwKnoxGlobalPolicyUtil;
import app.policy.AfwPolicies;
import app.policy.KnoxPolicyApplier;
import app.policy.PolicyEnforcer;

import password.MisaBexHelper;
import policy.PolicyException;
import password.ErrorList;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.ActivityLauncher;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;

import logging.ReportLogger;

public class MessagingPolicyHandler extends WorkProfilePolicy {

    /**
     * Password policy wrapper used for biometric checks: policyRules queries availability and
     * enabled state through it, and isIrisAvailable reads from it directly.
     */
    private final PasswordPolicyWrapper featureSupport;

    /**
     * The methods below treat a non-null facePolicy as the signal to use the face and global
     * policy path instead of iris-only handling.
     */
    protected final KnoxPolicyApplier facePolicy;
    protected final AfwKnoxGlobalPolicyUtil messagingPolicy;
    /**
     * Groups the phone restriction, Wi-Fi, restriction, application and certificate wrappers; MMS,
     * signature and biometric reads and writes go through it.
     */
    final PolicyEnforcer policyRules;
    /**
     * Supplies password policy values, their application and defaults, and is the only part reset
     * by resetPolicies.
     */
    private final AfwPolicies generalPolicy;

    public MessagingPolicyHandler(Context context, ComponentName admin, DeviceRestrictions associatedConfig,
            KnoxLicenseKeyType keyType, ActivityLauncher launcherCallback, PreferredActivityManager preferredMgr)
            throws PolicyException {
        super(context, admin, associatedConfig, launcherCallback, preferredMgr);
        // licenseKeyType is an inherited field set only after super returns, so the superclass
        // constructor runs before it holds this key type.
        this.licenseKeyType = keyType;

        // Each policy object is fetched once here; apart from featureSupport they are reachable
        // later only through policyRules.
        DeviceManagerWrapper deviceMgr = new DeviceManagerWrapper(context);
        PhoneRestrictionPolicy phoneRestrictions = deviceMgr.getPhoneRestrictionPolicy();
        PhoneRestrictionPolicyWrapper phoneRestrictionWrapper = new PhoneRestrictionPolicyWrapper(phoneRestrictions);
        WifiPolicyAdapter wifiPolicy = new WifiPolicyAdapter(deviceMgr.getWifiPolicy());
        featureSupport = new PasswordPolicyWrapper(deviceMgr.getPasswordPolicy());
        RestrictionPolicyAdapter restrictions = new RestrictionPolicyAdapter(deviceMgr.getRestrictionPolicy2());
        ApplicationPolicyWrapper appPolicy = new ApplicationPolicyWrapper(deviceMgr.getApplicationPolicy());
        KnoxManagerWrapper knoxMgr = new KnoxManagerWrapper(context);
        CertificatePolicyWrapper certPolicy = new CertificatePolicyWrapper(knoxMgr.getCertificatePolicy());
        this.policyRules = new PolicyEnforcer(phoneRestrictionWrapper, wifiPolicy, restrictions, appPolicy,
                certPolicy);
        this.facePolicy = new KnoxPolicyApplier(context, false);
        // Uses userManager inherited from ProtocolFilter, so it must stay after the super
        // call.
        this.messagingPolicy = new AfwKnoxGlobalPolicyUtil(this.userManager, context, admin, false, null);
        this.generalPolicy = new AfwPolicies(context, false);
    }

    /**
     * Passes 2 to the biometric enabled query and returns its result boxed; it serves as the
     * fallback supplier for the iris key in irisAuthenticationPolicy.
     */
    private Boolean isIrisAvailable() {
        return this.featureSupport.isBiometricAuthenticationEnabled(2);
    }

    /**
     * Writes only when policyRules reports iris as available, taking the value from the config key
     * or, when the key is absent, from the current state. When iris is unavailable the list comes
     * back empty and only an info line is logged.
     */
    protected ErrorList irisAuthenticationPolicy(Map<String, String> config) {
        ErrorList result = new ErrorList();

        // Set device restrictions that allow or disallow iris authentication
        if (this.policyRules.isBiometricAvailable(this.featureSupport, "Iris")) {
            boolean enabled = ConfigUtils.getBooleanOrSupply(config, "set.iris.authentication.enabled",
                    () -> isIrisAvailable(), true);
            boolean success = this.policyRules.setPasswordEnabledState(enabled, this.featureSupport);
            result.addError(success, "set.iris.authentication.enabled");
        } else {
            this.logger.log(ReportLogger.infoLevel, getClass(), "Iris authentication is not available on the device");
        }
        return result;
    }

    /**
     * A missing key falls back to the current disclaimer text, so the write always happens and,
     * with no key, rewrites the existing text.
     */
    private ErrorList signaturePolicy(Map<String, String> config) {
        String signature = ConfigUtils.getStringOrSupply(config, "set.sms_mms.signature",
                this.policyRules::getDisclaimerText, "");
        boolean success = this.policyRules.setDisclaimerText(signature);
        return new ErrorList(success, "set.sms_mms.signature");
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        // Starts from the superclass status; later putAll calls overwrite any earlier entry with
        // the same key, so password values added last win.
        Map<String, Object> status = super.getPolicyStatus();
        status.put("allow.incoming.mms", this.policyRules.isIncomingMmsAllowed());
        status.put("allow.outgoing.mms", this.policyRules.isOutgoingMmsAllowed());
        if (this.facePolicy != null) {
            status.putAll(this.facePolicy.getStandardPolicies(false));
            status.putAll(this.messagingPolicy.getGlobalPolicyValues());
        } else {
            status.put("set.iris.authentication.enabled", this.policyRules.isBiometricAuthEnabled(this.featureSupport));
        }
        status.putAll(this.generalPolicy.getPasswordPolicyValues());
        return status;
    }

    @Override
    public int getPasswordAttempts() {
        return this.devicePolicyManager.getMaximumFailedPasswordsForWipe(this.componentName);
    }

    @Override
    public void setPasswordAttempts(int attempts) {
        // A fresh controller per call keeps no state between calls and writes only when the value
        // differs.
        new PasswordPolicyController(this.devicePolicyManager, this.componentName).applyMaxFailedAttempts(attempts);
    }

    @Override
    public void applyPolicy(Map<String, String> config, List<String> activatedRuleList)
            throws PolicyException, password.PasswordPolicyException {
        // Base policies run first; if that call throws, none of the settings below are applied.
        super.applyPolicy(config, activatedRuleList);

        ErrorList result = null;
        if (this.facePolicy != null) {
            // The global policy result becomes the accumulator and the face result is merged into
            // it, so every later outcome lands in one list.
            result = this.messagingPolicy.applyStandardPolicies(config);
            ErrorList facialResult = this.facePolicy.applyStandardPolicies(config, false);
            result.merge(facialResult);
        } else {
            result = irisAuthenticationPolicy(config);
        }
        // Each missing MMS key falls back to the current value, so an absent key re-applies what
        // is already set; both outcomes are recorded under their keys.
        boolean success = this.policyRules.setIncomingMmsAllowed(ConfigUtils.getBooleanOrSupply(config,
                "allow.incoming.mms", this.policyRules::isIncomingMmsAllowed, false));
        result.addError(success, "allow.incoming.mms");
        success = this.policyRules.setOutgoingMmsAllowed(ConfigUtils.getBooleanOrSupply(config, "allow.outgoing.mms",
                this.policyRules::isOutgoingMmsAllowed, false));
        result.addError(success, "allow.outgoing.mms");

        result.merge(signaturePolicy(config));
        result.merge(this.generalPolicy.applyPolicies(config));
        // Only after every part has added its outcome is the combined list passed on.
        MisaBexHelper.applyMisaBex(this.context, result);
    }

    @Override
    public void notifyPolicyChange(Map<String, String> config, boolean firstRun) {
        if (this.facePolicy != null) {
            // Only the face policy reacts to changes; firstRun is passed through unchanged.
            this.facePolicy.applyMultifactorAuthentication(config, firstRun);
        }
    }
    
    @Override
    public List<String> getPolicyKeys(Map<String, String> config) {
        // Superclass keys come first, then the filtered ones; a key present in both is listed
        // twice.
        List<String> policyNames = new ArrayList<>();
        policyNames.addAll(super.getPolicyKeys(config));
        policyNames.addAll(filterPolicies(config).keySet());
        return policyNames;
    }

    @Override
    public Map<String, String> filterPolicies(Map<String, String> config) {
        // Insertion order is kept, so getPolicyKeys reports keys in the order added here; a
        // repeated key keeps its first position but takes the last value.
        Map<String, String> filteredConfig = new LinkedHashMap<>();
        // With facePolicy set, global policies, standard face policies and the facial key go in;
        // otherwise only the iris key, and only when that biometric is available.
        if (this.facePolicy != null) {
            filteredConfig.putAll(this.messagingPolicy.getGlobalPolicies(config));
            filteredConfig.putAll(this.facePolicy.buildStandardPolicies(false));
            if (this.policyRules.isBiometricAvailable(this.featureSupport, "Face"))
                filteredConfig.put("set.facial.authentication.enabled", "true");
        } else {
            if (this.policyRules.isBiometricAvailable(this.featureSupport, "Iris"))
                filteredConfig.put("set.iris.authentication.enabled", "true");
        }
        // The MMS and signature defaults are added in either branch, and the general password
        // policies go last.
        filteredConfig.put("allow.incoming.mms", "false");
        filteredConfig.put("allow.outgoing.mms", "false");
        filteredConfig.put("set.sms_mms.signature", "");
        filteredConfig.putAll(this.generalPolicy.buildFacialAuthPolicies(false));

        return filteredConfig;
    }

    @Override
    public void logPolicies(Map<String, String> config) {
        // Nothing is logged here; the config goes to messagingPolicy.applyEncryptionPolicy.
        this.messagingPolicy.applyEncryptionPolicy(config);
    }

    @Override
    public void mergePolicies(Map<String, String> updatedConfig, Map<String, String> baseConfig) {
        // The superclass merge runs first, then facePolicy fills blocked Wi-Fi networks using both
        // maps.
        super.mergePolicies(updatedConfig, baseConfig);
        if (this.facePolicy != null) {
            this.facePolicy.fillBlockedWifiNetworks(updatedConfig, baseConfig);
        }
    }

    @Override
    public void resetPolicies() {
        // Only generalPolicy is reset; the other wrappers are not touched here.
        this.generalPolicy.reset();
    }
}
