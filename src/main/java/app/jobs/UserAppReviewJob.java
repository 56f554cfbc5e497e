/*
 * Result job that updates or deletes the user's review of one application on the MDM server,
 * driven by the action, app_id and app_review extras of its intent. UPDATE sends rating, title and
 * text as config items and returns the server's review, converted back to ApplicationReviewDTO,
 * under app_review. DELETE returns an empty bundle. A null or unknown action is only logged.
 * Network and MDM exceptions propagate out of computeResult.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ApplicationReviewType;
import com.brarovia.mdm.v1.dto.ItemList;

import app.ServiceContainer;
import app.device2.NetworkException;
import util.PlatformCompat;
import logging.ReportLogger;

public class UserAppReviewJob extends ResultJob {
    /**
     * Travels in the intent as a Serializable; enum serialization goes by constant name, so a
     * renamed constant no longer matches intents built with the old name.
     */
    public enum ReviewAction {
        UPDATE,
        DELETE
    }

    private final ReviewAction action;
    private final String appId;
    private final ApplicationReviewDTO review;

    public UserAppReviewJob(Intent intent, CompletionHandler completionHandler,
                            JobPriority priority) {
        super(intent, completionHandler, priority);
        // API 33 and higher use the typed getter. Older releases fall back to PlatformCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getter returns null when the extra is missing or holds another class, and
            // computeResult then takes the null-action branch.
            action = intent.getSerializableExtra("action", ReviewAction.class);
        } else {
            action = (ReviewAction) PlatformCompat.getSerializableExtra(intent, "action");
        }
        // appId is not checked; a null id reaches the server calls unchanged.
        appId = intent.getStringExtra("app_id");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            review = intent.getParcelableExtra("app_review",
                    ApplicationReviewDTO.class);
        } else {
            review = (ApplicationReviewDTO) PlatformCompat.getParcelableExtra(intent, "app_review");
        }
    }

    @Override
    protected Bundle computeResult() throws NetworkException, MdmException {
        Bundle result = new Bundle();
        ApplicationReviewType reviewBdmi = null;
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (action == null) {
            logger.log(ReportLogger.warningLevel, UserAppReviewJob.class,
                    "Invalid action: " + action);
        } else switch (action) {
            case UPDATE:
                // This branch expects review to be non-null; without an app_review extra it throws
                // on the first getter.
                ItemList itemList = new ItemList();
                // The rating, title and text are sent as three separate config items; the review
                // form carries the text in userName (as fromType reads it back).
                itemList.getItem().add(BDMIUtils.createConfigItem("rating", review.getRating()));
                itemList.getItem().add(BDMIUtils.createConfigItem("title", review.getTitle()));
                itemList.getItem().add(BDMIUtils.createConfigItem("text", review.getUserName()));
                reviewBdmi = ServiceContainer.getInstance().getMdmFactory().getInterface()
                        .getApplicationReviewType(appId, itemList);
                break;
            case DELETE:
                ServiceContainer.getInstance().getMdmFactory().getInterface().deleteAppReview(appId);
                break;
            // Reached only if a constant is added to ReviewAction without its own case.
            default:
                logger.log(ReportLogger.warningLevel, UserAppReviewJob.class,
                        "Invalid action: " + action);
                break;
        }
        // Only UPDATE sets reviewBdmi, and only a non-null server reply is converted and returned.
        if (reviewBdmi != null) {
            result.putParcelable("app_review", ApplicationReviewDTO.fromType(reviewBdmi));
        }
        // The last server contact is recorded after every action, including an unknown one, but not
        // when the server call throws.
        ServiceContainer.getInstance().getContactHelper().reset();
        return result;
    }

    @Override
    protected String getJobName() {
        return "UserAppReviewJob";
    }
}
