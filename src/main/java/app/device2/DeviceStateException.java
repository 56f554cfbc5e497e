package app.device2;

/**
 * Thrown when the device is not in a state that allows the request.
 */
public class DeviceStateException extends Exception {
}
