/*
 * Prepares the extras for Android managed provisioning and the bundles sent back to the enrollment
 * UI. provision loads the enrolment and direct-boot profiles and requests a device ID for the
 * full-control and user-privacy types. It then starts activation on the platform manager, merges
 * the stored profiles through buildProfileBundle, and hands everything to buildProvisioningExtras.
 * That method chooses the provisioning mode, the account-migration extras and an admin extras
 * PersistableBundle from the management type. The other public methods each wrap an
 * EnrollmentPendingStateData in a Bundle: one stops enrollment in the personal scope and two
 * report an enrollment result.
 */
package provisioning;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import app.device2.ServiceException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.StringCrypto;
import com.garrobex.emalib.util.KeyStoreUtils;

import activation.GoodDynamicsActivation;
import activation.KioskModeManager;
import activation.WallpaperManager2;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import app.config.InvalidActivationException;
import app.config.KnoxLicenseException;
import app.config.ActivationException;
import app.config.ActivationException2;

import logging.ReportLogger;

import serialization.SerializationException;

/**
 * Holds no state besides the shared logger, so repeated calls do not affect one another.
 */
public class ProvisioningHelper {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Serializes the BDMI private key store of the credential store into a string for the admin extras.
     */
    private String serializeKeyStore(CredentialStore credentialStore, String token) throws ProvisioningException {
        try {
            // Reads the key store, writes it to Base64 with the library's empty password, then
            // passes that text and the token to StringCrypto.encryptString; its return value goes
            // into the admin extras.
            return StringCrypto.encryptString(token, new KeyStoreUtils().storeToBase64(credentialStore.getKeyStore(), KeyStoreUtils.emptyPassword));
        } catch (SerializationException | IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            // Each checked failure is wrapped in a ProvisioningException with an empty argument
            // array, so callers handle only that one type.
            throw new ProvisioningException("Failed to serialize BDMI private key store", new String[0], e);
        } catch (ServiceException e2) {
            throw new ProvisioningException("Failed to serialize BDMI private key store", new String[0], e2);
        }
    }

    /**
     * Serializes the BDMI private CA store of the credential store into a string for the admin extras.
     */
    private String serializeCaStore(CredentialStore credentialStore, String token) throws ProvisioningException {
        try {
            // Same steps as serializeKeyStore, but the store comes from exportKeyStore instead of
            // getKeyStore.
            return StringCrypto.encryptString(token, new KeyStoreUtils().storeToBase64(credentialStore.exportKeyStore(), KeyStoreUtils.emptyPassword));
        } catch (SerializationException | IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new ProvisioningException("Failed to serialize BDMI private CA store", new String[0], e);
        } catch (ServiceException e2) {
            throw new ProvisioningException("Failed to serialize BDMI private CA store", new String[0], e2);
        }
    }

    /**
     * Copies keys in the order enrol, EULA, direct boot, so on a duplicate key the direct-boot
     * value wins; the casts assume getProfile returns these profile types for these enum keys.
     */
    public Bundle buildProfileBundle(Db db) {
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        EULAProfile eULAProfile = (EULAProfile) db.getProfile(DbEnum.EULA);
        Bundle bundle = new Bundle();
        bundle.putAll(enrolProfile.getBundle());
        bundle.putAll(eULAProfile.getBundle());
        bundle.putAll(directBootProfile.getBundle());
        return bundle;
    }

