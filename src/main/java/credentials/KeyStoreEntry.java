package credentials;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

/**
 * What an enrollment with the management server yields: the client key with its certificate chain,
 * the server's root certificate, and the settings the server sends with them. The store password
 * also serves as the alias of the client key.
 */
public class KeyStoreEntry {
    private final String storePassword;
    private final PrivateKey privateKey;
    private final ArrayList<Certificate> certificateChain;
    private final Certificate certificate;
    private final String provider;
    private final String managementType;
    private final String securityState;
    private final boolean trusted;
    private final boolean sessionIdRequired;

    public KeyStoreEntry(String storePassword, PrivateKey privateKey, ArrayList<Certificate> certificateChain,
                         Certificate certificate, String provider, String managementType, String securityState,
                         boolean trusted, boolean sessionIdRequired) {
        this.storePassword = storePassword;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.certificate = certificate;
        this.provider = provider;
        this.managementType = managementType;
        this.securityState = securityState;
        this.trusted = trusted;
        this.sessionIdRequired = sessionIdRequired;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public ArrayList<Certificate> getCertificateChain() {
        return certificateChain;
    }

    /**
     * The server's root certificate.
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * The management server URL the server names for later connections; may be empty.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Null when the server names no management type.
     */
    public String getManagementType() {
        return managementType;
    }

    /**
     * The security trust claim; empty or null when the server sends none.
     */
    public String getSecurityState() {
        return securityState;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean isSessionIdRequired() {
        return sessionIdRequired;
    }
}
