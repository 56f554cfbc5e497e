/*
 * Launcher section that opens a Protect app in one of three ways fixed when it is built: through
 * GDService for ICC, through the store fallback for GOOGLE_STORE, or through the app details page
 * for BB_APPSTORE. LauncherController chooses the LaunchType from entitlement, installation and
 * store availability.
 */
package com.solmetro.launcher.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;

import app.launcher.sections.BaseSection;

import resourceids.DrawableIds;

import launcherutil.GdLogger;
import launcherutil.PlayStoreOpener;

/**
 * Launcher section for a Protect app.
 */
public class ProtectSection extends BaseSection {

    /**
     * Drawable ids the controller resolves with context.getDrawable for the standard and
     * enterprise entries.
     */
    public static int protectIcon = DrawableIds.protectIcon;
    public static int enterpriseIcon = DrawableIds.enterpriseIcon;

    private final LaunchType launchType;

    public ProtectSection(LaunchType launchType, Drawable icon,
                          String actionText, String fullI18nKey, String action) {
        super(icon, actionText, fullI18nKey, action);
        this.launchType = launchType;
    }

    @Override
    public int getSectionType() {
        return 1;
    }

    @Override
    public void launch(Activity activity) {
        GdLogger.logWarningTagged(ProtectSection.class, "LAUNCHER_LIB", "type: " + String.valueOf(launchType));
        // launchType is final, so an instance always takes the same branch; the controller builds
        // new sections on each action rebuild to reflect changes.
        switch (launchType) {
            case GOOGLE_STORE:
                GdLogger.logDebugTagged(ProtectSection.class, "LAUNCHER_LIB", "Launch Protect App in a playstore");
                PlayStoreOpener.openStoreFallback(activity, this);
                break;
            case BB_APPSTORE:
                GdLogger.logDebugTagged(ProtectSection.class, "LAUNCHER_LIB", "Open Protect App in a bbstore");
                PlayStoreOpener.openAppDetails(activity, getPackageName());
                break;
            case ICC:
                GdLogger.logDebugTagged(ProtectSection.class, "LAUNCHER_LIB", "Launch Protect App through ICC");
                bringProtectToFront();
                break;
        }
    }

    /**
     * Present Protect to user.
     *
     */
    private void bringProtectToFront() {
        try {
            // getAction() holds the package name the controller passed in; a GDServiceException is
            // logged and not rethrown, so launch returns normally.
            GDService.bringToFront(getAction());
        } catch (GDServiceException e) {
            String pkgName = getPackageName();
            GdLogger.logDebugTagged(ProtectSection.class, "LAUNCHER_LIB", "Failed to launch " + pkgName);
        }
    }

    public enum LaunchType {
        ICC,
        GOOGLE_STORE,
        BB_APPSTORE
    }
}
