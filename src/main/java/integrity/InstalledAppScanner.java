package integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;

/**
 * Fails when an installed application is marked as a test-only package, which release devices
 * never carry.
 */
class InstalledAppScanner extends IntegrityCheck {
    private final Context context;

    InstalledAppScanner(Context context) {
        this.context = context;
    }

    @Override
    public int check() {
        stage = 19;
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0) {
                logger.log(logging.ReportLogger.verboseLevel, InstalledAppScanner.class, app.packageName);
                return 70;
            }
        }
        return 0;
    }

    @Override
    public int getMask() {
        return 1<<19|1<<20|1<<21|1<<22|1<<23;
    }
}
