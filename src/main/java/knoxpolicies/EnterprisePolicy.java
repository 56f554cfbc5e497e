package knoxpolicies;

import android.content.ComponentName;
import android.content.Context;

import container.ContainerConnection;

import app.device2.ConfigUtils;
import app.device2.DeviceInfo;

import password.MisaBexHelper;
import policy.PolicyException;
import password.ErrorList;

import app.config.ActivityLauncher;
import app.config.UserStateChecker;
import handler.ContainerPolicyHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Applies the complete set of enterprise policies supported by the application.
 */
public class EnterprisePolicy extends BasePolicy {
  /**
   * Most calls are forwarded to these two delegates; the inherited state is still used for the
   * context, the revocation checks and the applier's constructor arguments.
   */
  private final BasePolicy basePolicy;
  private final KnoxPolicies knoxPolicies;
  private final ContainerConnection container;
  private final UserStateChecker userState;
  /**
   * Created lazily by ensureExtraPolicies and null until then; every reader calls it first.
   */
  private ContainerPolicyHandler applier;

  /**
   * Constructs the object that allows to apply or remove all supported enterprise policies.
   * @param mainContext the main application context.
   * @param admin the device admin component.
   * @param container the container connection.
   * @param packageName the main application package name.
   * @param activityStarter launcher of application activities.
   * @param userStateChecker checks the state of the container user.
   */
  public EnterprisePolicy(Context mainContext, ComponentName admin, ContainerConnection container, String packageName,
                          ActivityLauncher activityStarter, UserStateChecker userStateChecker) throws PolicyException {
    super(mainContext, admin, packageName, activityStarter);
    basePolicy = new BasePolicy(mainContext, admin, packageName, activityStarter);
    knoxPolicies = new KnoxPolicies(mainContext, admin, container, packageName, activityStarter);
    this.container = container;
    userState = userStateChecker;
  }

  /**
   * Gets all policies supported by this policy object.
   * @return list of policy keys for all policies.
   */
  private List<String> listPolicyKeys() {
    List<String> list = new ArrayList<>();
    list.add("enable.ocsp.check");
    list.add("enable.ode.trusted.boot.verification");
    list.add("enable.revocation.check");
    list.add("set.device.deactivation.action");
    // The result keeps insertion order and is not de-duplicated, so a key also returned by the
    // applier or getPolicyNames appears twice.
    if (DeviceInfo.getSdkVersion() <= 30) {
      // Call and SMS/MMS logging policies are offered only up to API level 30.
      list.add("enable.phone.call.logging");
      list.add("enable.phone.call.logging.zed");
      list.add("enable.sms.mms.logging");
      list.add("enable.sms.mms.logging.zed");
    }
    list.add("prevent.new.admin.activation");
    try {
      ensureExtraPolicies();
      list.addAll(applier.getPolicyKeys());
      list.addAll(applier.getMoveFilesKeys());
    } catch (PolicyException e) {
      // The applier could not be created, so its keys are left out of the list.
    }
    list.add("keyguard.disable.trust.agents.container");
    list.addAll(getPolicyNames());
    return list;
  }

  /**
   * Ensures that the policy applier for Enterprise policy exists.
   */
  private void ensureExtraPolicies() throws PolicyException {
    // Only the first call constructs the applier; later calls reuse it, so a PolicyException from
    // the constructor can only come from a call that still finds it null.
    if (applier == null) {
      applier = new ContainerPolicyHandler(context, componentName, container, packageName, activityLauncher);
    }
  }

  /**
   * Applies the following policies:
   * <ul>
   *   <li>KNOX_DUAL_SPACE</li>
   *   <li>MoveFiles policies</li>
   *   <li>KEYGUARD_DISABLE_TRUST_AGENTS</li>
   * </ul>
   * @param policies the map which contain the new policies.
   */
  private void applyExtraPolicies(Map<String, String> policies) throws PolicyException {
    // The applier is created before use, so this can run without a prior status call.
    ensureExtraPolicies();
    applier.applyContainerPolicies(policies, "KNOX_DUAL_SPACE");
    applier.applyMoveFilesPolicies(policies);
    applier.applyKeyguardTrustAgents(policies);
  }

  @Override
  protected void setPasswordQuality(int quality) {
    basePolicy.setPasswordQuality(quality);
  }

  /**
   * Gets all current enterprise policy values.
   * @return map that contain current policy values.
   * @throws PolicyException if policy values cannot be retrieved.
   */
  @Override
  public Map<String, Object> getPolicyStatus() throws PolicyException {
    // Later putAll calls overwrite earlier ones for the same key: applier values win over personal
    // values, which win over Knox global values. Hashtable rejects null keys and values, so a
    // delegate map holding a null throws NullPointerException here.
    Map<String, Object> result = new Hashtable<>();
    result.putAll(knoxPolicies.getGlobalPolicies());
    result.putAll(basePolicy.getPersonalPolicies());
    ensureExtraPolicies();
    result.putAll(applier.getAllPolicies());
    result.putAll(applier.getMoveFilesPolicies());
    return result;
  }

