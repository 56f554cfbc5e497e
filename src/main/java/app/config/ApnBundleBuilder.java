package app.config;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.Collections;
import java.util.List;

/**
 * Defines APN Backup and Restore operations.
 */
public interface ApnBundleBuilder {

    /**
     * Sets whether restore is enabled for this builder.
     *
     * @param restoreEnabled true if restore operations are enabled, otherwise false.
     */
    default void setRestoreEnabled(boolean restoreEnabled) {
    }

    /**
     * Creates a bundle for backup from a list of APNs.
     *
     * @param apnList list of APN DTOs to backup
     * @return backup bundle.
     */
    default Bundle buildApnBackupBundle(List<ApnDTO> apnList) {
        // All defaults are no-ops: backup and restore bundles are empty and setRestoreEnabled does
        // nothing.
        return new Bundle();
    }

    /**
     * Processes a list of APN IDs before backup.
     *
     * @param apnIds list of APN IDs.
     * @return list of APN IDs
     */
    default List<Integer> filterApnIds(List<Integer> apnIds) {
        // The default drops every id whatever the input, and the returned empty list is immutable,
        // so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Creates a bundle of APNs suitable for restore.
     *
     * @param apnDTOs list of APN DTOs.
     * @return bundle of APN DTOs.
     */
    default Bundle buildApnRestoreBundle(List<ApnDTO> apnDTOs) {
        return new Bundle();
    }
}
