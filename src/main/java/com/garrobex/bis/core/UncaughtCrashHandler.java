/*
 * Acts as the default uncaught-exception handler installed by BlackberryAnalyticsCommon. When
 * policy enables crash tracking, it records the crash time in milliseconds as a string in
 * pre-unlock storage. It then clears the common instance's flags, restores the saved default
 * handler, unregisters the screen and timezone receivers, and passes the throwable on to that
 * saved handler.
 */
package com.garrobex.bis.core;

import com.solmetro.gd.policy.AnalyticsPolicy;
import com.solmetro.gd.support.GdUtils;
import com.solmetro.gd.tracking.ProviderHolder;
import com.solmetro.gd.tracking.ServiceRegistry;

final class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {
    final BlackberryAnalyticsCommon common;

    UncaughtCrashHandler(BlackberryAnalyticsCommon owner) {
        common = owner;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Reading the field initializes GdUtils.
        int initState = GdUtils.initState;
        if (((AnalyticsPolicy) ProviderHolder.getProvider()).isCrashTrackingEnabled()) {
            Long time = System.currentTimeMillis();
            ServiceRegistry.getPreUnlockStorage().addCrash(time.toString());
        }
        // The flags are cleared before the unregister calls, so their verbose logs, which are
        // gated on crashHandlerRegistered, stay silent during a crash.
        common.crashPending = false;
        common.crashHandlerRegistered = false;
        BlackberryAnalyticsCommon.unregisterCrashHandler(common);
        BlackberryAnalyticsCommon.getInstance().unregisterScreenReceiver();
        BlackberryAnalyticsCommon.getInstance().unregisterTimezoneReceiver();
        // The forward comes last, after cleanup, so the saved handler still sees the original
        // thread and throwable.
        BlackberryAnalyticsCommon.forwardUncaughtException(BlackberryAnalyticsCommon.getInstance(), t, e);
    }

}
