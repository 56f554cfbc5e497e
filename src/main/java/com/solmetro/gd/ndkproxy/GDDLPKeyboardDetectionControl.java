/*
 * Decides whether the device's default keyboard belongs to a system package, and shows or closes a
 * blocking UI through CoreUI to match. initializeInstance must create the single instance before
 * getInstance is used. checkSystemKeyboard drives the work: when the DLP flag from GDDLPControl is
 * on, it calls checkIsSystemKeyboard, which reads the keyboard setting, records it in
 * latestKeyboardName and inspects the owning package's flags. isCurrentKeyboardWasProcessed later
 * compares the live setting against that recorded name.
 */
package com.solmetro.gd.ndkproxy;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gd.ndkproxy.ui.CoreUI;

public class GDDLPKeyboardDetectionControl {
    private static GDDLPKeyboardDetectionControl _instance = null;

    /**
     * Last keyboard setting read by checkIsSystemKeyboard. It is static, so it survives
     * initializeInstance creating a new instance, and it stays unchanged while the DLP flag is
     * off.
     */
    private static String latestKeyboardName;
    private static String packageName;
    /**
     * Keyboards from this package are accepted without any lookup of their system flags.
     */
    private static String gboardPackageName = "com.google.android.inputmethod.latin";
    /**
     * Only read and written through its synchronized getter and setter; checkIsSystemKeyboard
     * consults the DLP flag in GDDLPControl instead.
     */
    private boolean nonSystemKeyboardDetectionEnabled;

    private GDDLPKeyboardDetectionControl() {}

    /**
     * Returns false when the keyboard should be blocked, and any failure to resolve it (unset, no
     * package, unknown package) counts as blocked. When the DLP flag is off it returns true
     * without reading the setting.
     */
    private boolean checkIsSystemKeyboard() {
        boolean bRes = true;

        if (GDDLPControl.getInstance().getPreventAndroid3rdPartyKeyboards().isAndroid3rdPartyKeyboardDetectionEnabled()) {
            latestKeyboardName = getCurrentKeyboardName();
            if (latestKeyboardName != null && !latestKeyboardName.isEmpty()) {
                // The setting is a component name such as "com.example.kbd/.ImeService", so the
                // text before the first slash, "com.example.kbd", is the package.
                packageName = latestKeyboardName.split("/")[0];
                if (packageName != null && !packageName.isEmpty()) {
                    if (!packageName.equals(gboardPackageName)) {
                        try {
                            ApplicationInfo aI = GTBaseContext.getInstance().getApplicationContext().getPackageManager()
                                    .getApplicationInfo(packageName, 0);
                            if (aI != null) {
                                // Either flag marks a system app, so a preinstalled keyboard that
                                // has since been updated still passes; only packages with neither
                                // bit are blocked.
                                if ((aI.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                                    GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: 3rd party keyboard DETECTED: " + packageName + "\n");
                                    bRes = false;
                                }
                            } else {
                                GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: Keyboard not found. Can happen in AfW Managed Profile\n");
                                bRes = false;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: Keyboard not found. Can happen in AfW Managed Profile\n");
                            bRes = false;
                        }
                    } else {
                        GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: Gboard detected\n");
                    }
                } else {
                    GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: No Package Name. Should never happen\n");
                    bRes = false;
                }
            } else {
                GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: Keyboard not set. Should never happen\n");
                bRes = false;
            }
        }
        return bRes;
    }

    /**
     * Reads Settings.Secure.DEFAULT_INPUT_METHOD through the application context; the result is
     * null when the setting is absent.
     */
    synchronized private String getCurrentKeyboardName() {
        return Settings.Secure.getString(
                GTBaseContext.getInstance().getApplicationContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    /**
     * Singleton instance
     *
     * @return GDDLPKeyboardDetectionControl An instance of GDDLPKeyboardDetectionControl
     */
    public static GDDLPKeyboardDetectionControl getInstance() {
        // There is no lazy creation, so callers must run initializeInstance first.
        if (_instance == null) {
            throw new RuntimeException("GDDLPKeyboardDetectionControl not initialized");
        }
        return _instance;
    }

    /**
     * Initialize the instance
     */
    public static void initializeInstance() {
        GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: initializeInstance\n");

        // Each call replaces any earlier instance, which resets nonSystemKeyboardDetectionEnabled
        // to false.
        _instance = new GDDLPKeyboardDetectionControl();
    }

    /**
     * Check the currently set system keyboard
     */
    public void checkSystemKeyboard() {
        // With the flag off, the keyboard is not evaluated and any block UI is closed.
        if (GDDLPControl.getInstance().getPreventAndroid3rdPartyKeyboards().isAndroid3rdPartyKeyboardDetectionEnabled()) {
            if (!checkIsSystemKeyboard()) {
                // Returning here skips the close call, so the block UI stays up.
                CoreUI.request3rdPartyKeyboardBlockUI();
                return;
            }
        } else {
            GDLog.DBGPRINTF(16, "GDDLPKeyboardDetectionControl: DLP flag is off, keyboard was not evaluated\n");
        }

        CoreUI.close3rdPartyKeyboardBlockUI();
    }

    /**
     * Getter for nonSystemKeyboardDetectionEnabled
     *
     * @return boolean nonSystemKeyboardDetectionEnabled
     */
    synchronized public boolean isAndroid3rdPartyKeyboardDetectionEnabled() {
        return nonSystemKeyboardDetectionEnabled;
    }

    /**
     * Is current keyboard was processed?
     *
     * @return boolean True, if the current keyboard is the one last evaluated
     */
    synchronized public boolean isCurrentKeyboardWasProcessed() {
        // True when the live setting equals the one checkIsSystemKeyboard last recorded;
        // GDKeyboardMonitor uses this to skip repeat evaluations.
        return getCurrentKeyboardName().equals(latestKeyboardName);
    }

    /**
     * Setter for nonSystemKeyboardDetectionEnabled
     *
     * @param nonSystemKeyboardDetectionEnabled
     *            boolean
     */
    synchronized public void setNonSystemKeyboardDetectionStatus(boolean nonSystemKeyboardDetectionEnabled) {
        this.nonSystemKeyboardDetectionEnabled = nonSystemKeyboardDetectionEnabled;
    }
}
