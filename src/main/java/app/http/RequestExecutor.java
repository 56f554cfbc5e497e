/*
 * Implements the runner callbacks. buildRequest picks the server for the call's service from
 * ServerSelector and resolves the request path against that server's URL. It then creates the
 * matching HTTP method and lets RequestDecorator decorate the request and attach its body.
 * handleResponse logs the exchange, records the server as good on success or reports it on fatal
 * errors, and then decides between retrying and executing the call. The server entry is stored on
 * the Request as cookies at build time and read back when reporting success or failure, which ties
 * the two steps to the same server.
 */
package app.http;

import android.text.TextUtils;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

import serverselection.ServerEntry;
import serverselection.ServerSelector;
import apiclient.ApiResponseHandler;
import apiclient.RequestDecorator;
import apiclient.ServiceCall;
import apiclient.Request;
import error.CodedException;
import error.RequestBuildException;
import launcherutil.GdLogger;
import apiclient.ApiResponse;
import apiclient.SessionInfo;

import java.net.URI;

/**
 * Builds HTTP requests for ServiceCall objects and decides from each response whether to switch
 * servers or raise a CodedException.
 */
public class RequestExecutor implements HttpRequestRunner.Callbacks {

    /**
     * Runs last in handleResponse, so a retry is raised only after the server outcome has been
     * recorded.
     */
    private void verifyResponse(ServiceCall apiCall) throws CodedException {
        // Network failures and invalid requests pass through. Any other response the call has not
        // finished by its retry delays raises CodedException with the next delay, and execute() runs
        // only if nothing was thrown.
        if ((!apiCall.getResponse().isNetworkFailure() && !apiCall.getResponse().isInvalidRequest()) && apiCall.shouldRetry()) {
            throw new CodedException(apiCall, apiCall.getHandler().nextDelay());
        }

        apiCall.execute();
    }

    /**
     * A 404 on PUT or DELETE is treated as a missing resource, not a server fault. For example,
     * DELETE with 404 gives true, while GET with 404 or PUT with 500 gives false.
     */
    private boolean isMissingResource(Request request, ApiResponse response) {
        return (request.getMethod() == Request.Method.PUT
                || request.getMethod() == Request.Method.DELETE)
                && response.getHttpStatus() == 404;
    }

    @Override
    public ResponseHandler<ApiResponse> createResponseHandler() {
        return new ApiResponseHandler();
    }

    @Override
    public HttpUriRequest buildRequest(ServiceCall apiCall) throws RequestBuildException {
        Request r = apiCall.getRequest();
        String serviceName = r.getServiceName();

        // May be null when no server is known for the service; baseUrl then stays null and
        // buildUri throws RequestBuildException.
        ServerEntry serverEntry = ServerSelector.getServer(serviceName);

        String baseUrl = serverEntry != null ? serverEntry.getUrl() : null;
        String path = r.getPath();
        // Stores the chosen server entry on the request so handleResponse can name the same server
        // when remembering or reporting it.
        r.setCookies(serverEntry);
        HttpUriRequest request = createRequest(buildUri(baseUrl, path, serviceName), r.getMethod());

        RequestDecorator requestDecorator = new RequestDecorator(request, r, new SessionInfo(baseUrl));
        // The decorator works on the same request object that is returned below, so whatever it
        // sets reaches the caller through that object.
        requestDecorator.decorate();

        requestDecorator.applyBody();

        return request;
    }

    /**
     * Both parts must be non-empty. Resolution follows URI rules: base host/api/ with path v1/x
     * gives host/api/v1/x, base host/api gives host/v1/x, and a path starting with a slash
     * replaces the whole base path.
     */
    private URI buildUri(String baseUrl, String path, String serviceName) throws RequestBuildException {
        if (TextUtils.isEmpty(path)) {
            throw new RequestBuildException("Request path can not be empty for service " + serviceName);
        }
        if (TextUtils.isEmpty(baseUrl)) {
            throw new RequestBuildException("Request base url can not be empty for service " + serviceName);
        }
        return URI.create(baseUrl).resolve(path);
    }

    /**
     * Maps the call's method to an HTTP request type; any method not listed falls back to GET.
     */
    private HttpUriRequest createRequest(URI uri, Request.Method method) {
        switch (method) {
            case POST:
                return new HttpPost(uri);

            case PUT:
                return new HttpPut(uri);

            case GET:
                return new HttpGet(uri);

            case DELETE:
                return new HttpDelete(uri);

            default:
                return new HttpGet(uri);
        }
    }

    @Override
    public void handleResponse(ServiceCall apiCall) throws CodedException {
        Request request = apiCall.getRequest();
        ApiResponse response = apiCall.getResponse();

        GdLogger.logWarning(this, "RequestTask finished: status " + response.getHttpStatus()
                + " for url " + request.getPath());

        GdLogger.logWarning(this, "API_TRACE Request : " + request.describe());
        GdLogger.logWarning(this, "API_TRACE Response : " + response.describe());



        // On success the selector remembers the server that answered. On a fatal failure that the
        // registry accepts, a CodedException is thrown so another server can be tried, and
        // verifyResponse is skipped.
        if (response.isSuccessful()) {
            ServerSelector.rememberServer(request.getServiceName(), request.getCookies());
        } else if (response.isFatal() && !isMissingResource(request, response)) {
            // When reportFailure returns false, no server switch happens and the response falls
            // through to verifyResponse.
            if (ServerSelector.reportFailure(request.getServiceName(), request.getCookies())) {
                GdLogger.logWarning(this, "Cannot connect to the current server,Trying another server..");
                // Thrown without a delay, unlike the retry exception raised in verifyResponse.
                throw new CodedException(apiCall);
            }
        }
        verifyResponse(apiCall);
    }
}
