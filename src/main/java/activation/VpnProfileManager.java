/*
 * Keeps the VPN profiles stored in the db in step with the platform VPN client and the VPN policy
 * layer. Server communications become VPNCommunication records, and buildVpnConfig turns each
 * record into a VpnProfile. applyVpnConfig adds that profile, activates it and hands it to the
 * VpnPolicy. activateVpnProfile then keeps a profile the client reports as supported, or else
 * picks one by name order. In direct-only mode, and for two named client packages, profiles are
 * marked non-persistent and, outside AFW-managed mode, the app is sent to the personal side. The
 * class also reapplies profiles on certificate changes, provisions billing with profile names and
 * IDs, and saves the general VPN settings.
 */
package activation;

import app.ServiceContainer;

import android.text.TextUtils;

import app.device2.ConfigUtils;
import app.device2.ServiceException;

import com.garrobex.ema.service.persistence.BillingProfile;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeneralVpnProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mdm.v1.dto.Communication;

import app.config.PermissionDeclinedException;
import app.credentials.CertificateInstaller;
import app.credentials.CertificateSetListener;

import errors.BillingProvisioner;
import app.device2.UnknownErrorException;

import misabex.VpnPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import wifi.ProxyConfig;
import vpn.VpnManager;
import vpn.VpnConfigException;
import vpn.VpnProfile;

import appmanager.ApplicationException;

import errors.CertInstallException;

import logging.AuditLogger;
import logging.ReportLogger;

public class VpnProfileManager implements CertificateSetListener {
    private final Db db;
    private final PlatformManager platformManager;
    private final ReportLogger log;
    /**
     * Built from the same db and platform manager. It gets one policy call per built profile, or a
     * call with null when no VPN profile is stored.
     */
    private final VpnPolicy profileStore;

    public VpnProfileManager(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
        this.log = ReportLogger.getInstance();
        this.profileStore = new VpnPolicy(db, platformManager);
    }

    // VPN clients that must run on the personal side (or any client in direct-only mode)
    private boolean isDirectBootOrSamsungVpn(String bundleId) {
        // Direct-only mode makes this true for every bundle, so in that mode every built profile
        // is non-persistent.
        if (((DirectBootProfile) this.db.getProfile(DbEnum.DIRECT_BOOT_DATA)).isBdmiDirectOnly()) {
            return true;
        }
        if (TextUtils.equals("com.samsung.sVpn", bundleId)) {
            return true;
        }
        // TextUtils.equals accepts null, so a profile without a bundle ID gives false here rather
        // than throwing.
        return TextUtils.equals("com.cisco.anyconnect.vpn.android.samsung43", bundleId);
    }

