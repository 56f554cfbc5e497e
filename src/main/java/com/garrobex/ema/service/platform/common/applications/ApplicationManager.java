package com.garrobex.ema.service.platform.common.applications;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

import appmanager.ApplicationEntry;
import appmanager.ApplicationException;

/**
 * App management operations that a platform implementation must provide.
 */
public interface ApplicationManager {
    enum CollectMode {
        DO_NOT_COLLECT, COLLECT_ALL, COLLECT_MANAGED_ONLY
    }

    String getAppVersion(String packageName);

    Bitmap getAppIcon(String packageName) throws android.content.pm.PackageManager.NameNotFoundException;

    String getAppLabel(String packageName) throws android.content.pm.PackageManager.NameNotFoundException;

    ApplicationManager.AppPayloadInfo getAppInfo(String packageName, boolean require);

    ApplicationManager.AppPayloadInfo getPayloadInfo();

    boolean isAppAllowed(String packageName, boolean isFirstCall);

    void installApp(String filePath);

    void uninstallApp(String packageName);

    boolean isAppInstalled(String packageName);

    void clearAppData(String packageName);

    void clearCache(String packageName);

    void removeApp(String packageName);

    /**
     * Does nothing by default. Implementations override it to react to the disabled package list.
     */
    default void onAppListChanged(final List<String> disabledPackagesList) {
    }

    void reportAppInfo(final String appName, final Map<String, String> reportedAppInfo, final int collectReportedAppVersion);

    void applyPolicy(ApplicationEntry policy) throws ApplicationException;

    void enableApp(String packageName);

    List<AppPayloadInfo> collectPayloads(CollectMode collectPayloadPolicy, Boolean isProxyEnabled, List<String> proxyPackages);

    void setAppsAllowed(List<String> packageName, boolean allow);

    void setAppState(String packageName, boolean allow, boolean enable);

    List<String> getManagedAppIds();

    List<String> getAppIds();

    boolean isBlockingEnabled();

    void sendAppCommand(String appId, Bundle result);

    void updateAppLists(List<String> appIds, final List<String> ids) throws ApplicationException;

    void disableApp(String packageName) throws ApplicationException;

    /**
     * Applies an allow list and a restrict list. Only the container managers keep such lists; the
     * others have nothing to apply.
     */
    default void applyAppLists(List<String> whitelistedApps, List<String> restrictedApps,
            List<String> defaultRestrictedList) {
    }

    void setAppHidden(String packageName, boolean hidden, boolean hideSystemApps);

    /** Managers that cannot hide apps never report one hidden. */
    default boolean isAppHidden(String packageName) {
        return false;
    }

    /**
     * Hides the listed apps and unhides those only on the previous list. Managers that cannot hide
     * apps have nothing to change.
     */
    default void hideApps(List<String> appsToHide, List<String> previousApps, boolean hideSystemApps) {
    }

    /** Unhides the listed apps. Managers that cannot hide apps have nothing to change. */
    default void unhideApps(List<String> appsToShow, boolean hideSystemApps) {
    }

    /** Without a separate personal side, an app is present on either side where it is installed. */
    default boolean isAppPresent(String appName, boolean personalSide) {
        return isAppInstalled(appName);
    }

    /**
     * Whether the platform installs the app itself, without the user. Managers that cannot install
     * silently answer false.
     */
    default boolean isInstallBlocked(ApplicationEntry app) {
        return false;
    }

    /** Removes the app; managers without a richer removal uninstall it by package name. */
    default void uninstallApp(ApplicationEntry app, boolean silent) throws ApplicationException {
        uninstallApp(app.getApplicationId());
    }

    /** Lets the user uninstall the app again. Managers that never block uninstalls have nothing to release. */
    default void unblockUninstall(String packageName) {
    }

    /**
     * Makes an app that is already on the device available to this user. Managers that cannot
     * answer false.
     */
    default boolean installExistingApp(String packageName) {
        return false;
    }

    /** Turns the app on or off on the personal side, without killing it. */
    void setAppPersonalEnabled(String packageName, boolean enabled);

    /**
     * Blocks the restricted apps and releases those only on the previous list. Managers that
     * cannot restrict apps accept only an empty list.
     */
    default void restrictApplications(List<String> restrictedApps, List<String> previousApps, boolean hideSystemApps) throws ApplicationException {
        if (!restrictedApps.isEmpty()) {
            throw new ApplicationException("Application restriction is not supported", new String[0]);
        }
    }

    /** Container form of restrictApplications; the apps on allowedApps stay usable. */
    default void restrictContainerApplications(List<String> restrictedApps, List<String> previousApps, List<String> allowedApps) throws ApplicationException {
        restrictApplications(restrictedApps, previousApps, false);
    }

    /**
     * Suspends the apps on the first list and lifts the suspension of those on the second. Managers
     * that cannot suspend apps accept only an empty list.
     */
    default void suspendApps(List<String> suspendedApps, List<String> disabledApps, List<String> hiddenApps) throws ApplicationException {
        restrictApplications(suspendedApps, disabledApps, false);
    }

    /** Applies the restricted apps to the personal side, or lifts them when enforce is false. */
    default void restrictPersonalApplications(List<String> restrictedApps, boolean enforce) throws ApplicationException {
        if (enforce) {
            restrictApplications(restrictedApps, java.util.Collections.emptyList(), false);
        }
    }

    /**
     * Parcelable description of one app payload. The constructor and writeToParcel must keep the
     * same field order.
     */
    class AppPayloadInfo implements Parcelable {
        public final String label;
        public final String appName;
        public final String versionName;
        public final String checksum;
        public final long size;
        /**
         * The only mutable field. It is parceled by ordinal, so it must not be null when written.
         */
        public AppOwnership ownership;


        protected AppPayloadInfo(Parcel in) {
            label = in.readString();
            appName = in.readString();
            versionName = in.readString();
            checksum = in.readString();
            size = in.readLong();
            // Looks up the enum by ordinal. An index outside AppOwnership.values() throws
            // ArrayIndexOutOfBoundsException.
            ownership = AppOwnership.values()[in.readInt()];
        }

        public AppPayloadInfo(final String label, final String appName, final String versionName, final String checksum, long size, AppOwnership owner) {
            this.label = label;
            this.appName = appName;
            this.versionName = versionName;
            this.checksum = checksum;
            this.size = size;
            this.ownership = owner;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(appName);
            dest.writeString(versionName);
            dest.writeString(checksum);
            dest.writeLong(size);
            // A null ownership throws NullPointerException here.
            dest.writeInt(ownership.ordinal());
        }

        public static final Creator<AppPayloadInfo> CREATOR = new Creator<AppPayloadInfo>() {
            @Override
            public AppPayloadInfo createFromParcel(Parcel in) {
                return new AppPayloadInfo(in);
            }

            @Override
            public AppPayloadInfo[] newArray(int size) {
                return new AppPayloadInfo[size];
            }
        };

        /**
         * Parcels store these by position. Reordering or inserting constants changes the meaning
         * of values already parceled.
         */
        public enum AppOwnership {
            ENTERPRISE,
            PERSONAL,
            ENTERPRISE_AND_PERSONAL
        }
    }
}
