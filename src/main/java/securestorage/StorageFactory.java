/*
 * Builds the KeyStoreSettings handed to PlatformManager, choosing storage backends from the direct
 * boot data in the DB. initialize fills the main store and enabled flag from the stored provider
 * name. It then adds a backup store chosen by the direct boot management type. initializeDefault
 * sets only an Android key store backup, then asks PlatformManager to reset its certificate
 * manager.
 */
package securestorage;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import m0.KnoxSupport;

import keystore.KeyStoreManager;
import keystore.SecureStorageException;
import keystore.KeyStoreSettings;

import util.SystemProperties;

import logging.ReportLogger;

public class StorageFactory {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final PlatformManager platformManager;
    private final Db db;

    public StorageFactory(PlatformManager platformManager, Db db) {
        this.platformManager = platformManager;
        this.db = db;
    }

    /**
     * A null restore policy gives the in-memory store. Otherwise the stored provider name picks
     * the Android key store or the DB. A SecureStorageException is rewrapped with its message and cause
     * kept.
     */
    private KeyStoreManager createStorage(String restorePolicy) {
        try {
            if (restorePolicy == null) {
                return new InMemorySecretStore();
            }
            // This path reads the profile with loadProfile rather than getProfile, and tests only
            // for the AndroidKeyStore name, so DB or any other name ends in DbSecureStorage.
            if (usesAndroidKeyStore()) {
                return new AndroidKeyStoreBackend(db);
            }
            return new DbSecureStorage(db);
        } catch (SecureStorageException e) {
            throw new StorageInitException(e.getMessage(), e);
        }
    }

    private KeyStoreSettings configureBuilder(final KeyStoreSettings builder) {
        final DirectBootProfile directBootProfile = (DirectBootProfile) this.db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // A missing profile counts as an empty name, which matches neither provider.
        final String secureStorageProviderName = directBootProfile != null ? directBootProfile.getSecureStorageProviderName() : "";
        boolean isAndroidKeystoreEnabled = secureStorageProviderName != null && secureStorageProviderName.equalsIgnoreCase("AndroidKeyStore");
        boolean isDbStorageEnabled = secureStorageProviderName != null && secureStorageProviderName.equalsIgnoreCase("DB");
        boolean isPiSettingsEnabled = isAndroidKeystoreEnabled || isDbStorageEnabled;
        // With no provider named, the TIMA check decides. Example: an empty name where
        // KnoxSupport.isTimaVersionAtLeast3 returns false gets AndroidKeyStoreBackend with enabled
        // true. The same name when it returns true gets TimaKeyStoreBackend with enabled false.
        if (!isAndroidKeystoreEnabled && !isDbStorageEnabled && !KnoxSupport.isTimaVersionAtLeast3(new SystemProperties())) {
            logger.log(ReportLogger.infoLevel, StorageFactory.class, "Device doesn't support TIMA KeyStore private key wrapping");
            isPiSettingsEnabled = true;
            isAndroidKeystoreEnabled = true;
        }
        if (isAndroidKeystoreEnabled) {
            builder.setStore(new AndroidKeyStoreBackend(db));
        } else if (isDbStorageEnabled) {
            builder.setStore(new DbSecureStorage(db));
        } else {
            builder.setStore(new TimaKeyStoreBackend(db));
        }
        // The flag is true whenever a provider was named or the TIMA fallback applied, so it is
        // false only on the TIMA path.
        builder.setEnabled(isPiSettingsEnabled);
        return builder;
    }

    private boolean usesAndroidKeyStore() {
        final DirectBootProfile directBootProfile = (DirectBootProfile) this.db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        return directBootProfile.getSecureStorageProviderName() != null && directBootProfile.getSecureStorageProviderName().equalsIgnoreCase("AndroidKeyStore");
    }

    public void initialize() {
        KeyStoreSettings builder = configureBuilder(new KeyStoreSettings());
        // The backup store depends only on the management type, not on the main store chosen just
        // above; a null type gives an in-memory backup.
        builder.setBackupStore(createStorage(db.getDirectBootManagementType()));
        platformManager.setBackupStore(builder);
    }


    public void initializeDefault() {
        KeyStoreSettings builder = new KeyStoreSettings();
        // Skips the profile reads; only a backup store is set on fresh settings.
        builder.setBackupStore(new AndroidKeyStoreBackend(db));
        platformManager.setBackupStore(builder);
        // also set finish setup: the credential store is rebuilt with these settings
        platformManager.resetCertificateManager();
    }

    public AndroidKeyStoreBackend createAndroidKeyStoreBackend() {
        return new AndroidKeyStoreBackend(db);
    }
}
