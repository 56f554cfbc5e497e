package app.policy3;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.applications.BaseApplicationManager;

import java.util.List;

import app.config.AppResources;

import apps.ApplicationInfo;

/**
 * Application manager whose actions all do nothing. Every app reports as managed but not allowed,
 * and setAppEnabled always reports failure.
 */
public class ApplicationPolicy extends BaseApplicationManager {

    public ApplicationPolicy(Context context, AppResources appResources) {
        super(context, appResources);
    }

    @Override
    public boolean setAppEnabled(String s, boolean b) {
        return false;
    }

    @Override
    public void launchApp(String s) {

    }

    @Override
    public void removeApp(String s) {

    }

    @Override
    public void clearCache(String s) {

    }

    @Override
    public void applyPolicy(ApplicationInfo applicationInfo) {

    }

    @Override
    public void setAppState(ApplicationInfo applicationInfo, boolean b) {

    }

    @Override
    public void setAppsBlocked(List<String> list, boolean b) {

    }

    @Override
    public boolean isAppAllowed(String s, boolean b) {
        return false;
    }

    @Override
    public boolean isAppManaged(ApplicationInfo applicationInfo) {
        return true;
    }

    @Override
    public void uninstallApp(String s) {

    }

    @Override
    public List<ApplicationManager.AppPayloadInfo> collectPayloads(ApplicationManager.Ownership ownership, Boolean includeNonManaged, List<String> filter) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void sendAppCommand(String s, Bundle bundle) {

    }

}
