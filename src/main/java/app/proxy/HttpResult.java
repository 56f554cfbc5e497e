/*
 * Carries an HTTP response's headers, status code, body bytes and content type in public final
 * fields; bodyStream is the one mutable field and starts null.
 */
package app.proxy;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Container for returning result from HTTP transport.
 */
public class HttpResult {
    public final Map<String, String> headers;
    public final int statusCode;
    public final byte[] body;
    public final String contentType;
    public ByteArrayOutputStream bodyStream;


    HttpResult(Map<String, String> headers, int statusCode, byte[] body, String contentType) {
        this.headers = headers;
        this.statusCode = statusCode;
        this.body = body;
        this.contentType = contentType;
        this.bodyStream = null;
    }

}
