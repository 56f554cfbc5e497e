/*
 * Callbacks a credential list row fires when its activate, update, deactivate or import button is
 * clicked.
 */
package com.garrobex.ema.ui.entrust;

import com.garrobex.ema.uiservicecontract.SmartCredentialData;

public interface SmartCredentialActionListener {

    void onActivate(SmartCredentialData data);

    void onUpdate(SmartCredentialData data);

    void onDeactivate(SmartCredentialData data);

    void onImport(SmartCredentialData data);
}
