package metadata;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

/**
 * Platform details kept for the service container, read from the Db and the PlatformManager.
 */
public class PlatformMetadata {

    private final Db db;
    private final PlatformManager platformManager;

    public PlatformMetadata(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }
}
