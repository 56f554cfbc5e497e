package firmware;

/**
 * Handles the device's firmware (OS) updates for the client; the upgrade code only hands it on.
 */
public interface FirmwareHandler {
}
