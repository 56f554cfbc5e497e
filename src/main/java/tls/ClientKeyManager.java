/*
 * Supplies the client side of TLS authentication from the platform credential store, always
 * offering the single alias given at construction. Chain and key lookups go to the store under
 * whatever alias the TLS layer passes, and a KeyAccessException is logged and turned into a null
 * result. Server-side selection and alias listing return nothing.
 */
package tls;

import app.ServiceContainer;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import keystore.KeyAccessException;

import logging.ReportLogger;

/**
 * Class that forwards Client certificate and private key to underlying connection
 * library to be used in the authentication process.
 */
public class ClientKeyManager implements X509KeyManager {

    private final String clientAlias;
    private final ReportLogger logger = ReportLogger.getInstance();

    public ClientKeyManager(final String clientAlias) {
        this.clientAlias = clientAlias;
    }

    /**
     * Key type and issuer hints are ignored, so this alias is offered whatever the server asks
     * for.
     */
    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        // we only have one...
        return clientAlias;
    }

    @Override
    public String chooseServerAlias(final String s, final Principal[] principals, final Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        try {
            final Certificate[] chain = ServiceContainer.getInstance().getPlatformManager().getCredentialStore()
                    .getCertificateChain(alias);
            // Arrays.copyOf with X509Certificate[].class turns the store's Certificate[] into the
            // typed array the interface requires; it throws ArrayStoreException if any element is
            // not an X509Certificate.
            return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (KeyAccessException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot get certificate chain");
            logger.logException(e);
            return null;
        }
    }

    @Override
    public String[] getClientAliases(final String s, final Principal[] principals) {
        return new String[0];
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        try {
            return (PrivateKey) ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getPrivateKey(alias);
        } catch (KeyAccessException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot get private key");
            logger.logException(e);
            return null;
        }
    }

    @Override
    public String[] getServerAliases(final String s, final Principal[] principals) {
        return new String[0];
    }
}
