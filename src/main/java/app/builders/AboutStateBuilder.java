package app.builders;

import android.text.TextUtils;

import app.ServiceContainer;
import app.device2.ActivationChecker;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.OrganizationInfoProfile;
import com.garrobex.ema.service.persistence.UserIdentityProfile;
import com.garrobex.ema.uiservicecontract.AboutStateData;

import java.util.List;

import state.ActivationState;

/**
 * Builds the About screen state from the stored client version, organization details, activation
 * time and user identity.
 */
public class AboutStateBuilder {

    public AboutStateData build() {
        final Db db = ServiceContainer.getInstance().getDb();
        final AboutStateData data = new AboutStateData();

        final MiscDataProfile misc = db.getProfile(DbEnum.MISC_DATA);
        if (misc != null) {
            data.setVersion(misc.getClientVersion());
        }

        // One organization line each: name, address, "city: state", country, then phone and
        // email after their labels.
        final OrganizationInfoProfile organization = db.getProfile(DbEnum.ORGANIZATION_INFO);
        if (organization != null) {
            data.setBuildNumber(organization.getOrganizationName());
            data.setOrganizationName(organization.getAddress());
            data.setOrganization(organization.getCity());
            data.setLicenseText(organization.getState());
            data.setPrivacyUrl(organization.getCountry());
            data.setTermsUrl(organization.getContactPhone());
            data.setSupportUrl(organization.getContactEmail());
        }

        final EnrolProfile enrol = db.getProfile(DbEnum.ENROL_DATA);
        if (enrol != null) {
            data.setTimestamp(enrol.getActivationTime());
        }

        final DirectBootProfile directBoot = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        data.setActivated(directBoot != null && directBoot.getActivationStatus() == ActivationState.ACTIVATED);
        // The server line names the first stored management server.
        final List<String> serverUrls = directBoot != null ? directBoot.getManagementServerUrls() : null;
        if (serverUrls != null && !serverUrls.isEmpty()) {
            data.setServerUrl(serverUrls.get(0));
        }

        // The activation row names debug logging while it is on.
        data.setLoggingEnabled(!ActivationChecker.getInstance().isDebugLoggingMode());
        data.setLoggingStatusResId(R.string.debug_logging_label);

        final UserIdentityProfile identity = db.getProfile(DbEnum.USER_IDENTITY);
        if (identity != null) {
            final String[] emails = identity.getEmails();
            final String email = emails != null && emails.length > 0 ? emails[0] : null;
            if (TextUtils.isEmpty(identity.getDisplayName())) {
                data.setUserInfo(email);
            } else {
                data.setUserInfo(TextUtils.isEmpty(email) ? identity.getDisplayName()
                        : identity.getDisplayName() + "\n" + email);
            }
        }
        return data;
    }
}
