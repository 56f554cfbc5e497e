package com.garrobex.ema.ui.applications;

import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;

/**
 *
 * Interface for app info listener, implementation should be in the user of the
 * fragment
 *
 */
interface AppInfoListener {

    /**
     * ApplicationListFragment casts its host activity to this type, so the host must implement it.
     */
    void onAppSelected(final AppInfo app);
}
