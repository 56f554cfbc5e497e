/*
 * Wraps one RCPPolicy instance and exposes its calls for moving files and apps between the owner
 * side and the container, and for per-package data sync changes. Each method first passes a
 * readable description of the call and its arguments to the inherited logCall. It then delegates
 * to the wrapped policy and returns that result unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.container.RCPPolicy;

import java.util.List;

public class ContainerPolicyAdapter extends KnoxPolicyWrapper {

    private final RCPPolicy policy;

    public ContainerPolicyAdapter(RCPPolicy policy) {
        this.policy = policy;
    }

    public boolean isMoveFilesToContainerAllowed() {
        logCall("isMoveFilesToContainerAllowed()");
        return policy.isMoveFilesToContainerAllowed();
    }

    /**
     * Both arguments are concatenated into the log text before delegation, so a null package name
     * or profile id shows up there as "null" rather than failing in this method.
     */
    public boolean getAllowChangeDataSyncPolicy(String packageName, String profileId) {
        logCall("getAllowChangeDataSyncPolicy. " + packageName + ", " + profileId);
        return policy.getAllowChangeDataSyncPolicy(packageName, profileId);
    }

    public boolean allowMoveFilesToOwner(boolean enable) {
        logCall("allowMoveFilesToOwner. " + enable);
        return policy.allowMoveFilesToOwner(enable);
    }

    public boolean allowMoveFilesToContainer(boolean enable) {
        logCall("allowMoveFilesToContainer. " + enable);
        return policy.allowMoveFilesToContainer(enable);
    }

    public boolean allowMoveAppsToContainer(boolean enable) {
        logCall("allowMoveAppsToContainer. " + enable);
        return policy.allowMoveAppsToContainer(enable);
    }

    /**
     * The list is logged through its toString and handed to the policy as the same reference,
     * unfiltered and uncopied.
     */
    public boolean setAllowChangeDataSyncPolicy(final List<String> packageList, final String profileId, final boolean enable) {
        logCall("setAllowChangeDataSyncPolicy. " + packageList + ", " + profileId + "," + enable);
        return policy.setAllowChangeDataSyncPolicy(packageList, profileId, enable);
    }

    public boolean isMoveFilesToOwnerAllowed() {
        logCall("isMoveFilesToOwnerAllowed()");
        return policy.isMoveFilesToOwnerAllowed();
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_RCPPolicy.";
    }

}
