package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.ErrorCode;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import MeldeRex.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;
import h00oDor.JobIntentFactory;

/** The activation job as the enrolment screens start it, on a device without a network. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    @Test
    public void activationWithoutANetworkIsRefusedAsDisconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's Application gives the activation prefs their context in onCreate.
        ActivationChecker.getInstance().setContext(app);
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        // The server discovery found (an early activation failure without one is known and left).
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementServerUrls(Collections.singletonList("http://127.0.0.1:1/tenant"));
        db.saveProfile(profile);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int[] answer = {Integer.MIN_VALUE};
        JobRequest request = new JobRequest(JobType.ACTIVATION_JOB);
        request.putExtra("ExtraData", new Bundle());
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode;
            }
        });

        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(JobIntentFactory.buildIntent(request, app),
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();

        assertEquals(ErrorCode.ERROR_NETWORK_DISCONNECTED.getValue(), answer[0]);
    }
}
