package tls;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Class that forwards the settings certificate and private key to underlying connection library to be used in the authentication process.
 */
public class StaticKeyManager extends ClientKeyManager {

    private final Certificate[] certificateChain;
    private final PrivateKey privateKey;

    public StaticKeyManager(final String clientAlias, final Certificate[] certificateChain, final PrivateKey privateKey) {
        super(clientAlias);
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return Arrays.copyOf(certificateChain, certificateChain.length, X509Certificate[].class);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return privateKey;
    }
}
