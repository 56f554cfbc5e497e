package app.config;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.List;

/**
 * Adds, updates and removes the APNs of one side of the device (personal or work) and switches
 * the override APNs on or off.
 */
public interface ApnService {
    void setOverrideApnsEnabled(boolean enabled);

    Bundle addApns(List<ApnDTO> apns);

    List<Integer> removeApns(List<Integer> apnIds);

    Bundle buildApnRestoreBundle(List<ApnDTO> apns);
}
