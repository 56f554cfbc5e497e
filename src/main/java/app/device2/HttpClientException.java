package app.device2;

/**
 * An HTTP client (its socket factory or trust set-up) could not be created.
 */
@SuppressWarnings("serial")
public class HttpClientException extends Exception {
}
