package uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.util.Log;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import z1.AuditLogger;

/**
 * An activated AFW full-control platform with a Knox licence makes the UEM client the audit listener: audit
 * events go to the Knox audit log (the stand-in writes its entries to the Android log under the client's tag).
 */
@RunWith(RobolectricTestRunner.class)
public class UemClientAuditTest {

    @After
    public void tearDown() {
        AuditLogger.getInstance().setListener(null);
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    @Test
    public void auditEventsAfterPlatformSetupReachTheKnoxAuditLog() {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setKnoxLicenseType(KnoxLicenseKeyType.premium);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);

        container.getPlatformManager();
        AuditLogger.getInstance().onFlagWarning(3, false, "Server certificate refused");

        List<ShadowLog.LogItem> entries = ShadowLog.getLogsForTag("UEM Client");
        String pid = " pid " + Process.myPid() + ": ";
        assertEquals(2, entries.size());
        // The setup logs the agent's startup as a notice, then the warning follows at its own level.
        assertEquals(Log.INFO, entries.get(0).type);
        assertEquals("5 success" + pid + "Startup of the MDM Agent", entries.get(0).msg);
        assertEquals(Log.WARN, entries.get(1).type);
        assertEquals("3 failure" + pid + "Server certificate refused", entries.get(1).msg);
    }
}
