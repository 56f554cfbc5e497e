package knoxpolicies;

import android.content.ComponentName;
import android.content.Context;

import app.config.ActivityLauncher;
import policy.PolicyException;

/**
 * The base Knox policy set on its own: password quality, developer mode, USB debugging and the
 * certificate revocation checks. PlatformManager picks it for MDM_CONTROLS_KNOX, which has no
 * container; EnterprisePolicy extends it and holds one as its base delegate.
 */
public class BasePolicy extends BasePolicies {

    public BasePolicy(Context context, ComponentName admin, String packageName, ActivityLauncher activityLauncher) throws PolicyException {
        super(context, admin, packageName, activityLauncher);
    }
}
