package apn;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.List;

import app.config.ApnService;

/**
 * Manages the access point names (APNs) the server configures, for the current activation type and Android
 * version. Without an implementation for them (apn.ApnManagerFallback) nothing is applied: adds and updates
 * report no APN, and removals report every id as removed, as none of them is on the device.
 */
public interface ApnManager extends ApnService {
    @Override
    default void setOverrideApnsEnabled(boolean enabled) {
    }

    @Override
    default Bundle addApns(List<ApnDTO> apns) {
        return new Bundle();
    }

    @Override
    default List<Integer> removeApns(List<Integer> apnIds) {
        return apnIds;
    }

    @Override
    default Bundle buildApnRestoreBundle(List<ApnDTO> apns) {
        return new Bundle();
    }
}
