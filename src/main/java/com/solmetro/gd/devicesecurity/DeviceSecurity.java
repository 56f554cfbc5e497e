/*
 * Reports the device's security state from Android system services, each reaching the application
 * context through GTBaseContext.getInstance(). Static queries give passcode strength (from the PC
 * feature, profile-owner presence, uptime and DevicePolicyManager complexity), encryption status
 * as a boolean, developer-settings state and the data directory path. The lazily created singleton
 * from getInstance() offers verifyApps, which builds an APK verifier by reflection, runs it
 * through AppVerifyTask on a one-thread executor and waits for the result. The static methods need
 * no instance.
 */
package com.solmetro.gd.devicesecurity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.garrobex.dynamics.ndkproxy.utils.HWASettings;
import com.garrobex.dynamics.ndkproxy.utils.UserPreferences;
import com.solmetro.gd.appverification.ApkVerifier;
import com.solmetro.gd.appverification.DeviceSecurityResult;
import com.solmetro.gd.appverification.VerifierConfig;
import com.solmetro.gd.appverification.VerifierFactory;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.context.GTBaseContext;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DeviceSecurity extends UserPreferences {

    /**
     * TAG used for logging
     */
    private static final String TAG = "devicesecurity.DeviceSecurity";

    /**
     * Single instance of the class
     */
    private static volatile DeviceSecurity _instance;


    /**
     * Private so instances come only from getInstance(); any Throwable from the two setup calls is
     * caught and logged at level 12 with the top stack frame's method name, so a failing call does
     * not stop the singleton from being created.
     */
    private DeviceSecurity() {
        try {
            HWASettings.NI();
            nI();
        } catch (Throwable e) {
            GDLog.DBGPRINTF(12, TAG + e.getStackTrace()[0].getMethodName() + " error:" + e);
        }
    } // DeviceSecurity

    /**
     * Check the strength of the passcode.
     *
     * @return 0 for no passcode, 2, 3 or 4 for low, medium or high complexity, and 1 otherwise.
     */
    @SuppressLint("MissingPermission")
    public static int getPasscodeStrength() {
        // A PC-class device returns 1 before any policy check, the same value used for an
        // undetermined strength.
        PackageManager packageManager = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PC))
            return 1;

        // Without a profile-owner admin, complexity is never queried: only the keyguard state is
        // read, giving 0 for an unsecured device and 2 for any secure one, whatever the lock type.
        if (!isProfileOwnerActive()) {
            final KeyguardManager keyguardManager = GTBaseContext.getInstance().getApplicationContext().getSystemService(KeyguardManager.class);
            return (!keyguardManager.isDeviceSecure()) ? 0 : 2;
        }

        // Don't check passcode complexity within the first 10 minutes after boot
        if (SystemClock.elapsedRealtime() < 10 * 60 * 1000)
            return 1;

        // Reached only with a profile owner and at least 600000 ms of uptime; an elapsedRealtime
        // of 300000 ms already returned 1 above. Any complexity value outside the four known
        // levels gives 1.
        DevicePolicyManager devPolMan = (DevicePolicyManager) GTBaseContext.getInstance().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        int passwordComplexity = devPolMan.getPasswordComplexity();
        switch (passwordComplexity) {
            case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH: {
                return 4;
            }
            case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM: {
                return 3;

            }
            case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW: {
                return 2;
            }
            case DevicePolicyManager.PASSWORD_COMPLEXITY_NONE: {
                return 0;
            }
            default: {
                return 1;
            }
        }
    }


    /**
     * Returns true as soon as one active admin's package is a profile owner; a null or empty admin
     * list gives false.
     */
    private static boolean isProfileOwnerActive() {
        DevicePolicyManager dpm = GTBaseContext.getInstance().getApplicationContext().getSystemService(DevicePolicyManager.class);
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (dpm.isProfileOwnerApp(admin.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the path for the installed app's data directory on the device.
     *
     * @return absolute app data dir path
     */
    public static String getDataDir() {
        return GTBaseContext.getInstance().getApplicationContext().getApplicationInfo().dataDir;
    }

    /**
     * This API checks whether developer settings are enabled on the device.
     *
     * @return true if developer mode is enabled on the device.
     */
    public static boolean isDevelopmentSettingsEnabled() {
        // A missing setting falls back to 0, so an unset flag reports false and any nonzero value
        // reports true.
        return Settings.Secure.getInt(GTBaseContext.getInstance().getApplicationContext().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, the inner
     * check stops two racing threads from both constructing it, and the volatile field publishes
     * the fully built instance to other threads.
     */
    public static DeviceSecurity getInstance() {
        if (_instance == null) {
            synchronized (DeviceSecurity.class) {
                if (_instance == null) {
                    _instance = new DeviceSecurity();
                }
            }
        }
        return _instance;
    }

    /**
     * This method checks if a device is encrypted.
     *
     * @return true if device is encrypted, or false if unable to determine.
     */
    public static boolean isStorageEncrypted() {
        // PC devices are always treated as encrypted
        PackageManager packageManager = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PC)) {
            return true;
        }

        DevicePolicyManager devPolMan = (DevicePolicyManager) GTBaseContext.getInstance().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encrypted = devPolMan.getStorageEncryptionStatus();
        // Logs the raw status code, for example a status of 5 is logged as "Device Encryption
        // status is: 5".
        GDLog.DBGPRINTF(16, TAG, StringFormatter.format("Device Encryption status is: ", encrypted));

        // Only the three active states count as encrypted; unsupported, inactive, activating and
        // any unknown code all give false.
        switch (encrypted) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED: {
                return false;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE: {
                return true;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE: {
                return false;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING: {
                return false;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER: {
                return true;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY: {
                return true;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Returns the verifier's result, or UNSUPPORTED_DEVICE when the factory cannot be
     * instantiated, the task throws, or the wait is interrupted; the calling thread blocks until
     * verification ends.
     */
    public final DeviceSecurityResult verifyApps() {
        try {
            // The factory is built through its no-argument constructor and cast to VerifierConfig;
            // the verifier must be initialised with the application context before the task runs.
            ApkVerifier verifier = ((VerifierConfig) VerifierFactory.class.newInstance()).createVerifier();
            verifier.init(GTBaseContext.getInstance().getApplicationContext());
            // run the verification on a separate thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<DeviceSecurityResult> appVerify = executor.submit(new AppVerifyTask(verifier));
            // shutdown lets the submitted task finish while refusing new work, so the executor's
            // thread ends after verification; get then waits for the result or an
            // ExecutionException wrapping the task's failure.
            executor.shutdown();
            return appVerify.get();

        } catch (IllegalAccessException | InstantiationException e) {
            GDLog.DBGPRINTF(12, TAG, "Exception in VerifyApps: " + e.getMessage() + "\n");
        } catch (ExecutionException | InterruptedException e) {
            GDLog.DBGPRINTF(12, TAG, "Exception in future VerifyApps:" + e.getMessage() + "\n");
        }
        return DeviceSecurityResult.UNSUPPORTED_DEVICE;
    }
}
