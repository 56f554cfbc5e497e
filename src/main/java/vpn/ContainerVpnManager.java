/*
 * Sets per-app VPN routing inside a Knox container identified by containerId, through the
 * GenericVpnPolicyWrapper that getPolicyWrapper returns for the profile's gateway and scope.
 * Disallow mode first adds every container package to the profile and then removes the listed ones
 * plus this app's own package. Allow mode adds only the listed packages. Most hooks throw
 * VpnConfigException when no wrapper is available or a policy call returns non-zero, while
 * deactivateProfile only logs. remove does not take the profile down; it puts the UEM Client
 * package back on it.
 */
package vpn;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;

import notifications.Notifier;

import certs.KnoxCredentialStore;
import app.config.ActivityLauncher;
import app.config.ResourceProvider;
import app.knox.policy.GenericVpnPolicyWrapper;
import knoxvpn.BaseKnoxVpnManager;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerVpnManager extends BaseKnoxVpnManager {

  public ContainerVpnManager(
      final int containerId,
      final ApplicationManager appManager,
      final Notifier notifier,
      final KnoxCredentialStore containerAdminState,
      final Context context,
      final ComponentName adminComponent,
      final ResourceProvider resources,
      final ActivityLauncher activityLauncher) {
    super(appManager, notifier, containerAdminState, context, adminComponent, containerId, resources, activityLauncher);
  }

  @Override
  protected void deactivateProfile(
      final GenericVpnPolicyWrapper genericVpnPolicy, final String profileName) {

    // A non-zero result is only logged, and the package removal below runs whatever this returned.
    int activationResult = genericVpnPolicy.activateVpnProfile(profileName, false);
    if (activationResult != 0) {
      logger.log(
          ReportLogger.debugLevel,
          ContainerVpnManager.class,
          "failed to deactivate vpn profile " + profileName);
    }

    // Takes all container packages off the profile. This undoes the bulk add made by addPackages
    // and setDisallowedPackages, and a failure is logged, not thrown.
    int removedResult = genericVpnPolicy.removeAllContainerPackagesFromVpn(
            containerId, profileName);
    if (removedResult != 0) {
      logger.log(
          ReportLogger.infoLevel,
          ContainerVpnManager.class,
          "failed to remove container packages from vpn profile ");
    }
  }

  @Override
  protected void setDisallowedPackages(final VpnProfile vpnProfile, final String[] packageNames)
      throws VpnConfigException {

    logger.log(
        ReportLogger.debugLevel,
        ContainerVpnManager.class,
        "Setting disallowed VPN applications: " + Arrays.toString(packageNames));
    final GenericVpnPolicyWrapper genericVpnPolicy =
        getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
    if (genericVpnPolicy == null) {
      throw new VpnConfigException("Error getting VPN policy");
    }
    // All packages go on first, so the removal below leaves every container app except the listed
    // ones on the VPN.
    genericVpnPolicy.addAllContainerPackagesToVpn(containerId, vpnProfile.getProfileName());


    final List<String> appList = new ArrayList<>();
    // A null or empty list still removes this app's own package, which is always appended last;
    // for example ["a"] removes "a" and context.getPackageName().
    if (packageNames != null && packageNames.length > 0) {
      appList.addAll(Arrays.asList(packageNames));
    }
    appList.add(context.getPackageName());

    int retval =
        genericVpnPolicy.removeContainerPackagesFromVpn(
            containerId, appList.toArray(new String[0]), vpnProfile.getProfileName());
    // Any non-zero code, even if only some packages failed, aborts with an exception.
    if (retval != 0) {
      throw new VpnConfigException(
          "Some or all packages were not removed from the VPN: " + retval);
    }
  }

  @Override
  protected void setAllowedPackages(VpnProfile vpnProfile, String[] packageNames) throws VpnConfigException {
    logger.log(
        ReportLogger.debugLevel,
        ContainerVpnManager.class,
        "Setting allowed VPN applications: " + Arrays.toString(packageNames));
    final GenericVpnPolicyWrapper genericVpnPolicy =
            getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
    if (genericVpnPolicy == null) {
      throw new VpnConfigException("Error getting VPN policy");
    }

    // A null or empty list makes no policy call at all; 135 is the only non-zero code that is
    // tolerated.
    if (packageNames != null && packageNames.length > 0) {
      int retval = genericVpnPolicy.addContainerPackagesToVpn(containerId, packageNames, vpnProfile.getProfileName());
      // 135: a package was already added
      if (retval == 135) {
        logger.log(
            ReportLogger.debugLevel,
            ContainerVpnManager.class,
            "At least one app in the allowed apps list was already added to the VPN");
      } else if (retval != 0) {
        throw new VpnConfigException("Cannot add applications to VPN: " + retval);
      }
    }
  }

  @Override
  protected void addPackages(VpnProfile vpnProfile) throws VpnConfigException {
    final GenericVpnPolicyWrapper genericVpnPolicy =
            getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
    if (genericVpnPolicy == null) {
      throw new VpnConfigException("Error getting VPN policy");
    }
    // Bulk-adds every container package; any non-zero result is thrown with the profile name and
    // code.
    int result = genericVpnPolicy.addAllContainerPackagesToVpn(containerId, vpnProfile.getProfileName());
    if (result != 0) {
      throw new VpnConfigException("Error adding packages to vpn profile: " + vpnProfile.getProfileName() + " error:" + result);
    }
  }

  // Removes no packages; re-adds the UEM Client package to the VPN profile.
  @Override
  public void remove(final VpnProfile vpnProfile) throws VpnConfigException {
    final String vpnProfileName = vpnProfile.getProfileName();
    logger.log(
            ReportLogger.infoLevel,
            ContainerVpnManager.class,
            "Adding EMA to the VPN profile: " + vpnProfileName);

    final GenericVpnPolicyWrapper genericVpnPolicy =
            getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
    // A missing policy is only logged here, unlike the other hooks, so remove returns normally.
    if (genericVpnPolicy == null) {
      logger.log(
              ReportLogger.infoLevel,
              ContainerVpnManager.class,
              "VPN Policy not available while trying to add the UEM Client package to the VPN profile");
    } else {
      final String[] emaPackage = new String[] {"com.brarovia.mobilefusion.client"};
      // remove first so that adding does not report the package as already added
      genericVpnPolicy.removeContainerPackagesFromVpn(containerId, emaPackage, vpnProfileName);
      // Success depends only on this add; the result of the removal above is not used.
      final int retval = genericVpnPolicy.addContainerPackagesToVpn(containerId, emaPackage, vpnProfileName);
      if (retval != 0) {
        throw new VpnConfigException("Unable to add the UEM Client package to the VPN profile: " + vpnProfileName + ". " +
                "Error result:" + retval);
      } else {
        logger.log(
                ReportLogger.infoLevel,
                ContainerVpnManager.class,
                "Successfully added UEM Client package to the VPN profile.");
      }
    }
  }
}
