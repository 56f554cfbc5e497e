/*
 * Logs and forwards VPN profile management to a GenericVpnPolicy, whose instances
 * KnoxManagerWrapper.getGenericVpnPolicy supplies for a VPN package and container id. The calls
 * cover creating a profile from an XML string, activating, querying and removing it, and adding or
 * removing app packages for the device or for a container id. Most methods return the delegate's
 * int code unchanged, and the wrapper neither checks nor converts it. Package arrays and the XML
 * are never logged, only profile names, container ids and flags.
 */
package app.knox.policy;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

public class GenericVpnPolicyWrapper extends BaseWrapper {

    private final GenericVpnPolicy delegate;

    public GenericVpnPolicyWrapper(GenericVpnPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_GenericVpnPolicy.";
    }

    public int addPackagesToVpn(String[] packageNames, String profileName) {
        // The package array is not logged, so a null or empty array leaves no trace in the message
        // and is passed on as is.
        log("addPackagesToVpn. " + profileName);
        return delegate.addPackagesToVpn(packageNames, profileName);
    }

    public int removePackagesFromVpn(String[] packageNames, String profileName) {
        log("removePackagesFromVpn. " + profileName);
        return delegate.removePackagesFromVpn(packageNames, profileName);
    }

    public int addContainerPackagesToVpn(int containerId, String[] packageNames, String profileName) {
        // Same as addPackagesToVpn but scoped by containerId, which is logged ahead of the profile
        // name.
        log("addContainerPackagesToVpn. " + containerId + ", " + profileName);
        return delegate.addContainerPackagesToVpn(containerId, packageNames, profileName);
    }

    public int removeContainerPackagesFromVpn(int containerId, String[] packageNames, String profileName) {
        log("removeContainerPackagesFromVpn" + containerId + ", " + profileName);
        return delegate.removeContainerPackagesFromVpn(containerId, packageNames, profileName);
    }

    /**
     * Removes by profile alone, with no package list, so the message carries only the profile
     * name.
     */
    public int removeAllPackagesFromVpn(String profileName) {
        log("removeAllPackagesFromVpn. " + profileName);
        return delegate.removeAllPackagesFromVpn(profileName);
    }

    public int addAllPackagesToVpn(String profileName) {
        log("addAlPackagesToVpn. " + profileName);
        return delegate.addAllPackagesToVpn(profileName);
    }

    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        log("addAllContainerPackagesToVpn. " + containerId + ", " + profileName);
        return delegate.addAllContainerPackagesToVpn(containerId, profileName);
    }

    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        log("removeAllContainerPackagesFromVpn. " + containerId + ", " + profileName);
        return delegate.removeAllContainerPackagesFromVpn(containerId, profileName);
    }

    /**
     * Returns whatever String the delegate gives for the profile, unchanged.
     */
    public String getVpnProfile(String profileName) {
        log("getVpnProfile. " + profileName);
        return delegate.getVpnProfile(profileName);
    }

    public int activateVpnProfile(String profileName, boolean mode) {
        // mode is forwarded as the activation flag without interpretation.
        log("activateVpnProfile. " + profileName + ", " + mode);
        return delegate.activateVpnProfile(profileName, mode);
    }

    public int setVpnModeOfOperation(String profileName, int modeOfOperation) {
        log("setVpnModeOfOperation. " + profileName + ", " + modeOfOperation);
        return delegate.setVpnModeOfOperation(profileName, modeOfOperation);
    }

    public int getState(String profileName) {
        log("getState. " + profileName);
        return delegate.getState(profileName);
    }

    public int createVpnProfile(String xmlString) {
        // The XML string is left out of the log, so the message is just the method name.
        log("createVpnProfile. ");
        return delegate.createVpnProfile(xmlString);
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean isAutoConnect) {
        log("setAutoRetryOnConnectionError. " + profileName + ", " + isAutoConnect);
        return delegate.setAutoRetryOnConnectionError(profileName, isAutoConnect);
    }

    public int removeVpnProfile(String profileName) {
        log("removeVpnProfile. " + profileName);
        return delegate.removeVpnProfile(profileName);
    }
}
