/*
 * Checks whether an attestation flow, marked as started in the stored misc-data profile, can run
 * on this device, and notifies the NotificationHelper when it cannot. checkPlayIntegrity compares
 * the Play Store package's version code against a fixed minimum, while checkSafetyNet asks whether
 * Play Services are available. Both methods lock the instance and return false when no misc data
 * exists or the matching started flag is unset.
 */
package attestation;

import util.PlatformCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.attestation.playServices.GooglePlayServicesAvailability;

import notifications.NotificationHelper;


import logging.ReportLogger;

/**
 * Class checks attestation status of the device.
 */
public class AttestationChecker {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final Context context;
    private final NotificationHelper attestationHandler;
    private final PlatformManager platformManager;

    public AttestationChecker(Db db, Context context, NotificationHelper attestationHandler, PlatformManager platformManager) {
        this.db = db;
        this.context = context;
        this.attestationHandler = attestationHandler;
        this.platformManager = platformManager;
    }

    /**
     * Checks whether the Play Store on the device is too old for play integrity attestation
     *
     * @return true if the Play Store version is too old
     */
    public boolean checkPlayIntegrity() {
        // This uses the same monitor as the synchronized checkSafetyNet, so the two checks never
        // run at the same time on one instance.
        synchronized (this) {
            MiscDataProfile miscData = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
            boolean playStoreTooOld = false;
            if (miscData != null && miscData.isPlayIntegrityAttestationStarted()) {
                PackageManager pm = context.getPackageManager();
                try {
                    long versionCode;
                    // Android 13 (Tiramisu) and later use the flags-object overloads; older
                    // releases go through PlatformCompat with int flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        versionCode = pm.getPackageInfo(pm.getApplicationInfo("com.android.vending", PackageManager.ApplicationInfoFlags.of(0)).packageName, PackageManager.PackageInfoFlags.of(0)).getLongVersionCode();
                    } else {
                        versionCode = PlatformCompat.getPackageInfo(pm, PlatformCompat.getApplicationInfo(pm, "com.android.vending", 0).packageName, 0).getLongVersionCode();
                    }

                    // When the version is too old, the started flag stays set, so every later call
                    // checks and notifies again. A new enough version clears the flag and saves
                    // it, so later calls skip the package lookup.
                    if (versionCode < 83310000L) {
                        playStoreTooOld = true;
                        logger.log(ReportLogger.debugLevel, AttestationChecker.class, "Google Play version code is too old.  Version code = " + versionCode);
                        attestationHandler.onPlayStoreOutdated();
                        return true;
                    } else {
                        miscData.setPlayIntegrityAttestationStarted(false);
                        db.saveProfile(miscData);
                    }
                } catch (Exception e) {
                    // Any lookup failure, such as the Play Store package not being installed,
                    // leaves the flag set and returns false.
                    logger.log(ReportLogger.infoLevel, AttestationChecker.class, "Unable to determine version of Play Store on device");
                }
            }
            return playStoreTooOld;
        }
    }

    /**
     * Reports when SafetyNet attestation was started but SafetyNet is not supported.
     *
     * @return true if the missing SafetyNet support was reported
     */
    public synchronized boolean checkSafetyNet() {
        // The started flag is not cleared here; true only reports that the outdated-services
        // notification was sent.
        boolean removeMarker = false;
        MiscDataProfile miscData = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        if (miscData != null && miscData.isSafetyNetAttestationStarted()) {
            // A new availability checker is built on every call and checks the given context.
            if (!new GooglePlayServicesAvailability().isPlayServicesAvailable(context)) {
                attestationHandler.onPlayServicesOutdated();
                removeMarker = true;
            }
        }
        return removeMarker;
    }

}
