package provisioning;

import static org.junit.Assert.assertThrows;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.LogStore;
import com.garrobex.ema.service.persistence.DatabaseAccess;
import com.garrobex.ema.service.persistence.Profile;

import app.config.ActivationTypeRejectedException;
import app.config.InvalidActivationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.ReportLogger;

/**
 * The activation type and type/method checks that EnrollmentManager.secure runs before provisioning.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationValidatorTest {

    private final ActivationValidator validator = new ActivationValidator();

    @Test
    public void onlyAfwTypesPassCaseInsensitively() throws Exception {
        validator.validateActivationType("afw_full_control");
        validator.validateActivationType("AFW_WORK_SPACE_ONLY");
        assertThrows(InvalidActivationException.class, () -> validator.validateActivationType("AFW_USER_PRIVACY"));
        assertThrows(InvalidActivationException.class, () -> validator.validateActivationType(null));
    }

    @Test
    public void userPrivacyWithAfwAccountsIsRejectedOnlyFromWizard() throws Exception {
        Db db = dbWith("AFW_USER_PRIVACY", EnrolProfile.EnrolType.AFWACCOUNTS.toString(), "google-id");
        validator.validateCombination(db, false);
        assertThrows(ActivationTypeRejectedException.class, () -> validator.validateCombination(db, true));
        // A backend user (Google ID) with another domain type passes.
        validator.validateCombination(dbWith("AFW_USER_PRIVACY", "GOOGLEAPPS", "google-id"), true);
        // No Google ID and no domain type: no backend user, rejected.
        assertThrows(ActivationTypeRejectedException.class,
                () -> validator.validateCombination(dbWith("AFW_USER_PRIVACY", null, null), true));
    }

    private static Db dbWith(String managementType, String afwDomainType, String googleId) {
        final DirectBootProfile directBoot = new DirectBootProfile("directboot");
        directBoot.setManagementType(managementType);
        directBoot.setAfwDomainType(afwDomainType);
        final EnrolProfile enrol = new EnrolProfile("1");
        enrol.setUserGoogleId(googleId);
        return new Db(RuntimeEnvironment.getApplication(), false, ReportLogger.getInstance()) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            protected DatabaseAccess getDatabaseAccess(DbEnum profileType) {
                return null;
            }

            @Override
            public LogStore getLogAccess() {
                return null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public synchronized <T extends Profile> T getProfile(DbEnum type) {
                return (T) (type == DbEnum.ENROL_DATA ? enrol : directBoot);
            }
        };
    }
}
