package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Reviews of one application, as the server returns them.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationReviews")
public class ApplicationReviews {

    @ElementList (entry = "applicationReview", inline = true, type = ApplicationReviewType.class, required = false)
    protected List<ApplicationReviewType> applicationReview;

    public List<ApplicationReviewType> getApplicationReview() {
        if (applicationReview == null) {
            applicationReview = new ArrayList<ApplicationReviewType>();
        }
        return this.applicationReview;
    }
}
