package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The activation status of the smart credential (lifecycle status)
 */
public class SmartCredentialActivationStatus {

    /** Status of an activated smart credential*/
    public static final SmartCredentialActivationStatus ACTIVATED = new SmartCredentialActivationStatus("Activated");

    /** Status of a non-activated smart credential*/
    public static final SmartCredentialActivationStatus NOT_ACTIVATED = new SmartCredentialActivationStatus("Not Activated");

    /** Status of a partially activated smart credential*/
    public static final SmartCredentialActivationStatus PARTIALLY_ACTIVATED = new SmartCredentialActivationStatus("Partially Activated");

    /** Status to use when it cannot be determined*/
    public static final SmartCredentialActivationStatus UNKNOWN = new SmartCredentialActivationStatus("Unknown");

    /**
     * Must follow the constant declarations. Static fields initialize in order, so placing it
     * earlier would fill the array with nulls.
     */
    private static final SmartCredentialActivationStatus[] allStatuses = { ACTIVATED, NOT_ACTIVATED, PARTIALLY_ACTIVATED, UNKNOWN };

    private final String label;

    /**
     * The private constructor makes the four constants the only instances, so they can be compared
     * with ==.
     */
    private SmartCredentialActivationStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Matches the display label exactly, e.g. "Not Activated", not the field name NOT_ACTIVATED.
     */
    public static SmartCredentialActivationStatus valueOf(String status) {
        if (status == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i < allStatuses.length; i++) {
            if (allStatuses[i].toString().equals(status)) {
                return allStatuses[i];
            }
        }
        throw new IllegalArgumentException("No constant found for "
                + status);
    }
}
