package profiles;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.uiservicecontract.NocServerStateData;

/**
 * A class that provides convenience methods to make changes to profiles.
 */
public final class ProfileUpdater
{
    private final Db db;

    /**
     * All changes go through this Db, and nothing is cached here.
     */
    public ProfileUpdater(Db db)
    {
        this.db = db;
    }

    /**
     * Sets the current EULA language in the database.
     * @param currentLanguageCode the selected language code
     */
    public void setEulaLanguage(int currentLanguageCode)
    {
        // Each setter reads the whole profile, changes one field and saves it back. The cast
        // relies on the Db returning an EULAProfile for DbEnum.EULA. Stored or new: the EULA screen comes before
        // enrolment, when no EULA profile is stored yet.
        EULAProfile eulaProfile = (EULAProfile) db.getProfileByType(DbEnum.EULA);
        eulaProfile.setLatestSelectedLanguage(currentLanguageCode);
        db.saveProfile(eulaProfile);
    }

    /**
     * Sets whether user accepted the EULA.
     * @param accepted <code>true</code> for accepted, <code>false</code> for not
     */
    public void setEulaAccepted(boolean accepted)
    {
        EULAProfile eulaProfile = (EULAProfile) db.getProfileByType(DbEnum.EULA);
        eulaProfile.setIsAccepted(accepted);
        db.saveProfile(eulaProfile);
    }

    /**
     * Sets the dev NOC server URL from the NOC server's state
     * @param nocServerStateData the NOC server's state
     */
    public void setNocServerState(NocServerStateData nocServerStateData)
    {
        // Stored or new: before activation no direct boot profile is stored yet.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        // A null state clears the stored dev NOC server URL.
        directBootProfile.setDevNocServerUrl(nocServerStateData != null ? nocServerStateData.getServerState() : null);
        db.saveProfile(directBootProfile);
    }
}
