package knoxpolicies;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import container.ContainerConnection;

import app.config.ActivityLauncher;
import app.device2.ConfigUtils;
import app.device2.DeviceInfo;
import app.knox.policy.AdvancedRestrictionPolicyWrapper;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.BasePasswordPolicyWrapper;
import app.knox.policy.BrowserPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;

import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import password.MisaBexHelper;
import handler.ContainerPolicyHandler;
import password.ErrorList;
import policy.PolicyException;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link BasePolicies} class
 * for Knox Premium devices with a Knox workspace.
 * This class defines the Knox Premium global and personal policies for the device
 * and the policies of the Knox workspace.
 * <p/>
 * Knox Container policies are only set up when the container id is not negative.
 */

public class KnoxPolicies extends BasePolicies {
    private final ContainerConnection containerConnection;
    private final ComponentName adminComponent;
    private final AdvancedRestrictionPolicyWrapper advancedRestrictionPolicy;
    private final ApplicationPolicyWrapper adminActivation;
    private final BasePasswordPolicyWrapper passwordQualityPolicy;
    /**
     * Starts as the device password policy; ensureContainer replaces it with the workspace one,
     * which commitChanges then commits.
     */
    private PasswordPolicyWrapper passwordPolicyWrapper;
    /**
     * generalPolicies, basePasswordPolicy and browserPolicy2 stay null until ensureContainer runs.
     */
    private ContainerPolicyHandler generalPolicies;
    private BasePasswordPolicyWrapper basePasswordPolicy;
    private BrowserPolicyWrapper browserPolicy2;

    /**
     * Constructor for the KnoxPolicies class.
     *
     * @param context                  Instance of an Android application Context required to perform IT administration policy tasks.
     * @param adminComponent           EMA application admin component.
     * @param containerConnection      Instance of the {@link ContainerConnection} class that wrap the connection to Knox containers.
     * @param licenseKey               Knox license key
     * @param actions                  Activity launcher passed to the base policies.
     * @throws PolicyException Thrown if policies cannot be retrieved/applied.
     */
    @SuppressLint("WrongConstant")
    public KnoxPolicies(Context context, ComponentName adminComponent,
                        ContainerConnection containerConnection, String licenseKey, ActivityLauncher actions) throws PolicyException {
        super(context, adminComponent, licenseKey, actions);

        KnoxManagerWrapper manager = KnoxManagerWrapper.wrapInstance(context);
        this.adminComponent = adminComponent;

        this.containerConnection = containerConnection;

        AdvancedRestrictionPolicy mAdvancedRestrictionPolicy = manager.getAdvancedRestrictionPolicy2();
        advancedRestrictionPolicy = new AdvancedRestrictionPolicyWrapper(mAdvancedRestrictionPolicy);

        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(context);

        adminActivation = new ApplicationPolicyWrapper(deviceManagerWrapper.getApplicationPolicy());

        BasePasswordPolicy basePasswordPolicy = new DeviceManagerWrapper(context).getBasePasswordPolicy2();

        passwordQualityPolicy = new BasePasswordPolicyWrapper(basePasswordPolicy);

        PasswordPolicy mPasswordPolicy = deviceManagerWrapper.getPasswordPolicy();
        passwordPolicyWrapper = new PasswordPolicyWrapper(mPasswordPolicy);
    }

    /**
     * Provide the set of policies that the plugin supports including both global and personal policy names.
     *
     * @return A List<string> of the supported policies.
     */
    private List<String> buildPolicyNames() {
        List<String> policyNames = new ArrayList<>();
        // ODE Access Control
        policyNames.add("enable.ode.trusted.boot.verification");

        // Samsung SDK Container
        policyNames.add("set.device.deactivation.action");

        // Samsung SDK Phone Policies
        if (DeviceInfo.getSdkVersion() <= 30) {
            // These four names are only offered up to API level 30.
            policyNames.add("enable.phone.call.logging");
            policyNames.add("enable.phone.call.logging.zed");
            policyNames.add("enable.sms.mms.logging");
            policyNames.add("enable.sms.mms.logging.zed");
        }

        policyNames.add("prevent.new.admin.activation");

        // generalPolicies is null until ensureContainer has run, so it is run here first.
        try {
            ensureContainer();
        } catch (PolicyException e) {
            logger.log(ReportLogger.warningLevel, KnoxPolicies.class,
                    "Failed to set up Knox container policies. " + e);
        }
        if (generalPolicies != null) {
            policyNames.addAll(generalPolicies.getPolicyKeys());
        }
        policyNames.addAll(this.getPolicyNames());

        return policyNames;
    }

