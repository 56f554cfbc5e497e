package com.garrobex.emalib.util;

import com.garrobex.emalib.util.ManagementModes.ManagementMode;

/**
 * Checks on the device's management mode (activation type) as the database keeps it. Names compare
 * case-insensitively; a null mode matches none.
 */
public final class DeviceChecks {

    public static boolean isAfwFullControlOrPrivacy(String mode) {
        return ManagementModes.isAfwFullControlOrPrivacy(mode);
    }

    public static boolean isAfwWorkSpace(String mode) {
        return ManagementMode.AFW_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode);
    }

    public static boolean isKnoxSpace(String mode) {
        return ManagementModes.isKnoxSpace(mode);
    }

    /**
     * Knox-licensed modes: the Knox spaces and MDM-controlled Knox.
     */
    public static boolean isKnoxLicensed(String mode) {
        return ManagementModes.isKnoxManaged(mode);
    }
}
