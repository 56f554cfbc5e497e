package account;

import com.brarovia.mdm.v1.dto.ItemList;

import app.config.ActivationException;

/**
 * The steps of setting up and removing a managed Google account: the environment check, adding the
 * account, authenticating the user, managed configurations, and cleanup.
 */
public interface AccountRemover {

    void setUp() throws ActivationException, AccountException;

    void tearDown();

    String enrollAccount(boolean addMode, String uiDmToken, boolean policyEnabled,
            boolean skipAccountCreation) throws ActivationException, AccountException;

    ItemList authenticate(boolean isRegisteredUser, String userGoogleEnrollmentToken,
            boolean forceRegistration, boolean skipAccountCreation) throws ActivationException, AccountException;

    void applyManagedConfigs(boolean policyEnabled);
}
