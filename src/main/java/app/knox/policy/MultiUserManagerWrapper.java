/*
 * Logs and forwards three multi-user calls to a caller-supplied MultiUserManager, returning each
 * boolean result unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.multiuser.MultiUserManager;

public class MultiUserManagerWrapper extends KnoxPolicyWrapper {

    private final MultiUserManager multiUserManager;

    public MultiUserManagerWrapper(MultiUserManager multiUserManager) {
        this.multiUserManager = multiUserManager;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_MultiUserManager.";
    }

    public boolean multipleUsersSupported() {
        logCall("multipleUsersSupported()");
        return multiUserManager.multipleUsersSupported();
    }

    public boolean multipleUsersAllowed() {
        logCall("multipleUsersAllowed()");
        return multiUserManager.multipleUsersAllowed();
    }

    /**
     * The flag is logged and then passed on as is, and the returned value is the manager's own.
     */
    public boolean allowMultipleUsers(boolean flag) {
        logCall("allowMultipleUsers. " + flag);
        return multiUserManager.allowMultipleUsers(flag);
    }
}
