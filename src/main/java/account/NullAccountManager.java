/*
 * Stands in as an AccountManager that does nothing: it logs one warning naming the provider when
 * built, answers both queries with null and ignores clear, enable and remove calls, so callers
 * must handle null results.
 */
package account;

import logging.ReportLogger;

import com.brarovia.mdm.v1.dto.ItemList;

/**
 * A no-op {@link AccountManager} for activation types that GoogleAccountManager does not
 * implement.
 */

public class NullAccountManager implements AccountManager {


    /**
     * The warning is written once per instance, at construction, not on each call.
     */
    public NullAccountManager(String provider) {
        ReportLogger.getInstance().log(ReportLogger.warningLevel,
                NullAccountManager.class,
                "GoogleAccountManager has no implementation for activation type " + provider);
    }

    /**
     * Ignores all its arguments and declares no ActivationException, so it never fails the way
     * other managers may.
     */
    @Override
    public ItemList getAccounts(boolean isUserInitiated, String provider, boolean isSecure, boolean allowUserPrompt) {
        return null;
    }

    @Override
    public String getAccountToken(boolean isUserInitiated, String provider, boolean isSecure,
                                  boolean allowUserPrompt) {
        return null;
    }

    @Override
    public void clearAccounts() {

    }

    @Override
    public void setEnabled(boolean isEnabled) {

    }

    @Override
    public void removeAccount() {

    }


}