    private void ensureContainer() throws PolicyException {
        // browserPolicy2 marks that the workspace wrappers exist, so they are built on the first
        // call only.
        if (browserPolicy2 == null) {
            int containerId = containerConnection.getState();
            // A negative state means there is no usable container id, and it is reported through
            // failWithMessage.
            if (containerId < 0) {
                failWithMessage("Invalid Knox container Id: " + containerId);
            }

            KnoxManagerWrapper manager = KnoxManagerWrapper.wrapInstance(context);
            KnoxContainerManager containerManager = manager.getKnoxContainerManager(containerId);

            BasePasswordPolicy basePasswordPolicy2 = containerManager.getBasePasswordPolicy();
            basePasswordPolicy = new BasePasswordPolicyWrapper(basePasswordPolicy2);

            PasswordPolicy mPasswordPolicy = containerManager.getPasswordPolicy();
            passwordPolicyWrapper = new PasswordPolicyWrapper(mPasswordPolicy);

            BrowserPolicy mBrowserPolicy = containerManager.getBrowserPolicy();
            browserPolicy2 = new BrowserPolicyWrapper(mBrowserPolicy);

            generalPolicies = new ContainerPolicyHandler(context, adminComponent, containerConnection, packageName,
                    activityLauncher);
        }
    }

    /**
     * Enables/Disables the ODE Access Control verification of trusted boot images.
     *
     * @param errors Record of any errors encountered.
     * @param value  value for this policy.
     * @return {@code true}.
     */
    private boolean applyTrustedBoot(Map<String, String> errors, boolean value) {
        // Writes only when the current value differs, then reads it back to log what the device
        // actually holds.
        if (advancedRestrictionPolicy.isOdeTrustedBootVerificationEnabled() != value) {
            if (!advancedRestrictionPolicy.setOdeTrustedBootVerification(value)) {
                addPolicyError(errors, "enable.ode.trusted.boot.verification");
                logger.log(ReportLogger.warningLevel, KnoxPolicies.class,
                        "Failed to set enable ODE trusted boot verification to " + value);
            }

            boolean enabled = advancedRestrictionPolicy.isOdeTrustedBootVerificationEnabled();
            logger.log(ReportLogger.debugLevel, KnoxPolicies.class,
                    "ODE Trusted Boot verification value = " + enabled);
        }
        // Always true: a failed set is recorded in the errors map, not in the returned value.
        return true;
    }

    /**
     * Apply the set of policies that define the configuration of the knox workspace within the device.
     *
     * @param errors The list of errors that may occur when setting Knox workspace policies.
     * @throws PolicyException Thrown if any problem occurs applying Knox workspace IT policies.
     */
    private void applyKnoxContainerPolicies(Map<String, String> errors) throws PolicyException {
        logger.log(ReportLogger.infoLevel, KnoxPolicies.class, "Setting Knox container ITPolicies");

        // Must come before any use of generalPolicies and passwordPolicyWrapper, which need the
        // workspace objects.
        ensureContainer();

        generalPolicies.applyContainerPolicies(errors, "KNOX_WORK_SPACE_ONLY");

        ErrorList misaBexErrors = new ErrorList();

        misaBexErrors.addErrors(setPasswordVisibility(
                passwordComplexity, getFingerprintState(passwordPolicyWrapper)), "set.password.visibility.enabled");

        // The workspace camera stays enabled unless the map says otherwise.
        boolean isCameraState = ConfigUtils.getBooleanOrDefault(
                errors, "set.camera.state.container", true);

        misaBexErrors.addErrors(featurePolicy.setCameraState(isCameraState),
                "set.camera.state.container");

        MisaBexHelper.applyMisaBex(context, misaBexErrors);
    }

    /**
     * Enables or disables the policy that prevents users from activating new admins.
     *
     * @param value The value to set.
     * @return {@code true} if the policy was successfully deployed, {@code false} otherwise.
     */
    private boolean applyPreventAdminActivation(boolean value) {
        boolean isSuccessful = true;

        if (!adminActivation.setAdminActivationPrevented(value)) {
            logger.log(ReportLogger.warningLevel, KnoxPolicies.class,
                    "Failed to set prevent new admin activation to " + value
                            + ". The user might need to remove activated administration applications on the device");
            isSuccessful = false;
        }
        return isSuccessful;
    }

    /**
     * Compare the current prevent new admin activation value with the provided one.
     *
     * @param value The value to check
     * @return True if the current value differs from the provided value.
     */
    private boolean isPreventAdminActivationSet(boolean value) {
        // True when the current state differs from the requested one: value true (prevent) while
        // activation is still allowed (true) gives true.
        return !adminActivation.isAdminActivationPrevented() == value;
    }

