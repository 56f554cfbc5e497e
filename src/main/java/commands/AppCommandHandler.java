/*
 * Declares two operations: sending a named app command with Bundle extras, and applying freeze
 * periods tagged with version, config id and priority.
 */
package commands;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import java.util.List;

public interface AppCommandHandler {
    void sendAppCommand(String command, Bundle extras);

    void applyFreezePeriods(int version, int configId, int priority, List<FreezePeriodsDTO> freezePeriods);
}
