package features;

import android.os.Build;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;

import android.database.sqlite.SQLiteException;

import app.config.ActivationException;

import logging.ReportLogger;

/**
 * Applies the reset policy through the platform manager and deletes the SQLCipher database.
 */
public class DatabaseReset {

    /**
     * Applies the reset policy and deletes the SQLCipher database.
     *
     * @param resetStatus reset flag passed to the platform manager
     * @param message optional message passed to the platform manager
     */
    public static synchronized void clearDatabase(final boolean resetStatus, final String message) {
        // Both overloads are synchronized on the class, so resets never overlap.
        Db db = ServiceContainer.getInstance().getDb();
        String deviceSpace = db.getManagementMode();
        boolean isKnoxWorkSpace = false, isAfwProfileOwner = false, isDeviceAdmin = false;

        // Knox modes set only the Knox flag, and the AFW work-space modes set the profile owner
        // and device admin flags. Any other mode leaves all three false.
        if (ManagementModes.isKnoxDualOrWorkSpace(deviceSpace)) {
            isKnoxWorkSpace = ServiceContainer.getInstance().getPlatformManager().getContainerAccess().isConnected();
        } else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(deviceSpace) ||
                ("AFW_FULL_CONTROL".equalsIgnoreCase(deviceSpace) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            // AFW_FULL_CONTROL below Android 11 is treated like AFW_WORK_SPACE_ONLY
            isAfwProfileOwner = ServiceContainer.getInstance().getPlatformManager().isProfileOwner();
            isDeviceAdmin = ServiceContainer.getInstance().getPlatformManager().isAdminActive();
        }

        final DirectBootProfile directBootProfile = db.findProfile(DbEnum.DIRECT_BOOT_DATA);
        // Without a direct boot profile, the license type falls back to none.
        KnoxLicenseKeyType knoxLicenseKeyType = directBootProfile != null ? directBootProfile.getKnoxLicenseType() : KnoxLicenseKeyType.none;

        // A policy failure is only logged, so the database is still deleted afterwards.
        try {
            ServiceContainer.getInstance().getPlatformManager().deactivate(knoxLicenseKeyType, isKnoxWorkSpace, isAfwProfileOwner, isDeviceAdmin, resetStatus, message);
        } catch (ActivationException e) {
            ReportLogger.getInstance().logException(e);
        }

        try {
            // A false result is only logged. The container's database is still cleared below.
            if (db.deleteDatabase()) {
                ReportLogger.getInstance().log(ReportLogger.infoLevel, DatabaseReset.class, "Database is deleted.");
            } else {
                ReportLogger.getInstance().log(ReportLogger.errorLevel, DatabaseReset.class, "Database could not be deleted.");
            }
        } catch (SQLiteException e) {
            // Rethrow unless the user is still locked, when the encrypted database can't be opened
            if (ServiceContainer.getInstance().getUserStateChecker().isDeviceSecure()) {
                throw e;
            }
        }

        // This runs whether deletion succeeded or not, and is skipped only when the
        // SQLiteException is rethrown.
        ServiceContainer.getInstance().clearDatabase();
    }

    /**
     * Applies the reset policy and deletes the SQLCipher database, without a message.
     *
     * @param resetStatus reset flag passed to the platform manager
     */
    public static synchronized void clearDatabase(final boolean resetStatus) {
        clearDatabase(resetStatus, null);
    }
}
