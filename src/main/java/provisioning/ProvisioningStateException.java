package provisioning;

/**
 * Thrown when provisioning is not in a state that allows the request.
 */
public class ProvisioningStateException extends Exception {
}
