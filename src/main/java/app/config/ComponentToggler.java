/*
 * Enables or disables one of the app's own components, named by its class, through PackageManager.
 */
package app.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentToggler {
    private final Context context;

    public ComponentToggler(Context context) {
        this.context = context;
    }

    public void setComponentEnabled(boolean enabled, Class<?> componentClass) {
        ComponentName componentName = new ComponentName(context, componentClass);
        PackageManager packageManager = context.getPackageManager();

        // Disabling sets the explicit DISABLED state rather than DEFAULT, so enabling again sets
        // ENABLED instead of returning to the manifest's value. DONT_KILL_APP keeps the app
        // process running through the change.
        packageManager.setComponentEnabledSetting(
                componentName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }
}
