package h00oDor;

import com.garrobex.ema.service.IEMAService;

/**
 * Single-method callback that is handed the bound EMA service interface.
 */
public interface ResultCallback {
    void onResult(IEMAService result);
}
