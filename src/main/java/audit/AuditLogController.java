package audit;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.knox.policy.AuditLogWrapper;

import com.samsung.android.knox.log.AuditLogRulesInfo;

/**
 * Turns on, checks and exports the Knox audit log of the client. A profile owner's own log is the
 * log of its work profile; on an organization-owned device the device log (the parent instance) is
 * managed with it.
 */
public class AuditLogController {

    private final Context context;
    private final boolean profileOwner;

    public AuditLogController(Context context, boolean profileOwner) {
        this.context = context;
        this.profileOwner = profileOwner;
    }

    private AuditLogWrapper ownLog() {
        return new AuditLogWrapper(context, profileOwner, false);
    }

    private AuditLogWrapper parentLog() {
        return new AuditLogWrapper(context, false, true);
    }

    public void start(boolean organizationOwned) {
        ownLog().enableAuditLog();
        if (profileOwner && organizationOwned) {
            parentLog().enableAuditLog();
        }
    }

    public boolean isEnabled(boolean organizationOwned) {
        boolean enabled = ownLog().isAuditLogEnabled();
        if (profileOwner && organizationOwned) {
            enabled = enabled && parentLog().isAuditLogEnabled();
        }
        return enabled;
    }

    /**
     * Sets the audit log's severity rule: level 5 records every severity, lower levels only the
     * more severe ones.
     */
    public void setVerboseLevel(int level) throws knox.KnoxException {
        AuditLogWrapper log = ownLog();
        AuditLogRulesInfo rules = log.getAuditLogRules();
        rules.setSeverityRule(level);
        if (!log.setAuditLogRules(rules)) {
            throw new knox.KnoxException("Knox refused audit log severity " + level);
        }
    }

    /**
     * Writes the entries of the client's own log between the two times into the descriptor; false
     * when that log is off or not available.
     */
    public boolean export(ParcelFileDescriptor descriptor, long from, long to) {
        return new uem.AuditLogExporter(context, profileOwner).exportAuditLog(descriptor, from, to);
    }

    /**
     * Writes the entries of the device log (the parent instance) between the two times into the
     * descriptor; false when that log is off or not available.
     */
    public boolean exportFiltered(ParcelFileDescriptor descriptor, long from, long to) {
        return new uem.AuditLogExporter(context, profileOwner).exportParentAuditLog(descriptor, from, to);
    }
}
