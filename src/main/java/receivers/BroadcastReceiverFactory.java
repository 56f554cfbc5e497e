/*
 * Maps a receiver category to a new DynamicBroadcastEventReceiver plus its action list, and for
 * package events a data scheme, wrapped in a ReceiverRegistration; categories without a case yield
 * null.
 */
package receivers;

import android.os.Build;

import com.garrobex.ema.event.receiver.ReceiverFactory;
import com.garrobex.ema.event.receiver.ReceiverManager;
import com.garrobex.ema.event.receiver.ReceiverRegistration;
import com.garrobex.ema.service.event.receiver.DynamicBroadcastEventReceiver;

import logging.ReportLogger;

/**
 * Instantiates required receiver objects of given type.
 */
public class BroadcastReceiverFactory implements ReceiverFactory {

    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    public ReceiverRegistration create(ReceiverManager.Category type) {
        DynamicBroadcastEventReceiver broadcastReceiver = null;
        String[] actions = null;
        String dataScheme = null;

        // Every case creates a fresh receiver; only the action array, and for PACKAGE the data
        // scheme, differ.
        switch (type) {
            case PACKAGE:
                broadcastReceiver = new DynamicBroadcastEventReceiver();
                actions = DynamicBroadcastEventReceiver.PACKAGE_ACTIONS;
                // Package broadcasts carry a package: data URI, and an intent filter with a data
                // scheme matches only intents whose data has that scheme, so PACKAGE_ACTIONS
                // depend on this value.
                dataScheme = "package";
                break;
            case KNOX:
                broadcastReceiver = new DynamicBroadcastEventReceiver();
                actions = DynamicBroadcastEventReceiver.CONTAINER_ACTIONS;
                break;
            case GENERAL:
                broadcastReceiver = new DynamicBroadcastEventReceiver();
                actions = DynamicBroadcastEventReceiver.GENERAL_ACTIONS;
                break;
            case REBOOT_SNOOZE:
                broadcastReceiver = new DynamicBroadcastEventReceiver();
                actions = DynamicBroadcastEventReceiver.REBOOT_SNOOZE_ACTIONS;
                break;
            case AUDIT_LOG:
                broadcastReceiver = new DynamicBroadcastEventReceiver();
                // API level 29 (Android 10) and below use the legacy dump-log actions, newer
                // releases the current ones; only the first action of each array is logged.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    actions = DynamicBroadcastEventReceiver.LEGACY_DUMP_LOG_ACTIONS;
                    logger.log(ReportLogger.infoLevel, BroadcastReceiverFactory.class, "Setting action to " + DynamicBroadcastEventReceiver.LEGACY_DUMP_LOG_ACTIONS[0]);
                } else {
                    actions = DynamicBroadcastEventReceiver.DUMP_LOG_ACTIONS;
                    logger.log(ReportLogger.infoLevel, BroadcastReceiverFactory.class, "Setting action to " + DynamicBroadcastEventReceiver.DUMP_LOG_ACTIONS[0]);
                }

                break;
        }
        // A null receiver means the switch had no case for the category; the caller receives null
        // rather than an exception.
        if (broadcastReceiver != null) {
            return new ReceiverRegistration(broadcastReceiver, actions, null, dataScheme, null);
        } else {
            logger.log(ReportLogger.errorLevel, BroadcastReceiverFactory.class, "The broadcast receiver has not been created. Unknown type " + type);
            return null;
        }
    }
}
