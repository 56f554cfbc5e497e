/*
 * Copies the identity fields of a server UserIdentity onto the USER_IDENTITY profile and saves it
 * in one call. Scalar fields are set from the server on every call, while email data is replaced
 * only when the server sends at least one address.
 */
package activation;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.UserIdentityProfile;
import com.brarovia.mdm.v1.dto.EmailAddress;
import com.brarovia.mdm.v1.dto.EmailAddressList;
import com.brarovia.mdm.v1.dto.UserIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Persist the user identity data that can be used for other purposes later.
 */
public class UserIdentitySaver {
    private final Db db;

    public UserIdentitySaver(Db db) {
        this.db = db;
    }

    /**
     * Save the user identity information
     *
     * @param userIdentity the user identity returned by BES
     */
    public void save(UserIdentity userIdentity) {
        // The two lists grow in step, so index i of the types array describes address i of the
        // addresses array.
        List<String> addresses = new ArrayList<>();
        List<String> emailTypes = new ArrayList<>();
        UserIdentityProfile identityProfile = (UserIdentityProfile) db.loadProfile(DbEnum.USER_IDENTITY);
        // userIdentity must not be null; its getters are called without a check.
        EmailAddressList emailAddressList = userIdentity.getEmail();

        identityProfile.setExternalId(userIdentity.getExternalId());
        identityProfile.setInternalId(userIdentity.getInternalId());
        identityProfile.setPerimeterId(userIdentity.getBesPerimeterId());
        identityProfile.setEnterpriseEcoId(userIdentity.getEnterpriseEcoId());
        identityProfile.setFirstName(userIdentity.getFirstName());
        identityProfile.setLastName(userIdentity.getLastName());
        identityProfile.setDistinguishedName(userIdentity.getDistinguishedName());
        identityProfile.setDisplayName(userIdentity.getDisplayName());
        identityProfile.setOrganizationId(userIdentity.getOrganizationId());
        identityProfile.setTenantId(userIdentity.getTenantId());
        identityProfile.setPin(userIdentity.getPin());
        identityProfile.setCryptoHash(userIdentity.getCryptoHash());

        // A null list and an empty list both leave the lists empty.
        if ((emailAddressList != null) && (emailAddressList.getEmailAddress().size() > 0)) {
            for (EmailAddress emailAddress : emailAddressList.getEmailAddress()) {
                addresses.add(emailAddress.getAddress());
                emailTypes.add(emailAddress.getType());
            }
        }

        // With no addresses the setters are skipped, so whatever email data the loaded profile
        // carries is saved unchanged instead of being cleared.
        if (addresses.size() > 0) {
            identityProfile.setEmails(addresses.toArray(new String[addresses.size()]));
            identityProfile.setEmailTypes(emailTypes.toArray(new String[emailTypes.size()]));
        }
        db.saveProfile(identityProfile);
    }
}
