package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.RatingBar;

import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.ContainerReset;
import app.ActivatedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The review form: it opens with the owner's review and checks a review before sending it. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewActivityTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private static AppReviewActivity open(ApplicationReviewDTO ownerReview) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppReviewActivity.class)
                .putExtra("ApplicationId", "app-1")
                .putExtra("ApplicationName", "Mail");
        if (ownerReview != null) {
            intent.putExtra("OwnerReview", ownerReview);
        }
        AppReviewActivity activity = Robolectric.buildActivity(AppReviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String acceptWith(float rating, String title, String body) {
        AppReviewActivity activity = open(null);
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(rating);
        ((EditText) activity.findViewById(R.id.app_review_title_edit_text)).setText(title);
        ((EditText) activity.findViewById(R.id.app_review_body_edit_text)).setText(body);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_review));
        assertFalse(activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ownerReviewFromTheExtraFillsTheForm() {
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(4);
        review.setTitle("Good");
        review.setUserName("Works offline");
        AppReviewActivity activity = open(review);

        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("Good", ((EditText) activity.findViewById(R.id.app_review_title_edit_text)).getText().toString());
        assertEquals("Works offline", ((EditText) activity.findViewById(R.id.app_review_body_edit_text)).getText().toString());
    }

    @Test
    public void releasesBeforeAndroid13LoadTheOwnerReviewFromTheServiceToo() throws Exception {
        // The service's review job asks the management server for the owner's review.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/", exchange -> {
            byte[] body = "<applicationReviewType><title>Good</title><rating>4</rating></applicationReviewType>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/reviewType") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ActivatedDevice.servedBy(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppReviewActivity.class)
                .putExtra("ApplicationId", "app-1")
                .putExtra("LoadOldReview", true);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        EditText title;
        try {
            AppReviewActivity activity = Robolectric.buildActivity(AppReviewActivity.class, intent).setup().get();
            title = activity.findViewById(R.id.app_review_title_edit_text);
            // The service's answer is posted to the main looper once the job has it.
            long end = System.currentTimeMillis() + 10000;
            while (title.getText().length() == 0 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            server.stop(0);
        }
        assertEquals("Good", title.getText().toString());
    }

    @Test
    public void reviewWithoutStarsOrWithTooLongTitleIsNotSent() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_details_review_invalid_rating),
                acceptWith(0f, "Fine", ""));
        String longTitle = new String(new char[57]).replace('\0', 'x');
        assertEquals(String.format(RuntimeEnvironment.getApplication()
                        .getString(R.string.app_details_review_invalid_title_length), 56),
                acceptWith(3f, longTitle, ""));
        assertEquals(String.format(RuntimeEnvironment.getApplication()
                .getString(R.string.app_details_review_invalid_text_length), 1000), acceptWith(3f, "Fine", new String(new char[1001]).replace('\0', 'x')));
    }
}
