/*
 * Installs and removes hosted packages through the Knox application policy instead of
 * PackageInstaller or ApplicationInstaller, and always reports install blocking and blocking as
 * enabled. Construction fails with ApplicationException when no policy instance is available.
 * Installation disables the keyguard through the password policy object for its duration and turns
 * it back on afterwards only if it was on before. Install and removal both report success or
 * failure to AuditLogger.
 */
package appmanager;

import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;

import app.config.ActivityLauncher;
import app.config.AppResources;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.ApplicationPolicyWrapper;

import password.PasswordPolicy2;

import logging.AuditLogger;

public class KnoxHostedAppInstaller extends DeviceAppManager {
    private final ApplicationPolicyWrapper knoxPolicy;
    private final PasswordPolicy2 profileSession;

    public KnoxHostedAppInstaller(Context context, ComponentName ownerComponent, AppResources resources, ActivityLauncher activityLauncher, boolean isDeviceOwner, PasswordPolicy2 profileSession) throws ApplicationException {
        super(context, ownerComponent, resources, activityLauncher, isDeviceOwner);
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(context);
        ApplicationPolicy appPolicy = deviceManagerWrapper.getApplicationPolicy();
        // Failing here means knoxPolicy is always set on any constructed instance.
        if (appPolicy == null) {
            throw new ApplicationException("Cannot retrieve KNOX OneSDK device application policy instance", new String[0]);
        }
        this.knoxPolicy = new ApplicationPolicyWrapper(appPolicy);
        this.profileSession = profileSession;
    }

    @Override
    public void applyPolicy(ApplicationEntry app) throws ApplicationException {
        if (!app.isMarketApplication()) {
            // Starts as true so that, if reading the keyguard state throws, the catch does not
            // re-enable a keyguard it never disabled.
            boolean wasKeyguardDisabled = true;
            try {
                wasKeyguardDisabled = profileSession.isKeyguardDisabled();
                profileSession.setKeyguardDisabled(true);

                String packageId = app.getApplicationId();
                if (app.isRunning()) {
                    knoxPolicy.addPackage(packageId);
                }
                // A false result becomes an ApplicationException carrying the package id, which
                // the catch below reports as a failure and rethrows.
                if (!knoxPolicy.installPackage(app.getFilePath(), packageId, app.isSelected())) {
                    throw new ApplicationException("Failed to install application: " + packageId, new String[]{packageId});
                }
            } catch (Throwable e) {
                // The keyguard is turned back on only when it was on before, on both the failure
                // and success paths.
                if (!wasKeyguardDisabled) {
                    profileSession.setKeyguardDisabled(false);
                }
                AuditLogger.getInstance().onFlagCleared(5, false, "Hosted application installation for profile owner : " + app.getApplicationId());
                throw e;
            }
            if (!wasKeyguardDisabled) {
                profileSession.setKeyguardDisabled(false);
            }
            AuditLogger.getInstance().onFlagCleared(5, true, "Hosted application installation for profile owner : " + app.getApplicationId());
        }
    }

    @Override
    public boolean isInstallBlocked(ApplicationEntry app) {
        // Always true, whatever the entry and owner state.
        return true;
    }

    @Override
    public void uninstallApp(ApplicationEntry app, boolean syncEnterprise) throws ApplicationException {
        if (!app.isMarketApplication()) {
            try {
                String packageId = app.getApplicationId();
                // blockPackage runs before uninstallApplication. A false return throws, and the
                // catch reports the failure and rethrows.
                knoxPolicy.blockPackage(packageId);
                if (!knoxPolicy.uninstallApplication(packageId, false)) {
                    throw new ApplicationException("Failed to install application: " + packageId, new String[]{app.getApplicationId()});
                }
            } catch (Throwable e) {
                AuditLogger.getInstance().onFlagCleared(5, false, "Hosted application removal for profile owner : " + app.getApplicationId());
                throw e;
            }
            AuditLogger.getInstance().onFlagCleared(5, true, "Hosted application removal for profile owner : " + app.getApplicationId());
        }
    }

    @Override
    public boolean isBlockingEnabled() {
        return true;
    }
}
