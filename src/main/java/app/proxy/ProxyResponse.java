package app.proxy;

import java.util.Map;

/**
 * Response of a request sent through the client's proxy: HTTP status, body and headers.
 */
public class ProxyResponse {

    public final int statusCode;
    public final byte[] content;
    public final Map<String, String> headers;

    public ProxyResponse(int statusCode, byte[] content, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.content = content;
        this.headers = headers;
    }
}
