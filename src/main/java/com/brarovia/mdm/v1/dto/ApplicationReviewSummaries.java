package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Review summaries of the catalog applications, as the server returns them.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationReviewSummaries")
public class ApplicationReviewSummaries {

    @ElementList (entry = "applicationReviewSummary", inline = true, type = ApplicationReviewSummaryType.class, required = false)
    protected List<ApplicationReviewSummaryType> applicationReviewSummary;

    public List<ApplicationReviewSummaryType> getApplicationReviewSummary() {
        if (applicationReviewSummary == null) {
            applicationReviewSummary = new ArrayList<ApplicationReviewSummaryType>();
        }
        return this.applicationReviewSummary;
    }
}
