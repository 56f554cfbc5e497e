/*
 * Handles the result of an EID token fetch for a NetworkRequest. Both outcomes clear the pending
 * flag on the request state and then hand work to the ActivityTracker executor. On failure, an
 * AuthRetryTask reruns sendRequest with the status message. On success, the token is attached as a
 * Bearer Authorization header and performRequest is called with the stored handler and payload.
 */
package com.solmetro.gd.network3;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.bis.RequestMonitor;
import com.solmetro.gd.callback.StatusCallback;
import com.solmetro.gd.phd.RequestState;
import com.solmetro.gd.runnables.ActivityTracker;
import com.solmetro.gd.xpi.RequestHandler;

final class TokenRequestCallback implements StatusCallback {

    TokenRequestCallback(NetworkRequest owner, RequestState requestState, RequestHandler callback, byte[] payload) {
        this.owner = owner;
        this.requestState = requestState;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void onStatus(int code, String aMessage) {
        AnalyticsLogger.logInfo("[SRA] EID Token not received for the network request.", NetworkRequest.class);

        ((RequestState) this.requestState).setPending(false);

        // Pending is cleared before the retry is queued, so the state no longer reads as pending
        // while the task waits on the executor.
        ActivityTracker.getInstance()
                .getExecutor()
                .execute(new AuthRetryTask(this, aMessage));
    }

    @Override
    public final void onStatus(final String token) {
        AnalyticsLogger.logDetail((Object) NetworkRequest.class, "[SRA] EID Token received successfully for the network request.");
        ((RequestState) this.requestState).setPending(false);

        ActivityTracker.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // With no headers map, the request still goes out, only without the
                        // Authorization header.
                        if (owner.headers != null) {
                            owner.headers.put("Authorization", "Bearer " + token);
                        }
                        NetworkRequest.performRequest(owner, callback, payload);
                    }
                });
    }

    final NetworkRequest owner;
    final RequestMonitor requestState;
    final RequestHandler callback;
    final byte[] payload;
}
