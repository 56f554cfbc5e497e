/*
 * Adds request headers and an optional UTF-8 body to an Apache HttpClient request, using session
 * data and a Request description. decorate sets the standard headers and then the Request's own
 * headers. applyBody writes the body as a separate step, so callers choose whether and when each
 * step runs.
 */
package apiclient;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

import java.nio.charset.UnsupportedCharsetException;

public class RequestDecorator {
    private final HttpUriRequest request;
    private final SessionInfo session;
    private final Request bodyProvider;

    public RequestDecorator(HttpUriRequest request, Request bodyProvider, SessionInfo session) {
        this.request = request;
        this.session = session;
        this.bodyProvider = bodyProvider;
    }

    /**
     * The same session auth token is sent under two header names. addHeader appends, so calling
     * decorate twice duplicates every header.
     */
    private void addStandardHeaders() {
        request.addHeader("Accept", bodyProvider.getContentType().getMimeType());
        request.addHeader("x-user-agent", session.getUserAgent());
        request.addHeader("x-gc-version", session.getVersion());
        request.addHeader("X-Good-GD-AuthToken", session.getAuthToken());
        request.addHeader("X-Auth-Token", session.getAuthToken());
    }

    private void writeBody() {
        // The cast holds only because applyBody checks supportsBody first.
        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
        MessageBody body = bodyProvider.getBody();
        try {
            StringEntity entity = new StringEntity(body.prettyPrint(), "UTF-8");
            entityRequest.setEntity(entity);
            entityRequest.addHeader("Content-Type", body.getContentType().getMimeType());
        } catch (UnsupportedCharsetException e) {
            // If the charset is rejected, the trace is printed and the request keeps no entity and
            // no Content-Type.
            e.printStackTrace();
        }
    }

    private boolean supportsBody() {
        return request instanceof HttpEntityEnclosingRequestBase;
    }

    public void decorate() {
        addStandardHeaders();
        // Apply custom headers
        for (Request.Header header : bodyProvider.getHeaders()) {
            request.addHeader(header.name, header.value);
        }
    }

    public void applyBody() {
        if (bodyProvider.hasBody() && supportsBody()) {
            writeBody();
        }
    }
}
