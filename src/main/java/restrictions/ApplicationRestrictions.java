/*
 * ApplicationHandler that reports blocking as off and no install as blocked, while isAppAllowed
 * returns false for every package. Applying the policy to an app, like uninstallApp, goes through
 * ApplicationInstaller with the stored ActivityLauncher.
 */
package restrictions;

import android.content.Context;

import com.garrobex.ema.service.platform.common.applications.ApplicationHandler;

import app.config.ActivityLauncher;
import app.config.AppResources;

import appmanager.ApplicationException;
import appmanager.ApplicationInstaller;
import appmanager.ApplicationEntry;

public class ApplicationRestrictions extends ApplicationHandler {

    private final ActivityLauncher activityLauncher;

    public ApplicationRestrictions(Context context, AppResources resources, ActivityLauncher activityLauncher) {
        super(context, resources);

        this.activityLauncher = activityLauncher;
    }

    @Override
    public boolean isAppAllowed(String packageName, boolean isInternal) {
        // Returns false for every package name and isInternal value.
        return false;
    }

    @Override
    public boolean isBlockingEnabled() {
        return false;
    }

    @Override
    public boolean isInstallBlocked(ApplicationEntry app) {
        return false;
    }

    @Override
    public void applyPolicy(ApplicationEntry app) throws ApplicationException {
        // Applying the policy asks the user to install the app.
        ApplicationInstaller.install(activityLauncher, app);
    }

    public void uninstallApp(ApplicationEntry app, boolean forceUninstall) {
        ApplicationInstaller.uninstall(activityLauncher, app, false);
    }
}
