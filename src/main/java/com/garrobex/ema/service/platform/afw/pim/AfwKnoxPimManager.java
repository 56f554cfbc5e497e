/*
 * Creates, updates and removes Exchange ActiveSync accounts through the KNOX exchange, email and
 * application policies, and applies or releases each account's S/MIME signing and encrypting
 * certificates. addAccount is the entry point: it looks an account up by email address and then
 * adds it, updates it in place, or removes and re-adds it when the address, host or login differ
 * or a replace is requested. Certificate and delete requests finish asynchronously, so broadcast
 * receivers log their results: one receiver serves the whole process, and a fresh one is
 * registered for each removal. addAccount and removeAccount act only when the settings name is
 * "0".
 */
package com.garrobex.ema.service.platform.afw.pim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.CertificateConfig;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.EmailPolicyWrapper;
import app.knox.policy.ExchangeAccountPolicyWrapper;
import app.config.PermissionRequester;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.pim.PimHandler.CryptoMode;
import com.garrobex.ema.service.platform.common.pim.PimType;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.common.pim.PimSettings;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import credential.CredentialStoreException;
import logging.ReportLogger;

/**
 * PIM manager responsible for creating and deleting Exchange accounts on AFW devices backed by KNOX
 */
public class AfwKnoxPimManager extends AfwPimManager {

    /**
     * Exchange policy used for lookup, add, in-place update, delete, pending-account removal and
     * every S/MIME alias and flag call.
     */
    private final ExchangeAccountPolicyWrapper exchangePolicy;
    /**
     * Controls whether the user may change an account's email settings; only configureRetry
     * touches it.
     */
    private final EmailPolicyWrapper emailSettingsPolicy;
    /**
     * Used only to check that the email provider package is installed before an account is
     * created.
     */
    private final ApplicationPolicyWrapper appPolicy;
    /**
     * Static, so one registration serves the process; applySmimeCertificates creates and registers
     * it lazily, and this class never unregisters it.
     */
    private static SMIMECertificateAliasReceiver smimeCertificateAliasReceiver;

    /**
     * The constructor of {@link AfwKnoxPimManager}.
     *
     * @param context                   the service context
     * @param containerId               the container id
     * @param credentialStore           the credential store interface for a specific credential type
     * @param defaultPermissionRequester the permission requester implementation that provides methods to be used by Service impl.
     */
    public AfwKnoxPimManager(Context context, String containerId,
                             CredentialStore credentialStore, PermissionRequester defaultPermissionRequester) {
        super(context, containerId, credentialStore, defaultPermissionRequester);
        // All three policy wrappers come from one device manager built for this context and are
        // reused for every account operation.
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
        exchangePolicy = new ExchangeAccountPolicyWrapper(deviceManager.getExchangeAccountPolicy());
        emailSettingsPolicy = new EmailPolicyWrapper(deviceManager.getEmailPolicy());
        appPolicy = new ApplicationPolicyWrapper(deviceManager.getApplicationPolicy());
    }

