/*
 * Manages VPN profiles through a per-bundle GenericVpnPolicy and leaves package selection and
 * deactivation to subclasses. Each public operation first resolves a policy through
 * getPolicyWrapper. That method checks the bundle is allowed, requests the policy and blocks on
 * the shared static lock until a KnoxVpnReceiver finishes or 120 seconds pass. addProfile removes
 * any existing profile, builds the profile JSON and creates it. isConnected then applies allow,
 * disallow or all-package lists, activates the profile and records an exemption, which
 * removeProfile later drops.
 */
package knoxvpn;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import app.config.ActivityLauncher;
import app.config.ResourceProvider;
import certs.KnoxCredentialStore;
import app.device2.CertificateConfig;
import app.knox.policy.GenericVpnPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;
import vpnjson.VpnJsonProfile;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.samsung.vpn.KnoxVpnReceiver;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import notifications.Notifier;

import vpn.VpnConfigException;
import vpn.VpnProfile;

import keyconversion.KeyConversionException;

import logging.ReportLogger;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public abstract class BaseKnoxVpnManager extends vpn.BscpVpnManager implements KnoxVpnReceiver.VpnStatusListener {
    /**
     * Static, so every manager instance waits and notifies on the same monitor; notifyAll in
     * onVpnStatusChanged wakes every waiting thread, and each checks its own receiver.
     */
    protected static final Object lock = new Object();
    /**
     * Supplies certificate configs by alias and holds the exempt-package entries that are added on
     * activation and removed on profile removal.
     */
    protected final KnoxCredentialStore knoxProfiles;
    /**
     * Passed with every getGenericVpnPolicy request; ContainerVpnManager passes 0.
     */
    protected final int containerId;

    public BaseKnoxVpnManager(ApplicationManager applicationManager, Notifier notificationHelper, KnoxCredentialStore certificatePolicy, Context context, ComponentName componentName, int containerId2, ResourceProvider resourceProvider, ActivityLauncher activityLauncher) {
        super(context, componentName, applicationManager, notificationHelper, resourceProvider, activityLauncher);
        this.knoxProfiles = certificatePolicy;
        this.containerId = containerId2;
    }

    /**
     * Trims each entry in place and returns the same array. A null array comes back as null, so
     * callers can pass a missing list straight through. For example, {"a", " b"} becomes {"a",
     * "b"}.
     */
    String[] trimAll(String[] entries) {
        if (entries != null) {
            int i = 0;
            while (i < entries.length) {
                entries[i] = entries[i].trim();
                i++;
            }
        }
        return entries;
    }

    // Appends the extra packages that the comma-separated list does not hold yet.
    String joinPackages(String packages, List<String> extra) {
        // Only the extra entries are checked against the list, so duplicates already inside
        // packages stay. Example: packages "a,b" with extra ["b", "gw"] gives "a,b,gw".
        List<String> all = new ArrayList<>(Arrays.asList(packages.split(",")));
        for (String extraPackage : extra) {
            if (!all.contains(extraPackage)) {
                all.add(extraPackage);
            }
        }
        return TextUtils.join(",", all);
    }

    /**
     * Drops the exemption, keyed by scope and gateway, that isConnected added after a successful
     * activation.
     */
    private void removeExemption(VpnProfile vpnProfile) {
        this.knoxProfiles.removeExemptPackage(vpnProfile.isContainerScoped(), vpnProfile.getGateway());
    }

    /**
     * Called only after activation returns 0, so a failed activation records no exemption.
     */
    private void addExemption(VpnProfile vpnProfile) {
        this.knoxProfiles.addExemptPackage(vpnProfile.isContainerScoped(), vpnProfile.getGateway());
    }

    @Override
    public void remove(VpnProfile vpnProfile) throws VpnConfigException {
        this.logger.log(ReportLogger.infoLevel, getClass(), "removing vpn profile: " + vpnProfile.getProfileName());
        GenericVpnPolicyWrapper policy = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        // A missing policy, meaning the bundle is not allowed or the bind failed, is only logged.
        // No exception is thrown and nothing is removed.
        if (policy == null) {
            this.logger.log(ReportLogger.infoLevel, getClass(), "bundle not found removing a vpn profile");
        } else {
            removeProfile(policy, vpnProfile);
        }
    }

    /**
     * Used by isConnected when the profile uses neither an allow list nor LAN access.
     */
    protected abstract void addPackages(VpnProfile vpnProfile) throws VpnConfigException;

    /**
     * Receives the trimmed allow list with the gateway added, or null when the profile has no
     * allowed packages.
     */
    protected abstract void setAllowedPackages(VpnProfile vpnProfile, String[] packages) throws VpnConfigException;

    /**
     * Receives the trimmed comma-separated entries from getPassword, or null when that value is
     * empty.
     */
    protected abstract void setDisallowedPackages(VpnProfile vpnProfile, String[] packages) throws VpnConfigException;

    /**
     * Invoked by removeProfile before deletion, whether or not the profile exists.
     */
    protected abstract void deactivateProfile(GenericVpnPolicyWrapper genericVpnPolicyWrapper, String profileName);

    /**
     * Only profiles whose gateway equals this fixed bundle id get JSON certificate conversion and
     * permission checks, and only they are reported as enabled.
     */
    boolean isBscpProfile(VpnProfile vpnProfile) {
        return "com.garrobex.enterprise.bscp".equals(vpnProfile.getGateway());
    }

    @Override
    public boolean isSupported(VpnProfile vpnProfile) throws VpnConfigException {
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        // A nonzero policy state counts as supported; state 0 or an unreachable policy counts as
        // unsupported.
        if (policyWrapper == null) {
            this.logger.log(ReportLogger.infoLevel, getClass(), "bundle not found determining active status");
            return false;
        } else if (policyWrapper.getState(vpnProfile.getProfileName()) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // Re-activates the profile when the given package is on its exclusion list.
    @Override
    public void reapplyForPackage(VpnProfile vpnProfile, String packageName) throws VpnConfigException {
        // Only LAN-access profiles are considered. getPassword is read as a comma-separated
        // package list whose entries are trimmed before matching.
        if (isSupported(vpnProfile) && vpnProfile.getLanAccess() && Arrays.asList(trimAll(vpnProfile.getPassword().split(","))).contains(packageName)) {
            // Deactivates first and ignores the result. isConnected then reapplies the package
            // lists and activates the profile again.
            getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped()).activateVpnProfile(vpnProfile.getProfileName(), false);
            isConnected(vpnProfile);
        }
    }

    @Override
    public void onVpnStatusChanged() {
        // notifyAll is legal only while holding the monitor. Woken waiters recompute their
        // remaining time and re-check their own receivers.
        Object monitor = lock;
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * Returns the JSON that addProfile passes to createVpnProfile; the hostname field holds that
     * JSON. Other gateways get it back unchanged. For the fixed gateway, the JSON gains both
     * PEM-encoded entries, the auth method from getRealm and version "2". JSON errors and key
     * store failures become a VpnConfigException naming the profile.
     */
    String convertCertsToPem(VpnProfile vpnProfile) throws VpnConfigException, KeyConversionException {
        if (!isBscpProfile(vpnProfile)) {
            return vpnProfile.getHostname();
        }
        try {
            VpnJsonProfile vpnJsonProfile = new VpnJsonProfile(vpnProfile.getHostname());
            KeyStoreUtils keyStoreUtils = new KeyStoreUtils();
            CertificateConfig certificateConfig = this.knoxProfiles.getCertificateConfig(vpnJsonProfile.getClientCertAlias());
            String clientCert = new String(keyStoreUtils.extractPrivateKeyPem(certificateConfig.encoded, certificateConfig.getPassword().getChars()));
            CertificateConfig certificateConfig2 = this.knoxProfiles.getCertificateConfig(vpnJsonProfile.getCaCertAlias());
            String caCert = new String(keyStoreUtils.extractPrivateKeyPem(certificateConfig2.encoded, certificateConfig2.getPassword().getChars()));
            vpnJsonProfile.setClientCert(clientCert);
            vpnJsonProfile.setCaCert(caCert);
            vpnJsonProfile.setAuthMethod(vpnProfile.getRealm());
            vpnJsonProfile.setVersion("2");
            certificateConfig.getPassword().wipe();
            certificateConfig2.getPassword().wipe();
            return vpnJsonProfile.toJson();
        } catch (JSONException e) {
            throw new VpnConfigException("Failed to parse p2e vpn profile: " + vpnProfile.getProfileName(), e);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | IOException e) {
            throw new VpnConfigException("Failed to convert cert to PEM for p2e vpn profile: " + vpnProfile.getProfileName(), e);
        }
    }

    @Override
    public boolean hasPermissions(VpnProfile vpnProfile, Set<String> set) {
        if (!isBscpProfile(vpnProfile)) {
            return false;
        }
        try {
            VpnJsonProfile vpnJsonProfile = new VpnJsonProfile(vpnProfile.getHostname());
            if (set.contains(vpnJsonProfile.getCaCertAlias()) || set.contains(vpnJsonProfile.getClientCertAlias())) {
                return true;
            }
            return false;
        } catch (JSONException e) {
            this.logger.log(ReportLogger.errorLevel, getClass(), "Invalid JSON in vpn profile", e);
            return false;
        }
    }

    /**
     * Runs even when no profile exists: deactivation and removal still happen, and the exemption
     * is still dropped.
     */
    void removeProfile(GenericVpnPolicyWrapper genericVpnPolicyWrapper, VpnProfile vpnProfile) throws VpnConfigException {
        String profileName = vpnProfile.getProfileName();
        String existingProfile = genericVpnPolicyWrapper.getVpnProfile(profileName);
        if (existingProfile == null) {
            this.logger.log(ReportLogger.debugLevel, getClass(), "no vpn profile to remove");
        }
        deactivateProfile(genericVpnPolicyWrapper, profileName);
        int deleteVpnProfile = genericVpnPolicyWrapper.removeVpnProfile(profileName);
        // A nonzero removal result is thrown only if the profile existed beforehand. Example: no
        // existing profile and a removal result of 5 gives no exception.
        if (deleteVpnProfile != 0 && existingProfile != null) {
            throw new VpnConfigException("Error removing vpn profile: " + profileName + " error:" + deleteVpnProfile);
        }
        removeExemption(vpnProfile);
    }

    @Override
    public void addProfile(VpnProfile vpnProfile, boolean update) throws VpnConfigException {
        this.logger.log(ReportLogger.infoLevel, getClass(), "adding vpn profile: " + vpnProfile.getProfileName());
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        // Only non-container-scoped profiles get this second lookup, and each lookup can block for
        // up to 120 seconds.
        if (!vpnProfile.isContainerScoped() && policyWrapper == null) {
            this.logger.log(ReportLogger.infoLevel, getClass(), "Try one more time to retrieve the VpnPolicy before giving up");
            policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        }
        if (policyWrapper == null) {
            this.logger.log(ReportLogger.infoLevel, getClass(), "bundle not found configuring vpn");
            return;
        }
        // Removing first makes creation a replacement: an existing profile with the same name is
        // deactivated and deleted beforehand.
        removeProfile(policyWrapper, vpnProfile);
        String profileName = vpnProfile.getProfileName();
        try {
            String profileJson = convertCertsToPem(vpnProfile);
            // Any nonzero result is a failure code and is carried in the exception message.
            int createVpnProfile = policyWrapper.createVpnProfile(profileJson);
            if (createVpnProfile != 0) {
                throw new VpnConfigException("Error creating vpn profile: " + profileName + " error: " + createVpnProfile);
            }
            policyWrapper.setAutoRetryOnConnectionError(profileName, vpnProfile.isAutoRetry());
            // Split tunnel maps to mode 1 and full tunnel to mode 0.
            policyWrapper.setVpnModeOfOperation(profileName, vpnProfile.getSplitTunnel().booleanValue() ? 1 : 0);
            this.logger.log(ReportLogger.infoLevel, getClass(), "Successfully applied VPN configuration " + profileName);
        } catch (KeyConversionException e) {
            throw new VpnConfigException("Error creating vpn profile. Cannot get certificate for p2e vpn profile: " + vpnProfile.getProfileName(), e);
        }
    }

    @Override
    public boolean isEnabled(VpnProfile vpnProfile) {
        return isBscpProfile(vpnProfile);
    }

    @Override
    public boolean isConnected(VpnProfile vpnProfile) throws VpnConfigException {
        String profileName = vpnProfile.getProfileName();
        GenericVpnPolicyWrapper policyWrapper = getPolicyWrapper(vpnProfile.getGateway(), vpnProfile.isContainerScoped());
        if (policyWrapper == null) {
            this.logger.log(ReportLogger.infoLevel, getClass(), "bundle not found activating vpn");
            return false;
        }
        // Exactly one package strategy runs, checked in order: allow list, then LAN access,
        // otherwise all packages. Each subclass call resolves the policy again and may wait again.
        if (vpnProfile.isAllowList()) {
            String[] packages = null;
            if (vpnProfile.getAllowedPackages() != null) {
                // The gateway package is added to the allow list unless it is already there.
                ArrayList arrayList = new ArrayList();
                arrayList.add(vpnProfile.getGateway());
                packages = joinPackages(vpnProfile.getAllowedPackages(), arrayList).split(",");
            }
            setAllowedPackages(vpnProfile, trimAll(packages));
        } else if (vpnProfile.getLanAccess()) {
            // An empty or null getPassword value passes null, so the subclass sees no exclusions.
            setDisallowedPackages(vpnProfile, trimAll(!TextUtils.isEmpty(vpnProfile.getPassword()) ? vpnProfile.getPassword().split(",") : null));
        } else {
            addPackages(vpnProfile);
        }
        // Activation runs only after package setup succeeded, because any exception there skips
        // it. Only a 0 result records the exemption and returns true; any other code is thrown.
        int activateVpnProfile = policyWrapper.activateVpnProfile(profileName, true);
        if (activateVpnProfile == 0) {
            addExemption(vpnProfile);
            return true;
        }
        throw new VpnConfigException("Failed to activate vpn profile: " + profileName + " error:" + activateVpnProfile);
    }

    /**
     * Returns null when the app manager does not allow the bundle, or when the receiver reports a
     * failed bind. The second isAppAllowed argument is the inverse of containerScoped.
     */
    protected GenericVpnPolicyWrapper getPolicyWrapper(String bundleId, boolean containerScoped) throws VpnConfigException {
        if (!this.appManager.isAppAllowed(bundleId, !containerScoped)) {
            return null;
        }
        KnoxManagerWrapper wrapInstance = KnoxManagerWrapper.wrapInstance(this.context);
        // A new receiver is created on each call and reports to this manager's onVpnStatusChanged.
        // The finally block unregisters it on every path past this point, including the null
        // return and interruption.
        KnoxVpnReceiver knoxVpnReceiver = new KnoxVpnReceiver(this, this.context);
        GenericVpnPolicy genericVpnPolicy;
        try {
            Object monitor = lock;
            synchronized (monitor) {
                // Requesting the policy while holding the lock means onVpnStatusChanged cannot
                // notify before the wait below starts.
                genericVpnPolicy = wrapInstance.getGenericVpnPolicy(bundleId, this.containerId);
                if (genericVpnPolicy != null) {
                    // Released by onVpnStatusChanged once the receiver reports the binding status
                    long deadline = System.currentTimeMillis() + 120000L;
                    // The loop copes with spurious wakeups and with notifications meant for other
                    // receivers by recomputing the remaining time from the deadline. Example:
                    // woken after 30000 ms with an unfinished receiver, it waits about 90000 ms
                    // more. Once the remaining time reaches 0 it stops, and the bind status alone
                    // decides.
                    long remaining = 120000L;
                    while (!knoxVpnReceiver.isFinished() && remaining > 0) {
                        // wait releases the lock, so onVpnStatusChanged and other lookups can
                        // proceed in the meantime.
                        monitor.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                    this.logger.log(ReportLogger.debugLevel, getClass(), "IntentStatus: " + knoxVpnReceiver.getBindStatus() + " Package: " + knoxVpnReceiver.getVendor());
                    // After a timeout, the receiver's bind status is read as it stands.
                    if (!knoxVpnReceiver.getBindStatus()) {
                        this.logger.log(ReportLogger.warningLevel, getClass(), "Failed to bind to bundleId " + bundleId);
                        return null;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption is rethrown as VpnConfigException; the finally block still unregisters the
            // receiver.
            throw new VpnConfigException("Failed to get knox intent broadcast intent in 120000 seconds", e);
        } finally {
            knoxVpnReceiver.unregisterReceivers(this.context);
        }
        return new GenericVpnPolicyWrapper(genericVpnPolicy);
    }
}
