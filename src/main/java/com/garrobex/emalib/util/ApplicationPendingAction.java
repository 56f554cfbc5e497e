/*
 * Enumerates eight pending-action states for an application: none, install, delete and reinstall,
 * plus priority and user-interaction variants.
 */
package com.garrobex.emalib.util;

public enum ApplicationPendingAction {
    NO_PENDING_ACTION,
    PENDING_INSTALL,
    PENDING_INSTALL_PRIORITY,
    PENDING_DELETE,
    PENDING_REINSTALL,
    PENDING_REINSTALL_PRIORITY,
    PENDING_USER_INTERACTION_INSTALL,
    PENDING_USER_INTERACTION_DELETE
}
