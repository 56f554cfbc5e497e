package app.jobs;

import android.os.Bundle;

import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EmailProfile;
import com.garrobex.ema.uiservicecontract.activesyncdescription.ActiveSyncDescrData;
import com.garrobex.emalib.util.AccountType;

/**
 * Describes one PIM profile for the description screen. The request names the profile in
 * "PimProfileName" and its AccountType in "PimProfileType"; the type goes back in the version
 * field, which the screen switches on.
 */
public class ActiveSyncDescrBuilder {
    private final Db db;

    public ActiveSyncDescrBuilder(Db db) {
        this.db = db;
    }

    public ActiveSyncDescrData build(Bundle args) {
        final String profileName = args.getString("PimProfileName");
        final AccountType type = AccountType.valueOf(args.getString("PimProfileType"));
        final ActiveSyncDescrData data = new ActiveSyncDescrData();
        data.setName(profileName);
        data.setVersion(type.name());

        if (type == AccountType.ACTIVE_SYNC) {
            final ActiveSyncProfile profile = db.getProfile(DbEnum.ACTIVE_SYNC);
            if (profile != null) {
                data.setAccount(profile.getDomain());
                data.setPassword(profile.getEmailAddress());
                data.setHost(profile.getHost());
                data.setDomain(profile.getUsername());
                data.setSsl(profile.getSSLEnabled());
                data.setCertificate(profile.getCert());
            }
        } else {
            final EmailProfile profile = db.getProfileByName(profileName, DbEnum.EMAIL);
            if (profile != null) {
                data.setPassword(profile.getEmailAddress());
                data.setDomain(profile.getUsername());
                data.setServer(profile.getIncomingServer());
                data.setPath(profile.getIncomingServerPort());
                data.setStatus(profile.getIncomingServerSSL());
                data.setProfile(profile.getOutgoingServer());
                data.setPort(profile.getOutgoingServerPort());
                data.setSync(profile.getOutgoingServerSSL());
                data.setUser(profile.getOutgoingUsername());
                data.setTasks(profile.getOutgoingPassword());
                if (type == AccountType.IMAP) {
                    data.setFolder(profile.getIMAPPathPrefix());
                }
            }
        }
        return data;
    }
}
