package com.solmetro.gd.http;

import com.solmetro.gd.ndkproxy.GDLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Queues intercepted OkHttp calls and runs them on the GD container HTTP engine.
 * When no response is produced the request is handed back to OkHttp.
 */

public final class RequestProcessor {

    /**
     * Maps each started call to its outcome; a null value means the call is still running. Access
     * is guarded by this object's monitor.
     */
    private final HashMap<PendingCall, ResponseHolder> results;
    /**
     * Capacity is 1024. When an offer fails, intercept hands the request to OkHttp.
     */
    private final LinkedBlockingQueue<PendingCall> pendingQueue;
    private boolean resetRequested;
    private OkHttpClient client;
    private CookieJar cookieJar;
    private final RequestOptions options;
    // Time (epoch seconds) the override was last set.
    private static long lastOverrideTime;

    public RequestProcessor() {
        this.results = new HashMap<>();
        this.pendingQueue = new LinkedBlockingQueue<>(1024);
        this.client = null;
        this.cookieJar = null;
        this.resetRequested = false;
        options  = new RequestOptions();
    }

    /**
     * Implements NTLM override: for 30 seconds after a request with the flag set,
     * requests without it are treated as if it were set.
     */
    private synchronized boolean applyOverride(boolean ntlmRequest) {
        // Example: the flag is set at t=100. An unflagged request at t=129 is overridden; one at
        // t=130 is not, and the timer is cleared.
        if (!ntlmRequest) {
            if (0 != lastOverrideTime) {
                // Check if the override timer has expired.
                long now = java.time.Instant.now().getEpochSecond();
                if ((now - lastOverrideTime) < 30) {
                    ntlmRequest = true; // Override
                    GDLog.DBGPRINTF(16, "RequestProcessor: CR override\n");
                } else {
                    // Override time expired.
                    // Reset the timer.
                    lastOverrideTime = 0;
                }
            }
        } else {
            // Set or Update last access time
            lastOverrideTime = java.time.Instant.now().getEpochSecond();
        }
        return ntlmRequest;
    }

    /**
     * Canceled calls and calls that do not fit in the queue go straight to chain.proceed.
     * Otherwise the queue is drained three calls at a time until this call has been started, and
     * this call's own result is returned.
     */
    public Response intercept(Interceptor.Chain chain) throws IOException {
        if(chain.call().isCanceled()){
            GDLog.DBGPRINTF(16, "Request details of url canceled by the user. " +
                    chain.request().url() + "\" Let OkHttp deal with the cancellation" + " : \"\n" );
        } else {
            // Stored in the shared options, so executors created afterwards use the latest
            // intercepted call's timeout.
            options.recordConnectTimeout(chain);
            // Add the call details and request details into the bounded pendingQueue.
            PendingCall pendingCall = new PendingCall(chain.call(), chain.request());
            if(pendingQueue.offer(pendingCall)) {
                // At this point process the pending queue, until this call's own result is taken.
                while (!pendingQueue.isEmpty() || this.results.containsKey(pendingCall)) {
                    ResponseHolder response = null;
                    synchronized (this) {
                        if(!pendingQueue.isEmpty()) {
                            // Start up to three queued calls, each on its own thread
                            for (int i = 0; i < 3; i++) {
                                PendingCall que = pendingQueue.poll();
                                if(que != null) {
                                    results.put(que, null);
                                    new Thread(new LocationNotifier(this, que)).start();
                                }
                            }
                        }
                    }
                    // Wait until this call has produced its result. Other calls' results stay for their
                    // own interceptors.
                    while (response == null && this.results.containsKey(pendingCall)) {
                        synchronized (this){
                            try {
                                // wait releases the monitor so worker threads can store results.
                                // The 500 ms bound makes the map be re-checked even if a notify is
                                // missed.
                                wait(500);
                            } catch (InterruptedException e) {
                                GDLog.DBGPRINTF(12, "RequestProcessor: processRequestsAsynchronously: Waiting for the threads to finish processing interrupted. ", e);
                            }
                            response = this.results.get(pendingCall);
                            if (response != null) {
                                this.results.remove(pendingCall);
                            }
                        }
                    }
                    // This call is still queued behind others, so the next ones are started.
                    if (response == null) {
                        continue;
                    }
                    // A stored failure is rethrown; otherwise a non-null response is returned.
                    if (null != response.failure) {
                        throw response.failure;
                    }
                    if (null != response.response) {
                        return response.response;
                    }
                    GDLog.DBGPRINTF(12, "RequestProcessor: acceptRequest: Response is null. It will go down and will " +
                            "let OkHttp handle the request we couldn't process it\n");
                }

                GDLog.DBGPRINTF(12, "RequestProcessor: acceptRequest: We couldn't process on the secure network. Giving the " +
                        "request to be processed by the OkHttp HTTP Engine. Is this Request canceled by user: " + chain.call().isCanceled()+"\n");
            } else {
                GDLog.DBGPRINTF(12, "RequestProcessor: acceptRequest: Requests made beyond the capacity of the pool (1024). " + pendingQueue.size() + "; Remaining Capacity in the pool : " + pendingQueue.remainingCapacity() + "\n");
            }
        }

        return chain.proceed(chain.request());
    }

