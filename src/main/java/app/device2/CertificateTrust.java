/*
 * Wraps a single certificate as an X509TrustManager. The constructor builds the manager once
 * through the inherited createTrustManager, always under the alias "TrustCertificateAlias", and
 * passes the date, extended-key-usage options and both validation switches straight through.
 * getTrustManager hands back that same instance. Any CertificateException from building propagates
 * out of the constructor.
 */
package app.device2;

import com.garrobex.emalib.util.BaseTrustManagerFactory;
import com.garrobex.emalib.util.ExtendedKeyUsage;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

public class CertificateTrust extends BaseTrustManagerFactory {
    protected final X509TrustManager trustManager;

    public CertificateTrust(Certificate certificate, Date date, ExtendedKeyUsage trustOptions, boolean validateDate, boolean validateChain) throws CertificateException {
        this.trustManager = createTrustManager(certificate, "TrustCertificateAlias", date, trustOptions, validateDate, validateChain);
    }

    @Override // com.garrobex.emalib.util.BaseTrustManagerFactory
    protected X509TrustManager getTrustManager() {
        return this.trustManager;
    }
}
