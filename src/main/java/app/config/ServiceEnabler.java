package app.config;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.ReportLogger;

/**
 * Helper class for safely enabling/disabling service
 */
public class ServiceEnabler {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;

    /**
     * Constructs a new {@code ServiceEnabler},
     *
     * @param context runtime context
     */
    public ServiceEnabler(Context context) {
        this.context = context;
    }

    /**
     * Falls back to the manifest state. GET_DISABLED_COMPONENTS is needed so that disabled
     * services are listed at all.
     */
    private <T extends Service> boolean isServiceEnabledInPackage(PackageManager pm, Class<T> serviceClass) {
        try {
            List<ComponentInfo> services = new ArrayList<>();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
            // services is null when the package declares none, which leaves the list empty.
            if (packageInfo.services != null) {
                Collections.addAll(services, packageInfo.services);
            }

            for (ComponentInfo info : services) {
                if (info.name.equals(serviceClass.getName())) {
                    // Returns the declared enabled state of the first entry whose name matches the
                    // service class.
                    return info.isEnabled();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Didn't find the service, so not enabled
        return false;
    }

    /**
     * Tests if a service is enabled
     *
     * @param serviceClass the {@link Class} of the requested service
     * @param <T>          the {@link Service} type
     * @return {@code true} if the service is enabled
     */
    public <T extends Service> boolean isServiceEnabled(Class<T> serviceClass) {
        ComponentName component = new ComponentName(context, serviceClass);
        PackageManager pm = context.getPackageManager();
        // An explicit runtime setting wins; the default state, and any other state, falls back to
        // what the package info reports.
        switch (pm.getComponentEnabledSetting(component)) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            default:
                return isServiceEnabledInPackage(pm, serviceClass);
        }
    }

    /**
     * Enables an service
     *
     * @param serviceClass the {@link Class} of the service to enable
     * @param <T>          the {@link Service} type
     */
    public <T extends Service> void enableService(Class<T> serviceClass) {
        logger.log(ReportLogger.debugLevel, ServiceEnabler.class, "enabling service " + serviceClass.getName());
        ComponentName service = new ComponentName(context, serviceClass);
        // DONT_KILL_APP keeps the running process alive across the change.
        context.getPackageManager().setComponentEnabledSetting(service,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables a service
     *
     * @param serviceClass the {@link Class} of the service to disable
     * @param <T>          the {@link Service} type
     */
    public <T extends Service> void disableService(Class<T> serviceClass) {
        logger.log(ReportLogger.debugLevel, ServiceEnabler.class, "disabling service " + serviceClass.getName());
        ComponentName service = new ComponentName(context, serviceClass);
        // DONT_KILL_APP keeps the running process alive while the service is disabled.
        context.getPackageManager().setComponentEnabledSetting(service,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
