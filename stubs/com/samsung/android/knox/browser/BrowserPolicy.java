package com.samsung.android.knox.browser;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's BrowserPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class BrowserPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean clearHttpProxy() {
        values.remove("HttpProxy");
        return true;
    }

    public boolean getAutoFillSetting() {
        return (Boolean) values.getOrDefault("AutoFill", true);
    }

    public boolean getCookiesSetting() {
        return (Boolean) values.getOrDefault("Cookies", true);
    }

    public boolean getJavaScriptSetting() {
        return (Boolean) values.getOrDefault("JavaScript", true);
    }

    public boolean getPopupsSetting() {
        return (Boolean) values.getOrDefault("Popups", true);
    }

    public boolean setAutoFillSetting(boolean enabled) {
        values.put("AutoFill", enabled);
        return true;
    }

    public boolean setCookiesSetting(boolean enabled) {
        values.put("Cookies", enabled);
        return true;
    }

    public boolean setHttpProxy(String string) {
        values.put("HttpProxy", string);
        return true;
    }

    public boolean setJavaScriptSetting(boolean enabled) {
        values.put("JavaScript", enabled);
        return true;
    }

    public boolean setPopupsSetting(boolean enabled) {
        values.put("Popups", enabled);
        return true;
    }
}
