package app;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;

/**
 * Supplies the persistence Db and the service connection, plus a restart operation.
 */
public interface ServiceAccess {

    Db getDb();

    void restart();

    DeviceAdminServiceBinder getServiceConnection();
}
