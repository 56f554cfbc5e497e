/*
 * Filters incoming broadcasts against fixed action lists and routes the ones it handles.
 * matchesAction accepts an intent whose action is in the dump-log list picked by SDK level, or in
 * the general, package, container or reboot-snooze lists. onEventReceived sends profile removal
 * and profile availability changes to dedicated JobDispatcher calls and stops there. Every other
 * action is copied into a new Intent and passed to dispatchToEmaService, and that includes reboot
 * snooze after its notification is cancelled.
 */
package com.garrobex.ema.service.event.receiver;

import app.ServiceContainer;

import dispatch.JobDispatcher;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import java.util.Arrays;
import java.util.List;

import util.PlatformCompat;

public class DynamicBroadcastEventReceiver extends EmaBroadcastReceiver {
    /**
     * matchesAction uses this list only on SDK levels up to Q (API 29) and DUMP_LOG_ACTIONS above
     * it, so on a given device only one of the two dump-log actions is accepted.
     */
    public static final String[] LEGACY_DUMP_LOG_ACTIONS = {"mdm.intent.action.dump.audit.log.result"};
    public static final String[] DUMP_LOG_ACTIONS = {"com.samsung.android.knox.intent.action.DUMP_LOG_RESULT"};
    public static final String[] GENERAL_ACTIONS = {
            "android.intent.action.SIM_STATE_CHANGED", Intent.ACTION_USER_PRESENT,
            LocationManager.PROVIDERS_CHANGED_ACTION,
            "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT", Intent.ACTION_MANAGED_PROFILE_REMOVED,
            Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE, Intent.ACTION_MANAGED_PROFILE_AVAILABLE
    };
    public static final String[] PACKAGE_ACTIONS = {
            Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED
    };
    public static final String[] CONTAINER_ACTIONS = {"com.samsung.android.knox.intent.action" +
            ".CONTAINER_REMOVED"};

    public static final String[] REBOOT_SNOOZE_ACTIONS = {"com.garrobex.ema.event.receiver.action" +
            ".ACTION.REBOOT_SNOOZE"};
    @Override
    protected boolean matchesAction(Intent intent) {
        // Example: on API 29 only the legacy action matches; on API 30 only DUMP_LOG_ACTIONS does.
        List<String> dumpLogActions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ?
                Arrays.asList(LEGACY_DUMP_LOG_ACTIONS) :
                Arrays.asList(DUMP_LOG_ACTIONS);
        List<String> generalActions = Arrays.asList(GENERAL_ACTIONS);
        List<String> packageActions = Arrays.asList(PACKAGE_ACTIONS);
        List<String> containerActions = Arrays.asList(CONTAINER_ACTIONS);
        List<String> rebootSnoozeActions = Arrays.asList(REBOOT_SNOOZE_ACTIONS);
        // An intent with a null action matches none of the lists, because contains(null) finds no
        // null entry, so it is rejected.
        return dumpLogActions.contains(intent.getAction())
                || generalActions.contains(intent.getAction())
                || packageActions.contains(intent.getAction())
                || containerActions.contains(intent.getAction())
                || rebootSnoozeActions.contains(intent.getAction());
    }

    @Override
    public void onEventReceived(Context context, Intent intent) {
        // For the reboot-snooze action, the reboot notification is cancelled first and the intent is still dispatched
        // after it.
        if(Arrays.asList(REBOOT_SNOOZE_ACTIONS).contains(intent.getAction())){
            ServiceContainer.getInstance().getPlatformManager().getNotifier().
                    cancelNotification(null, 15);
        }
        // The work profile's removal, or its turning off and on, which Android tells the parent user's running client.
        if (Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(intent.getAction())) {
            // Passes true only if the user named in EXTRA_USER is still among this user's
            // profiles. From Android 13 (TIRAMISU) the extra is read with the typed
            // getParcelableExtra, and below that through PlatformCompat.
            JobDispatcher.getInstance().notifyProfileRemoved(context, context.getSystemService(UserManager.class).getUserProfiles()
                    .contains(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? intent.getParcelableExtra(Intent.EXTRA_USER, UserHandle.class)
                            : PlatformCompat.getParcelableExtra(intent, Intent.EXTRA_USER)));
            // Returning here keeps profile removal from also being dispatched to the EMA service.
            return;
        }
        if (Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE.equals(intent.getAction()) || Intent.ACTION_MANAGED_PROFILE_AVAILABLE.equals(intent.getAction())) {
            // The flag is true for AVAILABLE and false for UNAVAILABLE; either action then returns
            // without the general dispatch.
            JobDispatcher.getInstance().notifyProfileStateChanged(context, Intent.ACTION_MANAGED_PROFILE_AVAILABLE.equals(intent.getAction()));
            return;
        }
        // A new Intent built from the received one is dispatched, so the platform's broadcast
        // Intent object itself is not handed on.
        JobDispatcher.getInstance().dispatchToEmaService(context, new Intent(intent));
    }
}