  /**
   * Checks whether or not the Enterprise policy is applied as expected.
   * Knox policies are taken into account unless the container user is ready but not unlocked.
   * @return <code>true</code> if it's applied.
   * @throws PolicyException if it was not able to determine whether or not the policy was applied.
   */
  @Override
  public boolean isApplied() throws PolicyException {
    // Knox policies are counted unless the user state is ready, the container state is not -1 and
    // the user is not unlocked. For example, ready with state 0 and locked checks only the base
    // policy; not ready always checks both.
    int containerState = container.getState();
    boolean result = true;
    if (userState.isFileEncrypted() && (containerState != -1)) {
      result = userState.isUserUnlocked(containerState);
    }
    if (result) {
      return basePolicy.isApplied() && knoxPolicies.isApplied();
    }
    return basePolicy.isApplied();
  }

  /**
   * Checks whether or not any policy is currently being enforced.
   * @return <code>true</code> if the base or the Knox policies have any policy enforced.
   * @throws PolicyException if it was not able to determine whether or not the policy was applied.
   */
  @Override
  public boolean isAnyEnabled() throws PolicyException {
    return basePolicy.isAnyEnabled() || knoxPolicies.isAnyEnabled();
  }

  /**
   * Gets the number of policies as counted by the base policy.
   * @return the number of policies.
   */
  @Override
  public int getPolicyCount(Map<String, String> unmanagedSettings) {
    return basePolicy.getPolicyCount(unmanagedSettings);
  }

  /**
   * Applies enterprise policies.
   * @param newPolicies the map that contains new policies for each key included into the policy list.
   * @param enabledKeys this parameter is ignored in this policy.
   */
  @Override
  public void applyPolicies(Map<String, String> newPolicies, List<String> enabledKeys) throws PolicyException {
    // Order matters: Knox policies see the raw map, normalization may then drop the OCSP key, and
    // the extra policies see the trimmed map.
    applyKnoxPolicies(newPolicies);
    normalizePolicies(newPolicies);
    applyExtraPolicies(newPolicies);
  }

  /**
   * Gets the list of all supported policy keys.
   * @param unmanagedSettings this parameter is ignored in this policy.
   * @return the list of all supported policy keys.
   */
  @Override
  public List<String> getPolicyKeys(Map<String, String> unmanagedSettings) {
    return listPolicyKeys();
  }

  /**
   * Checks whether or not the Enterprise policy feature is good to use.
   * @return <code>true</code> when it is good.
   */
  @Override
  public boolean isCompatible() {
    return basePolicy.isCompatible();
  }

  @Override
  protected int getPasswordQuality() {
    return basePolicy.getPasswordQuality();
  }

  @Override
  public void applyKnoxPolicies(Map<String, String> newPolicies) throws PolicyException {
    knoxPolicies.applyKnoxPolicies(newPolicies);
  }

  @Override
  public boolean hasRequiredPolicies(Map<String, String> policies) {
    return knoxPolicies.hasRequiredPolicies(policies);
  }

  @Override
  public void applyOverrides(Map<String, String> oldPolicies, Map<String, String> newPolicies) {
    knoxPolicies.applyOverrides(oldPolicies, newPolicies);
    basePolicy.applyOverrides(oldPolicies, newPolicies);
  }

  @Override
  public void applyDefaults() throws PolicyException {
    // Each part gets defaults only while it reports not applied, so an applied part keeps its
    // current values.
    if (!basePolicy.isApplied()) {
      basePolicy.applyDefaults();
    }
    if (!knoxPolicies.isApplied()) {
      knoxPolicies.applyDefaults();
    }
  }

  @Override
  public void normalizePolicies(Map<String, String> newPolicies) throws PolicyException {
    basePolicy.normalizePolicies(newPolicies);
    ErrorList result = new ErrorList();
    // A missing or unparsable key counts as false; both results are collected under their own keys
    // before the map is changed.
    result.addError(setRevocationChecks(this.revocationChecks,
            ConfigUtils.getBooleanOrDefault(newPolicies, "enable.revocation.check", false)), "enable.revocation.check");
    result.addError(setOcspChecks(this.revocationChecks,
            ConfigUtils.getBooleanOrDefault(newPolicies, "enable.ocsp.check", false)), "enable.ocsp.check");
    // OCSP checking is kept only while revocation checking is enabled.
    if (!ConfigUtils.getBooleanOrDefault(newPolicies, "enable.revocation.check", false)) {
      // The OCSP setter has already run with the requested value; only the map passed on to later
      // appliers loses the key.
      newPolicies.remove("enable.ocsp.check");
    }
    MisaBexHelper.applyMisaBex(context, result);
  }

  @Override
  public boolean validatePolicies(Map<String, String> policies) {
    return basePolicy.validatePolicies(policies);
  }
}