    /**
     * Returns true when the app is now marked for the personal side, and false when it already
     * sits there. applyVpnForBundle stops at once on true.
     */
    private boolean moveVpnToPersonalSide(VPNCommunication vpn) {
        String message;
        // The second argument chooses which side is checked. Going by the log messages, false
        // means the container and true means the personal side.
        if (this.platformManager.getAppContainer().isAppPresent(vpn.getBundleId(), false)) {
            // The app is removed from the container before it is marked, so the app manager sees
            // it only as a personal-side install.
            this.platformManager.getAppContainer().removeApp(vpn.getBundleId());
            ServiceContainer.getInstance().getAppManager().markPersonalSide(vpn.getBundleId());
            ReportLogger reportLogger = this.log;
            Level level = ReportLogger.infoLevel;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("VPN application ");
            stringBuilder.append(vpn.getBundleId());
            stringBuilder.append(" is removed from container and will be installed to personal side");
            reportLogger.log(level, VpnProfileManager.class, stringBuilder.toString());
            return true;
        } else if (this.platformManager.getAppContainer().isAppPresent(vpn.getBundleId(), true)) {
            this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "VPN application " + vpn.getBundleId() + " already installed in personal side");
            return false;
        } else {
            // The app is on neither side, so it is only marked, and a later install puts it on the
            // personal side.
            ServiceContainer.getInstance().getAppManager().markPersonalSide(vpn.getBundleId());
            ReportLogger reportLogger2 = this.log;
            Level level2 = ReportLogger.infoLevel;
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("VPN application ");
            stringBuilder2.append(vpn.getBundleId());
            stringBuilder2.append(" will be installed to personal side");
            reportLogger2.log(level2, VpnProfileManager.class, stringBuilder2.toString());
            return true;
        }
    }

    /**
     * Returns null when the profile names no proxy GUID or no proxy profile matches. Callers then
     * leave the proxy unset.
     */
    private ProxyConfig getProxyConfig(VPNCommunication comm) {
        String guid = comm.getAndroidProxyGuid();
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        for (ProxyProfile profile : (List<ProxyProfile>) this.db.getProfiles(DbEnum.PROXY_PROFILE)) {
            // The match ignores case and the first match wins, so two proxy profiles whose names
            // differ only in case resolve to whichever the db lists first.
            if (guid.equalsIgnoreCase(profile.getProfileName())) {
                return new ProxyConfig(profile.getProxyHost(), profile.getProxyPort(), profile.getProxyType(), profile.getProxyPacUrl());
            }
        }
        return null;
    }

    /**
     * A new VpnProfile is built on every call, and the CA certificates are read again each time.
     * Callers that build the same profile several times pay for this repeatedly.
     */
    private VpnProfile buildVpnConfig(VPNCommunication vpn) {
        if (vpn == null) {
            return null;
        }
        VpnProfile vpnConfig = new VpnProfile(vpn.getProfileName());
        vpnConfig.setBundleId(vpn.getBundleId());
        vpnConfig.setAutoRetry(vpn.getAutoRetry());
        vpnConfig.setEnableFips(vpn.getEnableFips());
        vpnConfig.setJsonConfig(vpn.getJsonConfig());
        vpnConfig.setConfigBlob(vpn.getConfigBlob());
        vpnConfig.setCryptoBlob(vpn.getCryptoBlob());
        vpnConfig.setDtlsCertAlias(vpn.getDtlsCertAlias());
        vpnConfig.setCirrusCertAlias(vpn.getCirrusCertAlias());
        vpnConfig.setAllowedApps(vpn.getAllowedApps());
        vpnConfig.setDisallowedApps(vpn.getDisallowedApps());
        vpnConfig.setGenericDisallowedApps(vpn.getGenericDisallowedApps());
        vpnConfig.setAllowedAppsEnabled(vpn.getAllowedAppsEnabled());
        vpnConfig.setDisallowedAppsEnabled(vpn.getDisallowedAppsEnabled());
        vpnConfig.setGenericDisallowedAppsEnabled(vpn.getGenericDisallowedAppsEnabled());
        // Persistence is the inverse of the direct-boot/Samsung check. For example, a
        // com.samsung.sVpn profile always gets persistent=false.
        vpnConfig.setPersistent(!isDirectBootOrSamsungVpn(vpn.getBundleId()));
        vpnConfig.setCaCertificates(getCaCertificateData());
        ProxyConfig proxy = getProxyConfig(vpn);
        if (proxy != null) {
            vpnConfig.setProxyConfig(proxy);
        }
        return vpnConfig;
    }

    /**
     * The order matters: the client must hold the profile before isConnected, and the policy is
     * applied last. The result of isConnected is ignored here. A failure in add stops the two
     * later steps.
     */
    private void applyVpnConfig(VpnProfile config) throws VpnConfigException {
        this.platformManager.getVpnManager().add(config);
        this.platformManager.getVpnManager().isConnected(config);
        this.profileStore.applyVpnPolicy(config);
    }

    /**
     * Deletes each stored profile whose name is absent from the incoming list. It is removed from
     * the client first and then from the db, and the method reports whether anything was deleted.
     * Name matching is exact and case-sensitive.
     */
    private boolean removeStaleVpnProfiles(List<VPNCommunication> communications) throws VpnConfigException {
        VpnManager vpnClient = this.platformManager.getVpnManager();
        boolean removed = false;
        for (VPNCommunication vpn : (List<VPNCommunication>) this.db.getProfiles(DbEnum.VPN)) {
            if (findProfileByName(communications, vpn.getProfileName()) == null) {
                // A VpnConfigException from the client leaves this profile and the rest of the
                // loop in the db.
                vpnClient.remove(buildVpnConfig(vpn));
                this.db.deleteProfile(vpn);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Always returns a list, which may be empty. Certificates without params are skipped. A
     * missing certificate or a CertInstallException is logged, and that certificate is left out
     * without stopping the others.
     */
    private List<String> getCaCertificateData() {
        List<String> caCertData = new ArrayList();
        List<Profile> caCerts = this.db.getProfiles(DbEnum.CA_CERT);
        if (!caCerts.isEmpty()) {
            CertificateInstaller certInstaller = ServiceContainer.getInstance().getProfileManager();
            for (Profile cert : caCerts) {
                CertProfile profile = (CertProfile) cert;
                if (profile.hasParams()) {
                    try {
                        String data = certInstaller.getProfileCertificate(profile);
                        if (data != null) {
                            caCertData.add(data);
                        } else {
                            this.log.log(ReportLogger.warningLevel, VpnProfileManager.class, "CA certificate " + profile.getProfileName() + " has no saved certificate data");
                        }
                    } catch (CertInstallException e) {
                        this.log.logException(e);
                    }
                }
            }
        }
        return caCertData;
    }

    /**
     * Compares names exactly and case-sensitively, and returns the first match or null. A null
     * profileName throws NullPointerException on the first element of a non-empty list.
     */
    private static VPNCommunication findProfileByName(List<VPNCommunication> profiles, String profileName) {
        for (VPNCommunication comm : profiles) {
            if (profileName.equals(comm.getProfileName())) {
                return comm;
            }
        }
        return null;
    }

    /**
     * When the stored profile with this name now names a different bundle, the old client's
     * profile is removed from the VPN client only. The db record is kept and overwritten later by
     * saveProfile. applyVpnCommunications calls this after loading the new items and before saving
     * them.
     */
    private void removeOldProfileIfBundleChanged(VPNCommunication profile) throws VpnConfigException {
        VPNCommunication oldProfile = (VPNCommunication) this.db.findProfile(profile.getProfileName(), profile.getType());
        if (oldProfile != null && !profile.getBundleId().equals(oldProfile.getBundleId())) {
            this.platformManager.getVpnManager().remove(buildVpnConfig(oldProfile));
        }
    }

    /**
     * Returns whether any VPN profile was stored, not whether every removal succeeded.
     */
    public boolean removeAllVpnProfiles() {
        List<VPNCommunication> profiles = this.db.getProfiles(DbEnum.VPN);
        boolean hadVpnProfiles = !profiles.isEmpty();
        if (hadVpnProfiles) {
            try {
                VpnManager vpnClient = this.platformManager.getVpnManager();
                for (VPNCommunication vpn : profiles) {
                    vpnClient.remove(buildVpnConfig(vpn));
                    this.db.deleteProfile(vpn);
                    // A VpnConfigException ends the loop. Earlier profiles stay deleted, later ones stay
                    // in the db, and the method still returns true.
                    AuditLogger.getInstance().onFlagCleared(5, true, "Vpn profile " + vpn.getProfileId() + " is removed");
                }
            } catch (VpnConfigException e) {
                this.log.logWithException(ReportLogger.errorLevel, VpnProfileManager.class, "failed to remove vpn profiles", e);
            }
        }
        return hadVpnProfiles;
    }

    /**
     * With no stored profiles, the policy is applied with null. Otherwise every profile is
     * reapplied, and a failure on one is logged without stopping the rest. No activation step
     * follows.
     */
    public void reconfigureAllVpnProfiles() {
        List<VPNCommunication> profiles = this.db.getProfiles(DbEnum.VPN);
        if (profiles.isEmpty()) {
            this.profileStore.applyVpnPolicy(null);
            return;
        }
        for (VPNCommunication vpn : profiles) {
            try {
                applyVpnConfig(buildVpnConfig(vpn));
            } catch (VpnConfigException e) {
                this.log.logWithException(ReportLogger.errorLevel, VpnProfileManager.class, "Failed to reconfigure vpn profile: ", e);
            }
        }
    }

    /**
     * Matches bundle IDs without regard to case. A null bundle throws NullPointerException on the
     * first stored profile.
     */
    public void applyVpnForBundle(String bundle) throws VpnConfigException {
        List<VPNCommunication> list = this.db.getProfiles(DbEnum.VPN);
        for (VPNCommunication vpn : list) {
            if (bundle.equalsIgnoreCase(vpn.getBundleId())) {
                // Returning here skips every remaining stored profile, including the configure
                // calls for non-matching ones. When the app is already on the personal side, the
                // move returns false and the profile is still applied.
                if (isDirectBootOrSamsungVpn(bundle) && !ManagementModes.isAfwManaged(this.db.getDirectBootManagementType()) && moveVpnToPersonalSide(vpn)) {
                    return;
                }
                this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "Found vpnProfile " + vpn.getProfileName() + " for bundle: " + bundle + ", applying");
                try {
                    applyVpnConfig(buildVpnConfig(vpn));
                    // activateVpnProfile runs once for each matching profile, so several profiles
                    // for one bundle re-run the selection each time.
                    activateVpnProfile(list);
                } catch (VpnConfigException e) {
                    this.log.logWithException(ReportLogger.errorLevel, VpnProfileManager.class, "failed to apply vpn profile", e);
                }
            } else {
                // Unlike the matching branch, a VpnConfigException here is not caught, so it
                // leaves the method and skips any later profiles.
                platformManager.getVpnManager().configure(buildVpnConfig(vpn), bundle);
            }
        }
    }

    /**
     * An empty list removes every stored profile. Otherwise stale profiles are dropped, and only
     * entries whose signature changed are reloaded, applied and saved. The result is true if
     * anything was removed or applied.
     */
    public boolean applyVpnCommunications(List<Communication> communications, boolean installIfRequired) throws VpnConfigException {
        boolean changed = false;
        if (communications.isEmpty()) {
            return removeAllVpnProfiles();
        }
        List<VPNCommunication> newCommunications = new ArrayList();
        for (Communication comm : communications) {
            String profileName = comm.getGroupId();
            // Each group ID maps to a stored or newly made profile. When two communications share
            // a group ID, findProfileByName later returns the first list entry for both.
            newCommunications.add((VPNCommunication) this.db.getOrCreateProfile(profileName, DbEnum.VPN));
        }
        if (removeStaleVpnProfiles(newCommunications)) {
            changed = true;
        }
        boolean errors = false;
        for (Communication comm2 : communications) {
            String profileName2 = comm2.getGroupId();
            VPNCommunication newProfile = findProfileByName(newCommunications, profileName2);
            String signature = comm2.getSignature();
            // An unchanged signature skips the entry completely, so a profile that is already up
            // to date is not reapplied or reinstalled.
            if (newProfile.signatureChanged(signature)) {
                newProfile.setSignature(signature);
                newProfile.loadConfigItems(comm2.getItems().getItem(), newProfile.getKnownKeys());
                removeOldProfileIfBundleChanged(newProfile);
                if (isDirectBootOrSamsungVpn(newProfile.getBundleId()) && !ManagementModes.isAfwManaged(this.db.getDirectBootManagementType())) {
                    // The return value is ignored here. The profile is still applied and saved
                    // even when the app was moved.
                    moveVpnToPersonalSide(newProfile);
                }
                if (installIfRequired && !ManagementModes.isAfwManaged(this.db.getDirectBootManagementType())) {
                    try {
                        ServiceContainer.getInstance().getAppManager().installHostedApp(newProfile.getBundleId());
                        ServiceContainer.getInstance().getAppManager().requestHostedAppInstall(newProfile.getBundleId());
                    } catch (ApplicationException e) {
                        ReportLogger reportLogger = this.log;
                        Level level = ReportLogger.warningLevel;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Failed to install the required VPN application package ");
                        stringBuilder.append(newProfile.getBundleId());
                        reportLogger.log(level, VpnProfileManager.class, stringBuilder.toString());
                        this.log.logException(e);
                        // An install failure does not stop the loop. The profile is still applied
                        // and saved, and the error is raised only after every entry has been
                        // handled.
                        errors = true;
                        AuditLogger.getInstance().onFlagCleared(5, false, "Vpn profile " + profileName2 + " installation fails");
                    }
                }
                // A VpnConfigException here propagates at once. Profiles already handled stay saved and
                // later ones are untouched.
                applyVpnConfig(buildVpnConfig(newProfile));
                this.db.saveProfile(newProfile);
                AuditLogger.getInstance().onFlagCleared(5, true, "Vpn profile " + profileName2 + " is applied");
                changed = true;
            }
        }
        if (errors) {
            // Throwing here skips activateVpnProfile, although the changed profiles were already
            // applied and saved.
            throw new VpnConfigException("Failed to install a required VPN application package ");
        }
        activateVpnProfile(newCommunications);
        return changed;
    }

    /**
     * Re-applies only the policy layer for each stored profile, or null when none is stored.
     * Nothing is added to or removed from the VPN client.
     */
    public void applyVpnPolicies() {
        List<VPNCommunication> vpnProfiles = this.db.getProfiles(DbEnum.VPN);
        if (vpnProfiles.isEmpty()) {
            this.profileStore.applyVpnPolicy(null);
            return;
        }
        for (VPNCommunication vpn : vpnProfiles) {
            this.profileStore.applyVpnPolicy(buildVpnConfig(vpn));
        }
    }

    public void updateBillingVpn() throws PermissionDeclinedException, UnknownErrorException {
        BillingProfile billingProfile = (BillingProfile) this.db.getProfileOfType(DbEnum.BILLING_PROFILE);
        if (billingProfile != null) {
            BillingProvisioner carrierSettings = this.platformManager.getBillingService();
            String imsi = billingProfile.getIMSI();
            // When no IMSI is stored, or the stored one differs from the current subscription's
            // IMSI, all bindings are dropped and nothing is provisioned. A billing profile made
            // for another SIM therefore never provisions.
            if (imsi == null || !imsi.equals(this.platformManager.getDeviceInfo().getSubscriptionInfo().imsi)) {
                carrierSettings.unbindAll();
                return;
            }
            List<String> profileNames = new ArrayList();
            List<Integer> profileIdList = new ArrayList();
            // Names and IDs are added in the same loop, so index i of both lists describes the
            // same profile.
            for (VPNCommunication profile : (List<VPNCommunication>) this.db.getProfiles(DbEnum.VPN)) {
                profileNames.add(profile.getProfileName());
                profileIdList.add(Integer.valueOf(profile.getProfileId()));
            }
            carrierSettings.provision(billingProfile.getAPN(), billingProfile.getMCC(), billingProfile.getMNC(), profileNames, profileIdList);
        }
    }

    /**
     * Overwrites all five settings on every call. The allow list is stored as the result of
     * joining allowPackages with commas.
     */
    public void setGeneralVpnProfile(boolean vpnRequired, boolean bscpRequired, String vpnPackageName, boolean vpnForWork, String allowPackages) {
        GeneralVpnProfile generalVpnProfile = (GeneralVpnProfile) this.db.getProfileOfType(DbEnum.GENERAL_VPN_PROFILE);
        generalVpnProfile.setVPNRequired(vpnRequired);
        generalVpnProfile.setBSCPRequired(bscpRequired);
        generalVpnProfile.setVPNPackageName(vpnPackageName);
        generalVpnProfile.setForWork(vpnForWork);
        generalVpnProfile.setLockDownAllowList(ConfigUtils.joinJsonArray(allowPackages, ","));
        this.db.saveProfile(generalVpnProfile);
    }

    // Keeps an already active profile; otherwise picks the first non-low-priority profile by name
    public void activateVpnProfile(List<VPNCommunication> list) throws VpnConfigException {
        DirectBootProfile profile = (DirectBootProfile) this.db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // An empty list activates nothing. The direct-boot profile is still read before this
        // check.
        if (!list.isEmpty()) {
            List<String> profileNames = new ArrayList();
            VpnManager vpnClient = this.platformManager.getVpnManager();
            for (VPNCommunication vpn : list) {
                // The first profile the client reports as supported stops the method, and profiles
                // after it are not examined.
                if (vpnClient.isSupported(buildVpnConfig(vpn))) {
                    this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "Found an active profile '" + vpn.getProfileName() + "', keeping it active");
                    return;
                } else if (!vpn.isLowPriorityVpnConfig()) {
                    profileNames.add(vpn.getProfileName());
                }
            }
            VPNCommunication targetVpn;
            if (profileNames.isEmpty()) {
                // This fallback is used when every profile is low-priority. For example, a list
                // with only low-priority "b" and "a" picks "b", the first element.
                targetVpn = list.get(0);
            } else {
                // Natural String order is case-sensitive, so uppercase sorts first. For example,
                // ["corp", "Alpha"] sorts to ["Alpha", "corp"], and "Alpha" is activated.
                Collections.sort(profileNames);
                targetVpn = findProfileByName(list, profileNames.get(0));
            }
            // isConnected activates the target, as after add; in direct-only mode an activated
            // target is removed again.
            boolean connected = vpnClient.isConnected(buildVpnConfig(targetVpn));
            if (profile.isBdmiDirectOnly() && connected) {
                vpnClient.remove(buildVpnConfig(targetVpn));
            }
        }
    }

    /**
     * Reapplies and activates only the first profile that has a bundle and that the client reports
     * as supported, then returns. If applying that profile fails, the error is logged and the loop
     * tries the next one.
     */
    public void reconnectActiveVpn() throws VpnConfigException {
        this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "ReconnectActiveVpn");
        VpnManager vpnClient = this.platformManager.getVpnManager();
        List<VPNCommunication> list = this.db.getProfiles(DbEnum.VPN);
        this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "Number of profiles: " + list.size());
        for (VPNCommunication vpn : list) {
            String bundle = vpn.getBundleId();
            // A profile with an empty bundle ID is never re-applied here.
            if (!TextUtils.isEmpty(bundle) && vpnClient.isSupported(buildVpnConfig(vpn))) {
                this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "Re-apply vpn profile " + vpn.getProfileName() + " for bundle " + bundle);
                try {
                    applyVpnConfig(buildVpnConfig(vpn));
                    activateVpnProfile(list);
                    return;
                } catch (VpnConfigException e) {
                    this.log.logWithException(ReportLogger.errorLevel, VpnProfileManager.class, "Failed to re-apply vpn profile", e);
                }
            }
        }
    }

    @Override
    public void onCertificatesChanged(Set<String> changedAlias) {
        this.log.log(ReportLogger.infoLevel, VpnProfileManager.class, "Handling updated certificates...");
        try {
            VpnManager vpnClient = this.platformManager.getVpnManager();
            List<VPNCommunication> profiles = this.db.getProfiles(DbEnum.VPN);
            for (VPNCommunication vpn : profiles) {
                VpnProfile config = buildVpnConfig(vpn);
                if (vpnClient.isEnabled(config) || vpnClient.hasPermissions(config, changedAlias)) {
                    applyVpnConfig(config);
                }
            }
            activateVpnProfile(profiles);
        } catch (ServiceException e) {
            this.log.logWithException(ReportLogger.warningLevel, VpnProfileManager.class, "Failed to update vpn profile with certificates", e);
        }
    }
}
