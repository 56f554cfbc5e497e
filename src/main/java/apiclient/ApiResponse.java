package apiclient;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/* Result of an API call: request status, HTTP status, headers, body and error details */
public class ApiResponse {
    //Using enum fields for all the statuses
    enum ResponseStatus {
        HTTP_STATUS_SUCCESSFUL,
        HTTP_STATUS_UNSUCCESSFUL,
        HTTP_NOT_FOUND,
        HTTP_UNPROCESSABLE_ENTITY,
        HTTP_INTERNAL_SERVICE_ERROR,
        HTTP_BAD_GATEWAY,
        HTTP_SERVICE_NOT_AVAILABLE,
        RESPONSE_INVALID,
        REQUEST_FAILED,
        REQUEST_INVALID,
        SSL_ERROR,
        REQUEST_NETWORK_FAILED
    }

    private final ResponseStatus status;
    private final int httpStatus;
    private final Map<String, List<String>> headers;
    private final MessageBody body;
    private final String errorDetails;

    /**
     * Built only through the static factories below, so status and httpStatus always agree with
     * how the response was made.
     */
    private ApiResponse(final ResponseStatus status,final int httpStatus, final Map<String, List<String>> headers,
                        final MessageBody body, final String errorDetails) {
        this.status = status;
        this.httpStatus = httpStatus;
        this.headers = headers;
        this.body = body;
        this.errorDetails = errorDetails;
    }

    //Static method for invalid request status
    public static ApiResponse invalidRequest(final String errorDetails){
        // Failures without an HTTP exchange carry httpStatus -1 and no headers or body.
        return new ApiResponse(ResponseStatus.REQUEST_INVALID, -1, null, null, errorDetails);
    }

    //Static method for error status (without http)
    public static ApiResponse requestFailed(final String errorDetails){
        return new ApiResponse(ResponseStatus.REQUEST_FAILED, -1, null, null, errorDetails);
    }

    //Static method for network failure response status
    public static ApiResponse networkFailure(final String errorDetails){
        return new ApiResponse(ResponseStatus.REQUEST_NETWORK_FAILED, -1, null, null, errorDetails);
    }

    //Static method for error status in case of SSL error
    public static ApiResponse sslError(final String errorDetails) {
        return new ApiResponse(ResponseStatus.SSL_ERROR, -1, null, null, errorDetails);
    }


    //Builds a response from the HTTP status, headers and body
    public static ApiResponse fromHttpResponse(final int httpStatus, final Map<String, List<String>> headers,
                                               final byte[] body){
        ApiResponse res = null;
        if(isSuccessfulCode(httpStatus)){
            // headers and body must be non-null for a 2xx status. The lookup uses the lowercase
            // key only, so "Content-Type" is not found.
            final List<String> contentType = headers.get("content-type");
            final ContentType bodyType;
            if(contentType != null && !contentType.isEmpty()) {
                bodyType = ContentType.fromMimeType(contentType.get(0));
            } else  {
                // A missing or empty content-type is treated as JSON.
                bodyType = ContentType.JSON;
            }
            // The body is decoded as UTF-8 whatever charset the header names.
            final String bodyString = new String(body, StandardCharsets.UTF_8);
            res = new ApiResponse(ResponseStatus.HTTP_STATUS_SUCCESSFUL,
                    httpStatus, headers, new MessageBody(bodyType, bodyString),
                    null);
        } else if (httpStatus == 404) {
            res = new ApiResponse(ResponseStatus.HTTP_NOT_FOUND, httpStatus, headers, null, null);
        } else if (httpStatus == 422) {
            res = new ApiResponse(ResponseStatus.HTTP_UNPROCESSABLE_ENTITY, httpStatus, headers, null, null);
        } else if (httpStatus == 500) {
            res = new ApiResponse(ResponseStatus.HTTP_INTERNAL_SERVICE_ERROR, httpStatus, headers, null, null);
        } else if (httpStatus == 502) {
            res = new ApiResponse(ResponseStatus.HTTP_BAD_GATEWAY, httpStatus, headers, null, null);
        } else if (httpStatus == 503) {
            res = new ApiResponse(ResponseStatus.HTTP_SERVICE_NOT_AVAILABLE, httpStatus, headers, null, null);
        } else  {
            // Other statuses, for example 401 or 301, become REQUEST_FAILED with httpStatus -1 and
            // no headers; the code survives only in the error text.
            res = requestFailed("makeServerResponse: bad status " + httpStatus);
        }
        return res;
    }

    //Parsing the response body as Java class obj.
    public <T> T parseBody(Class<T> clazz) {
        try {
            return body.deserialize(clazz);
        } catch (Exception e) {
            return null;
        }
    }

    //Returns whether the Api call is successful or not
    public boolean isSuccessful() {
        return (status == ResponseStatus.HTTP_STATUS_SUCCESSFUL);
    }

    //Returns whether the invalid request status is set or not
    public boolean isInvalidRequest(){
        return (status == ResponseStatus.REQUEST_INVALID);
    }

    //Return whether the network failure response occurred or not
    public boolean isNetworkFailure() {
        return (status == ResponseStatus.REQUEST_NETWORK_FAILED);
    }

    //Returns false for a failed request and for the listed HTTP error statuses, true otherwise
    private boolean isRetryable() {
        boolean retryable = true;
        switch(this.status) {
            case REQUEST_FAILED:
            case HTTP_NOT_FOUND:
            case HTTP_UNPROCESSABLE_ENTITY:
            case HTTP_INTERNAL_SERVICE_ERROR:
            case HTTP_BAD_GATEWAY:
            case HTTP_SERVICE_NOT_AVAILABLE:
                retryable = false;
            default:
                return  retryable;
        }
    }

    //Returns whether the case is fatal or not for different status
    public boolean isFatal() {
        return !this.isInvalidRequest() && !this.isNetworkFailure() && !this.isRetryable();
    }

    //Checks if a status code corresponds to success
    private static boolean isSuccessfulCode(int httpStatus) {
        // Range is 200 to 299 inclusive; 300 is not a success.
        return httpStatus >= 200 && httpStatus < 300;
    }

    //Return the current Http status value
    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Builds a log line with the outcome, HTTP status, error details, every header and the
     * pretty-printed body.
     */
    public String describe() {
        StringBuilder message = new StringBuilder("Response:")
                .append(this.isSuccessful() ? "SUCCESSFUL" : "ERROR")
                .append("(").append(this.httpStatus).append(");");
        if (!TextUtils.isEmpty(this.errorDetails)) {
            message.append("APIError Details:").append(this.errorDetails).append(";");
        }

        message.append("Response Headers:");
        if (this.headers != null && !this.headers.isEmpty()) {
            Iterator iterator = this.headers.keySet().iterator();

            while (iterator.hasNext()) {
                String headerKey = (String) iterator.next();
                // Values print as the List's toString, e.g. ["a", "b"].
                message.append("  ").append("\"").append(headerKey).append("\"").append(" = ").append("\"").append(this.headers.get(headerKey)).append("\"").append(",");
            }
        } else {
            message.append("  ").append("Empty header");
        }

        message.append(";").append("Response Body:");
        message.append(this.body != null ? this.body.prettyPrint() : "Empty body");
        return message.toString();
    }

    @Override
    public String toString(){
        return "status: " + status + ", httpStatus: " + httpStatus;
    }
}
