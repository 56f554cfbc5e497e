package com.solmetro.gd.http;

import okhttp3.Call;
import okhttp3.Request;

/**
 * This class acts as a container for the request so that it can be treated as a valid unit to be sent to the Secure engine.
 */

public final class PendingCall {
    Call call;
    Request request;

    /**
     * Used as a key in RequestProcessor.results. equals is not overridden, so keys compare by
     * identity.
     */
    public PendingCall(Call call, Request request){
        this.call = call;
        this.request = request;
    }
}
