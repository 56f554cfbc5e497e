package com.garrobex.ema.service.core.bdmicommand.config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;

import launcherutil.BitmapUtils;

/**
 * An application of the catalog as the screens show it, read from its stored profile. The icon is the profile's
 * Base64 image, decoded with the screen's resources.
 */
public class AppInfo {

    /**
     * Disposition of a catalog application, as the server names it.
     */
    public enum AppType {
        MANDATORY,
        OPTIONAL;

        public boolean isAppType(String disposition) {
            return name().equalsIgnoreCase(disposition);
        }
    }

    private final Resources resources;
    private final ApplicationProfile profile;

    public AppInfo(Resources resources, ApplicationProfile profile) {
        this.resources = resources;
        this.profile = profile;
    }

    /**
     * The package name, which the catalog keys its profiles by (the profile's applicationId entry is never stored).
     */
    public String getId() {
        return profile.getProfileName();
    }

    public String getName() {
        return profile.getName();
    }

    public String getVendorName() {
        return profile.getVendorName();
    }

    public String getDescription() {
        return profile.getDescription();
    }

    public String getVersion() {
        return profile.getVersion();
    }

    public String getUri() {
        return profile.getUri();
    }

    public String getBaseUrl() {
        return profile.getBaseUrl();
    }

    public String getServerHostedApkFilePath() {
        return profile.getServerHostedApkFilePath();
    }

    /**
     * True when the server hosts the application's APK.
     */
    public boolean isAppHosted() {
        return !TextUtils.isEmpty(profile.getServerHostedApkFilePath());
    }

    public ApplicationInstallStatus getStatus() {
        return profile.getStatus();
    }

    public ApplicationPendingAction getPendingAction() {
        return profile.getPendingAction();
    }

    public boolean getInstallRequiresUserInteraction() {
        return profile.getInstallRequiresUserInteraction();
    }

    public boolean isMandatory() {
        return AppType.MANDATORY.isAppType(profile.getDisposition());
    }

    public boolean isPersonalSide() {
        return profile.isPersonalSide();
    }

    /**
     * The profile's icon, or null when it has none or it is not a decodable image.
     */
    public Drawable getIcon() {
        String icon = profile.getIcon();
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.decodeBase64Bitmap(icon);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }
}
