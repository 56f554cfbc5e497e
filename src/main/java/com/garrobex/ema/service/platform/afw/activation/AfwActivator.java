/*
 * Drives Android for Work provisioning from a calling thread. It launches an activation activity
 * with the account data and, unless the CSR is sent from the profile owner, encrypted key and
 * trust stores. It then blocks on a static ConditionVariable until onCreationResult reports the
 * outcome or ten minutes pass. The lock and the success flag are static, so all instances share
 * one pending creation at a time. After a successful work profile creation it disables the splash
 * screen or the whole package. removeManagedProfile separately wipes the profile or device when
 * this package is its owner.
 */
package com.garrobex.ema.service.platform.afw.activation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.UserManager;
import android.text.TextUtils;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.emalib.util.CryptoUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KeyStoreUtils;

import exceptions.EncryptionException;
import credential.CredentialStoreException;
import provisioning.ProvisioningException;
import app.config.ActivationException;
import app.config.ActivityLauncher;
import app.factoryreset.DevicePolicyWiper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import logging.ReportLogger;

/**
 * Creates the Android for Work work profile or device owner and waits for the result
 */
public class AfwActivator {
    /**
     * Closed by resetCreationState before each launch and opened by onCreationResult;
     * waitForCreationResult blocks on it.
     */
    private static final ConditionVariable creationLock = new ConditionVariable();
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private final CredentialStore credentialStore;
    /**
     * Read only after the lock is released or the wait times out; after a timeout it is still
     * false because resetCreationState cleared it.
     */
    private static boolean creationSucceeded;
    private final ComponentName adminComponent;
    private final ActivityLauncher activityLauncher;

    public AfwActivator(Context context, CredentialStore credentialStore, ComponentName adminComponent,
        ActivityLauncher activityLauncher) {
        this.context = context;
        this.credentialStore = credentialStore;
        this.adminComponent = adminComponent;
        this.activityLauncher = activityLauncher;
    }

    /**
     * Must run before the activity is launched: if it ran afterwards, an early onCreationResult
     * could be undone, and the caller would wait the full timeout and then fail.
     */
    private void resetCreationState() {
        creationLock.close();
        creationSucceeded = false;
    }

