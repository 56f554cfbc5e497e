package logging.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.SecurityLog;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.LogEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEventLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;

/**
 * The server fetches the stored device logging events of a type and then has them removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoggingEventJobsTest {

    private static final Job.CompletionHandler HANDLER = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void storedEventsAreFetchedAndThenRemoved() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        // Opens the client's own database, as the service's start does; the log store lives there.
        assertTrue(db.isReady());
        LogEntry call = new LogEntry("phone");
        call.setProperties(Collections.singletonMap("number", "5550100"));
        call.setEventTime("1700000000");
        db.getLogAccess().addLog(call);
        db.getLogAccess().addLog(new LogEntry("sms"));

        Bundle answer = new RequestDeviceLoggingEventJob(new Intent().putExtra("logging.type", "phone"),
                HANDLER, JobPriority.NORMAL).computeResult();
        ArrayList<Bundle> items = answer.getParcelableArrayList("logging.items");
        assertEquals(1, items.size());
        assertEquals("5550100", items.get(0).getString("number"));

        new RemoveDeviceLoggingEventJob(new Intent().putParcelableArrayListExtra("logging.items", items),
                HANDLER, JobPriority.NORMAL).computeResult();
        assertTrue(db.getLogAccess().getLogsByApp("phone").isEmpty());
    }

    /** Security events the device hands over are kept and fetched by the security type with their level and tag. */
    @Test
    public void storedSecurityEventsAreFetchedWithTheirLevelAndTag() throws Exception {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        assertTrue(ServiceContainer.getInstance().getDb().isReady());
        // The platform's event as DevicePolicyManager.retrieveSecurityLogs hands it over.
        SecurityLog.SecurityEvent event = new SecurityLog.SecurityEvent(42L, new byte[0]);
        Field raw = SecurityLog.SecurityEvent.class.getDeclaredField("mEvent");
        raw.setAccessible(true);
        raw.set(event, new ShadowEventLog.EventBuilder(SecurityLog.TAG_REMOTE_LOCK, new Object[]{"com.example", 0, 0})
                .setTimeNanos(1700000000L).build());

        ServiceContainer.getInstance().getSecurityLogForwarder().storeSecurityEvents(Collections.singletonList(event));

        ArrayList<Bundle> items = new RequestDeviceLoggingEventJob(new Intent().putExtra("logging.type", "security"),
                HANDLER, JobPriority.NORMAL).computeResult().getParcelableArrayList("logging.items");
        assertEquals(1, items.size());
        assertEquals("REMOTE_LOCK", items.get(0).getString("tag"));
        assertEquals("INFO", items.get(0).getString("level"));
        assertEquals("1700000000", items.get(0).getString("EventTime"));
    }
}
