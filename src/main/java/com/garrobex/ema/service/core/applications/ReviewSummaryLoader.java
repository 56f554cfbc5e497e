/*
 * Builds review data for one application profile from the server's review summaries. Each
 * getReviewData call fetches the full summary list, but only when the SERVER_CAPABILITIES profile
 * says reviews are supported. The matching entry's rating is rounded down to a half step and its
 * status is mapped onto AppReviewData2. A failed fetch, no match or an unknown status still
 * returns an object holding the profile.
 */
package com.garrobex.ema.service.core.applications;

import app.ServiceContainer;
import app.device2.NetworkException;
import app.device2.ServiceException;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ApplicationReviewSummaryType;

import java.util.List;

import logging.ReportLogger;

public class ReviewSummaryLoader {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;

    public ReviewSummaryLoader(Db db) {
        this.db = db;
    }

    /**
     * Rounds down to the nearest half: 3.7 gives 3 and 0.7, so 3.5; 3.4 gives 3.0; 4.5 stays 4.5.
     * It never rounds up.
     */
    private float roundToHalf(float in) {
        int onesDigit = (int) in;
        float decimal = in - onesDigit;
        int sign = Float.compare(decimal, 0.5f);
        return sign < 0 ? (float) onesDigit : (float) onesDigit + 0.5f;
    }

    private List<ApplicationReviewSummaryType> fetchReviewSummaries() throws NetworkException, MdmException {
        return ServiceContainer.getInstance().getMdmFactory().getInterface().getApplicationReviewSummaries().getApplicationReviewSummary();
    }

    /**
     * Returns null when reviews are unsupported or the fetch fails. The failure is logged at info
     * level and not rethrown.
     */
    private List<ApplicationReviewSummaryType> loadReviewSummaries() {
        List<ApplicationReviewSummaryType> results = null;
        try {
            if (isReviewsSupported()) {
                results = fetchReviewSummaries();
            }
        } catch (ServiceException | MdmException e) {
            logger.log(ReportLogger.infoLevel, ReviewSummaryLoader.class, "Unable to load applications ratings/reviews from the server", e);
        }
        return results;
    }

    public boolean isReviewsSupported() {
        // Casts the SERVER_CAPABILITIES profile and reads its review flag directly, so that
        // profile is expected to be stored.
        ServerCapabilitiesProfile capabilities = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
        return capabilities.isAppReviewsSupported();
    }

    public AppReviewData2 getReviewData(ApplicationProfile profile) {
        // if ratings/reviews are available & enabled for the application, add them to the model
        AppReviewData2 data = new AppReviewData2();
        data.setProfile(profile);

        // A server round trip happens on every call, so building data for many profiles repeats
        // the fetch once per profile.
        List<ApplicationReviewSummaryType> apiApps = loadReviewSummaries();
        if (apiApps == null) {
            return data;
        }

        ApplicationReviewSummaryType sType = null;
        for (ApplicationReviewSummaryType apiApp : apiApps) {
            // Matches the server's application id against the profile name, and the first matching
            // summary wins.
            if (apiApp.getApplicationId().equals(profile.getProfileName())) {
                sType = apiApp;
                break;
            }
        }

        // sType is the review data for this app according to the server.
        if (sType != null) {
            data.setRating(roundToHalf(sType.getAvgRating()));
            data.setNumReviews(sType.getNumReviews());
            AppReviewData2.ReviewStatus status;
            switch (sType.getStatus()) {
                case PUBLIC:
                    status = AppReviewData2.ReviewStatus.PUBLIC;
                    break;
                case PRIVATE:
                    status = AppReviewData2.ReviewStatus.PRIVATE;
                    break;
                case DISABLED:
                    status = AppReviewData2.ReviewStatus.DISABLED;
                    break;
                default:
                    logger.log(ReportLogger.warningLevel, ReviewSummaryLoader.class, "Invalid review status: " + sType.getStatus());
                    // The rating and review count stay set, but the status remains null.
                    return data;
            }
            data.setStatus(status);
        }
        return data;
    }
}
