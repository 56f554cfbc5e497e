package reauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import jobs.JobFactory;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GoogleAccountReAuthenticationProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import state.ActivationState;
import x1.XmlPayloadUtils;

/**
 * Re-authentication of the managed Google account as its jobs run it through the container's
 * GoogleAccountReAuthHandler; the management server that hands out the enrollment token is a loopback
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountReAuthHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int status = 200;
    private Db db;
    private GoogleAccountReAuthHandler reAuth;

    @Before
    public void setUp() throws Exception {
        ItemList settings = new ItemList();
        settings.getItem().add(BDMIUtils.createConfigItem("enrollmentToken", "token-1"));
        byte[] answer = XmlPayloadUtils.toXml(settings).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/settings", exchange -> {
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();

        // The Application's own start-up services are not the test's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        reAuth = ServiceContainer.getInstance().getReAuthController();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    private GoogleAccountReAuthenticationProfile profile() {
        return db.loadProfile(DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    }

    /** Minutes from now until the re-auth poll alarm. */
    private long retryPollInMinutes() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL.getActionName(), shadowOf(alarm.operation).getSavedIntent().getAction());
        return TimeUnit.MILLISECONDS.toMinutes(alarm.triggerAtTime - SystemClock.elapsedRealtime());
    }

    @Test
    public void expiredWorkAccountStartsThePollWhichFetchesTheTokenAndReportsTheReAddResult() throws Exception {
        reAuth.onAccountReAuthRequired(new Account("someone@gmail.com", "com.google"));
        assertFalse(profile().isReAuthNeeded());

        reAuth.onAccountReAuthRequired(new Account("ada@corp.example", "com.google.work"));
        assertTrue(profile().isReAuthNeeded());
        assertEquals(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL.getActionName(), broadcasts().get(0).getAction());

        reAuth.pollReAuth();

        // Play services' work account service removes the expired account and adds the token's (on its
        // own thread), and the result goes out as a job.
        Intent result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : broadcasts()) {
                if (JobType.GOOGLE_ACCOUNT_RE_AUTH_RESULT_JOB.getActionName().equals(sent.getAction())) {
                    result = sent;
                }
            }
        }
        assertTrue(result.getBooleanExtra("result", false));
    }

    @Test
    public void failedReAddsAreCountedNotifiedOnceAndRetriedIn15Minutes() {
        reAuth.onAccountReAuthRequired(new Account("ada@corp.example", "com.google.work"));
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);
        app.device2.NotificationHelper.createChannels(notifications, "General", "Low", "High");
        reAuth.onReAuthResult(false);
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        reAuth.onReAuthResult(false);
        assertEquals(0, shadowOf(notifications).size());

        assertEquals(2, profile().getReAuthAttempts());
        assertTrue(profile().isReAuthNeeded());
        assertEquals(15, retryPollInMinutes());

        reAuth.onReAuthResult(true);
        assertFalse(profile().isReAuthNeeded());
        assertEquals(0, profile().getReAuthAttempts());
    }

    @Test
    public void serverErrorRetriesTheTokenFetchIn8Hours() {
        reAuth.onAccountReAuthRequired(new Account("ada@corp.example", "com.google.work"));
        status = 500;
        reAuth.pollReAuth();
        assertEquals(TimeUnit.HOURS.toMinutes(8), retryPollInMinutes());
        // An unreachable server is asked again sooner.
        server.stop(0);
        reAuth.pollReAuth();
        assertEquals(15, retryPollInMinutes());
    }

    @Test
    public void thePollJobKeepsTheHandlersRetryTime() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        reAuth.onAccountReAuthRequired(new Account("ada@corp.example", "com.google.work"));
        status = 500;
        new JobFactory(context, ServiceContainer.getInstance())
                .createPollJob(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                }).run();
        assertEquals(TimeUnit.HOURS.toMinutes(8), retryPollInMinutes());
    }
}
