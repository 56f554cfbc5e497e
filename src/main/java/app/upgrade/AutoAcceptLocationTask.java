package app.upgrade;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

/**
 * Upgrade task: a client from an older version with a location policy checks the user's
 * location acceptance again, against the rebuilt location service. Each step returns whether it
 * did work.
 */
public class AutoAcceptLocationTask {
    private final Db db;

    public AutoAcceptLocationTask(Db db) {
        this.db = db;
    }

    /** Before the container is rebuilt: nothing to do. */
    public boolean execute(int clientVersion) {
        return false;
    }

    /** After the container is rebuilt: re-checks the acceptance when a location policy is stored. */
    public boolean executePostReinit(int clientVersion) {
        if (clientVersion >= 100 || db.getProfile(DbEnum.GEOLOCATION_PROFILE) == null) {
            return false;
        }
        ServiceContainer.getInstance().getLocationTracker().checkAcceptance();
        return true;
    }

    /** Final step: nothing to do. */
    public boolean isCustomized(int clientVersion) {
        return false;
    }
}