    private Bundle buildProvisioningExtras(CredentialStore credentialStore, Bundle bundle, String accountToMigrate, String token, boolean shouldMigrateAccount, String managementType, boolean synchronousAuthLaunch, String nonce, boolean sendCsrFromPO, String personalGoodDeviceId, long lt) throws ProvisioningException {
        boolean migrateDatabase;
        boolean accountMigrated;
        int provisioningMode;
        Intent intent = new Intent();
        if (shouldMigrateAccount) {
            logger.log(ReportLogger.debugLevel, ProvisioningHelper.class, "Migrate account");
            logger.log(ReportLogger.verboseLevel, ProvisioningHelper.class, "Account to migrate: " + accountToMigrate);
            // Stored as a plain extra first so the same read-back further down handles it and any
            // name already carried in the input bundle.
            intent.putExtra("ManagedAccountToMigrate", accountToMigrate);
            // This writes into the caller's bundle, and the management-type branch below reads the
            // flag back from the intent extras.
            bundle.putBoolean("account_migrated", true);
        }
        intent.putExtras(bundle);
        // A snapshot taken now, so it holds the input bundle and migration keys but not the mode
        // or admin extras added later.
        Bundle extras = intent.getExtras();
        // Provisioning mode and migration flags depend on the management type
        if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            // Example: AFW_FULL_CONTROL with shouldMigrateAccount true gives mode 2,
            // accountMigrated true and migrateDatabase true; AFW_WORK_SPACE_ONLY gives mode 1 with
            // both flags false.
            provisioningMode = 2;
            accountMigrated = extras != null && extras.getBoolean("account_migrated", false);
            migrateDatabase = true;
        } else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
            provisioningMode = 1;
            migrateDatabase = false;
            accountMigrated = false;
        } else if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
            provisioningMode = 2;
            accountMigrated = extras != null && extras.getBoolean("account_migrated", false);
            migrateDatabase = true;
        } else {
            // Any other type, null included because equalsIgnoreCase(null) is false, gets mode -1
            // with accountMigrated true.
            migrateDatabase = false;
            accountMigrated = true;
            provisioningMode = -1;
        }
        intent.putExtra("android.app.extra.PROVISIONING_MODE", provisioningMode);
        String stringExtra = intent.getStringExtra("ManagedAccountToMigrate");
        // An absent or empty account name skips every account-migration extra.
        if (!TextUtils.isEmpty(stringExtra)) {
            intent.putExtra("android.app.extra.PROVISIONING_ACCOUNT_TO_MIGRATE", new Account(stringExtra, "com.google"));
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
                // Only full control sets keep-account-on-migration to false; the other types leave
                // that extra unset.
                intent.putExtra("android.app.extra.PROVISIONING_KEEP_ACCOUNT_ON_MIGRATION", false);
            }
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putBoolean("migrate_database", migrateDatabase);
        persistableBundle.putBoolean("account_migrated", accountMigrated);
        persistableBundle.putBoolean("dual_space", "AFW_FULL_CONTROL".equalsIgnoreCase(managementType));
        persistableBundle.putString("management_type", managementType);
        // -1 is the value provision passes when the caller's bundle has no LT, so LT is left out
        // instead of stored as -1.
        if (lt != -1) {
            persistableBundle.putLong("LT", lt);
        }
        // When the snapshot is null, the admin extras hold only the migration flags, dual_space,
        // type and LT set above.
        if (extras != null) {
            // Copies every intent extra, including the profile keys and migration flags, into the
            // admin bundle.
            persistableBundle.putAll(ExtrasUtils.toBundle(extras));
            persistableBundle.putString("NONCE", nonce);
            // This is null for types other than full control and user privacy, because provision
            // requests no device ID for them.
            persistableBundle.putString("personalGoodDeviceId", personalGoodDeviceId);
            persistableBundle.putBoolean("isCommonCriteria", false);
            persistableBundle.putBoolean("isSynchronousAuthLaunch", synchronousAuthLaunch);
            persistableBundle.putBoolean("shouldSendCsrFromPO", sendCsrFromPO);
            persistableBundle.putString("secure_storage_provider_name", "AndroidKeyStore");
            if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType) || "AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
                persistableBundle.putBoolean("isDebugLoggingModeActive", logger.isDebugEnabled());
            }
            // Key and trust stores go out only for full control when the CSR is not sent from the
            // PO; a ProvisioningException from either call aborts the whole build, and empty
            // results are not stored.
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType) && !sendCsrFromPO) {
                String keyStore = serializeKeyStore(credentialStore, token);
                if (!TextUtils.isEmpty(keyStore)) {
                    persistableBundle.putString("client.keystore", keyStore);
                }
                String trustStore = serializeCaStore(credentialStore, token);
                if (!TextUtils.isEmpty(trustStore)) {
                    persistableBundle.putString("client.truststore", trustStore);
                }
            }
        }
        intent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", persistableBundle);
        // Returns the intent's extras: input bundle keys, provisioning mode, any account extras
        // and the admin extras bundle.
        return intent.getExtras();
    }


    /**
     * Exceptions from device-ID lookup, activation or serialization propagate to the caller; on
     * success the result of buildProvisioningExtras is returned unchanged.
     */
    public Bundle provision(PlatformManager platformManager, GoodDynamicsActivation goodDynamicsActivation, WallpaperManager2 wallpaperManager2, Db db, String managementType, Bundle bundle, boolean synchronousAuthLaunch, String nonce, boolean sendCsrFromPO) throws ProvisioningException, ProvisioningStateException, InvalidActivationException, ActivationException2, KnoxLicenseException, ActivationException, policy.PolicyException {
        String goodDeviceId;
        EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType) || "AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            // Runs before the try, so if this throws the wallpaper cleanup in finally does not
            // run.
            goodDeviceId = goodDynamicsActivation.requestGoodDeviceId(true);
        } else {
            goodDeviceId = null;
        }
        try {
            // Passes a null argument and an empty map; the license type and BDMI-only flag come
            // from the direct-boot profile.
            platformManager.startActivation(managementType, directBootProfile.getKnoxLicenseType(), null, new HashMap(), directBootProfile.isBdmiDirectOnly());
            Bundle profileBundle = buildProfileBundle(db);
            boolean shouldMigrateAccount = bundle.getBoolean("shouldMigrateAccount", false);
            long lt = bundle.getLong("LT", -1L);
            // The credential store is fetched only after startActivation returns; the enrol
            // profile's user ID is the account to migrate and the direct-boot token feeds the
            // key-store serialization.
            return buildProvisioningExtras(platformManager.getCredentialStore(), profileBundle, enrolProfile.getUserGoogleId(), directBootProfile.getToken(), shouldMigrateAccount, managementType, synchronousAuthLaunch, nonce, sendCsrFromPO, goodDeviceId, lt);
        } finally {
            // Runs whether provisioning returns or throws.
            wallpaperManager2.deleteDownloadedWallpaper();
        }
    }

    /**
     * Example: AFW_FULL_CONTROL with keepPersonalDpc false gives SHOULD_DISABLE_PERSONAL_DPC true;
     * any other type, or keepPersonalDpc true, gives false.
     */
    public Bundle stopPersonalEnrollment(String managementType, boolean keepPersonalDpc, String message, Bundle bundle) {
        boolean disablePersonalDpc = true;
        logger.log(ReportLogger.infoLevel, ProvisioningHelper.class, "Stop enrollment in Personal scope");
        EnrollmentPendingStateData enrollmentPendingStateData = new EnrollmentPendingStateData();
        // Progress is 0 when there is no message and 5 when a message is attached.
        if (TextUtils.isEmpty(message)) {
            enrollmentPendingStateData.setProgress(0);
        } else {
            enrollmentPendingStateData.setProgress(5);
            enrollmentPendingStateData.setMessage(message);
        }
        if (!"AFW_FULL_CONTROL".equalsIgnoreCase(managementType) || keepPersonalDpc) {
            disablePersonalDpc = false;
        }
        // Written into the caller's bundle, which then becomes the state data's extras.
        bundle.putBoolean("SHOULD_DISABLE_PERSONAL_DPC", disablePersonalDpc);
        enrollmentPendingStateData.setExtras(bundle);
        Bundle extras = new Bundle();
        extras.putParcelable("enrollmentStateData", enrollmentPendingStateData);
        return extras;
    }

    /**
     * Pairs the success flag, error code and message from returnData with the current kiosk state
     * at progress 0.
     */
    public Bundle buildEnrollmentResult(KioskModeManager kioskModeManager, ReturnData returnData) {
        EnrollmentPendingStateData enrollmentPendingStateData = new EnrollmentPendingStateData();
        enrollmentPendingStateData.setKioskActive(kioskModeManager.isKioskActive());
        enrollmentPendingStateData.setProgress(0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("enrollmentResult", returnData.getSuccess());
        bundle.putInt("enrollmentErrorCode", returnData.getCode());
        bundle.putString("enrollmentData", returnData.getMessage());
        bundle.putParcelable("enrollmentStateData", enrollmentPendingStateData);
        return bundle;
    }

    /**
     * Same keys as buildEnrollmentResult, plus the lock-task flag on the state data.
     */
    public Bundle buildEnrollmentResultWithFlag(KioskModeManager kioskModeManager, boolean isLockTaskPermitActive, ReturnData returnData) {
        EnrollmentPendingStateData enrollmentPendingStateData = new EnrollmentPendingStateData();
        enrollmentPendingStateData.setKioskActive(kioskModeManager.isKioskActive());
        enrollmentPendingStateData.setProgress(0);
        enrollmentPendingStateData.setLockTaskActive(isLockTaskPermitActive);
        Bundle bundle = new Bundle();
        bundle.putBoolean("enrollmentResult", returnData.getSuccess());
        bundle.putInt("enrollmentErrorCode", returnData.getCode());
        bundle.putString("enrollmentData", returnData.getMessage());
        bundle.putParcelable("enrollmentStateData", enrollmentPendingStateData);
        return bundle;
    }
}
