package com.garrobex.emalib.util;

/**
 * WipeMessageType is an enumeration of Wipe messages.
 */
public enum WipeMessageType {
    /**
     * These ints are what getValue returns and valueOf(int) reads, so changing one changes that
     * mapping.
     */
    DEFAULT_MESSAGE(0),
    MESSAGE_FOR_DEVICE_WORKSPACE(1),
    MESSAGE_WITH_RESET(2),
    MESSAGE_FOR_WORKSPACE(3);

    private final int value;

    /**
     * Creates a WipeMessageType.
     *
     * @param value
     *            the value
     */
    WipeMessageType(int value) {
        this.value = value;
    }

    /**
     * Value of.
     *
     * @param value the value
     * @return the wipe message type, DEFAULT_MESSAGE for unknown values
     */
    public static WipeMessageType valueOf(int value) {
        // Any int other than 1, 2 or 3, including negatives, maps to DEFAULT_MESSAGE. This
        // overloads the built-in valueOf(String).
        if (value == MESSAGE_FOR_DEVICE_WORKSPACE.value) {
            return MESSAGE_FOR_DEVICE_WORKSPACE;
        } else if (value == MESSAGE_WITH_RESET.value) {
            return MESSAGE_WITH_RESET;
        } else if (value == MESSAGE_FOR_WORKSPACE.value) {
            return MESSAGE_FOR_WORKSPACE;
        } else {
            return DEFAULT_MESSAGE;
        }
    }

    public int getValue() {
        return value;
    }

}