    /**
     * Called when we need to create a new PIM account.
     *
     * @param settings PIM parameters
     * @throws PimException Unable to create the new account for any reason
     */
    private void addExchangeAccount(PimSettings settings) throws PimException {
        // Builds a complete ExchangeAccount from the settings and submits it in one call; a
        // SecurityException from the policy is wrapped so callers handle only PimException.
        try {
            int km = getSyncLookback(settings);
            // Authority and label are parsed as booleans for SSL and accept-all-certificates, so
            // anything but a case-insensitive "true", including null, yields false.
            boolean ssl = Boolean.parseBoolean(settings.getAuthority());
            boolean acceptAll = Boolean.parseBoolean(settings.getLabel());
            String deviceIdSuffix = settings.getSummary();
            // A null summary becomes an empty string so the account constructor never gets null;
            // updateAccount passes the same value to setPassword.
            if (deviceIdSuffix == null) {
                deviceIdSuffix = "";
            }
            // The tag is stored as the account's certificate alias.
            String alias = settings.getTag();
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Creating the email account");
            logger.log(ReportLogger.verboseLevel, AfwKnoxPimManager.class, "Account email: " + settings.getServiceName());
            // Arguments are the service name (email address), data URI (user name), subtitle
            // (domain), action name (the host isAccountChanged compares) and the summary value, in
            // that order.
            ExchangeAccount account = new ExchangeAccount(
                    settings.getServiceName(), settings.getDataUri(), settings.getSubtitle(), settings.getActionName(),
                    deviceIdSuffix
            );
            // The email address doubles as display and sender name; the remaining fields are fixed
            // values set on every new account.
            account.displayName = settings.getServiceName();
            account.syncLookback = km;
            account.syncInterval = -2;
            account.isDefault = true;
            account.senderName = settings.getServiceName();
            account.protocolVersion = "12.0";
            account.signature = "";
            account.emailNotificationVibrateAlways = false;
            account.useSSL = ssl;
            account.acceptAllCertificates = acceptAll;
            account.serverPathPrefix = null;
            account.peakStartTime = 540;
            account.peakEndTime = 1080;
            account.peakDays = 62;
            account.offPeak = -2;
            account.roamingSchedule = 1;
            account.retrivalSize = 5;
            account.periodCalendar = 4;
            account.isNotify = true;
            account.syncContacts = 1;
            account.syncCalendar = 1;
            account.certificateAlias = alias;

            // A negative result means the policy rejected the account; zero or any positive value
            // counts as success.
            long errorCode = exchangePolicy.addNewAccount(account);
            if (errorCode < 0) {
                throw new PimException("Failed to add knox pim account, error: " + errorCode);
            }
            // The accounts-changed broadcast goes out only after a successful add.
            exchangePolicy.sendAccountsChangedBroadcast2();

        } catch (SecurityException ex) {
            throw new PimException("Security error adding knox pim account", ex);
        }
    }

    /**
     * Reports whether the stored account differs in email address, receive host or login; any one
     * difference makes syncAccount delete and re-add the account instead of updating it. Email and
     * login comparisons ignore case.
     */
    private boolean isAccountChanged(PimSettings settings, long accountId) throws PimException {
        boolean accountChanged;
        try {
            Account account = exchangePolicy.getAccountDetails(accountId);
            accountChanged = !settings.getServiceName().equalsIgnoreCase(account.emailAddress);
            // the host only counts as changed when it neither matches nor contains the stored address
            accountChanged |= !settings.getActionName().equalsIgnoreCase(account.hostAuthRecv.address)
                    && !settings.getActionName().contains(account.hostAuthRecv.address);
            String userName = settings.getDataUri();
            String domain = settings.getSubtitle();
            String fullUserName = TextUtils.isEmpty(domain) ? userName : domain + "\\" + userName;
            if (!fullUserName.equalsIgnoreCase(account.hostAuthRecv.login)) {
                accountChanged = true;
            }
        } catch (SecurityException ex) {
            throw new PimException("Security error adding knox pim account", ex);
        }
        return accountChanged;
    }

