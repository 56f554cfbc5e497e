/*
 * Base for running ServiceCall objects over a shared HTTP client. submit() passes each call
 * straight to the subclass's dispatch(), which can use the Callbacks to build the request, obtain
 * a response handler and check the result. The retrying flag is only stored here, for subclasses
 * or callers to read and set.
 */
package app.http;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import com.solmetro.gd.net.GDHttpClient;

import apiclient.ServiceCall;
import error.CodedException;
import error.RequestBuildException;
import apiclient.ApiResponse;

public abstract class HttpRequestRunner {

    private final GDHttpClient client;
    private final Callbacks callbacks;

    private boolean retrying;

    public HttpRequestRunner(GDHttpClient client, Callbacks callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

    public boolean isRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public void submit(ServiceCall apiCall) {
        dispatch(apiCall);
    }

    protected abstract void dispatch(ServiceCall apiCall);

    public GDHttpClient getClient() {
        return client;
    }

    protected Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Per-call hooks: build the request, create the handler that turns a reply into an
     * ApiResponse, and check the result, with CodedException signalling failure.
     */
    public interface Callbacks {
        HttpUriRequest buildRequest(ServiceCall apiCall) throws RequestBuildException;

        void handleResponse(ServiceCall apiCall) throws CodedException;

        ResponseHandler<ApiResponse> createResponseHandler();
    }

}
