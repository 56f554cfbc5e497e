package app.builders;

import app.ServiceContainer;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.ema.uiservicecontract.MisaBexStateData;

/**
 * Hands out the stored IT policy values; with no IT policy profile the policies stay null.
 */
public class ItPoliciesBuilder {

    public MisaBexStateData build() {
        final MisaBexStateData data = new MisaBexStateData();
        final MisaBexProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.IT_POLICY);
        if (profile != null) {
            data.setPolicies(profile.getPolicies());
        }
        return data;
    }
}
