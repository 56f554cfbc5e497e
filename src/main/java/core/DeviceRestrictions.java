package core;

/**
 * Device-wide restrictions that the password and device policies of the Android Enterprise types
 * work with.
 */
public interface DeviceRestrictions {
}