    /**
     * Pauses the calling thread for up to ms milliseconds by waiting on the class monitor, which
     * is released during the wait; a notify on that monitor ends it early. An interrupt ends the
     * wait and re-sets the thread's interrupt flag so callers can still see it.
     */
    protected static void waitBriefly(int ms) {
        synchronized (AfwKnoxPimManager.class) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "AfwKnoxPimManager is locked");
            try {
                AfwKnoxPimManager.class.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the sync lookback from the mode string, defaulting to 5 when the mode is null or
     * parses to 0; for example "3" gives 3 and "0" gives 5. A non-numeric mode throws
     * NumberFormatException, which the callers here do not catch.
     */
    private int getSyncLookback(PimSettings settings) {
        int km = 5;
        String k = settings.getMode();
        if (k != null) {
            km = Integer.parseInt(k);
            if (km == 0)
                km = 5;
        }
        return km;
    }

    /**
     * Scans all EAS accounts linearly for a case-insensitive email match and returns the first id
     * found, or -1 when none matches or the policy returns null; callers compare against -1 to
     * decide add, update or remove.
     */
    private long findAccountIdByEmail(String emailOfAccount) throws PimException {
        try {
            Account[] accounts = exchangePolicy.getAllEASAccounts2();
            if (accounts == null) {
                return -1;
            }
            for (Account a : accounts) {
                if (a.emailAddress.equalsIgnoreCase(emailOfAccount)) {
                    return a.id;
                }
            }
        } catch (SecurityException ex) {
            throw new PimException("Security error adding knox pim account", ex);
        }
        return -1;
    }

    /**
     * Pushes the mutable settings onto an existing account: password, certificate acceptance, SSL,
     * lookback, S/MIME certificates and the settings-change permission, then sends one change
     * broadcast at the end. Address, host and login are not touched here, which is why syncAccount
     * calls this only when they are unchanged.
     */
    private void updateAccount(PimSettings settings, long accountId) throws PimException {
        try {
            int km = getSyncLookback(settings);
            boolean ssl = Boolean.parseBoolean(settings.getAuthority());
            boolean acceptAll = Boolean.parseBoolean(settings.getLabel());
            String deviceIdSuffix = settings.getSummary();
            if (deviceIdSuffix == null) {
                deviceIdSuffix = "";
            }
            exchangePolicy.setPassword(deviceIdSuffix, accountId);
            exchangePolicy.setAcceptAllCertificates(acceptAll, accountId);
            exchangePolicy.setSSL(ssl, accountId);
            exchangePolicy.setPastDaysToSync(km, accountId);
            // Includes a pause of up to 2.5 seconds between the two certificate requests, so each
            // update takes about that long.
            applySmimeCertificates(settings, accountId);
            configureRetry(accountId, settings.isEnabled());
            exchangePolicy.sendAccountsChangedBroadcast2();
        } catch (SecurityException ex) {
            throw new PimException("Security error adding knox pim account", ex);
        }
    }

    /**
     * Deletes by KNOX account id and wraps a SecurityException into PimException.
     */
    private void deleteAccount(long id) throws PimException {
        try {
            exchangePolicy.deleteAccount(id);
        } catch (SecurityException ex) {
            throw new PimException("Security error removing knox pim account", ex);
        }
    }

    /**
     * Picks one of three paths. An id of -1 adds a new account, and an unchanged account with no
     * replace requested is updated in place. Otherwise removeAccount runs and a fresh account is
     * added; removal looks the account up again by email rather than using the id passed in.
     */
    private void syncAccount(PimSettings settings, long id, boolean isReplace) throws PimException {
        if (id == -1) {
            //account doesn't exist. Add to KNOX
            addExchangeAccount(settings);
        } else if (!isReplace && !isAccountChanged(settings, id)) {
            updateAccount(settings, id);
        } else {
            logger.log(ReportLogger.debugLevel, AfwKnoxPimManager.class, "Need to delete the account first if exists as main attributes have been changed.");
            // A null app map is passed because removeAccount does not read it.
            removeAccount(settings, null);
            addExchangeAccount(settings);
        }
    }

    /**
     * Releases S/MIME certificate.
     *
     * @param accountId   the unique account id
     * @param certificateType the certificate type to be released, e.g. signing or encrypting
     */
    protected void releaseCertificate(long accountId, CryptoMode certificateType) {
        // Does nothing when no alias is set for that type, so no force call is made for an account
        // without a certificate.
        if (exchangePolicy.getSMIMECertificateAlias(accountId, certificateType.getValue()) == null) {
            return;
        }
        // A null alias clears the certificate of that type; a failed clear is only logged, never
        // thrown.
        if (!exchangePolicy.setForceSMIMECertificateAlias(accountId, null, certificateType.getValue())) {
            switch (certificateType) {
                case SIGNING:
                    logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Failed to release S/MIME signing certificate for account " + accountId);
                    break;
                case ENCRYPTING:
                    logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Failed to release S/MIME encrypting certificate for account " + accountId);
                    break;
                default:
                    logger.log(ReportLogger.warningLevel, AfwKnoxPimManager.class, "Unsupported certificateType: " + certificateType);
                    break;
            }
        }
    }

    /**
     * Determines whether a PimAccount is installed in container application.
     *
     * @return boolean true if the account is installed, else false.
     */
    @Override
    public boolean accountExists(String accountAddress) {
        // A null address counts as absent.
        if (accountAddress == null) {
            return false;
        }
        try {
            if (findAccountIdByEmail(accountAddress) > -1) {
                return true;
            }
        } catch (PimException e) {
            // A lookup error is logged and reported as false, so callers cannot tell an error from
            // a missing account.
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "An exception occurred while trying to determine if the PIM account is already installed.");
        }
        return false;
    }

