/*
 * Keeps one process-wide holder of push-notification display settings (title, description, icon,
 * package name) that callers write and read through plain setters and getters.
 */
package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Holds the settings used to display push notifications.
 */
public class SmartCredentialNotificationManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares these same settings.
     */
    private static final SmartCredentialNotificationManager instance = new SmartCredentialNotificationManager();

    private SmartCredentialNotificationManager() {
    }

    public static SmartCredentialNotificationManager getInstance() {
        return instance;
    }

    private String notificationTitle;
    private String notificationDescription;
    /**
     * Stays 0 until setNotificationIcon is called; the String fields stay null until set.
     */
    private int notificationIcon;
    private String packageName;

    public String getNotificationDescription() {
        return notificationDescription;
    }


    public int getNotificationIcon() {
        return notificationIcon;
    }


    public String getNotificationTitle() {
        return notificationTitle;
    }


    public String getPackageName() {
        return packageName;
    }


    /**
     * Setters store the value as given, with no checks, overwriting the shared value for all
     * callers.
     */
    public void setNotificationDescription(String notificationDescription) {
        this.notificationDescription = notificationDescription;
    }


    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }


    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
