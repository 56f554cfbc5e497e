package app.gateway;

/**
 * Thrown when a request through the gateway fails.
 */
public class GatewayException extends Exception {
}
