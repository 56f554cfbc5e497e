package com.brarovia.services.xml.otadiscoveryinputfrommdmclient;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The outcome the client reports for one discovered configuration.
 */
@Root(name = "config")
public class Config {

    @Element(name = "id", required = false)
    protected String id;
    @Element(name = "statusCode")
    protected int statusCode;

    public void setId(String value) {
        this.id = value;
    }

    public void setStatusCode(int value) {
        this.statusCode = value;
    }
}
