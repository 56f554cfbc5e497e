package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The review form: it opens with the owner's review and checks a review before sending it. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewActivityTest {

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

    private static String acceptWith(float rating, String title) {
        AppReviewActivity activity = open(null);
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(rating);
        ((EditText) activity.findViewById(R.id.app_review_title_edit_text)).setText(title);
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
    public void reviewWithoutStarsOrWithTooLongTitleIsNotSent() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_details_review_invalid_rating),
                acceptWith(0f, "Fine"));
        String longTitle = new String(new char[57]).replace('\0', 'x');
        assertEquals(String.format(RuntimeEnvironment.getApplication()
                        .getString(R.string.app_details_review_invalid_title_length), 56),
                acceptWith(3f, longTitle));
    }
}
