/*
 * Manages Exchange email accounts through Knox policy objects, at device level or inside a Knox
 * container depending on containerId. The add, remove and existence calls go through
 * findAccountId, which looks accounts up by email address, and through getAccountManager, which
 * builds a fresh policy wrapper on every call. Adding creates an account, updates it in place, or
 * deletes and recreates it when the email, server or login differ. Updates also push the client
 * certificate, the S/MIME requirements and certificates, and the settings-change permission. The
 * delete and S/MIME steps pause on the KnoxPimManager.class monitor, which the account-delete
 * receiver notifies when Knox reports a delete result.
 */
package com.garrobex.ema.service.platform.knox.pim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.CertificateConfig;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.pim.PimHandler.CryptoMode;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.common.pim.PimManager;
import com.garrobex.ema.service.platform.common.pim.PimSettings;
import com.garrobex.ema.service.platform.common.pim.PimType;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureCharValue;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.EmailPolicyWrapper;
import app.knox.policy.ExchangeAccountPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import app.config.PermissionRequester;

import credential.CredentialStoreException;

import logging.ReportLogger;

/**
 * Knox implementation of PimManager.
 */
public class KnoxPimManager extends PimManager {

    /**
     * Shared by all instances and by both static receiver classes, which log through it without an
     * outer instance.
     */
    protected static ReportLogger logger = ReportLogger.getInstance();

    protected final Context context;
    /**
     * The value -1 selects the device-level policy objects in getAccountManager and
     * getEmailPolicyManager, and any other value is treated as a container id. It must be
     * non-null, because comparing it with -1 unboxes it.
     */
    protected final Integer containerId;
    /**
     * Looked up by alias for the client authentication certificate in updateAccount, and filtered
     * by the S/MIME settings value in getCertificateAlias.
     */
    protected final CredentialStore certificateStore;
    // Cached once retrieved
    protected String deviceId = "";

    public KnoxPimManager(final Context context,
                          final Integer containerId,
                          final CredentialStore certificateStore,
                          final PermissionRequester permissionRequester) {
        super(permissionRequester);
        this.context = context;
        this.containerId = containerId;
        this.certificateStore = certificateStore;
    }

