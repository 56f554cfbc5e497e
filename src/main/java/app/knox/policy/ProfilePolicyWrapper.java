/*
 * Logs and forwards restriction reads and writes, keyed by restriction name, to a caller-supplied
 * Knox ProfilePolicy.
 */
package app.knox.policy;

import com.samsung.android.knox.profile.ProfilePolicy;

public class ProfilePolicyWrapper extends KnoxPolicyWrapper {

    private final ProfilePolicy profilePolicy;

    public ProfilePolicyWrapper(ProfilePolicy profilePolicy) {
        this.profilePolicy = profilePolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_ProfilePolicy.";
    }

    /**
     * Both the restriction key and the allow flag go into the debug line, separated by a comma
     * with no space.
     */
    public boolean setRestriction(String restriction, boolean allow) {
        logCall("setRestriction. " + restriction + "," + allow);
        return profilePolicy.setRestriction(restriction, allow);
    }

    public boolean getRestriction(String restriction) {
        logCall("getRestriction. " + restriction);
        return profilePolicy.getRestriction(restriction);
    }
}
