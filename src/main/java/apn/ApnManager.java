package apn;

/**
 * Manages the access point names (APNs) the server configures, for the current activation type and Android
 * version.
 */
public interface ApnManager {
}
