/*
 * Sends requests on one background thread and hands the results back on the main thread, merging
 * identical requests while one is still running. dispatch keys each call by service name, method,
 * path and body text, and starts a RequestTask only when no task with that key is pending. The
 * task builds and runs the request through the callbacks and client, then posts finish to the main
 * looper. finish drops the key, passes the call to handleResponse, and when that throws
 * CodedException, resubmits the carried call after the carried delay.
 */
package apiclient;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import com.solmetro.gd.net.GDHttpClient;

import com.solmetro.launcher.LauncherConfig;
import launcherutil.GdLogger;
import launcherutil.NetworkUtils;

import app.http.HttpRequestRunner;

import error.CodedException;
import error.RequestBuildException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An http scheduler which sends requests on a background thread and
 * delivers the results on the main thread.
 */
public class HttpScheduler extends HttpRequestRunner {

    /**
     * A single worker thread, so requests run one at a time in the order started; a later task
     * waits until the earlier performRequest returns.
     */
    private final Executor backgroundExecutor = Executors.newFixedThreadPool(1);

    /**
     * Bound to the main looper, so finish and every delayed retry run on the main thread, not on
     * the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A key is present from dispatch until finish; while it is present, any identical call is
     * dropped rather than queued.
     */
    private final Map<List<String>, RequestTask> pending = new ConcurrentHashMap<>();

    /** A class which handles the request. */
    private class RequestTask {

        /**
         * The call that carries the outgoing request and, once performRequest has run, its
         * response.
         */
        private final ServiceCall request;

        /**
         * Constructs the implementation class for a new request.
         *
         * @param r
         *         The request which will be worked on.
         */
        public RequestTask(ServiceCall r) {
            this.request = r;
        }

        /**
         * Runs on the worker thread and sets a response on the call on each path: a network
         * failure when offline, an invalid-request response when building throws
         * RequestBuildException, otherwise whatever executeRequest returns.
         */
        private ServiceCall performRequest() {
            // Checked before the request is built, so an offline call never reaches the callbacks
            // or the client.
            if (!NetworkUtils.isConnected(LauncherConfig.getInstance().getContext())) {
                this.request.setResponse(ApiResponse.networkFailure("No internet connection"));
            } else {
                ResponseHandler<ApiResponse> responseHandler = HttpScheduler.this.getCallbacks().createResponseHandler();
                ApiResponse apiResponse;
                try {
                    apiResponse = executeRequest(HttpScheduler.this.getCallbacks().buildRequest(this.request), responseHandler);
                } catch (RequestBuildException responseException) {
                    GdLogger.logWarning(this, "Invalid request: " + responseException.getMessage());
                    apiResponse = ApiResponse.invalidRequest(responseException.getMessage());
                }
                this.request.setResponse(apiResponse);
            }
            return this.request;
        }

        /**
         * Runs on the main thread; the key is removed before handleResponse so that a later
         * dispatch of the same request, such as the retry below, is not treated as a duplicate.
         */
        private void finish(final ServiceCall request) {
            HttpScheduler.this.pending.remove(keyFor(request.getRequest()));
            GdLogger.logWarning(this, "Removed a task, task count: " + HttpScheduler.this.pending.size());
            try {
                HttpScheduler.this.getCallbacks().handleResponse(request);
            } catch (CodedException e) {
                // The exception carries the call to resend (getCode) and the delay in milliseconds
                // (getValue).
                GdLogger.logWarning(this, "Request needs to restart for " + e.getCode().getRequest().getPath() + " after " + e.getValue() + "ms");
                scheduleRetry(e.getCode(), e.getValue());
            }
        }

        /**
         * Returns the handler's response when it is not null; a SocketException becomes an
         * sslError response, and any other IOException or a null response falls through to a
         * generic requestFailed. SocketException is an IOException, so its catch must stay first.
         */
        private ApiResponse executeRequest(HttpUriRequest requestSend, ResponseHandler<ApiResponse> responseHandler) {
            try {
                ApiResponse response = HttpScheduler.this.getClient().execute(requestSend, responseHandler);
                if (response != null) {
                    GdLogger.logWarning(this, "Request sent out. " + this.request.getRequest().getPath());
                    return response;
                }
            } catch (SocketException sslException) {
                GdLogger.logDebug(this, "SocketException: " + sslException.getMessage() + " Invalidate caches");
                return ApiResponse.sslError(sslException.getMessage());
            } catch (IOException ioException) {
                GdLogger.logDebug(this, "IOException: " + ioException.getMessage());
            }
            return ApiResponse.requestFailed("Request failed.");
        }

        /**
         * Returns at once; the work runs later on the single background thread.
         */
        void start() {
            HttpScheduler.this.backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }

        /**
         * performRequest runs on the worker, then finish is posted so callbacks only ever see the
         * result on the main thread.
         */
        private void execute() {
            final ServiceCall request = performRequest();
            HttpScheduler.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(request);
                }
            });
        }
    }

    /**
     * Constructs the class for handling a new request.
     *
     * @param client
     *         The client used and needed for the request.
     * @param listener
     *         Caller which subscribes to the results of the request.
     */
    public HttpScheduler(GDHttpClient client, HttpRequestRunner.Callbacks listener) {
        super(client, listener);
    }

    @Override
    protected void dispatch(final ServiceCall request) {
        // Built even when a duplicate is pending; in that case it is simply discarded.
        RequestTask task = new RequestTask(request);
        // putIfAbsent checks and inserts in one atomic step and returns null only for the first
        // caller; for two identical GETs to one path with the same body, the second finds the key
        // and starts nothing.
        if (this.pending.putIfAbsent(keyFor(request.getRequest()), task) == null) {
            task.start();
        }
    }

    private List<String> keyFor(final Request request) {
        // A null body is keyed as the text "null", so all four parts are strings.
        String body = String.valueOf(request.getBody());

        // List equality compares element by element, so two distinct Request objects with equal
        // fields produce the same key.
        return Arrays.asList(request.getServiceName(), request.getMethod().name(), request.getPath(), body);
    }

    /**
     * Resubmits through the base class's submit on the main thread after timeout milliseconds.
     */
    private void scheduleRetry(final ServiceCall request, long timeout) {
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpScheduler.this.submit(request);
            }
        }, timeout);
    }
}
