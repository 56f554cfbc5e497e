/*
 * Provides an application manager whose overrides ignore their arguments and either do nothing or
 * return a fixed value, so a caller gets answers back but no app on the device changes.
 */
package app.policy3;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.applications.BaseApplicationManager;

import java.util.List;

import app.config.AppResources;

import appmanager.ApplicationEntry;

/**
 * Application manager whose actions all do nothing. Every app reports as managed but not allowed,
 * and setAppEnabled leaves the app as it is.
 */
public class ApplicationPolicy extends BaseApplicationManager {

    /**
     * Passes the context and resources unchanged to the base class, which holds them.
     */
    public ApplicationPolicy(Context context, AppResources appResources) {
        super(context, appResources);
    }

    @Override
    public void setAppEnabled(String s, boolean b) {
    }

    public void launchApp(String s) {

    }

    @Override
    public void removeApp(String s) {

    }

    @Override
    public void clearCache(String s) {

    }

    @Override
    public void applyPolicy(ApplicationEntry applicationInfo) {

    }

    public void setAppState(ApplicationEntry applicationInfo, boolean b) {

    }

    @Override
    public void setAppsAllowed(List<String> list, boolean b) {

    }

    /**
     * The boolean flag has no effect here: the result is false for any package name and either
     * flag value.
     */
    @Override
    public boolean isAppAllowed(String s, boolean b) {
        return false;
    }

    public boolean isAppManaged(ApplicationEntry applicationInfo) {
        return true;
    }

    @Override
    public void uninstallApp(String s) {

    }

    @Override
    public List<ApplicationManager.AppPayloadInfo> collectPayloads(ApplicationManager.CollectMode ownership, Boolean includeNonManaged, List<String> filter) {
        // Returns null rather than an empty list for every mode, filter and includeNonManaged
        // value, so a caller that iterates the result must check for null first.
        return null;
    }

    @Override
    public void sendAppCommand(String s, Bundle bundle) {

    }

}
