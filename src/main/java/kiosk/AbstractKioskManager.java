/*
 * Drives a device's kiosk mode through the kiosk and application policy wrappers. It allows or
 * blocks hardware keys, adds or removes kiosk home shortcuts, and switches two auxiliary system
 * packages and the app installation mode. Callers can also block until the mode changes.
 * Subclasses build the kiosk settings and call these protected steps; awaitEnabled and
 * awaitDisabled wait on static monitors that signalEnabled and signalDisabled notify. updatePolicy
 * relies on subclass overrides of getLauncherActivityClass and isShortcutPackage for phone
 * entries.
 */
package kiosk;

import util.PlatformCompat;
import app.config.PolicySettings;
import app.config.PolicyStateHolder;
import app.device2.GeneralException;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KioskModeWrapper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.knox.event.KioskModeStatusReceiver;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

public abstract class AbstractKioskManager implements PolicyStateHolder,KioskSignals {

    /**
     * Static, so every manager instance shares these monitors: a signal sent through any instance
     * can wake a waiter in any other.
     */
    private static final Object enableLock = new Object();
    private static final Object disableLock = new Object();
    private static final Object shortcutLock = new Object();

    private final ReportLogger logger = ReportLogger.getInstance();


    /**
     * Stays null until a subclass creates and registers it just before its first mode change;
     * after that it is reused.
     */
    protected KioskModeStatusReceiver statusReceiver = null;

    protected Context context;
    protected ApplicationManager appManager;
    
    KioskModeWrapper kioskWrapper;
    
    /**
     * Package whose launcher activity the phone shortcut intents target; subclasses may replace
     * this default.
     */
    String homePackage;
    
    public AbstractKioskManager(Context context,ApplicationManager appManager){
        this.context = context;
        this.appManager = appManager;

        DeviceManagerWrapper adminWrapper = new DeviceManagerWrapper(context);
        kioskWrapper = new KioskModeWrapper(adminWrapper.getKioskMode());
        homePackage = "com.android.contacts";
    }
    
    
    /**
     * Uses the ApplicationInfoFlags overload on Android 13 (TIRAMISU) and later and the compat
     * helper before that. A missing package is logged and yields null, which then becomes the
     * shortcut name.
     */
    private String getPhoneAppLabel() {
        PackageManager pm = context.getPackageManager();
        String dialerAppLabel;
        try {
            ApplicationInfo ai;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ai = pm.getApplicationInfo("com.android.phone", PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                ai = PlatformCompat.getApplicationInfo(pm,"com.android.phone", PackageManager.GET_META_DATA);
            }
            dialerAppLabel = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.logException(e);
            dialerAppLabel = null;
        }
        return dialerAppLabel;
    }

