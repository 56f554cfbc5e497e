/*
 * Builds the fixed list of integrity checks and passes each one only what it needs from the
 * context, system properties and database held here.
 */
package integrity;

import android.content.Context;

import com.garrobex.ema.service.persistence.Db;

import util.SystemProperties;

import java.util.Arrays;
import java.util.List;

public class CheckFactory {
    protected Context context;
    private final SystemProperties properties;
    private final Db database;

    public CheckFactory(Context context, SystemProperties properties, Db database) {
        this.context = context;
        this.properties = properties;
        this.database = database;
    }

    /**
     * Returns twelve new checks in a fixed order on every call. Arrays.asList gives a fixed-size
     * list, so callers cannot add or remove entries. selfname is passed only to DatabaseCheck.
     */
    public List<IntegrityCheck> createChecks(String selfname) {
        return Arrays.asList(
                new SystemPropertyCheck(properties),
                new ContextCheck(context),
                new OldBootCheck(context),
                new PropertyCheck(properties),
                new CommandChecker(),
                new SuBinaryCheck(),
                new ProcessScanner(),
                new MountChecker(),
                new StandaloneCheck(),
                new DatabaseCheck(database, selfname),
                new InstalledAppScanner(context),
                new PrimaryCheck()

        );
    }


}
