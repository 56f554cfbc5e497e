package app.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.uiservicecontract.BatteryOptimizationPromptData;
import com.garrobex.ema.uiservicecontract.NocServerStateData;
import com.garrobex.emalib.util.StateKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * The debug options screen saves its NOC server through this job, also before activation, when
 * no direct boot profile is stored yet; GD activation reads it back from that profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveStateJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void nocServerChosenBeforeActivationIsStored() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        NocServerStateData noc = new NocServerStateData();
        noc.setServerState("https://noc.example.test");
        Intent intent = new Intent();
        intent.putExtra("type", StateKey.DEV_NOC_SERVER_URL_STATE.name());
        intent.putExtra("value", noc);
        JobResult[] outcome = new JobResult[1];
        new SaveStateJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                outcome[0] = result;
            }
        }, JobPriority.HIGH).run();

        assertEquals(JobResult.FINISHED, outcome[0]);
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("https://noc.example.test", profile.getDevNocServerUrl());
    }

    /** The home screen stores when it last asked the user to stop battery optimisation; other misc data stays. */
    @Test
    public void batteryOptimizationPromptTimeIsStored() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setEnableVerboseLoggingReceivedTime(42L);
        db.saveProfile(misc);
        Intent intent = new Intent();
        intent.putExtra("type", StateKey.BATTERY_OPTIMIZATION_PROMPT_TIME.name());
        intent.putExtra("value", new BatteryOptimizationPromptData(1700000000000L));

        new SaveStateJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.HIGH).run();

        MiscDataProfile stored = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.MISC_DATA);
        assertEquals(1700000000000L, stored.getLastBatteryOptimizationPromptTime());
        assertEquals(Long.valueOf(42L), stored.getEnableVerboseLoggingReceivedTime());
    }
}
