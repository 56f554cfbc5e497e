package com.garrobex.ema.service.platform.common.applications;

import android.content.Context;

import app.config.AppResources;

import java.util.List;

import appmanager.ApplicationException;

/**
 * Base of the application managers that decide per app through a platform handler (Knox
 * application policy, container policy, or fixed restrictions) on top of the package queries of
 * BaseApplicationManager.
 */
public abstract class ApplicationHandler extends BaseApplicationManager {

    public ApplicationHandler(Context context, AppResources appResources) {
        super(context, appResources);
    }

    /** Disables the app when it matches the restricted list. Handlers without one keep it. */
    public void disableRestrictedApp(String packageName) {
    }

    /** Applies the block, allow and restrict lists to the apps the handler sees. */
    public void updateAppRules(List<String> blockList, List<String> allowList, List<String> restrictList) {
        applyAppLists(blockList, allowList, restrictList);
    }

    @Override
    public void restrictContainerApplications(List<String> restrictedApps, List<String> previousApps, List<String> restrictList) {
        updateAppRules(restrictedApps, previousApps, restrictList);
    }

    /** Replaces the handler's blacklist; without a platform blacklist only an empty list is accepted. */
    public void updateBlacklist(List<String> appBlackList, boolean blacklistAll) throws ApplicationException {
        setAppBlacklist(appBlackList, blacklistAll);
    }
}
