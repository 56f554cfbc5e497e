/*
 * Samsung kiosk manager. reset re-allows blocked keys, disables kiosk with permissive settings,
 * waits, then restores install mode and auxiliary services. applyPolicy maps policy flags onto a
 * KioskSetting, enables kiosk, waits, then locks install mode, disables auxiliary services and
 * updates shortcuts. Each path registers the status receiver, with this object as listener, before
 * asking for the mode change.
 */
package kiosk;

import android.content.Context;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.knox.event.KioskModeStatusReceiver;
import com.samsung.android.knox.kiosk.KioskSetting;

import app.config.PolicySettings;
import logging.ReportLogger;

public class SamsungKioskManager extends AbstractKioskManager{

    private final ReportLogger kioskLogger = ReportLogger.getInstance();
    
    public SamsungKioskManager(Context context,ApplicationManager appManager){
        super(context,appManager);
        // Replaces the base default, so shortcut intents and isShortcutPackage use the Samsung
        // contacts package.
        homePackage = "com.samsung.android.contacts";
    }

    @Override
    public String getLauncherActivityClass(){
        return "com.android.dialer.DialtactsActivity";
    }

    @Override
    public void reset() {

        // The result is ignored; the call is made only to allow every key the wrapper reports as
        // blocked.
        hasHomeShortcuts();

        KioskSetting settings = new KioskSetting();
        settings.airCommand = true;
        settings.airView = true;
        settings.homeKey = true;
        settings.multiWindow = true;
        settings.smartClip = true;
        settings.taskManager = true;

        settings.clearAllNotifications = false;

        settings.navigationBar = true;
        settings.statusBar = true;
        settings.systemBar = false;
        settings.wipeRecentTasks = false;

        settings.settingsChanges = true;
        settings.statusBarExpansion = true;

        if(statusReceiver == null) {
            statusReceiver = new KioskModeStatusReceiver(context);
            statusReceiver.register();
            statusReceiver.setListener(this);
        }

        kioskWrapper.disableKioskMode(settings);
        awaitDisabled();
        kioskLogger.log(ReportLogger.infoLevel,
                SamsungKioskManager.class,"KioskMode successfully disabled.");

        setAppInstallMode(true);
        setAuxiliaryServices(true);
    }
    
    @Override
    protected boolean isShortcutPackage(String entry){
        return entry.equalsIgnoreCase(homePackage) ||
                entry.equalsIgnoreCase("com.android.contacts");
    }
    
    @Override
    public void applyPolicy(PolicySettings policy) {

        // appOpsGrants serves as mergedKeys, so keys it already maps the same way are skipped; the
        // result is ignored.
        applyHardwareKeys(policy.permissionGrants, policy.appOpsGrants);

        KioskSetting settings = new KioskSetting();
        settings.airCommand = policy.hotspotEnabled;
        settings.airView = policy.vpnEnabled;
        settings.hardwareKey = null;
        settings.multiWindow = policy.screenLockRequired;
        settings.smartClip = policy.developerOptionsEnabled;
        settings.taskManager = policy.encryptionRequired;

        // Both flags can only be true while kiosk mode is not yet active; if it is already on,
        // they are false whatever the policy says.
        settings.clearAllNotifications = !isActive() && policy.unknownSourcesEnabled;


        // Inverted mapping: bluetoothEnabled true gives navigationBar false.
        settings.navigationBar = !policy.bluetoothEnabled;
        settings.statusBar = !policy.wifiEnabled;
        settings.systemBar = !policy.usbEnabled;
        settings.wipeRecentTasks = !isActive() && policy.nfcEnabled;

        settings.settingsChanges = policy.locationEnabled;
        settings.statusBarExpansion = policy.dataRoamingEnabled;
        if(statusReceiver == null) {
            statusReceiver = new KioskModeStatusReceiver(context);
            statusReceiver.register();
            statusReceiver.setListener(this);
        }

        kioskWrapper.enableKioskMode(settings);
        awaitEnabled();
        kioskLogger.log(ReportLogger.infoLevel,
                SamsungKioskManager.class,"KioskMode successfully enabled.");
        setAppInstallMode(false);
        setAuxiliaryServices(false);
        // Runs last, so a GeneralException from it surfaces after kiosk mode is already enabled.
        updatePolicy(policy);
    }
}
