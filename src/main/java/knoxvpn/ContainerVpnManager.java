/*
 * Implements the package and deactivation hooks for profiles, passing container id 0 to the base
 * manager. Each hook resolves the policy again through getPolicyWrapper and turns nonzero policy
 * results into VpnConfigException. Deactivation is the exception: its failures are only logged, so
 * removal can continue. Packages are applied as an allow list, as all packages minus exclusions,
 * or as all packages, and addClientPackage puts a fixed client package on a profile.
 */
package knoxvpn;

import android.content.ComponentName;
import android.content.Context;

import certs.KnoxCredentialStore;
import app.config.ActivityLauncher;
import app.config.ResourceProvider;
import app.knox.policy.GenericVpnPolicyWrapper;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;

import notifications.Notifier;

import vpn.VpnConfigException;
import vpn.VpnProfile;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerVpnManager extends BaseKnoxVpnManager {
    public ContainerVpnManager(ApplicationManager applicationManager, Notifier notificationHelper, KnoxCredentialStore certificatePolicy, Context context, ComponentName componentName, ResourceProvider resourceProvider, ActivityLauncher activityLauncher) {
        super(applicationManager, notificationHelper, certificatePolicy, context, componentName, 0, resourceProvider, activityLauncher);
    }

    @Override
    protected void setAllowedPackages(VpnProfile vpnProfile, String[] packages) throws VpnConfigException {
        this.logger.log(ReportLogger.debugLevel, ContainerVpnManager.class, "Setting allowed VPN applications: " + Arrays.toString(packages));
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        if (policyWrapper != null) {
            // A null or empty list leaves the profile's packages unchanged and is not an error;
            // only a missing policy throws.
            if (packages != null && packages.length > 0) {
                int addPackagesToVpn = policyWrapper.addPackagesToVpn(packages, vpnProfile.getProfileName());
                if (addPackagesToVpn != 0) {
                    throw new VpnConfigException("Cannot add applications to VPN: " + addPackagesToVpn);
                }
                return;
            }
            return;
        }
        throw new VpnConfigException("Error getting VPN policy");
    }

    @Override
    protected void setDisallowedPackages(VpnProfile vpnProfile, String[] packages) throws VpnConfigException {
        this.logger.log(ReportLogger.debugLevel, ContainerVpnManager.class, "Setting disallowed VPN applications: " + Arrays.toString(packages));
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        if (policyWrapper != null) {
            // Starts from every package and then removes the excluded ones. The result of adding
            // all packages is not checked.
            policyWrapper.addAllPackagesToVpn(vpnProfile.getProfileName());
            List arrayList = new ArrayList();
            if (packages != null && packages.length > 0) {
                arrayList = new ArrayList(Arrays.asList(packages));
            }
            // This app's own package is always excluded too. Example: packages {"x", "y"} removes
            // {"x", "y", own package}, while null removes only the own package.
            arrayList.add(this.context.getPackageName());
            int removePackagesFromVpn = policyWrapper.removePackagesFromVpn((String[]) arrayList.toArray(new String[0]), vpnProfile.getProfileName());
            if (removePackagesFromVpn != 0) {
                throw new VpnConfigException("Some or all packages were not removed from the VPN: " + removePackagesFromVpn);
            }
            return;
        }
        throw new VpnConfigException("Error getting VPN policy");
    }

    @Override
    protected void deactivateProfile(GenericVpnPolicyWrapper genericVpnPolicyWrapper, String profileName) {
        // Failures are only logged, so removeProfile can go on to delete the profile.
        if (genericVpnPolicyWrapper.activateVpnProfile(profileName, false) != 0) {
            this.logger.log(ReportLogger.debugLevel, ContainerVpnManager.class, "failed to deactivate vpn profile " + profileName);
        }
        // Package removal runs even when deactivation failed.
        if (genericVpnPolicyWrapper.removeAllPackagesFromVpn(profileName) != 0) {
            this.logger.log(ReportLogger.infoLevel, ContainerVpnManager.class, "failed to remove container packages from vpn profile ");
        }
    }

    @Override
    protected void addPackages(VpnProfile vpnProfile) throws VpnConfigException {
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        // Unlike in addClientPackage, a missing policy throws here.
        if (policyWrapper == null) {
            throw new VpnConfigException("Error getting VPN policy");
        }
        int addProfilePackages = policyWrapper.addAllPackagesToVpn(vpnProfile.getProfileName());
        if (addProfilePackages != 0) {
            throw new VpnConfigException("Error adding packages to vpn profile: " + vpnProfile.getProfileName() + " error:" + addProfilePackages);
        }
    }

    @Override
    public void addClientPackage(VpnProfile vpnProfile) throws VpnConfigException {
        String profileName = vpnProfile.getProfileName();
        this.logger.log(ReportLogger.infoLevel, ContainerVpnManager.class, "Adding EMA to the VPN profile: " + profileName);
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        if (policyWrapper != null) {
            String[] clientPackages = {"com.brarovia.mobilefusion.client"};
            // Clears any earlier entry before adding. The removal result is ignored, so an absent
            // package is not an error.
            policyWrapper.removePackagesFromVpn(clientPackages, profileName);
            int addPackagesToVpn = policyWrapper.addPackagesToVpn(clientPackages, profileName);
            if (addPackagesToVpn != 0) {
                throw new VpnConfigException("Unable to add the UEM Client package to the VPN profile: " + profileName + ". Error result:" + addPackagesToVpn);
            }
            this.logger.log(ReportLogger.infoLevel, ContainerVpnManager.class, "Successfully added UEM Client package to the VPN profile.");
            return;
        }
        // A missing policy is only logged and no exception is thrown.
        this.logger.log(ReportLogger.infoLevel, ContainerVpnManager.class, "VPN Policy not available while trying to add the UEM Client package to the VPN profile");
    }
}
