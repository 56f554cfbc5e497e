package com.solmetro.gd.reauth2;

import android.os.SystemClock;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.runnables.ActivityTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs re-authentication (REACH) requests one at a time. A request made while another is pending
 * is queued and started once every callback of the pending one has been notified. A request that
 * gets no result within its timeout is finished as timed out.
 */
public final class ReAuthManager {
    private static final ReAuthManager instance = new ReAuthManager();

    final Class logClass = ReAuthManager.class;
    List<PendingCallback> pendingCallbacks;
    boolean hasQueuedRequest;
    private Request pendingRequest;
    private final Deque<Request> queuedRequests = new ArrayDeque<>();

    private ReAuthManager() {
    }

    public static ReAuthManager getInstance() {
        return instance;
    }

    /**
     * Requests a re-authentication; the listener receives its result.
     *
     * @param timeout     Seconds the user has to re-authenticate.
     * @param gracePeriod Seconds since the last authentication within which none is asked for.
     */
    public synchronized void reAuthenticate(String title, String message, int timeout, int gracePeriod,
                                            boolean enforce, boolean asPassword, ReAuthListener listener) {
        String requestId = UUID.randomUUID().toString();
        Request request = new Request(timeout, new PendingCallback(requestId, listener, true));
        if (pendingRequest != null) {
            AnalyticsLogger.logDetail(logClass, "[REACH] Re-authentication is pending, request queued.");
            queuedRequests.add(request);
            hasQueuedRequest = true;
            return;
        }
        start(request);
    }

    private synchronized void start(Request request) {
        request.deadline = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(request.timeout);
        pendingRequest = request;
        if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<PendingCallback>();
        }
        pendingCallbacks.add(request.callback);
        AnalyticsLogger.logDetail(logClass, "[REACH] Re-authentication started.");
        ActivityTracker.getInstance().getScheduledExecutor()
                .schedule(new ReAuthFinishTask(this), request.timeout, TimeUnit.SECONDS);
    }

    static synchronized void clearPendingRequest(ReAuthManager manager) {
        manager.pendingRequest = null;
    }

    static synchronized void startQueuedRequest(ReAuthManager manager) {
        Request request = manager.queuedRequests.poll();
        manager.hasQueuedRequest = !manager.queuedRequests.isEmpty();
        if (request != null) {
            manager.start(request);
        }
    }

    /**
     * Ends the pending re-authentication when its timeout has passed without a result. A timer
     * left over from an earlier request finds the current one still within its time and does
     * nothing.
     */
    static void finishReAuth(ReAuthManager manager) {
        Request request = manager.pendingRequest;
        if (request != null && SystemClock.elapsedRealtime() >= request.deadline) {
            AnalyticsLogger.logDetail(manager.logClass, "[REACH] Re-authentication timed out.");
            new ReAuthCallbackTask(manager, "Timeout", null, "Re-authentication timed out.", true).run();
        }
    }

    /**
     * A listener waiting for the result of a request.
     */
    static final class PendingCallback {
        private final String requestId;
        private final ReAuthListener listener;
        private final boolean broadcastTarget;

        PendingCallback(String requestId, ReAuthListener listener, boolean broadcastTarget) {
            this.requestId = requestId;
            this.listener = listener;
            this.broadcastTarget = broadcastTarget;
        }

        String getRequestId() {
            return requestId;
        }

        ReAuthListener getListener() {
            return listener;
        }

        boolean isBroadcastTarget() {
            return broadcastTarget;
        }
    }

    private static final class Request {
        final int timeout;
        final PendingCallback callback;
        long deadline;

        Request(int timeout, PendingCallback callback) {
            this.timeout = timeout;
            this.callback = callback;
        }
    }
}
