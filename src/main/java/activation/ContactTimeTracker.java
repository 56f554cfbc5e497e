/*
 * Records the elapsed-realtime clock value of the last server contact in the direct boot profile,
 * with Long.MAX_VALUE meaning no contact is on record.
 */
package activation;

import android.os.SystemClock;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import tracking.ContactTracker;

/**
 * Get/set the elapsed realtime at which the device last contacted the BES server
 */
public class ContactTimeTracker implements ContactTracker {
    /**
     * Each method is synchronized on this instance, so each read-modify-save of the shared profile
     * runs alone.
     */
    private final Db db;

    public ContactTimeTracker(Db db) {
        this.db = db;
    }

    @Override
    public synchronized void reset() {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setLastContactToBesTime(SystemClock.elapsedRealtime());
        db.saveProfile(profile);
    }

    @Override
    public synchronized long getLastContactTime() {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        Long lastContactTime = profile.getLastContactToBesTime();
        // A missing value reads the same as a cleared one, Long.MAX_VALUE, so callers see one
        // marker for no contact.
        return lastContactTime == null ? Long.MAX_VALUE : lastContactTime;
    }

    @Override
    public synchronized void clearLastContact() {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setLastContactToBesTime(Long.MAX_VALUE);
        db.saveProfile(profile);
    }
}
