/*
 * Answers whether an account with a given name is on the device, and otherwise does no PIM
 * configuration. Adding and removing accounts only log the settings name, and retry configuration
 * does nothing. The device id is the value given to the constructor, and the type is always AFW.
 * The account check asks AccountProvider, built from the stored context and permission requester,
 * for the current accounts on each call.
 */
package com.garrobex.ema.service.platform.afw.pim;

import android.accounts.Account;
import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.pim.AccountProvider;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.common.pim.PimManager;
import com.garrobex.ema.service.platform.common.pim.PimSettings;
import com.garrobex.ema.service.platform.common.pim.PimType;

import java.util.Map;

import app.config.PermissionRequester;
import app.config.PermissionDeclinedException;

import logging.ReportLogger;

public class AfwPimManager extends PimManager {

    protected static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Returned unchanged by getDeviceId; it is set only in the constructor here.
     */
    protected String deviceId;

    protected final Context context;

    protected final CredentialStore credentialStore;

    /**
     * The same requester handed to the superclass, kept here to build the AccountProvider on each
     * account lookup.
     */
    protected final PermissionRequester settings;

    public  AfwPimManager(final Context context, final String deviceId, final CredentialStore credentialStore, final PermissionRequester settings) {
        super(settings);
        this.deviceId = deviceId;
        this.context = context;
        this.credentialStore = credentialStore;
        this.settings = settings;
    }

    @Override
    public boolean accountExists(final String aAccountEmail) throws PermissionDeclinedException {

        // Fetched anew on every call, so the answer reflects the accounts present now; a
        // PermissionDeclinedException from the lookup passes straight to the caller.
        final Account[] agentAccounts = AccountProvider.getInstance(context, settings).getAccounts();

        for (final Account account : agentAccounts) {
            // Exact, case-sensitive match of the email against the account name, so an account
            // named "Work" does not match "work".
            if (aAccountEmail.equals(account.name)) {
                return true;
            }

        }
        return false;
    }


    @Override
    public void addAccount(PimSettings aPimSettings, Map<String, Boolean> config, boolean aFullConfig) throws PimException {
        // Only logs; no account is created and no PimException is thrown.
        logger.log(ReportLogger.infoLevel, getClass(), "PIM config not supported for this account type: " + aPimSettings.getName());
    }

    @Override
    public String getDeviceId() throws PimException {
        return deviceId;
    }

    @Override
    public PimType getType() {
        return PimType.AFW;
    }

    @Override
    public void configureRetry(long accountId, boolean retryEnabled) {
        // -- NA

    }

    @Override
    public void removeAccount(PimSettings aPimSettings, Map<String, Boolean> config) throws PimException {
        logger.log(ReportLogger.infoLevel, getClass(), "PIM config not supported for this account type: " + aPimSettings.getName());
    }


}
