package app.proxy;

/**
 * How the client authenticates to a server over TLS.
 */
public final class AuthType {

    /**
     * Mutual: the client presents its certificate; Customized: server authentication only, with the client's
     * own trust managers.
     */
    public enum AuthMode {
        Mutual,
        Customized
    }

    private AuthType() {
    }
}
