package com.samsung.android.knox.lockscreen;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's LockscreenOverlay on a device that has no Knox: policies are recorded in memory and read back.
public class LockscreenOverlay {

    private final Map<String, Object> values = new HashMap<>();

    public boolean changeLockScreenString(String string) {
        values.put("CurrentLockScreenString", string);
        return true;
    }

    public String getCurrentLockScreenString() {
        return (String) values.getOrDefault("CurrentLockScreenString", null);
    }

    public void resetWallpaper() {
        values.remove("Wallpaper");
    }

    public int setWallpaper(String string) {
        values.put("Wallpaper", string);
        return 0;
    }
}
