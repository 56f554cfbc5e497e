package app.jobs;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import MeldeRex.JobFactory;

import h00oDor.JobIntentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The review form's submit: the job posts the owner's review of an app to the management server. */
@RunWith(RobolectricTestRunner.class)
public class UserAppReviewJobTest {

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    /** The review editor carries the body text in the review's userName field; that text is what the server gets as "text". */
    @Test
    public void reviewBodyWrittenInTheFormIsPostedAsTheReviewText() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>("");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mdm/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/applicationReviewType")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                posted.set(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            byte[] answer = "<applicationReviewType><title>Good</title><rating>4</rating></applicationReviewType>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = container.getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
        container.getDb().saveProfile(directBoot);
        // As AppReviewActivity.acceptReview builds it.
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(4);
        review.setTitle("Good");
        review.setUserName("Works offline");
        JobRequest request = new JobRequest(JobType.USER_APP_REVIEW_JOB);
        request.putExtra("action", UserAppReviewJob.ReviewAction.UPDATE);
        request.putExtra("app_id", "com.example.mail");
        request.putExtra("app_review", review);
        Intent intent = JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication());

        new JobFactory(RuntimeEnvironment.getApplication(), container).createIntentJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).execute();

        assertTrue(posted.get(), posted.get().replaceAll("\\s", "")
                .contains("<itemId>text</itemId><stringValue><value>Worksoffline</value></stringValue>"));
    }
}
