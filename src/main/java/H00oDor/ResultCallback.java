package h00oDor;

import com.garrobex.ema.service.ServiceResult;

/**
 * Single-method callback that is handed a ServiceResult.
 */
public interface ResultCallback {
    void onResult(ServiceResult result);
}
