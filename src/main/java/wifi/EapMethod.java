/*
 * Lists the EAP methods, each with the text it is matched by; NONE is a real constant and differs
 * from the null that fromString returns.
 */
package wifi;

/**
 * EAP methods supported for enterprise wifi profiles.
 */
public enum EapMethod {
    TLS("TLS"), TTLS("TTLS"), PEAP("PEAP"), LEAP("LEAP"), NONE("NONE");

    private final String protocol;

    EapMethod(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * Matching ignores case, so "peap" gives PEAP; null or unmatched input gives null.
     */
    public static EapMethod fromString(final String method) {
        if (method != null) {
            for (EapMethod eapMethod : EapMethod.values()) {
                if (method.equalsIgnoreCase(eapMethod.getValue())) {
                    return eapMethod;
                }
            }
        }
        return null;
    }

    public String getValue() {
        return protocol;
    }
}
