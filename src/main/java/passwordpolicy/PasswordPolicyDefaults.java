package passwordpolicy;

import androidx.annotation.NonNull;

import password.PasswordPolicy2;
import password.PasswordPolicyException;
import policy.PolicyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The no-permission answers shared by the written PasswordPolicy2 bases (PasswordPolicyBase,
 * BasePasswordPolicy, policycontroller.PolicyControllerBase, knoxpolicies.BasePolicies): no app permission, app or key
 * pair access, no signature verified, no lock timeout or attempt limit held, no admin to
 * activate, setup complete and the policy available. A base overrides what it answers itself.
 */
public abstract class PasswordPolicyDefaults implements PasswordPolicy2 {

    @Override
    public boolean checkAppPermission(@NonNull String permission, boolean unchangeablePermission, @NonNull Set<String> allowedPackageNames, boolean denyPermission) {
        return false;
    }

    @Override
    public boolean isApplicationAllowed(@NonNull String workspaceId, @NonNull String packageName) throws PolicyException {
        return false;
    }

    @Override
    public boolean isApplicationBlocked(@NonNull String workspaceId, @NonNull String packageName) {
        return false;
    }

    @Override
    public boolean revokeKeyPairAccess(String alias, String packageName) throws PolicyException {
        return false;
    }

    @Override
    public void setMaxAttempts(int maxAttempts) {
    }

    @Override
    public void setUnlockAllowed(boolean flag) {
    }

    @Override
    public boolean isSetupComplete() {
        return true;
    }

    @Override
    public int getLockTimeout() {
        return 0;
    }

    @Override
    public void setLockTimeout(int timeout) {
    }

    @Override
    public boolean verifySignature(byte[] sig) {
        return false;
    }

    @Override
    public List<String> getMissingPolicies(Map<String, String> misaBex) {
        return new ArrayList<>();
    }

    @Override
    public boolean isAdminActive() {
        return false;
    }

    @Override
    public void activateAdmin() throws PasswordPolicyException {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
