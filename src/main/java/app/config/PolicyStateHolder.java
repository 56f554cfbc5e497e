package app.config;

/**
 * Holder to get and apply policy settings on the device.
 */
public interface PolicyStateHolder {
    /**
     * Apply the policy for the device .
     *
     * @param policy policy settings to apply
     */
    public void applyPolicy(PolicySettings policy);

    /**
     * Update the policy settings for the device.
     *
     * @param policy policy settings to apply
     */
    public void updatePolicy(PolicySettings policy);

    /**
     * Reset the all policy settings for the device.
     */
    public void reset();

    /**
     * Defines whether the policy operations supported for the device.
     *
     * @return true if it is supported, otherwise false.
     */
    public boolean isSupported();

    /**
     * Defines whether there are policy settings active on the device.
     *
     * @return true if it is active, otherwise false.
     */
    public boolean isActive();

}
