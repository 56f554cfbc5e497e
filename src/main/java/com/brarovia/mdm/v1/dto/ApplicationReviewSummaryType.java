package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Summary information about the given application.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationReviewSummaryType")
public class ApplicationReviewSummaryType {

    // applicationId is required, so a document without it is rejected.
    @Element (required = true)
    protected String applicationId;
    // avgRating and numReviews are primitives, so when their elements are absent they stay 0.0 and
    // 0. Absence cannot be told apart from a real zero, and both are always written on
    // serialization.
    @Element (required = false)
    protected float avgRating;
    @Element (required = false)
    protected int numReviews;
    // status is required and is converted by enum name, so any text other than PUBLIC, PRIVATE or
    // DISABLED fails deserialization.
    @Element (required = true)
    protected ApplicationReviewStatus status;

    /**
     * Gets the value of the applicationId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the value of the avgRating property.
     *
     * @return the average rating
     */
    public float getAvgRating() {
        return avgRating;
    }

    /**
     * Gets the value of the numReviews property.
     *
     * @return the number of reviews
     */
    public int getNumReviews() {
        return numReviews;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link ApplicationReviewStatus }
     */
    public ApplicationReviewStatus getStatus() {
        return status;
    }

    /**
     * Sets the value of the applicationId property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setApplicationId(String value) {
        this.applicationId = value;
    }

    /**
     * Sets the value of the avgRating property.
     *
     * @param value the average rating
     */
    public void setAvgRating(float value) {
        this.avgRating = value;
    }

    /**
     * Sets the value of the numReviews property.
     * 
     * @param value
     *     the number of reviews
     *     
     */
    public void setNumReviews(int value) {
        this.numReviews = value;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link ApplicationReviewStatus }
     *     
     */
    public void setStatus(ApplicationReviewStatus value) {
        this.status = value;
    }

}
