package com.garrobex.emalib.util;

import com.garrobex.emalib.util.ManagementModes.ManagementMode;

/**
 * Groups activation types by where the client manages: a work container (work space or dual
 * space) or a personal device kept private (the user privacy modes). Matching ignores case.
 */
public final class DeviceTypes {

    public static boolean isContainerType(String activationType) {
        return ManagementModes.isWorkSpaceOnly(activationType)
                || ManagementModes.isKnoxWorkSpaceManaged(activationType);
    }

    public static boolean isPersonalType(String activationType) {
        return ManagementMode.USER_PRIVACY.name().equalsIgnoreCase(activationType)
                || ManagementMode.AFW_USER_PRIVACY.name().equalsIgnoreCase(activationType)
                || ManagementMode.KNOX_USER_PRIVACY.name().equalsIgnoreCase(activationType);
    }
}
