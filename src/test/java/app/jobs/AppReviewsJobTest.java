package app.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpServer;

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

/** The reviews screen's request: the job fetches the owner's and the users' reviews of an app from the management server. */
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
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mdm/", exchange -> {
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
        server.start();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = container.getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
        container.getDb().saveProfile(directBoot);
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

        assertEquals("Mine", answer.get().<ApplicationReviewDTO>getParcelable("owner_review").getTitle());
        ArrayList<ApplicationReviewDTO> users = answer.get().getParcelableArrayList("users_review");
        assertEquals(2, users.size());
        assertEquals(4, users.get(1).getRating());
    }
}
