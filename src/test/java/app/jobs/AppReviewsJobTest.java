package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import MeldeRex.JobFactory;

import h00oDor.JobIntentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reviews screens' requests: the jobs fetch the owner's and the users' reviews of an app from the management
 * server, and post the owner's review.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReviewsJobTest {

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    @Test
    public void ownerAndUserReviewsComeFromTheServer() throws Exception {
        ServiceContainer container = serve(exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String body = exchange.getRequestURI().getPath().endsWith("/reviewType")
                    ? (query.contains("appName=com.example.mail") ? "<applicationReviewType><title>Mine</title>"
                            + "<rating>5</rating></applicationReviewType>" : "")
                    : query.contains("package=com.example.mail") ? "<applicationReviews><applicationReview><title>A</title>"
                            + "<rating>3</rating></applicationReview><applicationReview><title>B</title><rating>4</rating>"
                            + "</applicationReview></applicationReviews>" : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        AtomicReference<Bundle> answer = new AtomicReference<>();
        JobRequest request = new JobRequest(JobType.APP_REVIEWS_JOB);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(0, resultCode);
                answer.set(resultData);
            }
        });
        request.putExtra("app_id", "com.example.mail");
        request.putExtra("users_review", true);

        run(container, request);

        assertEquals("Mine", answer.get().<ApplicationReviewDTO>getParcelable("owner_review").getTitle());
        ArrayList<ApplicationReviewDTO> users = answer.get().getParcelableArrayList("users_review");
        assertEquals(2, users.size());
        assertEquals(4, users.get(1).getRating());
    }

    /** The review editor carries the body text in the review's userName field; that text is what the server gets as "text". */
    @Test
    public void reviewBodyWrittenInTheFormIsPostedAsTheReviewText() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>("");
        ServiceContainer container = serve(exchange -> {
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
        // As AppReviewActivity.acceptReview builds it.
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(4);
        review.setTitle("Good");
        review.setUserName("Works offline");
        JobRequest request = new JobRequest(JobType.USER_APP_REVIEW_JOB);
        request.putExtra("action", UserAppReviewJob.ReviewAction.UPDATE);
        request.putExtra("app_id", "com.example.mail");
        request.putExtra("app_review", review);

        run(container, request);

        assertTrue(posted.get(), posted.get().replaceAll("\\s", "")
                .contains("<itemId>text</itemId><stringValue><value>Worksoffline</value></stringValue>"));
    }

    /** A loopback management server answering through the handler, and the container pointed at it. */
    private ServiceContainer serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mdm/", handler);
        server.start();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = container.getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
        container.getDb().saveProfile(directBoot);
        return container;
    }

    private static void run(ServiceContainer container, JobRequest request) throws Exception {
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
    }
}
