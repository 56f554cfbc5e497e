/*
 * Forwards billing-profile operations to an EnterpriseBillingPolicy held for the wrapper's
 * lifetime. Before each call it writes one message through the inherited log method, then returns
 * the delegate's result unchanged. The wrapper keeps no state besides the delegate and adds no
 * checks, so null arguments and failures reach the delegate as they are.
 */
package app.knox.policy;

import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;

import java.util.List;

public class BillingPolicyWrapper extends BaseWrapper {

    /**
     * Set once by the constructor and never replaced. It is not checked for null, so a null here
     * fails on the first forwarded call.
     */
    private final EnterpriseBillingPolicy delegate;

    public BillingPolicyWrapper(EnterpriseBillingPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_EnterpriseBillingPolicy.";
    }

    public List<String> getAvailableProfiles() {
        log("getAvailableProfiles()");
        return delegate.getAvailableProfiles();
    }

    public boolean createProfile(EnterpriseBillingProfile billingProfile) {
        // Only the method name is logged; the contents of the profile object are not written out.
        log("createProfile. ");
        return delegate.createProfile(billingProfile);
    }

    public boolean bindVpnToProfile(String vpnProfile, String profileName, String profilePackage) {
        log("bindVpnToProfile. " + vpnProfile + ", " + profileName + ", " + profilePackage);
        return delegate.bindVpnToProfile(vpnProfile, profileName, profilePackage);
    }

    public boolean bindAppsToProfile(String profileName, List<String> profileApps) {
        // The app list is left out of the message; only the profile name is recorded.
        log("bindAppsToProfile. " + profileName);
        return delegate.bindAppsToProfile(profileName, profileApps);
    }

    public boolean updateProfile(EnterpriseBillingProfile billingProfile) {
        log("updateProfile. ");
        return delegate.updateProfile(billingProfile);
    }

    public boolean activateProfile(String profileName, boolean isActive) {
        log("activateProfile. " + profileName + ", " + isActive);
        return delegate.activateProfile(profileName, isActive);
    }

    public boolean unbindVpnFromProfile(String profileName, String profileVpn) {
        log("unbindVpnFromProfile. " + profileName + ", " + profileVpn);
        return delegate.unbindVpnFromProfile(profileName, profileVpn);
    }

    public boolean unbindAppsFromProfile(String profileName, List<String> profileApps) {
        log("unbindAppsFromProfile. " + profileName);
        return delegate.unbindAppsFromProfile(profileName, profileApps);
    }
}
