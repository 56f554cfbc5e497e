/*
 * Fetches review data for one application from the management interface and returns it as the
 * job's result bundle. The owner review is always requested. The list of user reviews is fetched
 * in a second call only when the intent asked for it.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ApplicationReviewType;

import java.util.ArrayList;
import java.util.List;

public class AppReviewsJob extends ResultJob {
    private final String appId;
    private final boolean usersReview;

    public AppReviewsJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);
        appId = intent.getStringExtra("app_id");
        // The extra defaults to false when it is absent, so callers that omit it get only the
        // owner review.
        usersReview = intent.getBooleanExtra("users_review", false);
    }

    @Override
    protected Bundle computeResult() throws NetworkException, MdmException {
        Bundle bundle = new Bundle();

        ApplicationReviewType ownerInfo = ServiceContainer.getInstance().getMdmFactory().getInterface().getReviewType(appId);
        // When there is no owner review, the "owner_review" key is left out of the bundle rather
        // than stored as null.
        if (ownerInfo != null) {
            bundle.putParcelable("owner_review", com.garrobex.ema.service.core.applications.ApplicationReviewDTO.fromType(ownerInfo));
        }

        // Returning here skips the second interface call entirely.
        if (!usersReview) {
            return bundle;
        }

        List<ApplicationReviewType> reviews = ServiceContainer.getInstance().getMdmFactory().getInterface().getApplicationReviews(appId).getApplicationReview();
        // An empty list leaves the "users_review" key out, so a reader of the bundle must treat a
        // missing key as "no user reviews".
        if (!reviews.isEmpty()) {
            final ArrayList<ApplicationReviewDTO> reviewsDTO = new ArrayList<>();
            for (ApplicationReviewType reviewType : reviews) {
                reviewsDTO.add(ApplicationReviewDTO.fromType(reviewType));
            }
            bundle.putParcelableArrayList("users_review", reviewsDTO);
        }
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "AppReviewsJob";
    }
}
