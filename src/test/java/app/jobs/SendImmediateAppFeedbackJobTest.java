package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.persistence.ApplicationFeedbackProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

/**
 * An immediate feedback request sends the feedback of the app that asked, not every app's.
 */
@RunWith(RobolectricTestRunner.class)
public class SendImmediateAppFeedbackJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private static void unsent(Db db, String app) {
        ApplicationFeedbackProfile profile = (ApplicationFeedbackProfile) db.loadProfile(app, DbEnum.APP_FEEDBACK_PROFILE);
        profile.setSentStatus(ApplicationFeedbackProfile.SentStatus.NOT_SENT);
        profile.setKeyedAppState("[]");
        db.saveProfile(profile);
    }

    private static ApplicationFeedbackProfile.SentStatus status(Db db, String app) {
        return ((ApplicationFeedbackProfile) db.findProfile(app, DbEnum.APP_FEEDBACK_PROFILE)).getSentStatus();
    }

    @Test
    public void onlyTheAskingAppsFeedbackIsTaken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        Db db = container.getDb();
        unsent(db, "com.example.asking");
        unsent(db, "com.example.other");
        JobRequest request = new JobRequest(JobType.SEND_IMMEDIATE_APP_FEEDBACK_JOB);
        request.putExtra("immediatePackageName", "com.example.asking");

        Job job = new JobFactory(app, container).createIntentJob(JobIntentFactory.buildIntent(request, app), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        });
        try {
            job.execute();
        } catch (RuntimeException noServer) {
            // The test has no management server, so the send fails after the feedback was claimed.
        }

        assertNotEquals(ApplicationFeedbackProfile.SentStatus.NOT_SENT, status(db, "com.example.asking"));
        assertEquals(ApplicationFeedbackProfile.SentStatus.NOT_SENT, status(db, "com.example.other"));
    }

    /** An app's feedback goes out at once at most four times a day; later ones wait for the scheduled send. */
    @Test
    public void immediateFeedbackIsSentAtMostFourTimesADay() throws Exception {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mdm/", exchange -> {
            sent.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The platform's "today" comes from Robolectric's clock, the client's send time from the host's.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            Application app = RuntimeEnvironment.getApplication();
            ServiceContainer container = ServiceContainer.getInstance();
            container.initialize(app, true);
            Db db = container.getDb();
            DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
            directBoot.setManagementServerUrls(Collections.singletonList("http://"
                    + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
            db.saveProfile(directBoot);
            JobRequest request = new JobRequest(JobType.SEND_IMMEDIATE_APP_FEEDBACK_JOB);
            request.putExtra("immediatePackageName", "com.example.asking");

            for (int i = 0; i < 5; i++) {
                unsent(db, "com.example.asking");
                new JobFactory(app, container).createIntentJob(JobIntentFactory.buildIntent(request, app), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).execute();
            }

            assertEquals(4, sent.size());
            assertTrue(sent.get(0), sent.get(0).endsWith("/items/submit"));
            assertEquals(ApplicationFeedbackProfile.SentStatus.NOT_SENT, status(db, "com.example.asking"));
        } finally {
            server.stop(0);
        }
    }
}
