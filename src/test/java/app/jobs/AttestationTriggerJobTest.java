package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import app.ActivatedDevice;

/**
 * The attestation trigger asks the management server, at the address the client holds for it (here
 * loopback), to start a Play Integrity attestation; a refused request is tried again in 15 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class AttestationTriggerJobTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int status = 400;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/attestation/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();

        Db db = ActivatedDevice.servedBy(server);
        Profile caps = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        // The server offers both kinds; Play Integrity is the one asked for.
        caps.loadConfigItems(Arrays.asList(BDMIUtils.createConfigItem("server.cap.attestation.playIntegrity", "true"),
                BDMIUtils.createConfigItem("server.cap.attestation.safetynet", "true")));
        db.saveProfile(caps);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    private void runTrigger() throws Exception {
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.ATTESTATION_TRIGGER_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                }).run();
    }

    @Test
    public void triggerReachesTheServerAndIsRetriedOnlyWhenRefused() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

        runTrigger();
        assertEquals(Collections.singletonList("POST /tenant/mdm/attestation/playIntegrity"), requests);
        assertEquals(JobType.ATTESTATION_TRIGGER_POLL.toString(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("IntentType"));

        status = 200;
        runTrigger();
        assertEquals(2, requests.size());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void serverWithoutPlayIntegrityIsAskedForSafetynetAndRetriedWhenRefused() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        Profile caps = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        caps.loadConfigItems(Arrays.asList(BDMIUtils.createConfigItem("server.cap.attestation.playIntegrity", "false"),
                BDMIUtils.createConfigItem("server.cap.attestation.safetynet", "true")));
        db.saveProfile(caps);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

        runTrigger();
        assertEquals(Collections.singletonList("POST /tenant/mdm/attestation/safetyNet"), requests);
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertNotNull("no retry scheduled", retry);
        assertEquals(JobType.ATTESTATION_TRIGGER_POLL.toString(), shadowOf(retry.operation).getSavedIntent().getStringExtra("IntentType"));
    }
}
