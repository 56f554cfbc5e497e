/*
 * Turns the stored general VPN settings into a forced-VPN call on the platform policy manager.
 * applyVpnPolicy reads the GENERAL_VPN_PROFILE record and decides which VPN package to enforce.
 * After checking the package is usable, it either enables forced VPN with an app allow list from
 * buildAllowList or clears forced VPN. Allow lists are drawn from the installed app ids of the
 * application manager and filtered through comma-separated strings parsed by ConfigUtils. For the
 * fixed BSCP package, usability also needs a matching VPN communication record whose two
 * certificates exist both as CA profiles and in the credential store.
 */
package misabex;

import android.text.TextUtils;

import app.device2.ConfigUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.GeneralVpnProfile;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;

import password.PasswordPolicy2;
import policy.PolicyException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vpn.VpnProfile;

import credential.CredentialStoreException;

import logging.ReportLogger;

public class VpnPolicy {
    private final Db db;
    private final PlatformManager platformManager;
    private final static ReportLogger logger = ReportLogger.getInstance();

    public VpnPolicy(Db db,PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * True only when the stored VPN record's bundle id is non-empty and equals bundleId, and both
     * its DTLS and cirrus certificate aliases resolve. A missing record gives false.
     */
    private boolean isVpnBundleValid(String bundleId)
    {
        boolean configurationCorrect = false;

        VPNCommunication vpnCommunication = (VPNCommunication) db.getProfile(DbEnum.VPN);
        List<Profile> certificates = db.getProfiles(DbEnum.CA_PROFILE);
        if ((vpnCommunication != null) && (!TextUtils.isEmpty(vpnCommunication.getBundleId()))  && (vpnCommunication.getBundleId().equals(bundleId))) {
            boolean dtlsCertAvailable = this.isCertificateAvailable(certificates,vpnCommunication.getDtlsCertAlias());
            boolean cirrusCertAvailable = this.isCertificateAvailable(certificates,vpnCommunication.getCirrusCertAlias());
            configurationCorrect = (dtlsCertAvailable && cirrusCertAvailable);
        }

        return configurationCorrect;

    }

    /**
     * Returns null unless isForWorkType is set, and that null allow list is passed on to
     * setForceVpn unchanged.
     */
    private Set<String> buildAllowList(VpnProfile vpnProfile,boolean isForWorkType, Set<String> lockdownAllowList) {

        Set<String> allowList = null;

        if(isForWorkType) {
            allowList = new HashSet<>();

            // The client package is added even if it is not installed. The lockdown entries below,
            // by contrast, are added only when installed.
            allowList.add("com.brarovia.mobilefusion.client");
            if (vpnProfile != null) {
                // With DNS enabled, the domain string is read as a comma-separated list of
                // packages to include. Otherwise getAllowedPackages names packages to exclude from
                // all installed apps.
                if (vpnProfile.getDnsEnabled() == true) {
                    allowList = addAllowedPackages(allowList, vpnProfile.getDomain());
                } else {
                    allowList = addExcludedPackages(allowList, vpnProfile.getAllowedPackages());
                }
            }

            // merge server list into the app list
            if (lockdownAllowList != null) {
                List<String> installedPackages = platformManager.getApplicationManager().getAppIds();

                // Lockdown entries are filtered against installed apps; for example, lockdown {a,
                // z} with only a installed adds just a.
                for (String pkg : lockdownAllowList) {
                    if (installedPackages.contains(pkg)) {
                        allowList.add(pkg);
                    }
                }
            }
        }

        return allowList;
    }

    private boolean isCertificateAvailable(List<Profile> certificates, String vpnBundleCertAlias) {
        boolean isCertPresent = false;

        for (Profile cert : certificates)
        {
            // Certificates are matched by profile name, and the matched certificate must also be
            // retrievable from the credential store. A store error is logged and the scan moves on
            // to any later profile with the same name. If none succeeds, the result stays false.
            if (cert.getProfileName().equals(vpnBundleCertAlias))
            {
                try {
                    isCertPresent = (platformManager.getCredentialStore().getEntry(vpnBundleCertAlias) != null); // try to retrieve the certificate from certman
                    break;
                }
                catch (CredentialStoreException ex)
                {
                    logger.log(ReportLogger.debugLevel,VpnPolicy.class,"Certificate manager error", ex);
                }
            }
        }
        return isCertPresent;
    }

    private Set<String> addAllowedPackages(Set<String> allowedPackages, String packages)
    {
        // A null package string adds nothing and returns the set unchanged.
        if (packages != null)
        {
            List<String> appsToUse = platformManager.getApplicationManager().getAppIds();

            Set<String> listedPackages = ConfigUtils.parseCommaSeparatedSet(packages);
            // Listed packages that are not installed are dropped.
            for (String packageName : listedPackages)
            {
                if (appsToUse.contains(packageName))
                {
                    allowedPackages.add(packageName);
                }
            }
        }
        return allowedPackages;
    }

    private Set<String> addExcludedPackages(Set<String> allowedPackages, String excludedPackagesStr)
    {
        List<String> appsToUse = platformManager.getApplicationManager().getAppIds();
        Set<String> excludedPackages = ConfigUtils.parseCommaSeparatedSet(excludedPackagesStr);

        // Every installed app not named in the exclusion string is added; for example, installed
        // a, b, c with excluded "b" adds a and c.
        for (String pkg : appsToUse) {
            if(!excludedPackages.contains(pkg)) {
                allowedPackages.add(pkg);
            }
        }

    return allowedPackages;

    }
    /**
     * Returns whether the general VPN profile is for work; false if there is no such profile
     */
    public boolean isForWork() {
        GeneralVpnProfile generalVpnProfile = (GeneralVpnProfile) db.getProfile(DbEnum.GENERAL_VPN_PROFILE);
        if(generalVpnProfile != null) {
          return generalVpnProfile.isForWork();
        }
        return false;
    }

    /**
     * apply vpn profile
     * @param vpnProfile the VPN profile, may be null
     * @return whether the policy was applied
     */
    public boolean applyVpnPolicy(VpnProfile vpnProfile) {

        boolean successFlag = false;
        GeneralVpnProfile generalVpnProfile = (GeneralVpnProfile) db.getProfile(DbEnum.GENERAL_VPN_PROFILE);
        // Without a general VPN profile, nothing is changed on the device and false is returned.
        if (generalVpnProfile != null) {
            try {
                PasswordPolicy2 passwordPolicy = platformManager.getPolicyManager();
                boolean vpnRequired = generalVpnProfile.isVPNRequired();
                boolean bscpRequired = generalVpnProfile.isBSCPRequired();
                String packageName = generalVpnProfile.getVPNPackageName();
                // The work flag serves both as the always-on setting and as the switch for
                // building an allow list.
                boolean alwaysOn = generalVpnProfile.isForWork();
                Set<String> lockdownList = ConfigUtils.parseCommaSeparatedSet(generalVpnProfile.getLockdownAllowList());
                String vpnPackageName = packageName;

                // Requiring BSCP replaces the configured package with the fixed BSCP package name,
                // whatever getVPNPackageName returned.
                if (bscpRequired) {
                    vpnPackageName = "com.garrobex.enterprise.bscp";
                }

                // A package counts as present when its name is non-empty. For BSCP, the bundle and
                // its certificates must also pass isVpnBundleValid.
                boolean vpnPresent = !TextUtils.isEmpty(vpnPackageName) && (!bscpRequired || isVpnBundleValid(vpnPackageName));

                Set<String> allowList = null;

                if ((vpnRequired) && (vpnPresent)) {
                    allowList = buildAllowList(vpnProfile,alwaysOn,lockdownList);
                    // The last argument is just whether a VpnProfile was passed; both branches
                    // otherwise send the same values.
                    if(vpnProfile == null) {
                        successFlag = passwordPolicy.setForceVpn(vpnPackageName, alwaysOn, allowList,false);
                    } else {
                        successFlag = passwordPolicy.setForceVpn(vpnPackageName, alwaysOn, allowList,true);
                    }

                } else {

                    // VPN not required or not usable: forced VPN is cleared with a null package
                    // and allow list. The last argument again shows whether a VpnProfile was
                    // given.
                    if(vpnProfile == null) {
                        successFlag = passwordPolicy.setForceVpn(null, false, null,false);
                    } else {
                        successFlag = passwordPolicy.setForceVpn(null, false, null, true);
                    }
                }
            } catch (PolicyException policyException) {
                // A PolicyException is logged as a warning and leaves the result false.
                logger.log(ReportLogger.warningLevel,VpnPolicy.class,"Unable to create PolicyManager", policyException);
            }

        }

        return successFlag;
    }
}
