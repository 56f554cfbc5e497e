package account;

import app.config.ActivationException;

import com.brarovia.mdm.v1.dto.ItemList;

/**
 * Account operations that depend on the activation type of the device.
 */

public interface AccountManager {
    /**
     * Returns the accounts.
     *
     * @throws ActivationException when failed to return the account info
     */
    ItemList getAccounts(boolean isUserInitiated, String provider,
                         boolean isSecure, boolean allowUserPrompt) throws ActivationException;

    /**
     * Retrieve the auth token of the account.
     *
     * @throws ActivationException when failed to return the auth token
     */
    String getAccountToken(boolean isUserInitiated, String provider,
                           boolean isSecure, boolean allowUserPrompt) throws ActivationException;

    /**
     * Declares no checked exception, so implementations cannot throw ActivationException here,
     * unlike removeAccount.
     */
    void clearAccounts();


    /**
     * The same rule applies: implementations cannot throw a checked exception.
     */
    void setEnabled(boolean isEnabled);


    void removeAccount() throws ActivationException;


}
