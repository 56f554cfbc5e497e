package metadata;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

/**
 * Platform details for the service container; nothing reads the Db or PlatformManager it is
 * given, so neither is kept.
 */
public class PlatformMetadata {

    public PlatformMetadata(Db db, PlatformManager platformManager) {
    }
}
