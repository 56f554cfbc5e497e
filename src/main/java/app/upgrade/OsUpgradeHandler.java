package app.upgrade;

import android.os.Build;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import securestorage.StorageFactory;

import activation.PasswordTokenHandler;

import app.config.PersonalSideActionException;

import apn.ApnSyncManager;

import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;
import app.jobs.JobScheduler;

import util.StringTriple;

import firmware.FirmwareHandler;

import policy.PolicyException;

import logging.ReportLogger;

/**
 * Runs after every client upgrade check: when the Android version differs from the one recorded at
 * activation or at the last OS upgrade, the certificates, APN profiles, OS update rules, app policy
 * and password reset tokens are redone for the new OS and the new version is recorded. A device with
 * no recorded version only records it.
 */
public class OsUpgradeHandler {
    private final Db db;
    private final CertificateInstaller certificateInstaller;
    private final ApplicationStateManager appStateManager;
    private final PasswordTokenHandler passwordTokenHandler;
    private final ApnSyncManager apnSyncManager;
    private final FirmwareHandler firmwareHandler;

    public OsUpgradeHandler(Db db, CertificateInstaller certificateInstaller, ApplicationStateManager appStateManager,
                            PlatformManager platformManager, FirmwareHandler firmwareHandler,
                            PasswordTokenHandler passwordTokenHandler, StorageFactory storageFactory,
                            ApnSyncManager apnSyncManager, CertAccessManager certAccessManager, JobScheduler jobScheduler) {
        this.db = db;
        this.certificateInstaller = certificateInstaller;
        this.appStateManager = appStateManager;
        this.passwordTokenHandler = passwordTokenHandler;
        this.apnSyncManager = apnSyncManager;
        this.firmwareHandler = firmwareHandler;
    }

    public void runPostUpgrade() {
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        if (profile.getAndroidSdkVersion() != null) {
            // The SDK level goes second, the level CertificateInstaller compares.
            StringTriple last = new StringTriple(profile.getAndroidPatchVersion(), profile.getAndroidSdkVersion(),
                    profile.getAndroidReleaseVersion());
            StringTriple current = new StringTriple(Build.VERSION.SECURITY_PATCH,
                    Integer.toString(Build.VERSION.SDK_INT), Build.VERSION.RELEASE);
            if (current.equals(last)) {
                return;
            }
            certificateInstaller.performOsUpgradeTasks(last, current);
            apnSyncManager.clearApnProfilesOnUpgrade();
            firmwareHandler.reapplyRestrictions();
            appStateManager.handleOsUpgrade();
            try {
                passwordTokenHandler.performOsUpgradeTasks();
            } catch (PolicyException | PersonalSideActionException e) {
                ReportLogger.getInstance().logException(e);
            }
        }
        new OsVersionUpdater(db).update();
    }
}
