package uem;

import static org.junit.Assert.assertTrue;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import logging.AuditLogger;

/**
 * Only an activated AFW platform with a Knox licence makes the UEM client the audit listener; without one, audit
 * events never reach the Knox audit log (the stand-in writes its entries to the Android log under the client's tag).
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
    public void auditEventsWithoutAKnoxLicenceNeverReachTheKnoxAuditLog() {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);

        container.getPlatformManager();
        AuditLogger.getInstance().onFlagWarning(3, false, "Server certificate refused");

        // Neither the agent's startup notice nor the warning is written to the Knox audit log.
        assertTrue(ShadowLog.getLogsForTag("UEM Client").isEmpty());
    }
}
