package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ContainerReset;
import app.ServiceContainer;
import app.ActivatedDevice;

/**
 * The reviews of one app through the bound EMAService: its jobs load the reviews (getAppReviews) and delete the
 * owner review (openSession) at the management server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReviewsListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    private static ApplicationReviewDTO review(String title) {
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setTitle(title);
        review.setRating(4);
        return review;
    }

    private static String review(String element, String title) {
        return "<" + element + "><title>" + title + "</title><rating>4</rating></" + element + ">";
    }

    @After
    public void tearDown() {
        server.stop(0);
        ContainerReset.reset();
    }

    /**
     * Opens the reviews of app-1 on an activated device: the screen's bound EMAService asks the management server,
     * served here on loopback, for the owner and user reviews (answered with the given HTTP code) and deletes the owner review.
     */
    private AppReviewsListActivity open(int httpCode) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/reviewType", exchange -> send(exchange, httpCode, review("applicationReviewType", "Mine")));
        server.createContext("/tenant/mdm/applicationReviews", exchange -> send(exchange, httpCode,
                "<applicationReviews>" + review("applicationReview", "A") + review("applicationReview", "B") + "</applicationReviews>"));
        server.createContext("/tenant/mdm/applicationReview/delete", exchange -> {
            deleted.add(exchange.getRequestURI().getQuery().substring("package=".length()));
            send(exchange, 200, "");
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));

        Intent intent = new Intent(app, AppReviewsListActivity.class)
                .putExtra("ApplicationId", "app-1")
                .putExtra("ApplicationName", "Mail")
                .putExtra("ReviewStatusPublic", true);
        AppReviewsListActivity activity = Robolectric.buildActivity(AppReviewsListActivity.class, intent).setup().get();
        // The service's job asks the server from its job queue's thread; the answer comes on the main looper.
        ListView list = activity.findViewById(R.id.reviews_list);
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null && !activity.isFinishing()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void listsTheOwnerAndUserReviewsAndEditOpensTheOwnerReview() throws Exception {
        AppReviewsListActivity activity = open(200);
        assertEquals(3, ((ListView) activity.findViewById(R.id.reviews_list)).getAdapter().getCount());

        activity.onEditReview();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppReviewActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("app-1", editor.getStringExtra("ApplicationId"));
        assertEquals("Mine", editor.getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());

        // A cancelled edit keeps the owner review.
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_CANCELED, null);
        activity.onEditReview();
        assertEquals("Mine", shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().putExtra("OwnerReview", review("Edited")));
        activity.onEditReview();
        assertEquals("Edited", shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
    }

    @Test
    public void releasesBeforeAndroid13ReadTheOwnerReviewToo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        AppReviewsListActivity activity;
        try {
            activity = open(200);
            activity.onEditReview();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Mine", editor.getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
    }

    @Test
    public void deleteAsksFirstThenDeletesTheOwnerReview() throws Exception {
        AppReviewsListActivity activity = open(200);
        activity.onDeleteReview();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (long end = System.currentTimeMillis() + 10000; deleted.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("app-1"), deleted);
    }

    @Test
    public void reviewsThatCannotBeLoadedCloseTheScreen() throws Exception {
        AppReviewsListActivity activity = open(500);
        assertEquals(app.getString(R.string.app_details_reviews_unable_to_retrieve), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
