package firmware;

/**
 * Handles the device's firmware (OS) updates for the client; after an OS upgrade the stored update
 * rules are applied again, as they are picked by OS version.
 */
public interface FirmwareHandler {
    void reapplyRestrictions();
}
