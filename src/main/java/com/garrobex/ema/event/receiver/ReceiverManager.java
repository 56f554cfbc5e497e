/*
 * Turns the categories and receiver types from a ReceiverSelector into live broadcast receivers
 * and tears them down again. Categories become runtime registrations built by a ReceiverFactory,
 * while receiver types map to manifest components switched on through PackageManager. Both kinds
 * are tracked in lists so stop can undo what this instance set up, and start always calls stop
 * first so a repeated start does not register anything twice.
 */
package com.garrobex.ema.event.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Control class implemented to handle registration, unregistration and enabling/disabling of the broadcast receivers.
 */
public class ReceiverManager {
    private final ReportLogger logger;
    private final Context context;
    private final ReceiverSelector typeSource;
    private final ReceiverFactory registrationSource;
    private final List<EmaBroadcastReceiver> dynamicReceivers;
    /**
     * Holds only classes this instance enabled; a component left enabled by an earlier process is
     * not listed, and stop will not disable it.
     */
    private final List<Class<? extends EmaBroadcastReceiver>> staticReceivers;

    public ReceiverManager(Context context,
                           ReceiverSelector typeSource,
                           ReceiverFactory registrationSource) {
        this.logger = ReportLogger.getInstance();
        this.dynamicReceivers = new ArrayList<>();
        this.staticReceivers = new ArrayList<>();
        this.context = context;
        this.typeSource = typeSource;
        this.registrationSource = registrationSource;
    }

    private void unregisterDynamicReceiver(final EmaBroadcastReceiver receiver) {
        if (null != receiver) {
            logger.log(ReportLogger.infoLevel,
                    ReceiverManager.class,
                    "Deregister dynamic broadcast receiver " + receiver.getClass().getName());

            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                logger.logWithException(ReportLogger.errorLevel,
                        ReceiverManager.class,
                        "Attempted to unregister dynamic receiver that was not registered",
                        e);
            }
            // Removed even when unregistering threw, which stop's loop relies on to finish.
            dynamicReceivers.remove(receiver);
        }
    }

    /**
     * Enabling twice keeps one list entry, and disabling removes the class, which again lets
     * stop's loop end. Synchronized on the manager, the same lock stop holds.
     */
    private synchronized void setStaticReceiverEnabled(final Class<? extends EmaBroadcastReceiver> receiver,
                                                       final boolean enabled) {
        setComponentEnabled(receiver, enabled);
        if (enabled) {
            if (!staticReceivers.contains(receiver)) {
                staticReceivers.add(receiver);
            }
        } else {
            staticReceivers.remove(receiver);
        }
    }

    private void setComponentEnabled(Class<? extends EmaBroadcastReceiver> broadcastReceiver, boolean enabled) {
        // PackageManager stores the enabled state, so it outlives the process; DONT_KILL_APP keeps
        // the app running when its own component changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, broadcastReceiver),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    private void registerDynamicReceivers() {
        for (Category type : typeSource.getCategories()) {
            final ReceiverRegistration reg = registrationSource.create(type);
            // A factory may return null for a category, which is then skipped without a log line.
            if (reg != null) {
                registerDynamicReceiver(reg.getReceiver(),
                        reg.getActions(),
                        reg.getPermission(),
                        reg.getDataScheme(),
                        reg.getCategory());
                logger.log(ReportLogger.infoLevel,
                        ReceiverManager.class,
                        "The broadcast receiver has been registered for type " + type.toString());
            }
        }
    }

    private void registerDynamicReceiver(final EmaBroadcastReceiver receiver,
                                         final String[] actions,
                                         final String permission,
                                         final String scheme,
                                         final String category) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }

        // Scheme and category are optional; TextUtils.isEmpty treats null and "" alike, so either
        // one is left off the filter.
        if (!TextUtils.isEmpty(scheme)) {
            filter.addDataScheme(scheme);
        }

        if (!TextUtils.isEmpty(category)) {
            filter.addCategory(category);
        }

        // A null permission lets any sender reach the receiver; the null handler runs onReceive on
        // the main thread.
        context.registerReceiver(receiver, filter, permission, null);
        dynamicReceivers.add(receiver);
    }

    private void enableStaticReceivers() {
        final ReceiverClassMapper factory = createReceiverFactory();

        for (ReceiverType type : typeSource.getReceiverTypes()) {
            // The mapper decides the class for each type; createReceiverFactory can be overridden
            // to supply a different mapping.
            final Class<? extends EmaBroadcastReceiver> receiverClass = factory.receiverClassFor(type);
            setStaticReceiverEnabled(receiverClass, true);
            logger.log(ReportLogger.infoLevel,
                    ReceiverManager.class,
                    "Enabled static receiver " + type);
        }
    }

    public void start() {
        // Always stop all first
        stop();

        // Register
        registerDynamicReceivers();
        enableStaticReceivers();
    }

    public void stop() {
        synchronized (this) {
            logger.log(ReportLogger.infoLevel, ReceiverManager.class, "Unregistering receivers");

            // Always taking element 0 works because unregisterDynamicReceiver removes it each
            // time; a for-each over the shrinking list would throw.
            while (!dynamicReceivers.isEmpty()) {
                unregisterDynamicReceiver(dynamicReceivers.get(0));
            }

            while (!staticReceivers.isEmpty()) {
                logger.log(ReportLogger.infoLevel,
                        ReceiverManager.class,
                        "Unregister static receiver " + staticReceivers.get(0).getName());
                setStaticReceiverEnabled(staticReceivers.get(0), false);
            }
        }
    }

    /**
     * Creates the factory mapping static receiver types to receiver classes.
     */
    protected ReceiverClassMapper createReceiverFactory() {
        return new ReceiverClassMapper();
    }

    /**
     * Categories select dynamically registered receivers built by ReceiverFactory.
     */
    public enum Category {
        AUDIT_LOG,
        GENERAL,
        PACKAGE,
        KNOX,
        REBOOT_SNOOZE,
    }

    /**
     * Receiver types select manifest receivers, each mapped to a class by ReceiverClassMapper.
     */
    public enum ReceiverType {
        BOOT,
        DIRECT_BOOT,
        LOCALE_CHANGED,
        TIME_SET,
        MY_PACKAGE_REPLACED,
        UPDATE_FOTA_VERSION_RESULT,
        ACCOUNT_REAUTH_REQUIRED,
    }
}
