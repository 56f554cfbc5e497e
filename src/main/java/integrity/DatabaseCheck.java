package integrity;

import com.garrobex.ema.service.persistence.Db;

/**
 * Fails when the client's database cannot be opened for this package.
 */
class DatabaseCheck extends IntegrityCheck {
    private final Db database;
    private final String selfname;

    DatabaseCheck(Db database, String selfname) {
        this.database = database;
        this.selfname = selfname;
    }

    @Override
    public int check() {
        stage = 20;
        if (!database.isReady()) {
            logger.log(logging.ReportLogger.verboseLevel, DatabaseCheck.class, selfname);
            return 75;
        }
        return 0;
    }

    @Override
    public int getMask() {
        return 1<<20|1<<21|1<<22|1<<23|1<<24;
    }
}
