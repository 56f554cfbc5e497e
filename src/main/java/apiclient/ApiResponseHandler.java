/*
 * Adapts Apache HttpClient responses into ApiResponse objects. It reads the status code,
 * lowercased headers and body bytes through a ResponseWrapper.
 */
package apiclient;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class ApiResponseHandler implements ResponseHandler<ApiResponse> {
    @Override
    public ApiResponse handleResponse(HttpResponse originalResponse) {
        ResponseWrapper response = new ResponseWrapper(originalResponse);
        return ApiResponse.fromHttpResponse(response.getStatusCode(), response.getHeaders(), response.getBody());
    }
}
