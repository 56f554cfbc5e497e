package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's ExchangeAccountPolicy on a device that has no Knox: Exchange accounts are
// kept in memory under the ids handed out when they are added, with their per-account settings; an added account
// and a deleted one are reported with the add and delete result broadcasts Knox sends.
public class ExchangeAccountPolicy {

    private final Context context;
    private final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private long nextId = 1;

    public ExchangeAccountPolicy(Context context) {
        this.context = context;
    }

    /** Returns the new account's id. */
    public long addNewAccount(ExchangeAccount account) {
        long id = nextId++;
        accounts.put(id, account);
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.STATUS", 0)
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", id)
                .putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", account.emailAddress));
        return id;
    }

    public boolean deleteAccount(long accountId) {
        if (accounts.remove(accountId) == null) {
            return false;
        }
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.STATUS", 0)
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", accountId));
        return true;
    }

    public Account getAccountDetails(long accountId) {
        ExchangeAccount exchangeAccount = accounts.get(accountId);
        return exchangeAccount == null ? null : toAccount(accountId, exchangeAccount);
    }

    public Account[] getAllEASAccounts() {
        Account[] all = new Account[accounts.size()];
        int i = 0;
        for (Map.Entry<Long, ExchangeAccount> entry : accounts.entrySet()) {
            all[i++] = toAccount(entry.getKey(), entry.getValue());
        }
        return all;
    }

    private static Account toAccount(long id, ExchangeAccount exchangeAccount) {
        Account account = new Account();
        account.id = id;
        account.emailAddress = exchangeAccount.emailAddress;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.address = exchangeAccount.serverAddress;
        // Knox reports a domain account's login as the domain, a backslash and the user name.
        account.hostAuthRecv.login = exchangeAccount.easDomain == null || exchangeAccount.easDomain.isEmpty()
                ? exchangeAccount.easUser : exchangeAccount.easDomain + "\\" + exchangeAccount.easUser;
        return account;
    }

    /** A device without Knox has no Exchange device id. */
    public String getDeviceId() {
        return null;
    }

    /** Drops an account that was added but never completed, matched on its address, name, server and domain. */
    public void removePendingAccount(String emailAddress, String displayName, String serverAddress, String domain) {
        accounts.values().removeIf(account -> emailAddress.equals(account.emailAddress)
                && displayName.equals(account.displayName)
                && serverAddress.equals(account.serverAddress)
                && domain.equals(account.easDomain));
    }

    /** No account application listens on a device without Knox: nothing to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    public boolean setAcceptAllCertificates(boolean acceptAll, long accountId) {
        ExchangeAccount account = accounts.get(accountId);
        if (account == null) {
            return false;
        }
        account.acceptAllCertificates = acceptAll;
        return true;
    }

    public boolean setSSL(boolean useSSL, long accountId) {
        ExchangeAccount account = accounts.get(accountId);
        if (account == null) {
            return false;
        }
        account.useSSL = useSSL;
        return true;
    }

    public boolean setPastDaysToSync(int days, long accountId) {
        ExchangeAccount account = accounts.get(accountId);
        if (account == null) {
            return false;
        }
        account.syncLookback = days;
        return true;
    }

    public boolean setPassword(String password, long accountId) {
        if (!accounts.containsKey(accountId)) {
            return false;
        }
        values.put("Password:" + accountId, password);
        return true;
    }

    public void setClientAuthCert(byte[] certificate, String alias, long accountId) {
        ExchangeAccount account = accounts.get(accountId);
        if (account != null) {
            account.certificateAlias = alias;
        }
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String alias, int type) {
        if (!accounts.containsKey(accountId)) {
            return false;
        }
        values.put("SMIMECertificateAlias:" + accountId + ":" + type, alias);
        return true;
    }

    public String getSMIMECertificateAlias(long accountId, int type) {
        return (String) values.get("SMIMECertificateAlias:" + accountId + ":" + type);
    }

    public boolean setRequireSignedSMIMEMessages(long accountId, boolean require) {
        values.put("RequireSignedSMIMEMessages:" + accountId, require);
        return accounts.containsKey(accountId);
    }

    public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean require) {
        values.put("RequireEncryptedSMIMEMessages:" + accountId, require);
        return accounts.containsKey(accountId);
    }
}
