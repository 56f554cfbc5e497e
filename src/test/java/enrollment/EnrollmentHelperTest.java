package enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.JobType;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.emalib.util.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A server error during enrollment removes what the enrollment had set up, beginning with the
 * scheduled polls.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentHelperTest {

    private ServiceContainer container;
    private Db db;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        container = ServiceContainer.getInstance();
        db = container.getDb();
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void enrollmentFailureCancelsTheScheduledPolls() {
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        container.getJobScheduler().schedulePollIn(JobType.COMMAND_POLL, 60000);
        db.saveProfile(new VPNCommunication("corp-vpn"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        new EnrollmentHelper().handleEnrollmentFailure(container, db, container.getPlatformManager().getResourceProvider(),
                0, 0, ErrorCode.UNKNOWN_ERROR, null);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(db.getProfiles(DbEnum.VPN).isEmpty());
    }
}
