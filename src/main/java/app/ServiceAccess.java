package app;

import com.garrobex.ema.service.ServiceConnection;
import com.garrobex.ema.service.persistence.Db;

/**
 * Supplies the persistence Db and the service connection, plus a reset operation.
 */
public interface ServiceAccess {

    Db getDb();

    void reset();

    ServiceConnection getConnection();
}