    /**
     * Create a new email account.
     * @param pimSettings data to configure the account
     */
    private void addAccount(final PimSettings pimSettings) throws PimException {
        // Builds a complete ExchangeAccount from the settings and hands it to Knox in one call.
        // Unlike updateAccount, it stores the certificate alias only, loads no certificate bytes,
        // and applies no S/MIME or settings-change policy. Only SecurityException becomes
        // PimException, so a non-numeric sync lookback from parseSyncLookback escapes as
        // NumberFormatException.
        try {
            ExchangeAccountPolicyWrapper accountPolicy = getAccountManager();

            int syncLookback = parseSyncLookback(pimSettings);

            // Both flags come from text settings. Boolean.parseBoolean gives true only for "true"
            // in any case, so null, empty or "yes" all give false.
            boolean useSSL = Boolean.parseBoolean(pimSettings.getAuthority());
            boolean isAcceptAllCerts = Boolean.parseBoolean(pimSettings.getLabel());
            
            String password = pimSettings.getSummary();
            if (password == null) {
                password = "";
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Creating the email account");
            logger.log(ReportLogger.verboseLevel, getClass(), "Account email: " + pimSettings.getServiceName());

            //Create an ExchangeAccount
            ExchangeAccount exchangeAccount = new ExchangeAccount(
                    pimSettings.getServiceName(), pimSettings.getDataUri(),
                    pimSettings.getSubtitle(), pimSettings.getActionName(), password);

            //Customize the Exchange account
            exchangeAccount.displayName = pimSettings.getServiceName();
            // These numeric and flag values are the same for every account created here. Only the
            // lookback, SSL, accept-all-certificates, certificate alias and the name fields come
            // from the settings.
            exchangeAccount.syncLookback = syncLookback;
            exchangeAccount.syncInterval = -2;
            exchangeAccount.isDefault = true;
            exchangeAccount.senderName = pimSettings.getServiceName();

            exchangeAccount.protocolVersion = "12.0";
            exchangeAccount.signature = "";
            exchangeAccount.emailNotificationVibrateAlways = false;

            exchangeAccount.useSSL = useSSL;
            exchangeAccount.acceptAllCertificates = isAcceptAllCerts;
            exchangeAccount.serverPathPrefix = null;

            exchangeAccount.peakStartTime = 540;
            exchangeAccount.peakEndTime = 1080;
            exchangeAccount.peakDays = 62;
            exchangeAccount.offPeak = -2;
            exchangeAccount.roamingSchedule = 1;
            exchangeAccount.retrivalSize = 5;
            exchangeAccount.periodCalendar = 4;

            exchangeAccount.isNotify = true;
            exchangeAccount.syncContacts = 1;
            exchangeAccount.syncCalendar = 1;

            // The alias is stored as given; setClientAuthCert with the certificate bytes is called
            // only from updateAccount.
            exchangeAccount.certificateAlias = pimSettings.getTag();

            //Add the new account
            long returnResult = accountPolicy.addNewAccount(exchangeAccount);

            // addNewAccount reports failure as a negative number, which goes into the exception
            // message; zero and positive values count as success.
            if (returnResult < 0) {
                throw new PimException("Failed to add knox pim account, error: " + returnResult);
            }

            accountPolicy.sendAccountsChangedBroadcast2();
        } catch (SecurityException e) {
            throw new PimException("Security error adding knox pim account", e);
        }
    }

    /**
     * Have the main attributes of the installed account changed?
     * @param pimSettings data to configure the account
     * @param accountId account on the device
     * @return true if there are changes that require an account update
     * @throws PimException on a security error
     */
    private boolean isAccountChanged(final PimSettings pimSettings, final long accountId) throws PimException {
        // Each of the three checks ignores case, and all three are always evaluated because they
        // are joined with the non-short-circuit |. Any single true result makes
        // createOrUpdateAccount delete and recreate the account.
        try {
            ExchangeAccountPolicyWrapper accountManager = getAccountManager();
            Account account = accountManager.getAccountDetails(accountId);

            boolean checkEmailIdChanged = !pimSettings.getServiceName().equalsIgnoreCase(account.emailAddress);
            // The server counts as changed only when the settings value neither equals the stored
            // address ignoring case nor contains it, and contains is case-sensitive. For example,
            // "srv1.local:443" against a stored "srv1.local" is unchanged, while "SRV1.LOCAL:443"
            // against "srv1.local" is reported as changed.
            boolean checkExchangeServerUrlChanged = !pimSettings.getActionName().equalsIgnoreCase(account.hostAuthRecv.address);
            checkExchangeServerUrlChanged = checkExchangeServerUrlChanged && !pimSettings.getActionName().contains(account.hostAuthRecv.address);

            String expected;
            String domain = pimSettings.getSubtitle();
            if (TextUtils.isEmpty(domain)) {
                expected = pimSettings.getDataUri();
            } else {
                expected = domain + "\\" + pimSettings.getDataUri();
            }

            boolean checkDomainIdChanged = !expected.equalsIgnoreCase(account.hostAuthRecv.login);
            return checkEmailIdChanged | checkExchangeServerUrlChanged | checkDomainIdChanged;
        } catch (SecurityException e) {
            throw new PimException("Security error adding knox pim account", e);
        }
    }

    /**
     * Find the account id of an account.
     * @param accountName the email address
     * @return the account id of the found account or -1 if not found.
     * @throws PimException on a security error
     */
    private long findAccountId(final String accountName) throws PimException {
        try {
            // Scans every Exchange account Knox returns and gives the id of the first one whose
            // email matches ignoring case. A null list and no match both give -1, which callers
            // treat as not installed.
            ExchangeAccountPolicyWrapper accountManager = getAccountManager();
            Account[] allEASAccounts = accountManager.getAllEASAccounts2();
            if (allEASAccounts == null) {
                return -1;
            }

            for (Account account : allEASAccounts) {
                if (account.emailAddress.equalsIgnoreCase(accountName)) {
                    return account.id;
                }
            }
            return -1;
        } catch (SecurityException e) {
            throw new PimException("Security error adding knox pim account", e);
        }
    }

    /**
     * Update an existing account.
     *  @param pimSettings data to configure the account
     * @param accountId the account on the device
     */
    private void updateAccount(final PimSettings pimSettings, final long accountId) throws PimException {
        // Declared outside the try so the finally block can wipe the certificate password on every
        // exit path, including a SecurityException.
        SecureCharValue certificatePassword = null;
        try {
            // Changes only the in-place settings: password, certificate trust, SSL, lookback,
            // client certificate, S/MIME and the settings-change permission. Email, server and
            // login are left alone, since createOrUpdateAccount calls this only when
            // isAccountChanged found them equal.
            ExchangeAccountPolicyWrapper accountManager = getAccountManager();

            // parseSyncLookback maps null or "0" to 5 before the value reaches setPastDaysToSync.
            int syncLookback = parseSyncLookback(pimSettings);

            boolean useSSL = Boolean.parseBoolean(pimSettings.getAuthority());
            boolean isAcceptAllCerts = Boolean.parseBoolean(pimSettings.getLabel());

            String password = pimSettings.getSummary();
            if (password == null) {
                password = "";
            }

            accountManager.setPassword(password, accountId);
            accountManager.setAcceptAllCertificates(isAcceptAllCerts, accountId);
            accountManager.setSSL(useSSL, accountId);
            accountManager.setPastDaysToSync(syncLookback, accountId);

            String certificateAlias = pimSettings.getTag();

            byte[] pkcs12Data = null;

            // A null or empty alias clears any client authentication certificate on the account.
            if (TextUtils.isEmpty(certificateAlias)) {
                accountManager.setClientAuthCert(null, null, accountId);
            } else {
                try {
                    // A failed store lookup is only logged; setClientAuthCert is still called,
                    // with null data and a null password.
                    CertificateConfig entry = certificateStore.getEntry(certificateAlias);
                    certificatePassword = entry.getPassword();
                    // Certificate bytes are requested only when the entry has encoded data;
                    // otherwise null data is sent together with the entry's password.
                    if (entry.encoded != null) {
                        pkcs12Data = retrieveCertificateData(entry);
                    }
                } catch (CredentialStoreException e) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Failed to retrieve the certificate data for alias: " + certificateAlias);
                }

                // A null SecureCharValue is sent as a null password rather than an empty one.
                accountManager.setClientAuthCert(pkcs12Data,
                        certificatePassword == null ? null : certificatePassword.getString(), accountId);
            }

            // Runs the S/MIME steps, which include a fixed 2500 ms pause, before the
            // settings-change permission and the change broadcast.
            applySmimeCertificates(pimSettings, accountId);

            // isEnabled decides whether the account's email settings may be changed;
            // configureRetry writes only when the current value differs.
            configureRetry(accountId, pimSettings.isEnabled());

            //Send a change broadcast for update
            accountManager.sendAccountsChangedBroadcast2();
        } catch (SecurityException e) {
            throw new PimException("Security error adding knox pim account", e);
        } finally {
            if (certificatePassword != null) {
                certificatePassword.wipe();
            }
        }
    }

