package app.ccmode;

import android.content.Context;

import app.knox.policy.AdvancedRestrictionPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

/**
 * Wraps {@link AdvancedRestrictionPolicy} for setting and
 * retrieving the CC Mode configuration.
 */
public class CcModeStatus {
  /**
   * Null when no Knox manager is available; every method then returns false.
   */
  private final AdvancedRestrictionPolicyWrapper policyWrapper;

  public CcModeStatus(Context context) {
    KnoxManagerWrapper knoxManagerWrapper = KnoxManagerWrapper.wrapInstance(context);
    if (knoxManagerWrapper.getKnoxManager() != null) {
      AdvancedRestrictionPolicy advancedRestrictionPolicy = knoxManagerWrapper.getAdvancedRestrictionPolicy2();
      this.policyWrapper = new AdvancedRestrictionPolicyWrapper(advancedRestrictionPolicy);
    } else {
      this.policyWrapper = null;
    }
  }

  /**
   * Sets the Common Criteria (CC) mode of this device.
   *
   * @param enable whether to enable CC mode.
   */
  boolean setCcMode(boolean enable) {
    return policyWrapper != null && policyWrapper.setCcMode(enable);
  }

  /**
   * Whether the device supports Common Criteria (CC) mode.
   */
  boolean isCcModeSupported() {
    // A state of -1 means unsupported; any other value counts as supported, including values no
    // method below checks.
    return policyWrapper != null && policyWrapper.getCcModeState() != -1;
  }

  /**
   * Whether the CC mode state is 0 or 1; enabling CC mode is then refused.
   */
  boolean isCcModeFailed() {
    if (policyWrapper == null) {
      return false;
    }
    int ccMode = policyWrapper.getCcModeState();
    // Each check reads the state again, so two checks in a row can see different states.
    return ccMode == 0 || ccMode == 1;
  }

  /**
   * Whether the CC mode state is 2, the only state from which CC mode gets enabled.
   */
  boolean isCcModeReady() {
    return policyWrapper != null && policyWrapper.getCcModeState() == 2;
  }

  /**
   * Whether the CC mode state is 4, which counts as CC mode being on.
   */
  boolean isCcModeLocked() {
    return policyWrapper != null && policyWrapper.getCcModeState() == 4;
  }
}
