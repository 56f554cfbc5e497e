package com.solmetro.launcher.storage;

import com.solmetro.launcher.config.LauncherConfig;

/**
 * The launcher's web app values (last request time, web app items as JSON, unseen count, change key
 * and app store type), kept under the web apps keys of launcher_config.json, where the launcher
 * migrations reset them and the launcher controller reads the app store type.
 */
public final class LauncherStorage {

    public static void saveStartupTime(long time) {
        LauncherConfig.saveWebAppsLastReqTime(time);
    }

    public static long getStartupTime() {
        return LauncherConfig.getWebAppsLastReqTime();
    }

    public static void saveItems(String json) {
        LauncherConfig.saveWebAppsJson(json);
    }

    public static String loadItemsJson() {
        return LauncherConfig.getWebAppsJson();
    }

    public static void saveIndex(int index) {
        LauncherConfig.saveWebAppsUnseenCount(index);
    }

    public static void saveString(String value) {
        LauncherConfig.saveWebAppsChangeKey(value);
    }

    public static void savePreference(int value) {
        LauncherConfig.saveAppStoreType(value);
    }

    public static int loadIndex() {
        return LauncherConfig.getWebAppsUnseenCount();
    }

    public static String loadString() {
        return LauncherConfig.getWebAppsChangeKey();
    }

    public static int loadPreference() {
        return LauncherConfig.getAppStoreType();
    }
}