    /**
     * Set the password quality.
     *
     * @param pwQuality The numeric value describing the password quality.
     */
    @Override
    protected void setPasswordQuality(int pwQuality) {
        // passwordQualityPolicy is the device-level policy built in the constructor, not the
        // workspace basePasswordPolicy.
        if (passwordQualityPolicy != null) {
            passwordQualityPolicy.setPasswordQuality(adminComponent, pwQuality);
        } else {
            devicePolicy.setPasswordQuality(adminComponent, pwQuality);
        }
    }

    /**
     * Provide the current status of IT administration policy that have been deployed to the device.
     *
     * @return A hash table describing the set of policies and their respective status.
     */
    @Override
    public Map<String, Object> getPolicyStatus() throws PolicyException {
        // Later putAll calls overwrite equal keys, so workspace values win over personal ones and
        // personal over global. Hashtable rejects null keys and values.
        final Map<String, Object> status = new Hashtable<>();
        status.putAll(getGlobalPolicies());
        status.putAll(getPersonalPolicies());
        ensureContainer();
        status.putAll(generalPolicies.getAllPolicies());
        return status;
    }

    /**
     * Checks the password state of the Knox workspace.
     *
     * @return the value reported by the workspace password policy.
     */
    @Override
    public boolean isPasswordCompliant() throws PolicyException {
        ensureContainer();

        // Needs the workspace; the answer comes from the workspace base password policy.
        return basePasswordPolicy.isActivePasswordSufficient();
    }

    /**
     * Checks the workspace password expiration against the current time.
     *
     * @return true if the expiration is negative or has already passed
     */
    @Override
    public boolean isWipeRequired() throws PolicyException {
        ensureContainer();

        long timeout = basePasswordPolicy.getPasswordExpiration2(adminComponent);

        // 0 means no expiration and never requires a wipe; any negative value always does.
        if (timeout == 0) {
            return false;
        }

        if (timeout < 0) {
            return true;
        }

        // Otherwise the value is treated as epoch milliseconds: 1000 is long past, so a wipe is
        // required.
        return timeout < Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Apply the policies that have been delivered.
     *
     * @param errors The error collection.
     * @param list   List of the names of the policies to be deployed.
     * @throws PolicyException - Thrown if policies could not be applied.
     */
    @Override
    public void applyPolicies(Map<String, String> errors, List<String> list) throws PolicyException {
        try {
            // Order is global, personal, then workspace. Only SecurityException is routed through
            // failWithCause; other exceptions propagate.
            applyGlobalPolicies(errors);
            applyPersonalPolicies(errors);
            applyKnoxContainerPolicies(errors);
        } catch (SecurityException e) {
            failWithCause(e.getMessage(), e);
        }
    }

    /**
     * Get the list of the required policies that the UEM shall deploy.
     *
     * @param restrictions The set of restrictions delivered by the UEM.
     * @return The list of supported policies for Knox Premium enabled endpoints.
     */
    @Override
    public List<String> getPolicyKeys(Map<String, String> restrictions) {
        // Restrictions are ignored; the same list comes back for any input.
        return buildPolicyNames();
    }

    /**
     * Indicates whether the active password is sufficient.
     *
     * @return {@code true} if the password is sufficient, {@code false} otherwise.
     */
    @Override
    public boolean isPasswordSufficient() {
        if (passwordQualityPolicy != null) {
            // Same device-level policy as setPasswordQuality; the DevicePolicyManager path applies
            // only if it is null.
            return passwordQualityPolicy.isActivePasswordSufficient();
        }

        return devicePolicy.isActivePasswordSufficient();
    }

    /**
     * Get the password quality.
     *
     * @return The numeric enum value that describes password quality.
     */
    @Override
    protected int getPasswordQuality() {
        int passwordQuality = 0;

        if (passwordQualityPolicy != null) {
            passwordQuality = passwordQualityPolicy.getPasswordQuality2(adminComponent);
        } else {
            passwordQuality = devicePolicy.getPasswordQuality(adminComponent);
        }

        return passwordQuality;
    }

    /**
     * Retrieves global policy status.
     *
     * @return Map<String, Object> list of policies
     */
    @Override
    public Map<String, Object> getGlobalPolicies() {
        logger.log(ReportLogger.infoLevel, KnoxPolicies.class, "Getting Knox premium global ITPolicies");

        Map<String, Object> globalPolicies = super.getGlobalPolicies();
        // Stored as a prevent flag, the negation of the allowed state.
        globalPolicies.put("prevent.new.admin.activation", adminActivation.isAdminActivationPrevented());
        globalPolicies.put("enable.ode.trusted.boot.verification", advancedRestrictionPolicy.isOdeTrustedBootVerificationEnabled());

        return globalPolicies;
    }

    /**
     * Get what basic personal policies are set.
     */
    @Override
    public Map<String, Object> getPersonalPolicies() {
        logger.log(ReportLogger.infoLevel, KnoxPolicies.class, "Getting Knox premium personal ITPolicies");

        Map<String, Object> personalPolicies = new Hashtable<>();
        try {
            // Reads devicePolicy directly, unlike getPasswordQuality; on failure the map is
            // returned without this entry.
            int passwordQuality = devicePolicy.getPasswordQuality(adminComponent);

            personalPolicies.put("password.quality", getPasswordQualityKey(passwordQuality));

        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, KnoxPolicies.class,
                    "Error when getting Knox premium Personal policies." + e);
        }

        return personalPolicies;
    }