    /**
     * Called for new, changed, or freshly activated PIM accounts.
     * Creates the account if it does not exist yet. If it exists and
     * its main attributes have changed or it is to be replaced, the
     * account is deleted and recreated, otherwise it is updated.
     */
    @Override
    public void addAccount(PimSettings settings, Map<String, Boolean> haveAppsChanged, boolean isReplace) throws PimException {
        // Only settings named "0" are handled; any other name returns without doing anything.
        if (!settings.getName().equals("0")) {
            return;
        }
        // If the email provider package is missing, creation is skipped and the caller gets no
        // exception.
        if (!appPolicy.isApplicationInstalled("com.samsung.android.email.provider")) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Samsung Email application is not yet installed. Skipped the creation of a new Email account.");
            return;
        }
        // With id -1, syncAccount would also just add the account; the else branch calls
        // addExchangeAccount directly and skips the existing-account logging.
        long id = findAccountIdByEmail(settings.getServiceName());
        if (id != -1) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Account already exists.");
            logger.log(ReportLogger.verboseLevel, AfwKnoxPimManager.class, "Account email: " + settings.getServiceName() + "; account id: " + id);
            syncAccount(settings, id, isReplace);
        } else {
            addExchangeAccount(settings);
        }
    }

    /**
     * Method used to extract the unique device ID assigned by the MS Exchange server.
     *
     * @return the unique ID assigned by the MS Exchange server.
     * @throws PimException Thrown in case an error occurs while trying to retrieve this ID
     */
    @Override
    public String getDeviceId() throws PimException {
        // The id is cached in the inherited deviceId field, and a null or empty cache triggers a
        // fetch from the policy. A null result throws; an empty result is returned and fetched
        // again on the next call.
        if (deviceId == null || deviceId.isEmpty()) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Attempting to retrieve the unique device Id generated by the Microsoft Exchange ActiveSync protocol.");
            this.deviceId = exchangePolicy.getDeviceId();
            if (deviceId == null) {
                throw new PimException("Failed to retrieve the unique device Id generated by the Microsoft Exchange ActiveSync protocol.");
            }
            logger.log(ReportLogger.debugLevel, AfwKnoxPimManager.class, "Successfully retrieved the unique device Id generated by the Microsoft Exchange ActiveSync protocol: " + deviceId);
        }

        return deviceId;
    }

    @Override
    public PimType getType() {
        return PimType.KNOX;
    }

    /**
     * This method extracts the alias of a user certificate that has been provisioned already in the keystore.
     *
     * @param alias           The alias of the certificate to be searched
     * @param certificateType The type of certificate to be searched
     * @return a String containing the user certificate alias.
     */
    protected String getSmimeCertificateAlias(String alias, CryptoMode certificateType) {
        try {
            // Lists the credential store entries under the given alias and picks the
            // earliest-expiring one that has the key usage for the type: digital signature for
            // signing, key encipherment for encrypting. A store or keystore error, or an
            // unsupported type, falls through to an empty string, which applyCertificate treats as
            // not yet available.
            List<CertificateConfig> configs = credentialStore.getEntryList(alias);
            KeyStoreUtils findCertificate = new KeyStoreUtils();
            switch (certificateType) {
                case SIGNING:
                    return findCertificate.findEarliestExpiring(configs, KeyStoreUtils.KeyUsage.DIGITAL_SIGNATURE).alias;
                case ENCRYPTING:
                    return findCertificate.findEarliestExpiring(configs, KeyStoreUtils.KeyUsage.KEY_ENCIPHMENT).alias;
                default:
                    logger.log(ReportLogger.warningLevel, AfwKnoxPimManager.class, "Unsupported certificateType: " + certificateType);
                    break;
            }
        } catch (CredentialStoreException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            logger.log(ReportLogger.warningLevel, AfwKnoxPimManager.class, "An exception occurred while retrieving certificate alias. S/MIME certificate will be applied later: " + e.getMessage());
        }
        logger.log(ReportLogger.warningLevel, AfwKnoxPimManager.class, "No S/MIME certificate alias retrieved, the certificate may not have been installed yet. The S/MIME certificate will be applied later.");
        return "";
    }

    @Override
    public void configureRetry(long accountId, boolean isRetryEnabled) {
        // The policy is called only when the current allowance differs from the requested one, so
        // repeating the same flag changes nothing.
        if (emailSettingsPolicy.isEmailSettingsChangeAllowed(accountId) != isRetryEnabled) {
            emailSettingsPolicy.allowEmailSettingsChange(isRetryEnabled, accountId);
        }
    }

    /**
     * Looks up the certificate alias and asks KNOX to apply it to the account.
     *
     * @param alias           The alias of the certificate to be searched
     * @param certificateType The type of certificate to be searched
     * @param accountId       id of the account
     */
    protected void applyCertificate(String alias, CryptoMode certificateType, long accountId) {
        String certificateAlias = getSmimeCertificateAlias(alias, certificateType);
        if (TextUtils.isEmpty(certificateAlias)) {
            return;
        }

        // A true return only means the request was accepted. The outcome arrives later through
        // SMIMECertificateAliasReceiver. An empty alias from the lookup is not applied.
        if (!exchangePolicy.setForceSMIMECertificateAlias(accountId, certificateAlias, certificateType.getValue())) {
            // A rejected request is only logged; the next applySmimeCertificates call for the
            // account looks up and requests the certificate again.
            logger.log(ReportLogger.warningLevel, AfwKnoxPimManager.class, "Unable to apply the S/MIME certificate type " + certificateType + ". S/MIME certificate will be applied later.");
        } else {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Successfully sent the request to apply the S/MIME certificate type " + certificateType);
        }
    }

    @Override
    public void applySmimeCertificates(PimSettings settings, long accountId) {
        // A certificate is applied only when the settings mark S/MIME as required and give an
        // alias for that type; otherwise any certificate of that type is released. For example, a
        // protected account with a signing alias but an empty encrypting alias applies signing and
        // releases encrypting.
        boolean isProtected = settings.isRequired();
        // The require-encrypted and require-signed flags are set before either certificate
        // request.
        updateRequiredFlags(accountId, settings);
        // Registered before either request so the result broadcasts for both signing and
        // encrypting are received. The receiver is registered once per process.
        if (smimeCertificateAliasReceiver == null) {
            smimeCertificateAliasReceiver = new SMIMECertificateAliasReceiver(context);
            smimeCertificateAliasReceiver.register();
        }
        // The title holds the signing alias and the description holds the encrypting alias.
        String certAlias = settings.getTitle();
        if (!TextUtils.isEmpty(certAlias) && isProtected) {
            applyCertificate(certAlias, CryptoMode.SIGNING, accountId);
        } else {
            releaseCertificate(accountId, CryptoMode.SIGNING);
        }
        waitBriefly(2500); //short pause between the signing and the encrypting certificate requests
        certAlias = settings.getDescription();
        if (!TextUtils.isEmpty(certAlias) && isProtected) {
            applyCertificate(certAlias, CryptoMode.ENCRYPTING, accountId);
        } else {
            releaseCertificate(accountId, CryptoMode.ENCRYPTING);
        }
    }

    /**
     * Visible sets the require-encrypted flag and auto-sync sets the require-signed flag. Each is
     * set on its own, and a failure on one is logged without stopping the other.
     */
    protected void updateRequiredFlags(long accountId, PimSettings settings) {
        boolean isEncryptRequired = settings.getVisible();
        if (!exchangePolicy.setRequireEncryptedSMIMEMessages(accountId, isEncryptRequired)) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Failed to update the S/MIME Encrypted required status for account " + accountId);
        }
        boolean isSignRequired = settings.getAutoSync();
        if (!exchangePolicy.setRequireSignedSMIMEMessages(accountId, isSignRequired)) {
            logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Failed to update the S/MIME Signed required status for account " + accountId);
        }
    }

    /**
     * This method removes an account on KNOX devices.
     * @param settings The settings that represent the PIM
     * @param haveAppsChanged A list of applications that changed
     * @throws PimException if the account cannot be removed
     */
    @Override
    public void removeAccount(PimSettings settings, Map<String, Boolean> haveAppsChanged) throws PimException {
        // Same "0" name gate as addAccount; other names are ignored.
        if (!settings.getName().equals("0")) {
            return;
        }
        try {
            // A new delete-result receiver is registered on every call before the delete is
            // requested, so the result broadcast can be caught; it unregisters itself after the
            // first result.
            new AfwKnoxPimManager.AccountDeleteReceiver(context).register();
            long id = findAccountIdByEmail(settings.getServiceName());
            // With no stored account, a pending account matching email, user name, domain and host
            // is removed instead.
            if (id == -1) {
                logger.log(ReportLogger.infoLevel, AfwKnoxPimManager.class, "Removing the pending account");
                logger.log(ReportLogger.verboseLevel, AfwKnoxPimManager.class, "Account name: " + settings.getServiceName());
                exchangePolicy.removePendingAccount(settings.getServiceName(), settings.getDataUri(), settings.getSubtitle(), settings.getActionName());
            } else {
                logger.log(ReportLogger.debugLevel, AfwKnoxPimManager.class, "Deleted the existing account " + id);
                deleteAccount(id);
            }
            // If the account is still listed after the request, the thread pauses up to 500 ms
            // once to give the asynchronous delete time; the list is not checked again.
            if (findAccountIdByEmail(settings.getServiceName()) != -1)
                waitBriefly(500);
        } catch (SecurityException ex) {
            throw new PimException("Security error removing knox pim account", ex);
        }
    }

    /**
     * One-shot listener for KNOX account-delete results that only logs the reported status and
     * account id.
     */
    private static class AccountDeleteReceiver extends EmaBroadcastReceiver {
        private final Context appContext;

        AccountDeleteReceiver(Context context) {
            this.appContext = context;
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT");
            appContext.registerReceiver(this, filter);
            logger.log(ReportLogger.infoLevel, AccountDeleteReceiver.class, "Registered receiver for account removal");
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT".equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(Context context, Intent intent) {

            // Status 1 and id -1 are what gets logged when the broadcast carries no extras.
            int status = 1;
            long accountId = -1;

            Bundle e = intent.getExtras();
            if (e != null) {
                status = e.getInt("com.samsung.android.knox.intent.extra.STATUS");
                accountId = e.getLong("com.samsung.android.knox.intent.extra.ACCOUNT_ID");
            }

            logger.log(ReportLogger.infoLevel, AccountDeleteReceiver.class, "Remove event has been received for account id: " + accountId + ", status: " + status);
            // Unregistering on the first matching broadcast means each instance handles at most
            // one result.
            context.unregisterReceiver(this);
        }

    }

    /**
     * Logs results of S/MIME alias requests. Because it stays registered, one instance serves
     * every account and both certificate types.
     */
    protected static class SMIMECertificateAliasReceiver extends EmaBroadcastReceiver {

        private final Context appContext;

        public SMIMECertificateAliasReceiver(Context context) {
            this.appContext = context;
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.android.knox.intent.action.ENFORCE_SMIME_ALIAS_RESULT");
            appContext.registerReceiver(this, filter);
            logger.log(ReportLogger.infoLevel, getClass(), "Registered receiver for S/MIME certificate alias result.");
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return "com.samsung.android.knox.intent.action.ENFORCE_SMIME_ALIAS_RESULT".equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(Context context, Intent intent) {
            // Missing extras default to 0, which is logged as a failure because only -1 counts as
            // success.
            int result = intent.getIntExtra("com.samsung.android.knox.intent.extra.SMIME_RESULT", 0);
            int certAliasType = intent.getIntExtra("com.samsung.android.knox.intent.extra.ENFORCE_SMIME_ALIAS_TYPE", 0);

            // -1 is reported on success
            if (result != -1) {
                logger.log(ReportLogger.errorLevel, getClass(), "Failed to apply S/MIME certificate " + certAliasType + " with error " + result);
            } else {
                logger.log(ReportLogger.infoLevel, getClass(), "Successfully applied S/MIME certificate " + certAliasType);
            }
        }
    }
}
