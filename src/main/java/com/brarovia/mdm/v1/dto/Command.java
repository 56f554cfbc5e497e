package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;

/**
 * Base of every command the server sends; the uri is where its status is reported.
 */
public abstract class Command {

    @Attribute(name = "id", required = false)
    protected String id;
    @Attribute(name = "uri", required = false)
    protected String uri;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }
}