    /**
     * Only a BitmapDrawable icon yields a bitmap; any other drawable type, or a missing package
     * (logged), returns null.
     */
    private Bitmap getPhoneAppIcon() {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon("com.android.phone");
        } catch (PackageManager.NameNotFoundException e) {
            logger.logException(e);
        }
        if (icon instanceof BitmapDrawable)
            return ((BitmapDrawable) icon).getBitmap();
        else
            return null;

    }
    /**
     * Lists keys whose value equals searchValue, skipping any that mergedKeys already maps to that
     * same value; a null mergedKeys skips nothing. Example: keys {3=true, 4=false, 5=true},
     * mergedKeys {3=true}, searchValue true gives [5].
     */
    private List<Integer> collectMatchingKeys(
            Map<Integer, Boolean> keys, Map<Integer, Boolean> mergedKeys, final boolean searchValue) {
        List<Integer> foundKeys = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : keys.entrySet()) {
            if (((mergedKeys == null || mergedKeys.get(entry.getKey()) == null || mergedKeys.get(entry.getKey()) != entry.getValue())) &&
                    (entry.getValue() == searchValue)) {
                foundKeys.add(entry.getKey());
            }
        }
        return foundKeys;
    }

    /**
     * Case-insensitive match against each payload's appName; a null list or null payloads count as
     * no match.
     */
    private boolean containsPackage(String app, List<ApplicationManager.AppPayloadInfo> payloads) {
        if (payloads != null) {
            for (ApplicationManager.AppPayloadInfo payload : payloads) {
                if (payload != null && payload.appName.equalsIgnoreCase(app)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When disabling, only packages reported enabled are switched; enabling is attempted for both.
     * Failures are logged, not thrown.
     */
    public void setAuxiliaryServices(boolean enable){
        final ApplicationPolicy appPolicy = new DeviceManagerWrapper(context).getApplicationPolicy();
        final ApplicationPolicyWrapper helper = new ApplicationPolicyWrapper(appPolicy);
        // When enable is true the || short-circuits, so the state lookup only runs when disabling.
        boolean hasStripe = enable || helper.getApplicationStateEnabled("com.samsung.android.service.peoplestripe");
        boolean hasBar = enable || helper.getApplicationStateEnabled("com.samsung.android.app.cocktailbarservice");
        if (hasStripe) {
            if (enable) {
                if (!helper.setEnableApplication("com.samsung.android.service.peoplestripe")) {
                    logger.log(ReportLogger.warningLevel, getClass(),
                            "Unable to enable com.samsung.android.service.peoplestripe");
                }
            } else if (!helper.setDisableApplication("com.samsung.android.service.peoplestripe")) {
                logger.log(ReportLogger.warningLevel, getClass(),
                        "Unable to disable com.samsung.android.service.peoplestripe");
            }
        }
        if (hasBar) {
            if (enable) {
                if (!helper.setEnableApplication("com.samsung.android.app.cocktailbarservice")) {
                    logger.log(ReportLogger.warningLevel, getClass(),
                            "Unable to enable com.samsung.android.app.cocktailbarservice");
                }
            } else if (!helper.setDisableApplication("com.samsung.android.app.cocktailbarservice")) {
                logger.log(ReportLogger.warningLevel, getClass(),
                        "Unable to disable com.samsung.android.app.cocktailbarservice");
            }
        }
    }
    @Override
    public boolean isSupported() {
        return true;
    }



    @Override
    public void signalDisabled() {

        // notify wakes one thread waiting in awaitDisabled; with none waiting the signal is
        // dropped, which awaitDisabled covers by checking isActive before it waits.
        synchronized(disableLock) {
            disableLock.notify();
        }

    }

    @Override
    public boolean isActive() {
        return kioskWrapper.isKioskModeEnabled();
    }

    public String getLauncherActivityClass(){
        throw new NullPointerException();
    }


    /**
     * Allows every hardware key the wrapper reports as blocked, and returns true when the wrapper
     * returns a non-null list.
     */
    boolean hasHomeShortcuts() {
        List<Integer> allowedKeys = kioskWrapper.getAllBlockedHardwareKeys2();
        List<Integer> autoAddedKeys = kioskWrapper.allowHardwareKeys(allowedKeys, true);

        if (autoAddedKeys != null) {
            return true;
        }

        return false;
    }

    @Override
    public void updatePolicy(final PolicySettings policy ) {
        // Packages in whitelistedPackages lose their kiosk home shortcut, and packages in
        // blacklistedPackages gain one.
        final List<String> itemsToDelete = policy.whitelistedPackages;
        final List<String> itemsToAdd = policy.blacklistedPackages;
        boolean success = true;
        DeviceManagerWrapper adminWrapper = new DeviceManagerWrapper(context);

        final ApplicationPolicyWrapper helper = new ApplicationPolicyWrapper(adminWrapper.getApplicationPolicy());

        // Holding this lock keeps whole shortcut updates, including the pauses below, from
        // interleaving across all instances.
        synchronized (shortcutLock) {
            for (String entry : itemsToDelete) {
                logger.log(ReportLogger.infoLevel, getClass(),"Deleting homeShortcut: " + entry);
                // Phone entries are removed with a launcher broadcast whose intent and label match
                // the ones the install broadcast below uses. Other entries go through the
                // application policy for the kiosk package.
                if (isShortcutPackage(entry)) {
                    Intent deleteIntent = new Intent();
                    deleteIntent.setPackage(homePackage);
                    deleteIntent.setClassName(homePackage, getLauncherActivityClass());
                    deleteIntent.setAction(Intent.ACTION_MAIN);

                    Intent removeIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, deleteIntent);
                    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPhoneAppLabel());
                    context.getApplicationContext().sendBroadcast(removeIntent);
                } else {
                    helper.deleteHomeShortcut(entry, "com.sec.android.kiosk");
                }
            }
            boolean isSet = false;
            // Only packages present in this payload list get shortcuts added; deletions have no
            // such check.
            List<ApplicationManager.AppPayloadInfo> installedApps = appManager.collectPayloads(
                    ApplicationManager.CollectMode.COLLECT_ALL,
                    null,
                    new ArrayList<>());
            for (String entry : itemsToAdd) {
                if (entry != null && containsPackage(entry,installedApps)) {
                    logger.log(ReportLogger.infoLevel, getClass(),"Adding homeShortcut: " + entry);
                    boolean isPhone = isShortcutPackage(entry);
                    // isSet limits the phone shortcut to one broadcast per call, even when both
                    // contacts packages are listed; a later phone entry is passed over without
                    // counting as a failure.
                    if (isPhone && !isSet) {
                        Intent shortcutIntent = new Intent();
                        shortcutIntent.setPackage(homePackage);
                        shortcutIntent.setClassName(homePackage, getLauncherActivityClass());
                        shortcutIntent.setAction(Intent.ACTION_MAIN);

                        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPhoneAppLabel());
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getPhoneAppIcon());
                        context.getApplicationContext().sendBroadcast(intent);
                        isSet = true;
                    } else if (!isPhone) {
                        boolean itemSuccess = helper.addHomeShortcut(entry, "com.sec.android.kiosk");
                        // Only failures of the policy call clear success; the broadcasts are not
                        // checked.
                        success &= itemSuccess;
                        if (!itemSuccess) {
                            logger.log(ReportLogger.warningLevel, getClass(),"Failed to update the home shortcut. " + entry);
                        }
                    }
                    // Pauses 1750 ms after every added entry while still holding shortcutLock, so
                    // four entries keep the lock for at least 7 s. An interrupt is logged and the
                    // loop goes on.
                    try {
                        Thread.sleep(1750);
                    } catch (InterruptedException e) {
                        logger.logException(e);
                    }
                }
            }
        }
        // Thrown only after every entry has been processed, so the shortcuts that did succeed stay
        // in place.
        if (!success) {
            throw new GeneralException("Failed to update home shortcuts for kiosk mode");
        }
    }

    /**
     * Waits at most 60 s, and only if kiosk mode is not already on. It returns after one notify,
     * the timeout, or a logged interrupt without rechecking isActive, so a return does not prove
     * the mode changed.
     */
    void awaitEnabled() {
        synchronized(enableLock) {
            if(!isActive())
            {
                try {
                    enableLock.wait(60 * 1000);
                } catch (InterruptedException e) {
                    logger.logException(e);
                }
            }
        }
    }

    void awaitDisabled() {
        synchronized(disableLock) {
            if(isActive())
            {
                try {
                    disableLock.wait(60 * 1000);
                } catch (InterruptedException e) {
                    logger.logException(e);
                }
            }
        }
    }

    @Override
    public void signalEnabled() {
        synchronized(enableLock) {
            enableLock.notify();
        }
    }

    /**
     * Mode 0 goes with registering the kiosk package and mode 1 with blocking it. A failed mode
     * change is logged, not thrown.
     */
    void setAppInstallMode(final boolean enable) {
        final ApplicationPolicy appPolicy = new DeviceManagerWrapper(context).getApplicationPolicy();
        final ApplicationPolicyWrapper helper = new ApplicationPolicyWrapper(appPolicy);

        // installation mode is 0 while kiosk mode is being enabled, 1 otherwise
        int mode = 1;
        if (!enable) {
            mode = 0;
            helper.registerPackage("com.sec.android.kiosk");
        } else {
            helper.blockPackage("com.sec.android.kiosk");
        }

        if (!helper.setApplicationInstallationMode(mode)) {
            logger.log(ReportLogger.warningLevel, getClass(),"Failed to set the application installation mode to allow");
        }
    }

    /**
     * Allows keys mapped to true and blocks keys mapped to false, skipping any that mergedKeys
     * already holds with the same value. An empty list skips the wrapper call and still counts as
     * success; a null result from either call makes the return false.
     */
    public boolean applyHardwareKeys(Map<Integer, Boolean> keys,
                               Map<Integer, Boolean> mergedKeys) {
        boolean success = true;

        List<Integer> allowedKeys = new ArrayList<>();
        List<Integer> keyList = collectMatchingKeys(keys, mergedKeys, true);
        if(!keyList.isEmpty()) {
            allowedKeys = kioskWrapper.allowHardwareKeys(keyList, true);
        }

        List<Integer> blockedKeys = new ArrayList<>();
        List<Integer> blockList = collectMatchingKeys(keys, mergedKeys, false);
        if(!blockList.isEmpty()) {
            blockedKeys = kioskWrapper.allowHardwareKeys(blockList, false);
        }

        if((allowedKeys == null) || (blockedKeys == null)) {
            success = false;
        }
        return success;
    }
    
    protected boolean isShortcutPackage(String entry) {
        throw new NullPointerException();
    }
}
