/*
 * Fronts the integrity checks. Both entry points first ask DebuggerDetector whether a debugger is
 * attached, and log "Check: 1" if so. getChecks then builds the list through CheckFactory.
 * isCompromised runs only PrimaryCheck and turns its code, or 2 for an unexpected mask, into a
 * boolean.
 */
package integrity;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garrobex.ema.service.persistence.Db;

import util.SystemProperties;
import logging.ReportLogger;

import java.util.List;

public class SecurityChecker {
    private final Context context;
    private final SystemProperties properties;
    private final Db database;
    private static final ReportLogger log = ReportLogger.getInstance();

    @SuppressLint({"InlinedApi", "NewApi", "deprecation"})
    public SecurityChecker(final Context context, final SystemProperties properties, final Db database) {
        this.context = context;
        this.properties = properties;
        this.database = database;
    }
    public boolean isDebuggerAttached() { return new DebuggerDetector(context).isAttached();}


    /**
     * Returns null, not an empty list, when a debugger is attached, so callers must test for null
     * before iterating.
     */
    public List<IntegrityCheck> getChecks(String pkg) {

        if(isDebuggerAttached()) {
            log.log(ReportLogger.infoLevel, SecurityChecker.class, "Check: 1");
            return null;
        }

        CheckFactory checkf = new CheckFactory(context, properties, database);
        List<IntegrityCheck> Checks = checkf.createChecks(pkg);

        return Checks;
    }

    public boolean isCompromised() {
        boolean res;
        int ret;
        if(isDebuggerAttached()) {
            log.log(ReportLogger.infoLevel, SecurityChecker.class, "Check: 1");
            return true;
        }

        PrimaryCheck anti = new PrimaryCheck();
        ret = anti.check();
        // The mask shifted down must leave exactly five set bits
        if((anti.getMask() >> anti.getShift() !=31))
            ret = 2;

        // A mask failure overrides any code PrimaryCheck returned. Any nonzero code is logged and
        // reported as compromised.
        if (ret != 0) {
            log.log(ReportLogger.infoLevel, SecurityChecker.class, "Check: " + ret);
        }
        res = ret != 0;
        return res;
    }

}
