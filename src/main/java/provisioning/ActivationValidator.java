package provisioning;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;

import app.config.ActivationTypeRejectedException;
import app.config.InvalidActivationException;

/**
 * This class is responsible for activation type validation. It consists of two parts:
 * 1. Check if we support the incoming activation type, throw if it's not
 * 2. Check if the combination of activation type & method is supported, throw if it's not (apply only for DSW requests)
 */
public class ActivationValidator {

    /**
     * Only the two AFW types pass, compared case-insensitively; null or any other value throws.
     */
    public void validateActivationType(final String activationType) throws InvalidActivationException {
        // Make sure we support the activation type
        boolean isActivationTypeSupported = "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType) ||
                "AFW_FULL_CONTROL".equalsIgnoreCase(activationType);
        if (!isActivationTypeSupported) {
            throw new InvalidActivationException("Activation type isn't supported");
        }
    }

    /**
     * Wizard-started requests are rejected for AFW_USER_PRIVACY when the domain type is
     * AFWACCOUNTS or no backend user is defined.
     */
    public void validateCombination(final Db db, final boolean isStartedFromWizard)
            throws ActivationTypeRejectedException {
        // Only DSW requests are validated
        if (!isStartedFromWizard) {
            return;
        }

        // Check if combination of activation type & method is supported for DSW requests
        final EnrolProfile enrolData = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        // Both profiles must exist in db with these types, since their getters are called
        // directly.
        final DirectBootProfile directBootData = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        // True only when the Google ID and the AFW domain type are both null or empty.
        final boolean isNoBackendDefinedUser = TextUtils.isEmpty(enrolData.getUserGoogleId())
                && TextUtils.isEmpty(directBootData.getAfwDomainType());

        String directBootManagementType = directBootData.getManagementType();
        // Management type is compared case-sensitively, unlike the activation type check.
        if ("AFW_USER_PRIVACY".equals(directBootManagementType)
                && (EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(directBootData.getAfwDomainType())
                || isNoBackendDefinedUser)) {
            final String msg = "Unsupported combination of activation type and method : "
                    + "AFW UP (LaForge or without Google "
                    + "account) started from Device Setup Wizard";
            throw new ActivationTypeRejectedException(msg);
        }
    }
}
