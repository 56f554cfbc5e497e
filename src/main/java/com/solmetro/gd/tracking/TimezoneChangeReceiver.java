package com.solmetro.gd.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.bis.core.BlackberryAnalyticsCommon;
import com.solmetro.gd.analytics.AnalyticsLogger;
import analytics.AnalyticsManager;
import com.solmetro.gd.support.FeatureProbe;

import java.util.TimeZone;

/**
 * Handles the "android.intent.action.TIMEZONE_CHANGED" broadcast
 */
public final class TimezoneChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {

                // Nothing is done unless SIS is enabled, and the saved zone is not
                // updated either.
                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) && AnalyticsManager.getInstance().isEnabled()) {

                    final TimeZone newTimeZone = TimeZone.getDefault();
                    final String timeZone = newTimeZone.getID();

                    AnalyticsLogger.logDetail(TimezoneChangeReceiver.class, "Timezone has been changed, Updated timezone is: " + timeZone);

                    // Needs ServiceRegistry.setKeyValueStore to have run, or this dereferences
                    // null.
                    final FeatureProbe kvStore = ServiceRegistry.getKeyValueStore();
                    final String savedTz = kvStore.lookup("timezone");

                    // Fires only when no zone is saved or the ID differs, so repeated broadcasts
                    // for one zone trigger flush once. The save happens before the call.
                    if (null == savedTz || true != savedTz.equals(timeZone)) {
                        kvStore.store("timezone", timeZone);

                        BlackberryAnalyticsCommon.getInstance().flush();
                    }
                }
            }
        }
    }

}
