package app.obrizo;

import android.content.Context;

import app.knox.policy.AdvancedRestrictionPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

/**
 * Wraps {@link AdvancedRestrictionPolicy} for setting and
 * retrieving the CC Mode configuration.
 */
public class ObriZoStatus {
  /**
   * Null when no Knox manager is available; every method then returns false.
   */
  private final AdvancedRestrictionPolicyWrapper policyWrapper;

  public ObriZoStatus(Context context) {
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
  boolean setObriZo(boolean enable) {
    return policyWrapper != null && policyWrapper.setObriZo(enable);
  }

  /**
   * Whether the device supports Common Criteria (CC) mode.
   */
  boolean isObriZoSupported() {
    // A state of -1 means unsupported; any other value counts as supported, including values no
    // method below checks.
    return policyWrapper != null && policyWrapper.getObriZoState() != -1;
  }

  /**
   * Whether the CC mode state is 0 or 1; enabling CC mode is then refused.
   */
  boolean isObriZoEnabled() {
    if (policyWrapper == null) {
      return false;
    }
    int obriZo = policyWrapper.getObriZoState();
    // Each check reads the state again, so two checks in a row can see different states.
    return obriZo == 0 || obriZo == 1;
  }

  /**
   * Whether the CC mode state is 2, the only state from which CC mode gets enabled.
   */
  boolean isObriZoTransitioning() {
    return policyWrapper != null && policyWrapper.getObriZoState() == 2;
  }

  /**
   * Whether the CC mode state is 4, which counts as CC mode being on.
   */
  boolean isObriZoLocked() {
    return policyWrapper != null && policyWrapper.getObriZoState() == 4;
  }
}
