package com.garrobex.emalib.util;

import com.garrobex.emalib.util.ManagementModes.ManagementMode;

/**
 * What an activation type asks of the platform beyond its management mode. Matching ignores case.
 */
public final class ActivationTypes {

    /**
     * True when the Knox container is created as the corporate-owned ("com") type, which is the
     * work-space-only mode; the other Knox container types get the plain type.
     */
    public static boolean toContainerType(String activationType) {
        return ManagementMode.KNOX_WORK_SPACE_ONLY.name().equalsIgnoreCase(activationType);
    }

    /**
     * Under Android Management the client is neither device nor profile owner; certificates are
     * installed through the scope the managing app delegates to it.
     */
    public static boolean supportsDelegatedCertInstall(String activationType) {
        return ManagementModes.isAndroidManagement(activationType);
    }

    /**
     * Under Android Management other apps get their activation credentials from the client only
     * after the user authorizes them.
     */
    public static boolean requiresAppAuthorization(String activationType) {
        return ManagementModes.isAndroidManagement(activationType);
    }
}