    /**
     * Either create a new email account, or update an existing one, depending on the
     * existence of an account id as well as whether significant changes have occurred
     * to the configuration.
     * @param pimSettings data to configure the account
     * @param accountId the account on the device
     */
    private void createOrUpdateAccount(final PimSettings pimSettings, final long accountId) throws PimException {
        // -1 means no installed account. An unchanged identity leads to an in-place update. A
        // changed one removes the account, passing null for the capability map, and then falls
        // through to a fresh add.
        if (accountId != -1) {
            if (!isAccountChanged(pimSettings, accountId)) {
                updateAccount(pimSettings, accountId);
                return;
            } else {
                //delete the account first if exists as main attributes have been changed.
                logger.log(ReportLogger.debugLevel, getClass(), "Need to delete the account first if exists as main attributes have been changed.");
                // removeAccount finds the account again by the settings' email and may block up to
                // 500 ms for the delete result before addAccount runs.
                removeAccount(pimSettings, null);
            }
        }
        addAccount(pimSettings);
    }

    /**
     * Get the certificate data from the keystore.
     * @param entry alias entry to use to retrieve the data
     * @return the certificate data - null if none found
     */
    private byte[] retrieveCertificateData(final CertificateConfig entry) {
        // Returns the encoded bytes of a copy of the entry made by KeyStoreUtils.copyWithPrefix
        // with the prefix "PIM". Any of the listed keystore or I/O errors is logged with the old
        // alias and gives null.
        byte[] pkcs12Data = null;
        try {
            KeyStoreUtils certUtils = new KeyStoreUtils();
            pkcs12Data = certUtils.copyWithPrefix(entry, "PIM").encoded;
        } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException | UnrecoverableEntryException e) {
            logger.log(ReportLogger.infoLevel,
                    getClass(),
                    "Failed to retrieve the certificate data for new alias. Old alias: " + entry.alias);
        }
        return pkcs12Data;
    }

    /**
     * Remove the account.
     *  @param accountId the account on the device
     */
    private void removeAccountById(final long accountId) throws PimException {
        // Only requests deletion from Knox; the outcome arrives later as a broadcast, which
        // removeAccount may wait for.
        try {
            ExchangeAccountPolicyWrapper accountManager = getAccountManager();
            accountManager.deleteAccount(accountId);
        } catch (SecurityException e) {
            throw new PimException("Security error removing knox pim account", e);
        }
    }

    /**
     * Waits on .class, generally to allow synchronization from another thread to occur
     * @param timeBound timeout for waiting in ms
     */
    protected static void waitForLock(final int timeBound) {
        // Callers and AccountDeleteReceiver.onEventReceived lock the same KnoxPimManager.class
        // monitor, so one delete result wakes at most one waiter. There is no condition loop. The
        // method returns after a notify, a timeout or a spurious wakeup, and callers cannot tell
        // which happened.
        synchronized (KnoxPimManager.class) {
            try {
                KnoxPimManager.class.wait(timeBound);
                // Logged after any wake-up, including a plain timeout.
                logger.log(ReportLogger.infoLevel, KnoxPimManager.class, "KnoxPimManager is locked");
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the stack can still see that the
                // wait was cut short.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Parse the sync lookback setting, defaulting to 5 when missing or zero.
     * @param pimSettings data to configure the account
     * @return the sync lookback value
     */
    private int parseSyncLookback(final PimSettings pimSettings) {
        // For example, null gives 5, "0" gives 5, "14" gives 14 and "-3" stays -3. Empty or
        // non-numeric text makes Integer.parseInt throw NumberFormatException to the caller.
        String syncLookback = pimSettings.getMode();
        if (syncLookback == null) {
            return 5;
        }
        int value = Integer.parseInt(syncLookback);
        if (value == 0) {
            return 5;
        }
        return value;
    }

    /**
     * Helper class to receive the deletion of an account result from Knox.
     */
    private static class AccountDeleteReceiver extends EmaBroadcastReceiver {

        /**
         * Used for registration, while unregistering uses the Context passed to onEventReceived.
         */
        private final Context context;

        AccountDeleteReceiver(final Context context) {
            this.context = context;
        }

        /**
         * Register as a receiver for deletion events.
         */
        public void register() {
            // A new receiver is created and registered for each removeAccount call, before the
            // delete request is sent, so an early result is still caught.
            IntentFilter accountFilter = new IntentFilter();
            accountFilter.addAction("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT");
            context.registerReceiver(this, accountFilter);
            logger.log(ReportLogger.infoLevel, AccountDeleteReceiver.class, "Registered receiver for account removal");
        }

        @Override
        protected boolean matchesAction(final Intent intent) {
            // Matches the action ignoring case, against the same string the filter registers.
            return "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT".equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(final Context context, final Intent intent) {
            // Without extras the log shows status 1 and account id -1. Both values are only logged
            // and do not change what happens next.
            Bundle extras = intent.getExtras();
            int status = 1;
            long accountId = -1;
            if (extras != null) {
                status = extras.getInt("com.samsung.android.knox.intent.extra.STATUS");
                accountId = extras.getLong("com.samsung.android.knox.intent.extra.ACCOUNT_ID");
            }
            logger.log(ReportLogger.infoLevel, AccountDeleteReceiver.class, "Remove event has been received for account id: " + accountId + ", status: " + status);
            // Unregisters on the first result, so each receiver handles a single delete event.
            context.unregisterReceiver(this);
            // If no thread is waiting yet, for example because the result arrives before
            // removeAccount reaches waitForLock, this notify has no effect and a later wait runs
            // to its timeout.
            synchronized (KnoxPimManager.class) {
                KnoxPimManager.class.notify();
            }
        }
    }

    /**
     * Helper class to receive S/MIME results from Knox.
     */
    protected static class SMIMECertificateAliasReceiver extends EmaBroadcastReceiver {

        /**
         * Used only for registration; onEventReceived neither unregisters nor notifies the
         * KnoxPimManager.class monitor.
         */
        private final Context context;

        public SMIMECertificateAliasReceiver(final Context context) {
            this.context = context;
        }

        /**
         * Register as a receiver for S/MIME results.
         */
        public void register() {
            IntentFilter accountFilter = new IntentFilter();
            accountFilter.addAction("com.samsung.android.knox.intent.action.ENFORCE_SMIME_ALIAS_RESULT");
            context.registerReceiver(this, accountFilter);
            logger.log(ReportLogger.infoLevel, getClass(), "Registered receiver for S/MIME certificate alias result.");
        }

        @Override
        protected boolean matchesAction(final Intent intent) {
            return "com.samsung.android.knox.intent.action.ENFORCE_SMIME_ALIAS_RESULT".equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(final Context context, final Intent intent) {
            //Parse the SMIME result
            int applySmimeResult = intent.getIntExtra("com.samsung.android.knox.intent.extra.SMIME_RESULT", 0);
            int smimeAliasType = intent.getIntExtra("com.samsung.android.knox.intent.extra.ENFORCE_SMIME_ALIAS_TYPE", 0);

            // -1 is the only result treated as success; a missing result extra defaults to 0 and
            // is logged as a failure. Both values appear only in the logs.
            if (applySmimeResult != -1) {
                logger.log(ReportLogger.errorLevel, getClass(), "Failed to apply S/MIME certificate " + smimeAliasType + " with error " + applySmimeResult);
            } else {
                logger.log(ReportLogger.infoLevel, getClass(), "Successfully applied S/MIME certificate " + smimeAliasType);
            }
        }
    }

    /**
     * A null email gives false without contacting Knox. A PimException from the lookup is logged
     * and also reported as false, so callers cannot tell an absent account from a failed lookup.
     */
    @Override
    public boolean accountExists(final String accountEmail) {
        if (accountEmail == null) {
            return false;
        }
        final long accountId;
        try {
            accountId = findAccountId(accountEmail);
            return accountId > -1;
        } catch (PimException ignored) {
            logger.log(ReportLogger.infoLevel, getClass(), "An exception occurred while trying to determine if the PIM account is already installed.");
        }
        return false;
    }

    /**
     * Acts only when the settings' name is exactly "0"; for any other name the call returns
     * without doing anything. The capability map and the block flag are not used. An existing
     * account matched by email goes through createOrUpdateAccount; otherwise a new one is added.
     */
    @Override
    public void addAccount(final PimSettings pimSettings,
                            final Map<String, Boolean> installedAccountSMIMECapabilities,
                            final boolean isBlockEnabled) throws PimException {
        if (pimSettings.getName().equals("0")) {
            // createOrUpdateAccount repeats the -1 check, so from here it always takes its
            // existing-account branch.
            final long accountId = findAccountId(pimSettings.getServiceName());
            if (accountId != -1) {
                logger.log(ReportLogger.infoLevel, getClass(), "Account already exists.");
                logger.log(ReportLogger.verboseLevel, getClass(), "Account email: " + pimSettings.getServiceName() + "; account id: " + accountId);

                createOrUpdateAccount(pimSettings, accountId);
            } else {
                addAccount(pimSettings);
            }
        }
    }

    /**
     * A null or empty cache triggers a fresh lookup, always through the device-level policy, even
     * when containerId names a container. A null result is stored in the field before the
     * exception is thrown, and the null check makes the next call retry.
     */
    @Override
    public String getDeviceId() throws PimException {
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }

        logger.log(ReportLogger.infoLevel, getClass(), "Attempting to retrieve the unique device Id generated by the Microsoft Exchange ActiveSync protocol.");

        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
        ExchangeAccountPolicy exchangeAccountPolicy = deviceManager.getExchangeAccountPolicy();

        deviceId = new ExchangeAccountPolicyWrapper(exchangeAccountPolicy).getDeviceId();

        if (deviceId == null) {
            throw new PimException("Failed to retrieve the unique device Id generated by the Microsoft Exchange ActiveSync protocol.");
        }

        logger.log(ReportLogger.debugLevel,
                getClass(),
                "Successfully retrieved the unique device Id generated by the Microsoft Exchange ActiveSync protocol: " + deviceId);

        return deviceId;
    }

    @Override
    public PimType getType() {
        return PimType.KNOX;
    }

    /**
     * Chooses the device-level email policy for containerId -1 and the container's policy
     * otherwise, the same way getAccountManager does. A new wrapper is built on every call.
     */
    protected EmailPolicyWrapper getEmailPolicyManager() {
        EmailPolicy emailPolicy;
        if (-1 == containerId) {
            logger.log(ReportLogger.debugLevel, getClass(), "No knox container found, using EnterpriseDeviceManager");
            DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
            emailPolicy = deviceManager.getEmailPolicy();
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "knox container id: " + containerId + " found, using EnterpriseKnoxManager");
            KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
            emailPolicy = knoxManager.getKnoxContainerManager(containerId).getEmailPolicy();
        }
        return new EmailPolicyWrapper(emailPolicy);
    }

    /**
     * Reads the current permission first and writes only on a mismatch. For example, a stored true
     * with isEnabled false leads to one allowEmailSettingsChange(false, accountId) call, while
     * equal values write nothing.
     */
    @Override
    public void configureRetry(final long accountId, final boolean isEnabled) {
        EmailPolicyWrapper emailPolicy = getEmailPolicyManager();
        if (emailPolicy.isEmailSettingsChangeAllowed(accountId) != isEnabled) {
            emailPolicy.allowEmailSettingsChange(isEnabled, accountId);
        }
    }

    /**
     * The first argument filters the store's entries through getEntryList. findEarliestExpiring
     * then picks an entry by key usage: DIGITAL_SIGNATURE for signing and KEY_ENCIPHMENT for
     * encrypting. Any other type is logged and falls through to the empty result.
     */
    protected String getCertificateAlias(final String notBeforeDate,
                                         final CryptoMode certificateType) {
        CertificateConfig certificateEntry;
        try {
            List<CertificateConfig> configs = certificateStore.getEntryList(notBeforeDate);

            KeyStoreUtils certificateUtils = new KeyStoreUtils();

            switch (certificateType) {
                case SIGNING:
                    certificateEntry = certificateUtils.findEarliestExpiring(configs, KeyStoreUtils.KeyUsage.DIGITAL_SIGNATURE);
                    return certificateEntry.alias;

                case ENCRYPTING:
                    certificateEntry = certificateUtils.findEarliestExpiring(configs, KeyStoreUtils.KeyUsage.KEY_ENCIPHMENT);
                    return certificateEntry.alias;

                default:
                    logger.log(ReportLogger.warningLevel, getClass(), "Unsupported certificateType: " + certificateType);
            }
        } catch (CredentialStoreException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "An exception occurred while retrieving certificate alias. S/MIME certificate will be applied later: " + e.getMessage());
        }

        logger.log(ReportLogger.warningLevel, getClass(), "No S/MIME certificate alias retrieved, the certificate may not have been installed yet. The S/MIME certificate will be applied later.");
        // An empty string means no alias was resolved: an unsupported type, a lookup exception, or
        // no result. applyCertificate then leaves the account's alias as it is.
        return "";
    }

    /**
     * The encrypted requirement comes from getVisible and the signed requirement from getAutoSync.
     * Each is written on its own, and a failed write is only logged, so one can succeed while the
     * other fails, and no exception is raised.
     */
    protected void applySmimeRequirements(final long accountId,
                                          final PimSettings pimSettings) {
        ExchangeAccountPolicyWrapper exchangeAccountPolicyWrapper = getAccountManager();

        boolean isSuccess = exchangeAccountPolicyWrapper.setRequireEncryptedSMIMEMessages(accountId, pimSettings.getVisible());
        if (!isSuccess) {
            logger.log(ReportLogger.infoLevel, getClass(), "Failed to update the S/MIME Encrypted required status for account " + accountId);
        }

        isSuccess = exchangeAccountPolicyWrapper.setRequireSignedSMIMEMessages(accountId, pimSettings.getAutoSync());
        if (!isSuccess) {
            logger.log(ReportLogger.infoLevel, getClass(), "Failed to update the S/MIME Signed required status for account " + accountId);
        }
    }

    /**
     * Nothing is cached: every call resolves the policy again and wraps it. containerId -1 uses
     * the device-level manager, and any other value uses the container with that id.
     */
    protected ExchangeAccountPolicyWrapper getAccountManager() {
        ExchangeAccountPolicy exchangeAccountPolicy;
        if (-1 == containerId) {
            logger.log(ReportLogger.debugLevel, getClass(), "No knox container found, using EnterpriseDeviceManager");
            DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
            exchangeAccountPolicy = deviceManager.getExchangeAccountPolicy();
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "knox container id: " + containerId + " found, using EnterpriseKnoxManager");
            KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
            exchangeAccountPolicy = knoxManager.getKnoxContainerManager(containerId).getExchangeAccountPolicy();
        }
        return new ExchangeAccountPolicyWrapper(exchangeAccountPolicy);
    }

    /**
     * Does nothing when no alias is currently forced for that type. Otherwise it forces a null
     * alias, and a failed release is only logged.
     */
    protected void releaseCertificate(final long accountId,
                                      final CryptoMode certificateType) {
        final ExchangeAccountPolicyWrapper emailPolicy = getAccountManager();

        // getValue turns the CryptoMode into the type code passed to Knox, both for this read and
        // for the write below.
        if (emailPolicy.getSMIMECertificateAlias(accountId, certificateType.getValue())  == null) {
            return;
        }

        final boolean releaseCertificateSuccess = emailPolicy.setForceSMIMECertificateAlias(accountId, null, certificateType.getValue());

        if (!releaseCertificateSuccess) {
            switch (certificateType) {
                case SIGNING:
                    logger.log(ReportLogger.infoLevel, getClass(), "Failed to release S/MIME signing certificate for account " + accountId);
                    break;

                case ENCRYPTING:
                    logger.log(ReportLogger.infoLevel, getClass(), "Failed to release S/MIME encrypting certificate for account " + accountId);
                    break;

                default:
                    logger.log(ReportLogger.infoLevel, getClass(), "Unsupported certificateType: " + certificateType);
            }
        }
    }

    /**
     * getCertificateAlias returns empty on every failure path, so this returns early without
     * setting an alias. A rejected setForceSMIMECertificateAlias is logged as a warning only.
     */
    protected void applyCertificate(final String notBeforeDate,
                                    final CryptoMode certificateType,
                                    final long accountId) {
        ExchangeAccountPolicyWrapper emailPolicy = getAccountManager();
        String certificateAlias = getCertificateAlias(notBeforeDate, certificateType);
        if (TextUtils.isEmpty(certificateAlias)) {
            return;
        }

        boolean isSuccess = emailPolicy.setForceSMIMECertificateAlias(accountId, certificateAlias, certificateType.getValue());

        if (!isSuccess) {
            logger.log(ReportLogger.warningLevel, getClass(), "Unable to apply the S/MIME certificate type " + certificateType + ". S/MIME certificate will be applied later.");
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "Successfully applied S/MIME certificate type " + certificateType);
        }
    }

    /**
     * Runs in a fixed order: requirement flags, signing certificate, a 2500 ms wait, then the
     * encrypting certificate. Each type is applied only when S/MIME is required and its settings
     * value is non-empty, and released otherwise. For example, isRequired false with both values
     * set releases both.
     */
    @Override
    public void applySmimeCertificates(final PimSettings pimSettings,
                                  final long accountId) {
        boolean isSmimeEnabled = pimSettings.isRequired();
        applySmimeRequirements(accountId, pimSettings);

        String certificateAlias = pimSettings.getTitle();
        if (!TextUtils.isEmpty(certificateAlias) && isSmimeEnabled) {
            applyCertificate(certificateAlias, CryptoMode.SIGNING, accountId);
        } else {
            releaseCertificate(accountId, CryptoMode.SIGNING);
        }

        // SMIMECertificateAliasReceiver only logs, so this wait ends after 2500 ms unless an
        // account-delete result or a spurious wakeup ends it sooner.
        waitForLock(2500);

        certificateAlias = pimSettings.getDescription();
        if (!TextUtils.isEmpty(certificateAlias) && isSmimeEnabled) {
            applyCertificate(certificateAlias, CryptoMode.ENCRYPTING, accountId);
        } else {
            releaseCertificate(accountId, CryptoMode.ENCRYPTING);
        }
    }

    /**
     * Remove the pim.
     *
     * @param pimSettings data to configure the account
     * @throws PimException on a security error
     */
    @Override
    public void removeAccount(final PimSettings pimSettings, final Map<String, Boolean> installedAccountSMIMECapabilities) throws PimException {
        // The receiver is registered before any delete request. If no installed account matches
        // the email, the pending account is removed using the same four identity fields, in the
        // same order, that addAccount passes to the ExchangeAccount constructor. Otherwise the
        // account is deleted by id.
        try {
            final AccountDeleteReceiver deletionReceiver =
                    new AccountDeleteReceiver(context);
            deletionReceiver.register();

            final ExchangeAccountPolicyWrapper accountManager = getAccountManager();

            long accountId = findAccountId(pimSettings.getServiceName());

            if (accountId == -1) {
                logger.log(ReportLogger.infoLevel, getClass(), "Removing the pending account");
                logger.log(ReportLogger.verboseLevel, getClass(), "Account name: " + pimSettings.getServiceName());

                //Remove the pending account
                accountManager.removePendingAccount(
                        pimSettings.getServiceName(),
                        pimSettings.getDataUri(),
                        pimSettings.getSubtitle(),
                        pimSettings.getActionName());
            } else {
                logger.log(ReportLogger.debugLevel, getClass(), "Deleted the existing account " + accountId);
                removeAccountById(accountId);
            }

            //If there is any account with the pim emailId, wait for account to be deleted by OS.
            accountId = findAccountId(pimSettings.getServiceName());
            // The second lookup decides whether to wait: if the account is still listed, the
            // thread waits up to 500 ms for the delete broadcast. If it is already gone, no wait
            // happens and the receiver stays registered until a result arrives.
            if (accountId != -1) {
                waitForLock(500);
            }
        } catch (SecurityException e) {
            // Only SecurityException is wrapped here; a PimException from findAccountId or
            // removeAccountById passes through unchanged.
            throw new PimException("Security error removing knox pim account", e);
        }
    }

}
