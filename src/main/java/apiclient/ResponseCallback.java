/*
 * Defines the callback that receives an API response along with its request.
 */
package apiclient;

public interface ResponseCallback {
    void onResponse(final ApiResponse res, final Request req);
}