    /**
     * Disables the Splash Screen activity.
     */
    private void disableSplashScreen() {
        PackageManager pm = context.getPackageManager();
        ComponentName splashActivity = new ComponentName(context, SplashScreenActivity.class);
        // DONT_KILL_APP keeps the running process alive while only the splash activity is
        // disabled.
        pm.setComponentEnabledSetting(splashActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private String serializeKeyStore(String password) throws ProvisioningException {
        try {
            // The store is serialized with the fixed empty password, then those bytes are
            // encrypted with the caller's password.
            byte[] clearBytes = new KeyStoreUtils().storeToBytes(credentialStore.getKeyStore(),
                KeyStoreUtils.emptyPassword);
            return CryptoUtils.encryptString(password, clearBytes);
        } catch (CredentialStoreException | IOException | KeyStoreException | NoSuchAlgorithmException |
                 CertificateException | EncryptionException e) {
            throw new ProvisioningException(
                "Failed to serialize BDMI private key store", new String[0], e);
        }
    }

    /**
     * Same scheme as serializeKeyStore, but for the store returned by exportKeyStore, which is
     * sent as the trust store.
     */
    private String serializeCaStore(String password) throws ProvisioningException {
        try {
            byte[] clearBytes = new KeyStoreUtils().storeToBytes(credentialStore.exportKeyStore(),
                KeyStoreUtils.emptyPassword);
            return CryptoUtils.encryptString(password, clearBytes);
        } catch (CredentialStoreException | IOException | KeyStoreException | NoSuchAlgorithmException |
                 CertificateException | EncryptionException e) {
            throw new ProvisioningException(
                "Failed to serialize BDMI private CA store", new String[0], e);
        }
    }

    /**
     * The flag is set before the lock opens, so a thread released from block reads the new value.
     */
    static void onCreationResult(boolean creationSucceeded) {
        AfwActivator.creationSucceeded = creationSucceeded;
        creationLock.open();
    }

    /**
     * Reports success through onCreationResult before disabling the whole package; DONT_KILL_APP
     * keeps the process running afterwards.
     */
    private void disableApplication() {
        onCreationResult(true);
        PackageManager pm = context.getPackageManager();
        pm.setApplicationEnabledSetting(context.getApplicationContext().getPackageName(),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void launchActivation(String accountToMigrate, String password, String accountId,
        String uac, boolean isCommonCriateria, Bundle bundle, boolean isMigrating,
        boolean isSynchronousAuthLaunch, boolean shouldSendCsrFromPo,
        String keyStore, String trustStore) throws ProvisioningException, ActivationException {
        Intent intent = new Intent(context, AfwActivationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Migration also marks the caller's bundle with account_migrated. The flag reaches the
        // activity when the bundle is merged below, and the caller's bundle is changed as well.
        if (isMigrating) {
            logger.log(ReportLogger.debugLevel, AfwActivator.class, "Migrate account");
            logger.log(ReportLogger.verboseLevel, AfwActivator.class, "Account to migrate: " + accountToMigrate);
            intent.putExtra("ManagedAccountToMigrate", accountToMigrate);
            bundle.putBoolean("account_migrated", true);
        }

        intent.putExtra("isSynchronousAuthLaunch", isSynchronousAuthLaunch);
        intent.putExtra("shouldSendCsrFromPO", shouldSendCsrFromPo);
        // Stores are sent only when the profile owner will not produce its own CSR. A non-empty
        // store string is used as given, while null or empty triggers serialization. For example,
        // createDeviceOwner passes null, so both stores are built from credentialStore and
        // encrypted with password.
        if (!shouldSendCsrFromPo) {
            String serializedKeyStore =
                !TextUtils.isEmpty(keyStore) ? keyStore : serializeKeyStore(password);
            intent.putExtra("client.keystore", serializedKeyStore);
            String serializedCaStore =
                !TextUtils.isEmpty(trustStore) ? trustStore : serializeCaStore(password);
            intent.putExtra("client.truststore", serializedCaStore);
        }

        intent.putExtra("NONCE", accountId);
        intent.putExtra("personalGoodDeviceId", uac);
        intent.putExtra("isCommonCriteria", isCommonCriateria);
        // Merged last, so any bundle key equal to one set above replaces that value.
        intent.putExtras(bundle);

        try {
            // On ActivationException, a synchronous auth launch falls back to
            // startOrDeferActivity. Otherwise the exception propagates and the caller never starts
            // waiting.
            activityLauncher.startActivityInteractive(intent);
        } catch (ActivationException e) {
            if (isSynchronousAuthLaunch) {
                activityLauncher.startOrDeferActivity(intent, false);
            } else {
                throw e;
            }
        }
    }

    private void waitForCreationResult() {
        // Returns after 600000 ms even if the lock is never opened; the caller then sees
        // creationSucceeded still false and throws.
        creationLock.block(600000); // 10 min
    }

    public void removeManagedProfile(
        boolean shouldWipeExtStorage,
        boolean shouldDisableResetProtection,
        String wipeReason) {
        // Clears the shared flag even when nothing is wiped below.
        creationSucceeded = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Does nothing unless this package is the profile owner or the device owner.
        if (dpm.isProfileOwnerApp(context.getPackageName()) || dpm.isDeviceOwnerApp(context.getPackageName())) {
            // The flags are distinct bits, so with both options on the sum equals
            // WIPE_EXTERNAL_STORAGE | WIPE_RESET_PROTECTION_DATA; with neither it stays 0.
            int flags = 0;
            if (shouldWipeExtStorage) {
                flags += DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
            }
            if (shouldDisableResetProtection) {
                flags += DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
            }
            if (dpm.isDeviceOwnerApp(context.getPackageName())) {
                logger.log(ReportLogger.infoLevel, AfwActivator.class, "Clearing disallow factory reset MisaBex");
                // For a device owner, the factory-reset restriction is lifted before the wipe is
                // requested.
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
                logger.log(ReportLogger.infoLevel, AfwActivator.class, "Removing the device owner");
                DevicePolicyWiper.wipeDataForProfile(context, dpm, flags, wipeReason, adminComponent);
            } else {
                logger.log(ReportLogger.infoLevel, AfwActivator.class, "Removing the managed profile");
                DevicePolicyWiper.wipeData(context, dpm, flags, wipeReason);
            }
        }
    }

    /**
     * Starts the activity that creates and configures the work profile, and waits for it to
     * finish.
     *
     * @param accountToMigrate Username of the account to migrate to Android for Work.
     * @param password         Password used to encrypt the serialized keystores.
     * @param accountId        Value passed to the activation activity as the nonce.
     * @param uac              Value passed to the activation activity as the device id.
     * @param isMigrating      Whether this is a migration or a regular activation.
     * @param disableApp       Whether to disable the application on completion.
     */
    public void createWorkProfile(
        String accountToMigrate,
        String password,
        String accountId,
        String uac,
        boolean isCommonCriateria,
        Bundle bundle,
        boolean isMigrating,
        boolean isSynchronousAuthLaunch,
        boolean disableApp,
        boolean shouldSendCsrFromPo,
        String keyStore, String trustStore) throws ProvisioningException, ActivationException {
        resetCreationState();

        logger.log(ReportLogger.infoLevel, AfwActivator.class, "Creating work profile");
        launchActivation(accountToMigrate, password, accountId, uac, isCommonCriateria, bundle,
            isMigrating, isSynchronousAuthLaunch, shouldSendCsrFromPo,
            keyStore, trustStore);

        waitForCreationResult();

        // False here means either a reported failure or the ten-minute timeout.
        if (!creationSucceeded) {
            throw new ProvisioningException(ErrorCode.ERROR_WORKSPACE_NOT_CREATED,
                "Failed to create work profile", new String[0]);
        }

        logger.log(ReportLogger.infoLevel, AfwActivator.class, "Successfully created");

        // When the CSR is sent from the profile owner, neither the app nor the splash screen is
        // disabled.
        if (shouldSendCsrFromPo) {
            return;
        }

        if (disableApp) {
            disableApplication();
        } else {
            disableSplashScreen();
        }
    }

    public void createDeviceOwner(
        String accountToMigrate,
        String password,
        String accountId,
        String uac,
        boolean isCommonCriateria,
        Bundle bundle,
        boolean isMigrating,
        boolean isSynchronousAuthLaunch,
        boolean shouldSendCsrFromPo) throws ProvisioningException, ActivationException {
        resetCreationState();

        logger.log(ReportLogger.infoLevel, AfwActivator.class, "Creating device owner");
        // Null stores make launchActivation serialize both stores whenever it sends them.
        launchActivation(accountToMigrate, password, accountId, uac, isCommonCriateria, bundle,
            isMigrating, isSynchronousAuthLaunch, shouldSendCsrFromPo, null, null);

        waitForCreationResult();

        if (!creationSucceeded) {
            throw new ProvisioningException(ErrorCode.ERROR_AFW_DEVICE_OWNER_CREATION,
                "Failed to create work profile", new String[0]);
        }
        logger.log(ReportLogger.infoLevel, AfwActivator.class, "Successfully created");
    }
}
