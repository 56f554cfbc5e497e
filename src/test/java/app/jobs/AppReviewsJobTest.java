package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.RatingBar;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.applications.AppReviewActivity;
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

import jobs.JobFactory;

import com.garrobex.ema.service.JobIntentFactory;

import state.ActivationState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The reviews screens' requests: the jobs fetch the owner's and the users' reviews of an app from the management
 * server, and the review form posts the owner's review through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReviewsJobTest {

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ActivationChecker.getInstance().setContext(null);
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

    /** The review form sends its body text, which the review carries in its userName field, as the review's "text". */
    @Test
    public void reviewBodyWrittenInTheFormIsPostedAsTheReviewText() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>("");
        serve(exchange -> {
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
        Application app = RuntimeEnvironment.getApplication();
        ActivationChecker.getInstance().setContext(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMAService.class),
                Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        AppReviewActivity form = Robolectric.buildActivity(AppReviewActivity.class,
                new Intent(app, AppReviewActivity.class).putExtra("ApplicationId", "com.example.mail")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) form.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) form.findViewById(R.id.app_review_title_edit_text)).setText("Good");
        ((EditText) form.findViewById(R.id.app_review_body_edit_text)).setText("Works offline");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_review));
        // the service's job answers from its own thread
        for (int i = 0; i < 250 && !form.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(form.isFinishing());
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
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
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
