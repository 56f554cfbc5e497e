/*
 * Answers feature questions from the SERVER_CAPABILITIES profile stored in the database. Each
 * query loads the profile anew, so a profile saved after construction is seen on the next call,
 * and each query returns false when no such profile is stored.
 */
package activation;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;

/**
 * Holds no state besides the database; a capability counts as supported only when the stored
 * profile exists and reports it.
 */
public class ServerCapabilitiesChecker {
    private final Db db;

    public ServerCapabilitiesChecker(Db crudRepo) {
        db = crudRepo;
    }

    public boolean canSendGdDeviceIdBeforeSdkActivation() {
        // findProfile can give null when no capabilities are stored; the null check turns that
        // into false rather than a NullPointerException.
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isSendGdDeviceIdBeforeSdkActivationSupported();
    }

    public boolean hasGdSdkInfo() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.getGDSdkInfo();
    }

    public boolean supportsDynamicsMultispace() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isDynamicsMultispaceSupported();
    }

    public boolean supportsLocalKey() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isLocalKeySupported();
    }

    public boolean supportsApplicationCategories() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isApplicationCategoriesSupported();
    }

    public boolean supportsAppReviews() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isAppReviewsSupported();
    }

    public boolean supportsApplicationFeedback() {
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        return serverCapabilitiesProfile != null && serverCapabilitiesProfile.isApplicationFeedbackSupported();
    }
}
