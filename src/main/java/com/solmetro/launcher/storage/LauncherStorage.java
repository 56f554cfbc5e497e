package com.solmetro.launcher.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.solmetro.launcher.LauncherConfig;

/**
 * The launcher's small persistent values (startup time, web app items as JSON, stored index, string and
 * preference), kept in the launcher's shared preferences.
 */
public final class LauncherStorage {

    private static final String PREFERENCES = "launcher_storage";
    private static final String STARTUP_TIME = "startup_time";
    private static final String ITEMS = "items";
    private static final String INDEX = "index";
    private static final String STRING = "string";
    private static final String PREFERENCE = "preference";

    private LauncherStorage() {
    }

    private static SharedPreferences preferences() {
        return LauncherConfig.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveStartupTime(long time) {
        preferences().edit().putLong(STARTUP_TIME, time).apply();
    }

    public static long getStartupTime() {
        return preferences().getLong(STARTUP_TIME, 0);
    }

    public static void saveItems(String json) {
        preferences().edit().putString(ITEMS, json).apply();
    }

    public static String loadItemsJson() {
        return preferences().getString(ITEMS, null);
    }

    public static void saveIndex(int index) {
        preferences().edit().putInt(INDEX, index).apply();
    }

    public static void saveString(String value) {
        preferences().edit().putString(STRING, value).apply();
    }

    public static void savePreference(int value) {
        preferences().edit().putInt(PREFERENCE, value).apply();
    }

    public static int loadIndex() {
        return preferences().getInt(INDEX, 0);
    }

    public static String loadString() {
        return preferences().getString(STRING, null);
    }

    public static int loadPreference() {
        return preferences().getInt(PREFERENCE, 0);
    }
}
