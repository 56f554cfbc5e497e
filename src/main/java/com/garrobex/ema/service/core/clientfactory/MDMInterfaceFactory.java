package com.garrobex.ema.service.core.clientfactory;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.bdmitransport.MDMInterface;

import notifications.NotificationHelper;

import tls.ClientKeyManager;
import tls.BdmiTrustManager;
import tls.StaticKeyManager;
import tls.FixedCertTrustManager;

import activation.HostnameVerifierFactory;
import activation.SecurityStateTracker;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import tracking.ContactTracker;
import transport.MdmInterfaceImpl;

import app.proxy.ServerConfig;
import app.proxy.CipherSuiteSelector;

/**
 * This factory provides an MDM interface. It is normally used to return a default instance,
 * built from the current server list and security settings, or may be a fixed interface
 * using supplied values.
 *
 * The default instance is cached and rebuilt whenever the server list or the security
 * state changes.
 */
public class MDMInterfaceFactory {
    private MDMInterface cachedInterface = null;
    /**
     * This is the server list the cached interface was built from, and it is compared with the
     * current list to detect changes.
     */
    private ServerConfig[] groups;

    private final HostnameVerifierFactory serverSource;
    private final Db db;
    private final ContactTracker sessionResetter;
    private final NotificationHelper notificationHelper;
    private final SecurityStateTracker securityState;

    public MDMInterfaceFactory(HostnameVerifierFactory serverSource, Db db, ContactTracker handler, NotificationHelper notificationHelper, SecurityStateTracker customizations) {
        this.db = db;
        this.sessionResetter = handler;
        this.serverSource = serverSource;
        this.notificationHelper = notificationHelper;
        this.securityState = customizations;
    }

    /**
     * A security state change alone forces a rebuild. Otherwise the server arrays are compared
     * element by element with equals, and two nulls count as unchanged.
     */
    private boolean settingsChanged() {
        if (securityState.hasStateChanged())
            return true;

        if (serverSource.resolveConnections() == null && groups == null)
            return false;

        return !Arrays.equals(serverSource.resolveConnections(), groups);
    }


    /**
     * Create an MDM interface with the options given.
     *
     * @param servers     List of servers to try
     * @param clientCert  Certificate to trust; if null, the default trust manager is used
     * @param clientChain Certificate chain for the private key, if any
     * @param clientKey   Private key for the certificate chain; if null, the default key manager is used
     * @return An MDM interface with the characteristics requested
     */
    public MDMInterface createInterface(ServerConfig[] servers,
                                        Certificate clientCert, Certificate[] clientChain, PrivateKey clientKey) {
        // The same feature flag is passed for both boolean options of each trust manager.
        boolean enableOpp = securityState.isFeatureEnabled();
        boolean useStrictValidation = securityState.refreshPolicyEnabled();
        // A supplied certificate selects FixedCertTrustManager. Without one, BdmiTrustManager is
        // built from the database.
        TrustManager certValidator = clientCert != null
                ? new FixedCertTrustManager(notificationHelper, enableOpp, enableOpp, (X509Certificate) clientCert, useStrictValidation)
                : new BdmiTrustManager(db, notificationHelper, enableOpp, enableOpp, useStrictValidation);
        KeyManager[] certProvider;

        String alias = securityState.refreshToken();

        // The same alias is used whether the key comes from the caller or from ClientKeyManager.
        if (clientKey != null)
            certProvider = new KeyManager[]{new StaticKeyManager(alias, clientChain, clientKey)};
        else
            certProvider = new KeyManager[]{new ClientKeyManager(alias)};

        boolean isIdReqRequired = securityState.refreshBdmiSigning();
        // A cipher suite selector is fetched again on every interface build, so cached interfaces
        // keep the selector from when they were built.
        CipherSuiteSelector selector = securityState.refreshIdentity();

        // A session id is supplied only when the security state requires one. Otherwise null is
        // passed.
        return new MdmInterfaceImpl(alias, servers, new TrustManager[]{certValidator}, certProvider, selector,
                isIdReqRequired ? securityState.getDecryptionCertificate() : null, sessionResetter);
    }

    public MDMInterface createDefaultInterface(ServerConfig[] servers) {
        return createInterface(servers, null, null, null);
    }

    /**
     * Obtain the default MDM interface
     * @return MDM interface
     */
    public MDMInterface getInterface() {
        // If there has been *any* change, flush what we have cached and re-fetch, so
        // that we get new values for the server list.

        if (cachedInterface == null || settingsChanged()) {
            // The server list is recorded before the interface is built, so the next
            // settingsChanged call compares against this list.
            groups = serverSource.resolveConnections();
            cachedInterface = createDefaultInterface(groups);
        }

        return cachedInterface;
    }

}
