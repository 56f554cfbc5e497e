package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reviews list: row 0 is the owner's own review with its write/edit and delete buttons. */
@RunWith(RobolectricTestRunner.class)
public class ReviewListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    private View row(List<ApplicationReviewDTO> reviews, int position) {
        ReviewListAdapter adapter = new ReviewListAdapter(context, reviews, new ReviewListAdapter.ReviewActionListener() {
            @Override
            public void onEditReview() {
                actions.add("edit");
            }

            @Override
            public void onDeleteReview() {
                actions.add("delete");
            }
        });
        return adapter.getView(position, null, new FrameLayout(context));
    }

    private static ApplicationReviewDTO review(int rating, String body) {
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(rating);
        review.setUserName(body);
        return review;
    }

    @Test
    public void ownerWithoutReviewGetsWriteButtonOnly() {
        View row = row(Arrays.asList((ApplicationReviewDTO) null), 0);
        Button edit = row.findViewById(R.id.update_review_button);
        assertEquals(context.getString(R.string.app_details_write_review_button), edit.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.delete_review_button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.review_section).getVisibility());
        edit.performClick();
        assertEquals(Arrays.asList("edit"), actions);
    }

    @Test
    public void ownerReviewCanBeEditedOrDeletedWhileOtherRowsHaveNoButtons() {
        List<ApplicationReviewDTO> reviews = Arrays.asList(review(4, "Works offline"), review(2, "Slow"));
        View owner = row(reviews, 0);
        assertEquals(context.getString(R.string.app_details_edit_review),
                ((Button) owner.findViewById(R.id.update_review_button)).getText().toString());
        assertEquals("Works offline", ((TextView) owner.findViewById(R.id.review_text)).getText().toString());
        owner.findViewById(R.id.delete_review_button).performClick();
        assertEquals(Arrays.asList("delete"), actions);

        View other = row(reviews, 1);
        assertEquals(View.GONE, other.findViewById(R.id.update_review_button).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.delete_review_button).getVisibility());
    }
}
