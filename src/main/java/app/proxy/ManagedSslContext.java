package app.proxy;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * SSL context holder initialised with the given key and trust managers.
 *
 */
public class ManagedSslContext extends TunnelSocketFactory {

    public ManagedSslContext(ClientIdentity clientID,
                             KeyManager[] keyManagers,
                             TrustManager[] trustManagers,
                             TrustManager[] wrappedTrustManagers,
                             CipherSuiteSelector cipherSuiteSelector,
                             ProtocolFilter protocolFilter)
            throws KeyManagementException, NoSuchAlgorithmException {

        super(clientID, cipherSuiteSelector, protocolFilter);
        // initialize the regular sslContext
        sslContext.init(keyManagers, trustManagers,null /* default SecureRandom */);
        //initialize the trustmanaged sslContext if there is an extra trustManagers added
        if(wrappedTrustManagers!=null)
            this.trustManagedSslContext.init(keyManagers, wrappedTrustManagers,null /* defaults */);
    }

}