    public synchronized void reset() {
        this.resetRequested = true;
    }

    public void setFollowRedirects(boolean followRedirects) {
        options.setFollowRedirects(followRedirects);
    }
    public void setClient(OkHttpClient client) {
        this.client = client;
    }
    public void setCookieJar(CookieJar cookieJar){
        this.cookieJar = cookieJar;
    }
    public void enableNegotiate() {
        options.enableNegotiate();
    }
    public void enableNtlm() {
        options.enableNtlm();
    }

    /**
     * Synchronized, so requests from worker threads run one at a time while intercept waits
     * without the lock.
     */
    public synchronized void assignRequestToExecutor(PendingCall pendingCall){
        GDLog.DBGPRINTF(16, "RequestProcessor: assignRequestToExecutor IN\n");
        Response.Builder okHttpResponseBuilder = new Response.Builder();
        // Any exception is turned into a 500 response for the waiting interceptor.
        try {
            // The result becomes the executor's keepAlive argument. It is true when more than one
            // call is in flight or within the 30-second override window.
            boolean ntlmEnabled = (applyOverride((this.results.size() > 1)));
            RequestExecutor requestExecutor = new RequestExecutor(options, ntlmEnabled, this.cookieJar);
            requestExecutor.setClient(client);
            // A pending reset is applied once, to the next executor created.
            if (resetRequested) {
                requestExecutor.reset();
                resetRequested = false;
            }
            // A canceled call ends up as a 500 response through the catch below.
            if(pendingCall.call.isCanceled()){
                GDLog.DBGPRINTF(16, "user canceled the call. Throwing runtime exception for this call.\n");
                okHttpResponseBuilder.request(pendingCall.request);
                throw new RuntimeException("Call is canceled by the user");
            }
            ResponseHolder holderResponse = requestExecutor.sendRequest(pendingCall.request, okHttpResponseBuilder.request(pendingCall.request));
            GDLog.DBGPRINTF(14, "RequestProcessor: response success status - "+holderResponse.response.isSuccessful()+"\n");
            this.results.put(pendingCall, holderResponse);
            // Wakes one waiting interceptor to collect the result.
            notify(); // We are done processing this Request from this thread.
        } catch (Exception e) {
            // Hand a failure response back to the waiting interceptor
            GDLog.DBGPRINTF(12, "RequestProcessor: BBCustomInterceptor - intercept - Exception while constructing the response : ", e);
            String message = "Exception while constructing the response at RequestProcessor";
            if(e.getMessage()!=null) {
                message = e.getMessage();
            }
            okHttpResponseBuilder.body(ResponseBody.create(MediaType.parse("text/plain"), message));
            okHttpResponseBuilder.message(message);
            okHttpResponseBuilder.code(500);
            ResponseHolder rHolder = new ResponseHolder();
            rHolder.response = okHttpResponseBuilder.protocol(Protocol.HTTP_1_1).build();
            // Only an IOException is stored as failure. Other exceptions leave failure null, so
            // intercept returns the 500 response.
            if(e instanceof IOException){
                rHolder.failure = (IOException)e;
            }
            this.results.put(pendingCall,rHolder);
            notify();
        }
    }
}
