package com.samsung.android.knox.kiosk;

import java.util.List;

// Stand-in for the Samsung Knox SDK's KioskSetting on a device that has no Knox: which device features stay
// available while kiosk mode is on.
public class KioskSetting {
    public boolean airCommand;
    public boolean airView;
    public boolean clearAllNotifications;
    public List<Integer> hardwareKey;
    public boolean homeKey;
    public boolean multiWindow;
    public boolean navigationBar;
    public boolean settingsChanges;
    public boolean smartClip;
    public boolean statusBar;
    public boolean statusBarExpansion;
    public boolean systemBar;
    public boolean taskManager;
    public boolean wipeRecentTasks;
}
