package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One review of an application.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationReviewType")
public class ApplicationReviewType {

    @Element(name = "title", required = false)
    protected String title;
    @Element(name = "rating", required = false)
    protected int rating;
    @Element(name = "text", required = false)
    protected String text;
    @Element(name = "userName", required = false)
    protected String userName;
    @Element(name = "lastModified", required = false)
    protected String lastModified;

    public String getTitle() {
        return title;
    }

    public int getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getLastModified() {
        return lastModified;
    }
}
