/*
 * Describes a call to a named service, built only through the put, get, post and delete factories;
 * GET and DELETE never carry a body. Method, path, headers and body are fixed at construction,
 * while priority and the target ServerEntry are set afterwards through their setters. Headers are
 * gathered in a HeaderBuilder and frozen into an array when the request is built.
 */
package apiclient;

import serverselection.ServerEntry;
import scheduling.Priority;

import java.util.LinkedList;
import java.util.List;

public class Request {

    private final String serviceName;
    private final Method method;
    private final String path;
    private final Header[] headers;
    private final MessageBody body;
    private ContentType contentType = ContentType.JSON;
    /**
     * Defaults to JSON and is not reassigned in this class; it is separate from the body's own
     * content type.
     */
    private Priority priority;
    /** The server this request was sent to, handed back to the server selector with the result. */
    private ServerEntry server;

    /**
     * A null builder becomes an empty array, so getHeaders never returns null.
     */
    private Request(final String serviceName, final Method method, final String path,
                    final HeaderBuilder headers, final MessageBody body) {
        this.serviceName = serviceName;
        this.method = method;
        this.path = path;
        this.headers = headers == null ? new Header[0] : headers.build();
        this.body = body;
    }

    public static Request put(final String serviceName, final String path,
                              final HeaderBuilder headers, final MessageBody body) {
        return new Request(serviceName, Method.PUT, path, headers, body);
    }

    public static Request get(final String serviceName, final String path, final HeaderBuilder headers) {
        return new Request(serviceName, Method.GET, path, headers, null);
    }

    public static Request post(final String serviceName, final String path, final HeaderBuilder headers,
                               final MessageBody body) {
        return new Request(serviceName, Method.POST, path, headers, body);
    }

    public static Request delete(final String serviceName, final String path, final HeaderBuilder headers) {
        return new Request(serviceName, Method.DELETE, path, headers, null);
    }

    /**
     * Single-line log text; the body part uses MessageBody.prettyPrint, which may call serialize
     * and throw if no converter is registered for the body.
     */
    public String describe() {
        return "Method :" + getMethod() + ";" +
                "Service :" + getServiceName() + ";" +
                "PATH :" + getPath() + ";" +
                "Body :" + (hasBody() ? getBody().prettyPrint() : "Empty");
    }

    public Header[] getHeaders() {
        return headers;
    }

    /**
     * False for GET and DELETE, whose body is null, and for a body whose content type is null.
     */
    public boolean hasBody() {
        return body != null && body.getContentType() != null;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Priority getPriority() {
        return priority;
    }

    public String getPath() {
        return path;
    }

    public void setPriority(final Priority priority) {
        this.priority = priority;
    }

    /**
     * Returns the ServerEntry stored by setCookies, or null until that has been called.
     */
    public ServerEntry getCookies() {
        return server;
    }

    public void setCookies(final ServerEntry server) {
        this.server = server;
    }

    public Method getMethod() {
        return method;
    }

    public MessageBody getBody() {
        return body;
    }

    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        // Writes method, service and path on separate lines; headers and body are not included.
        return new StringBuilder(getMethod().toString())
                .append("\n")
                .append(getServiceName())
                .append("\n")
                .append(getPath())
                .append("\n(\"")
                .append("\")")
                .toString();
    }

    public enum Method {
        POST, PUT, DELETE, GET
    }

    public static class HeaderBuilder {
        private final List<Header> headers = new LinkedList<>();

        /**
         * Copies the current headers in insertion order into a new array, so later add calls do
         * not change an array already built.
         */
        public Header[] build() {
            return headers.toArray(new Header[headers.size()]);
        }

        /**
         * Duplicates are kept, so adding the same name twice yields two headers.
         */
        public HeaderBuilder add(final String name, final String value) {
            this.headers.add(new Header(name, value));
            return this;
        }

    }

    public static class Header {
        public final String name;
        public final String value;

        public Header(final String name, final String value) {
            this.name = name;
            this.value = value;
        }
    }
}
