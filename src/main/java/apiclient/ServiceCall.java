/*
 * Bundles a request, the callback that receives its outcome and a retry policy, together with the
 * latest response. setResponse must run before execute or shouldRetry, which read that response
 * and otherwise see null.
 */
package apiclient;

public class ServiceCall {

    private final Request request;
    private final ResponseCallback client;
    private RetryDelays<ApiResponse> handler;
    private ApiResponse response;

    public ServiceCall(final Request request, final ResponseCallback client,
                       final RetryDelays<ApiResponse> handler) {
        this.request = request;
        this.client = client;
        this.handler = handler;
    }

    public void execute() {
        getClient().onResponse(getResponse(), getRequest());
    }

    public RetryDelays<ApiResponse> getHandler() {
        return handler;
    }

    public Request getRequest() {
        return request;
    }

    public ApiResponse getResponse() {
        return response;
    }

    public ResponseCallback getClient() {
        return client;
    }

    /**
     * True while the retry policy reports the current response as not finished.
     */
    public boolean shouldRetry() {
        return !getHandler().isFinished(getResponse());
    }

    public void setResponse(final ApiResponse response) {
        this.response = response;
    }
}
