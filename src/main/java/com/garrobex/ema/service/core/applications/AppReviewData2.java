/*
 * Pairs one application profile with its review figures from the server: an average rating, a
 * review count and a visibility status. Each field is set only through its setter and keeps its
 * default (0, 0 or null) until then.
 */
package com.garrobex.ema.service.core.applications;

import com.garrobex.ema.service.persistence.ApplicationProfile;

// App review specific data
public class AppReviewData2 {

    /**
     * Visibility of an app's reviews, mapped one to one from the server's review status values.
     */
    public enum ReviewStatus {
        PUBLIC,
        PRIVATE,
        DISABLED
    }

    private float rating;
    private int numReviews;
    private ReviewStatus status;
    private ApplicationProfile profile;

    public void setStatus(ReviewStatus status) {
        this.status = status;
    }

    public void setNumReviews(int numReviews) {
        this.numReviews = numReviews;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setProfile(ApplicationProfile profile) {
        this.profile = profile;
    }

    public ReviewStatus getStatus() {
        return status;
    }

    public int getNumReviews() {
        return numReviews;
    }

    public float getRating() {
        return rating;
    }

    public ApplicationProfile getProfile() {
        return profile;
    }
}
