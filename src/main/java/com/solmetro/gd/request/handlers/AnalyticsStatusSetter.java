/*
 * Captures an enabled flag so that, when run on whatever thread executes it, it passes that flag
 * to setBBRYAnalyticsStatusInNDK on the shared instance.
 */
package com.solmetro.gd.request.handlers;

import com.garrobex.bis.core.BlackberryAnalyticsCommon;

final class AnalyticsStatusSetter implements Runnable {
    final boolean enabled;

    AnalyticsStatusSetter(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        BlackberryAnalyticsCommon.getInstance().setBBRYAnalyticsStatusInNDK(this.enabled);
    }
}
