package network;

/**
 * The network configuration a manager reports. {@code enabled} names the package the
 * configuration is enabled for, which appmanager.MdmAppManager takes as the MDM client package.
 */
public class NetworkConfiguration {
    public final String enabled;

    public NetworkConfiguration(String enabled) {
        this.enabled = enabled;
    }
}
