package core;

/**
 * Device-wide restrictions that the password and device policies of the Android Enterprise types
 * work with.
 */
public interface DeviceRestrictions {

    /**
     * Whether the APNs set by the admin override the user's APNs.
     */
    void setForceOverrideApn(boolean forceOverride);
}
