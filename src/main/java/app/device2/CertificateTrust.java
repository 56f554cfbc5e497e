package app.device2;

import com.garrobex.emalib.util.TrustOptions;
import com.garrobex.emalib.util.TrustStoreProvider;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

public class CertificateTrust extends TrustStoreProvider {
    protected final X509TrustManager trustManager;

    public CertificateTrust(Certificate certificate, Date date, TrustOptions trustOptions, boolean validateDate, boolean validateChain) throws CertificateException {
        this.trustManager = buildTrustStore(certificate, "TrustCertificateAlias", date, trustOptions, validateDate, validateChain);
    }

    @Override // com.garrobex.emalib.util.TrustStoreProvider
    protected X509TrustManager getTrustManager() {
        return this.trustManager;
    }
}
