package network;

/**
 * Network configuration of the current management mode.
 */
public interface NetworkConfigManager {
    NetworkConfiguration getConfiguration();
}
