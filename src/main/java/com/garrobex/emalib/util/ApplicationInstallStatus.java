/*
 * Enumerates the four install states an application can have, including upgrade-available and not
 * installable.
 */
package com.garrobex.emalib.util;

public enum ApplicationInstallStatus {
    INSTALLED,
    NOT_INSTALLED,
    INSTALLED_UPGRADE_AVAILABLE,
    NOT_INSTALLABLE
}
