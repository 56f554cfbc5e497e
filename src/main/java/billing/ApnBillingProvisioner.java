/*
 * Provisions a Knox Enterprise Billing profile named WorklifeBillingProfile for one SIM slot.
 * provision runs fixed steps in order: create or update the profile with a single APN, bind the
 * "*" application list, bind each VPN profile, bind this client's package, then activate the
 * profile. Each step throws UnknownErrorException on failure, and the steps after it do not run.
 * All steps except bindEmaClient reach Knox through one BillingPolicyWrapper that getBillingPolicy
 * creates on first use and caches for the slot. unbindAll undoes only the application binding.
 */
package billing;

import android.content.Context;
import android.text.TextUtils;

import app.knox.policy.BillingPolicyWrapper;
import app.knox.policy.BillingProfileWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.samsung.android.knox.net.billing.EnterpriseApn;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;

import errors.BillingProvisioner;
import app.device2.UnknownErrorException;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class ApnBillingProvisioner implements BillingProvisioner {
    final protected Context context;
    private final Integer slotId;
    /**
     * Null until getBillingPolicy succeeds; a failed lookup leaves it null, so the next call tries
     * again.
     */
    private BillingPolicyWrapper billingPolicy;
    protected static ReportLogger logger = ReportLogger.getInstance();

    public ApnBillingProvisioner(Context context, int slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    /**
     * Looks up the container manager for slotId and wraps its billing policy once; later calls
     * reuse the same wrapper without asking Knox again.
     */
    protected BillingPolicyWrapper getBillingPolicy()
            throws UnknownErrorException {
        if (billingPolicy == null) {
            KnoxManagerWrapper knoxInner = KnoxManagerWrapper.wrapInstance(context);
            EnterpriseBillingPolicy ebp = knoxInner.getKnoxContainerManager(slotId).getEnterpriseBillingPolicy();
            if (ebp == null) {
                throw new UnknownErrorException("Failed to get an EnterpriseBillingPolicy instance");
            }
            billingPolicy = new BillingPolicyWrapper(ebp);
        }
        return billingPolicy;
    }

    protected void provisionApnProfile(String apn, String mcc, String mnc) throws UnknownErrorException {

        EnterpriseApn enterpriseApn;
        String message = "Enterprise APN structure not set.";

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Creating billing profile WorklifeBillingProfile");

        // Any Throwable from the APN constructor, not only exceptions, becomes an
        // UnknownErrorException carrying the APN, MCC and MNC.
        try {
            enterpriseApn = new EnterpriseApn(apn, mcc, mnc);
        } catch (Throwable e) {
            try {
                message = "Unable to create Enterprise APN structure with profile=WorklifeBillingProfile"
                        + ", APN=" + apn + ", MCC=" + mcc + ", MNC=" + mnc;

                logger.log(ReportLogger.errorLevel, ApnBillingProvisioner.class, message + " " + e);
            } finally {
                // Throwing from finally means the exception is raised even if logging itself
                // throws, and it replaces any error from the log call.
                throw new UnknownErrorException((message != null) ? message : "Enterprise APN structure not set.");
            }
        }

        List<EnterpriseApn> enterpriseApns = new ArrayList<EnterpriseApn>();
        enterpriseApns.add(enterpriseApn);

        // The same profile object, already holding the APN, is passed to either updateProfile or
        // createProfile, so both paths install identical content.
        EnterpriseBillingProfile profile = new EnterpriseBillingProfile("WorklifeBillingProfile");
        BillingProfileWrapper profileWrapper = new BillingProfileWrapper(profile);
        profileWrapper.addApnsToProfile(enterpriseApns);

        boolean foundProfile = false;
        BillingPolicyWrapper bpw = getBillingPolicy();

        List<String> profiles = bpw.getAvailableProfiles();

        // A null profile list counts as not found, so the profile is created rather than updated.
        if (profiles != null) {
            for (String profileName : profiles) {
                if (TextUtils.equals(profileName, "WorklifeBillingProfile")) {
                    foundProfile = true;
                    break;
                }
            }
        }

        boolean isSuccessful;
        if (foundProfile) {
            logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Updating the existing Enterprise Billing profile WorklifeBillingProfile");
            isSuccessful = bpw.updateProfile(profile);
        } else {
            logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Creating a new Enterprise Billing profile WorklifeBillingProfile");
            isSuccessful = bpw.createProfile(profile);
        }

        if (!isSuccessful) {
            throw new UnknownErrorException("Failed to apply the Enterprise Billing profile");
        }

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Successfully provisioned the Enterprise Billing profile WorklifeBillingProfile");
    }

    protected void bindVpnProfile(String vpnProfileName, String vpnEnvelopeId) throws UnknownErrorException {
        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Binding VPN profile " + vpnProfileName);

        BillingPolicyWrapper bpw = getBillingPolicy();

        // Unbinding first, with its result ignored, lets a VPN profile that is already bound be
        // bound again; only the bind result decides success.
        bpw.unbindVpnFromProfile("WorklifeBillingProfile", vpnProfileName);

        if (!bpw.bindVpnToProfile("WorklifeBillingProfile", vpnProfileName, vpnEnvelopeId)) {
            throw new UnknownErrorException("Failed to bind VPN profile " + vpnProfileName + " to the Enterprise Billing profile WorklifeBillingProfile");
        }

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "VPN profile " + vpnProfileName + " successfully bound to the APN profile WorklifeBillingProfile");
    }

    /**
     * Unlike the other steps, this obtains its own policy through getEnterpriseBillingPolicy2 on
     * each call rather than the cached slot policy, and it binds only this client's package name.
     */
    protected void bindEmaClient(String apnProfileName) throws UnknownErrorException {
        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Binding EMA client " + context.getApplicationContext().getPackageName() + " to the Enterprise Billing profile " + apnProfileName);
        BillingPolicyWrapper bpw;

        KnoxManagerWrapper knoxAdmin = KnoxManagerWrapper.wrapInstance(context);
        EnterpriseBillingPolicy enterpriseBillingPolicy = knoxAdmin.getEnterpriseBillingPolicy2();

        if (enterpriseBillingPolicy != null) {
            bpw = new BillingPolicyWrapper(enterpriseBillingPolicy);
        } else {
            throw new UnknownErrorException("Failed to get the EnterpriseBillingPolicy instance.");
        }

        List<String> app = new ArrayList<String>();
        app.add(context.getApplicationContext().getPackageName());

        // The unbind goes straight to the Knox policy and its result is ignored; as with the VPN
        // step, only the following bind can fail the method.
        enterpriseBillingPolicy.unbindAppsFromProfile(apnProfileName, app);

        if (!bpw.bindAppsToProfile(apnProfileName, app)) {
            throw new UnknownErrorException("Failed to bind the EMA client to the Enterprise Billing profile " + apnProfileName);
        }

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "The EMA client " + context.getApplicationContext().getPackageName() + " was successfully bound to the Enterprise Billing profile " + apnProfileName);

    }

    /**
     * Clears any earlier binding of the same list before binding it again, so repeated
     * provisioning does not fail on an existing binding.
     */
    protected void bindApplications(List<String> applications) throws UnknownErrorException {
        BillingPolicyWrapper bpw = getBillingPolicy();

        bpw.unbindAppsFromProfile("WorklifeBillingProfile", applications);

        if (!bpw.bindAppsToProfile("WorklifeBillingProfile", applications)) {
            throw new UnknownErrorException("Failed to bind application list to the Enterprise Billing profile WorklifeBillingProfile");
        }

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Applications list successfully bound to the Enterprise Billing profile WorklifeBillingProfile");
    }

    protected void activateProfile() throws UnknownErrorException {
        BillingPolicyWrapper bpw = getBillingPolicy();

        if (!bpw.activateProfile("WorklifeBillingProfile", true)) {
            throw new UnknownErrorException("Failed to activate Enterprise Billing profile WorklifeBillingProfile");
        }

        logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Successfully activated Enterprise Billing profile WorklifeBillingProfile");
    }

    /**
     * Failure is only logged, never thrown, so unbindAll completes even when nothing was bound.
     */
    protected void unbindApplications(List<String> applications) throws UnknownErrorException {
        BillingPolicyWrapper bpw = getBillingPolicy();

        if(!bpw.unbindAppsFromProfile("WorklifeBillingProfile", applications)) {
            logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Unable to unbind application list from the Enterprise Billing profile WorklifeBillingProfile");
        } else {
            logger.log(ReportLogger.infoLevel, ApnBillingProvisioner.class, "Successfully unbounded application list from the Enterprise Billing profile WorklifeBillingProfile");
        }
    }

    @Override
    public void provision(String apn, String mcc, String mnc, List<String> vpnProfileNames, List<Integer> vpnProfileIds) throws UnknownErrorException {

        provisionApnProfile(apn, mcc, mnc);
        List<String> appList = new ArrayList<String>();
        // The same single "*" entry is used by unbindAll, so the two calls act on the same list.
        appList.add("*");
        bindApplications(appList);
        // Names and ids are paired by index, so vpnProfileIds must be at least as long as
        // vpnProfileNames or get throws IndexOutOfBoundsException. For names ["a","b"] and ids
        // [3,7], the VPNs are bound as ("a","3") then ("b","7"); a null id becomes the string
        // "null". An empty name list binds no VPNs.
        for (int i = 0; i < vpnProfileNames.size(); ++i) {
            bindVpnProfile(vpnProfileNames.get(i), String.valueOf(vpnProfileIds.get(i)));
        }

        bindEmaClient("WorklifeBillingProfile");
        // Activation runs last, so a failure in any earlier step leaves the profile not activated.
        activateProfile();
    }

    @Override
    public void unbindAll() throws UnknownErrorException {
        List<String> appList = new ArrayList<String>();
        appList.add("*");
        unbindApplications(appList);
    }
}
