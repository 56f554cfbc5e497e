package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import com.garrobex.ema.event.receiver.FeedbackServiceReceiver;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.BDMIUtils;
import state.ActivationState;

/**
 * The apps process poll enables the app feedback receiver, which the manifest declares disabled, on a work-space-only
 * device whose server takes application feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsProcessPollJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void thePollEnablesTheFeedbackReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.managed_users", true);
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        Db db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setToken("store-password");
        db.saveProfile(directBoot);
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.afw.app.config.state.feedback", "true")));
        db.saveProfile(capabilities);
        ComponentName receiver = new ComponentName(app, FeedbackServiceReceiver.class);

        new AppsProcessPollJob(new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
            }
        }, JobPriority.NORMAL).run();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
