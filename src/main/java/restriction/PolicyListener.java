package restriction;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import java.util.List;

/**
 * Receives the OS update restrictions (freeze periods, allowed firmware version) to apply on the device.
 */
public interface PolicyListener {
    void applyFreezePeriods(int mode, int start, int end, List<FreezePeriodsDTO> list);

    void applyVersionPolicy(String version, Bundle bundle);
}
