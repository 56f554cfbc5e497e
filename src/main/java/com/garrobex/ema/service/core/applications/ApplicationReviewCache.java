package com.garrobex.ema.service.core.applications;

import android.os.Bundle;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ApplicationReviewSummaryType;

import activation.ServerCapabilitiesChecker;

import app.device2.ServiceException;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

/** Class represents review feature
 * It caches review data to avoid network calls while user is browsing apps in ui
 */
public class ApplicationReviewCache {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final ServerCapabilitiesChecker serverCapabilities;
    private final MDMInterfaceFactory mdmFactory;
    /**
     * Stays null until the first successful fetch, and cacheTimestamp stays 0 until then.
     */
    private volatile Bundle cachedBundle = null;
    private volatile long cacheTimestamp = 0L;
    private volatile Boolean featureEnabled = null;

    /**
     * Creates the cache from the database and the MDM interface factory
     */
    protected ApplicationReviewCache(Db db, MDMInterfaceFactory factory) {
        serverCapabilities = new ServerCapabilitiesChecker(db);
        this.mdmFactory = factory;
    }

    /**
     * Rounds down to the nearest half. For example, 3.7 gives 3.5 and 3.4 gives 3.0.
     */
    private float roundToHalf(float value) {
        float fractionPart = value - (int) value;
        return Float.compare(fractionPart, 0.5f) >= 0 ? ((int)value + 0.5f) : (int)value;
    }

    /**
     * A null input yields an empty summary. An unknown status is logged and the summary is
     * returned with no status set.
     */
    private AppReviewData2 toReviewSummary(ApplicationReviewSummaryType r) {
        final AppReviewData2 summary = new AppReviewData2();
        if (r != null) {
            summary.setProfile(new ApplicationProfile(r.getApplicationId()));
            summary.setRating(roundToHalf(r.getAvgRating()));
            summary.setNumReviews(r.getNumReviews());

            AppReviewData2.ReviewStatus appStatus;
            switch (r.getStatus()) {
                case PRIVATE:
                    appStatus = AppReviewData2.ReviewStatus.PRIVATE;
                    break;

                case DISABLED:
                    appStatus = AppReviewData2.ReviewStatus.DISABLED;
                    break;

                case PUBLIC:
                    appStatus = AppReviewData2.ReviewStatus.PUBLIC;
                    break;
                default:
                    logger.log(ReportLogger.warningLevel, ApplicationReviewCache.class,
                            "Invalid review status: " + r.getStatus());
                    return summary;
            }
            summary.setStatus(appStatus);
        }
        return summary;
    }

    /**
     * Attempt to fetch new ratings and reviews from the UEM server if the local cache has expired.
     * @return Current ratings and reviews
     */
    protected Bundle fetchReviewBundle() {
        // Fetch new review summary from the server if cache is stale; otherwise reuse the cached one
        if (System.currentTimeMillis() > cacheTimestamp + (60 * 1000)) {
            List<ApplicationReviewSummaryType> respReviewSummaryList = null;
            ArrayList<AppReviewData2> updatedReviewSummaryList = new ArrayList<>();

            // Check whether feature is available
            if (featureEnabled == null) {
                // Checked once and then kept for the life of this cache; a later capability change
                // is not seen.
                featureEnabled = this.serverCapabilities.supportsAppReviews();
            }

            // Try making a request for the ratings data to be refreshed
            Bundle bundle = null;
            try {
                if (Boolean.TRUE.equals(featureEnabled)) {
                    // Make request
                    respReviewSummaryList = mdmFactory.getInterface().getApplicationReviewSummaries().getApplicationReviewSummary();
                } else {
                    // Report feature status
                    bundle = new Bundle();
                    // When the feature is off, only the flag is returned. This bundle is not
                    // cached, so the timestamp does not advance.
                    bundle.putBoolean("review_feature_enabled", featureEnabled);
                }
            } catch (ServiceException | MdmException se) {
                // On failure the method returns null and the previous cache and timestamp are left
                // unchanged.
                logger.logWithThrowable(ReportLogger.infoLevel, ApplicationReviewCache.class,
                        "Unable to load applications ratings/reviews from the server", se);
            }

            // Populate reviews summary list if response is valid
            if (respReviewSummaryList != null) {
                for (ApplicationReviewSummaryType r : respReviewSummaryList) {
                    updatedReviewSummaryList.add(toReviewSummary(r));
                }

                // Only a successful response replaces the cache and restarts the 60 second window.
                bundle = new Bundle();
                bundle.putBoolean("review_feature_enabled", featureEnabled);
                bundle.putSerializable("app_catalog_review_key", updatedReviewSummaryList);
                bundle.putBoolean("app_catalog_review_iscached_key", false);

                cachedBundle = bundle;
                cacheTimestamp = System.currentTimeMillis();
            }

            return bundle;
        } else {
            // cachedBundle is non-null here, because the timestamp is only set together with it.
            // The flag is written into the shared instance, so earlier callers holding it also see
            // true.
            cachedBundle.putBoolean("app_catalog_review_iscached_key", true);

            return this.cachedBundle;
        }
    }

    /**
     * Returns cached review bundle
     */
    protected Bundle getCachedBundle() {
        return cachedBundle;
    }
}
