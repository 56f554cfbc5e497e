package com.samsung.android.knox.custom;

// Stand-in for the Samsung Knox SDK's CustomDeviceManager on a device that has no Knox: one manager per process,
// handing out the same in-memory SystemManager every time.
public class CustomDeviceManager {

    private static final CustomDeviceManager instance = new CustomDeviceManager();

    private final SystemManager systemManager = new SystemManager();

    public static CustomDeviceManager getInstance() {
        return instance;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
