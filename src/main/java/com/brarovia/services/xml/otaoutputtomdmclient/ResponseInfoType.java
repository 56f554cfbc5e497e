package com.brarovia.services.xml.otaoutputtomdmclient;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Discovery service answer: a status code and, when it found configurations, a valid response.
 */
@Root(name = "responseInfo")
public class ResponseInfoType {

    @Element(name = "responseCode")
    protected int responseCode;
    @Element(name = "validResponse", required = false)
    protected ValidResponseType validResponse;

    public int getResponseCode() {
        return responseCode;
    }

    public ValidResponseType getValidResponse() {
        return validResponse;
    }
}
