/*
 * Logs and forwards Exchange ActiveSync account management to an ExchangeAccountPolicy: creating,
 * inspecting and deleting accounts, and setting per-account password, SSL, certificate, S/MIME and
 * sync options. Most methods take a long accountId, the same type that addNewAccount returns. Log
 * messages carry ids, flags and names but leave out the password, and in setClientAuthCert the
 * certificate bytes and alias. Nothing is validated or cached; each result is the delegate's.
 */
package app.knox.policy;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

public class ExchangeAccountPolicyWrapper extends BaseWrapper {

    private final ExchangeAccountPolicy delegate;

    public ExchangeAccountPolicyWrapper(ExchangeAccountPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_ExchangeAccountPolicy.";
    }

    public String getDeviceId() {
        log("getDeviceId()");
        return delegate.getDeviceId();
    }

    public boolean setPassword(String stringPassword, long accountId) {
        // The password string is kept out of the log; only the account id is written.
        log("setPassword. " + accountId);
        return delegate.setPassword(stringPassword, accountId);
    }

    public Account[] getAllEASAccounts2() {
        log("getAllEASAccounts()");
        return delegate.getAllEASAccounts();
    }

    public boolean setForceSMIMECertificateAlias(long smimeType, String alias, int accountId) {
        // Only the alias goes through nullToText; the numeric arguments are primitives, so they
        // cannot be null and are concatenated directly.
        log("setForceSMIMECertificateAlias. " + smimeType + ", " + nullToText(alias) + ", " + accountId);
        return delegate.setForceSMIMECertificateAlias(smimeType, alias, accountId);
    }

    public void setClientAuthCert(byte[] clientAuthCert, String certAlias, long accountId) {
        // Neither the certificate bytes nor the alias go into the log message.
        log("setClientAuthCert. " + accountId);
        delegate.setClientAuthCert(clientAuthCert, certAlias, accountId);
    }

    public Account getAccountDetails(long accountId) {
        log("getAccountDetails. " + accountId);
        return delegate.getAccountDetails(accountId);
    }

    public boolean deleteAccount(long accountId) {
        log("deleteAccount. " + accountId);
        return delegate.deleteAccount(accountId);
    }

    public boolean setAcceptAllCertificates(boolean isAccept, long accountId) {
        log("setAcceptAllCertificates. " + isAccept + ", " + accountId);
        return delegate.setAcceptAllCertificates(isAccept, accountId);
    }

    public void sendAccountsChangedBroadcast2() {
        log("sendAccountsChangedBroadcast()");
        delegate.sendAccountsChangedBroadcast();
    }

    public long addNewAccount(ExchangeAccount exchangeAccount) {
        // Every field of the account is read here, so a null exchangeAccount throws
        // NullPointerException before addNewAccount is called. String fields go through
        // nullToText, while numeric and boolean fields are concatenated directly.
        log("addNewAccount. " + nullToText(exchangeAccount.displayName) + ", " + nullToText(exchangeAccount.emailAddress)
                + ", " + nullToText(exchangeAccount.easUser) + ", " + nullToText(exchangeAccount.easDomain)
                + ", " + exchangeAccount.syncLookback + ", " + exchangeAccount.syncInterval
                + ", " + exchangeAccount.isDefault + ", " + nullToText(exchangeAccount.senderName)
                + ", " + nullToText(exchangeAccount.protocolVersion) + ", " + nullToText(exchangeAccount.signature)
                + ", " + exchangeAccount.emailNotificationVibrateAlways + ", " + nullToText(exchangeAccount.serverAddress)
                + ", " + exchangeAccount.useSSL + ", " + exchangeAccount.acceptAllCertificates
                + ", " + exchangeAccount.peakStartTime + ", " + exchangeAccount.peakEndTime
                + ", " + exchangeAccount.peakDays + ", " + exchangeAccount.offPeak
                + ", " + exchangeAccount.roamingSchedule + ", " + exchangeAccount.retrivalSize
                + ", " + exchangeAccount.periodCalendar + ", " + exchangeAccount.isNotify
                + ", " + exchangeAccount.syncContacts + ", " + exchangeAccount.syncCalendar);
        return delegate.addNewAccount(exchangeAccount);
    }

    public boolean setSSL(boolean isSSL, long accountId) {
        log("setSSL. " + isSSL + ", " + accountId);
        return delegate.setSSL(isSSL, accountId);
    }

    public boolean setRequireSignedSMIMEMessages(long accountId, boolean requiredMessageSigning) {
        // Unlike most setters here, accountId comes first in the parameter list, and the message
        // keeps that order.
        log("setRequireSignedSMIMEMessages. " + accountId + ", " + requiredMessageSigning);
        return delegate.setRequireSignedSMIMEMessages(accountId, requiredMessageSigning);
    }

    public void removePendingAccount(String emailAddress, String displayName, String serverAddress, String domainName) {
        // The first three strings go through nullToText; domainName is concatenated as is, so a
        // null value appears as "null".
        log("removePendingAccount. " + nullToText(emailAddress) + ", " + nullToText(displayName) + ", " + nullToText(serverAddress) + ", " + domainName);
        delegate.removePendingAccount(emailAddress, displayName, serverAddress, domainName);
    }

    public String getSMIMECertificateAlias(long accountId, int smimeType) {
        log("getSMIMECertificateAlias. " + accountId + ", " + smimeType);
        return delegate.getSMIMECertificateAlias(accountId, smimeType);
    }

    public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean encrypted) {
        log("setRequireEncryptedSMIMEMessages. " + accountId + ", " + encrypted);
        return delegate.setRequireEncryptedSMIMEMessages(accountId, encrypted);
    }

    public boolean setPastDaysToSync(int noOfDays, long accountId) {
        // The day count and the id are logged in parameter order; any range check is left to the
        // delegate.
        log("setPastDaysToSync. " + noOfDays + ", " + accountId);
        return delegate.setPastDaysToSync(noOfDays, accountId);
    }
}
