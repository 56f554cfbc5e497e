package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.DisablePersonalSideClientJobTest;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/**
 * The client upgrade as ClientUpgradeJob runs it: a ClientUpgrader over the container's services steps
 * the stored client version up, or refuses an obsolete one.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientUpgraderTest {

    private Db db;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private void storeClientVersion(String version) {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setClientVersion(version);
        db.saveProfile(misc);
    }

    private static ClientUpgrader upgrader() {
        ServiceContainer container = ServiceContainer.getInstance();
        return new ClientUpgrader(container.getDb(), container.getAppManager(), container.getJobScheduler(),
                container.getPlatformManager(), container.getProfileManager(), container.getAuthHelper(),
                container.getCacheStorageFactory(), container.getFotaRestrictionsHandler(),
                container.getNotificationHelper(), container.getApnSyncManager(), container.getProfileRegistry());
    }

    private static MiscDataProfile misc() {
        return ServiceContainer.getInstance().getDb().getProfile(DbEnum.MISC_DATA);
    }

    @Test
    public void olderClientIsUpgradedItsPolicyReappliedAndTheVersionRecorded() throws Exception {
        storeClientVersion("95");
        db.saveProfile(db.loadProfile(DbEnum.IT_POLICY));

        assertTrue(upgrader().checkForUpdate());

        assertEquals("100", misc().getClientVersion());
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), misc().getAndroidSdkVersion());
        boolean reapply = false;
        Intent sent;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            reapply |= JobType.REAPPLY_IT_POLICY_JOB.getActionName().equals(sent.getAction());
        }
        assertTrue(reapply);

        // Nothing is left to do at the current version.
        assertFalse(upgrader().checkForUpdate());
    }

    @Test
    public void obsoleteClientVersionIsRefusedAndRemembered() {
        storeClientVersion("90");
        app.device2.NotificationHelper.createChannels(RuntimeEnvironment.getApplication().getSystemService(
                android.app.NotificationManager.class), "General", "Low", "High");

        assertThrows(ClientUpgradeError.class, () -> upgrader().checkForUpdate());

        assertTrue(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getObsoleteVersionUpgradeOccurred());
        assertEquals("90", misc().getClientVersion());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getNotification(21));

        // From now on every job ends in error instead of running or being skipped.
        assertEquals(JobResult.ERROR, DisablePersonalSideClientJobTest.fcmPokeResult());
    }
}