    /**
     * Override the applyGlobalPolicies method. This method is called by applyPolicies.
     *
     * @param errors Device policy errors encountered.
     * @throws PolicyException Thrown if policies cannot be applied.
     */
    @Override
    public void applyGlobalPolicies(Map<String, String> errors) throws PolicyException {
        logger.log(ReportLogger.infoLevel, KnoxPolicies.class, "Setting Knox premium global ITPolicies");

        // Base policies first, then the workspace objects that the later steps rely on.
        super.applyGlobalPolicies(errors);
        ensureContainer();

        //all the errors will store here and will be passed in MisaBexHelper
        ErrorList misaBexErrors = new ErrorList();

        // Writes only when the current state differs from the requested one.
        if (isPreventAdminActivationSet(
                ConfigUtils.getBooleanOrDefault(errors, "prevent.new.admin.activation", false))) {
            misaBexErrors.addErrors(applyPreventAdminActivation(
                    ConfigUtils.getBooleanOrDefault(errors, "prevent.new.admin.activation", false)),
                    "prevent.new.admin.activation");
        }

        // applyTrustedBoot always reports success here; its failures land in the errors map.
        misaBexErrors.addErrors(applyTrustedBoot(errors,
                ConfigUtils.getBooleanOrDefault(errors, "enable.ode.trusted.boot.verification", false)),
                "enable.ode.trusted.boot.verification");

        MisaBexHelper.applyMisaBex(context, misaBexErrors);
    }

    /**
     * Checks the prevent new admin activation policy against the active device admins.
     * Admins of this application and of the Knox packages are not counted.
     *
     * @param restrictions UEM policies.
     * @return {@code true} if the policy value differs and other active admins exist,
     * or if the DevicePolicyManager is not available.
     */
    @Override
    public boolean hasRequiredPolicies(Map<String, String> restrictions) {
        // If the current state already matches the requested value, there is nothing to check.
        if (!isPreventAdminActivationSet(
                ConfigUtils.getBooleanOrDefault(
                        restrictions, "prevent.new.admin.activation", false))) {
            return false;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            logger.log(ReportLogger.warningLevel, KnoxPolicies.class, "Failed to get DevicePolicyManager");
            // Without DevicePolicyManager the admins cannot be counted, so the answer is true.
            return true;
        }

        List<ComponentName> adminComponents = dpm.getActiveAdmins();
        if (adminComponents.isEmpty()) {
            return false;
        }

        int activeProfiles = 0;

        for (ComponentName component : adminComponents) {
            // Package names compare without regard to case; this app and the two Knox packages do
            // not count as other admins.
            if (!component.getPackageName().equalsIgnoreCase(context.getPackageName())
                    && !component.getPackageName().equalsIgnoreCase("com.samsung.android.knox.containercore")
                    && !component.getPackageName().equalsIgnoreCase("com.samsung.android.kgclient")) {
                activeProfiles++;
            }
        }

        return activeProfiles > 0;
    }

    /**
     * Commit the changes to the Knox workspace.
     *
     * @throws PolicyException Thrown if commit fails
     */
    @Override
    public void commitChanges() throws PolicyException {
        ensureContainer();

        // After ensureContainer this commits the workspace password policy, not the device one.
        passwordPolicyWrapper.enforcePwdChange();
    }

    /**
     * Apply the personal policies on this endpoint.
     *
     * @param errors Device policy error collection.
     */
    @Override
    public void applyPersonalPolicies(Map<String, String> errors) {
        // Only logs; no personal policy is applied.
        logger.log(ReportLogger.infoLevel, KnoxPolicies.class, "Setting KNOX personal policies");
    }

    /**
     * Whether the UEM authentication restrictions should be deployed to the device.
     *
     * @param restrictions UEM policies.
     * @return {@code false}.
     */
    @Override
    public boolean isAdminPolicyRequired(Map<String, String> restrictions) {
        return false;
    }
}
