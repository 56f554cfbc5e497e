package accountsetup;

import com.brarovia.mdm.v1.dto.ItemList;

import account.AccountRemover;

import app.config.ActivationException;

/**
 * Account setup of the activation types that have no managed Google account (neither Android
 * Enterprise nor a Knox work space): there is nothing to check, configure or clean up, and
 * enrolling or authenticating an account is refused.
 */
public class DefaultAccountSetup implements AccountRemover {

    private final String activationType;

    public DefaultAccountSetup(String activationType) {
        this.activationType = activationType;
    }

    @Override
    public void setUp() {
    }

    @Override
    public void tearDown() {
    }

    @Override
    public String enrollAccount(boolean addMode, String uiDmToken, boolean policyEnabled,
            boolean skipAccountCreation) throws ActivationException {
        throw new ActivationException("No managed account for activation type " + activationType, new String[0]);
    }

    @Override
    public ItemList authenticate(boolean isRegisteredUser, String userGoogleEnrollmentToken,
            boolean forceRegistration, boolean skipAccountCreation) throws ActivationException {
        throw new ActivationException("No managed account for activation type " + activationType, new String[0]);
    }

    @Override
    public void applyManagedConfigs(boolean policyEnabled) {
    }
}
