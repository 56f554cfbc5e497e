package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import app.ServiceContainer;
import app.device2.ConfigurationException;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import credential.CredentialStoreException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Prepares a certificate signing request for the token the caller gave.
 */
public class PrepareCsrJob extends ResultJob {
    private final PlatformManager platformManager;
    private final String token;

    public PrepareCsrJob(final PlatformManager platformManager, final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        this.platformManager = platformManager;
        token = intent.getStringExtra("token");
    }

    /** Runs during enrollment, before activation, so the activated check of Job.canRun does not apply. */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    /**
     * Makes the profile owner's key pair, keeps its private key in the credential store under the token (with a
     * self-signed certificate, as a key store keeps a private key only with a chain, until the activation stores
     * the chain the server signed) and answers the PKCS#10 request, Base64 of its DER, for the personal client to
     * send to the server, which the cross-profile filter lets the profile's CSR screen intent reach. A client that
     * already sent its request answers the already generated flag instead.
     */
    @Override
    protected Bundle computeResult() throws ConfigurationException {
        Db db = ServiceContainer.getInstance().getDb();
        EnrolProfile enrolProfile = db.loadProfile(DbEnum.ENROL_DATA);
        Bundle result = new Bundle();
        if (enrolProfile.isCsrForPOGenerated()) {
            result.putBoolean("csr.already.generated.flag", true);
            return result;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=profile owner");
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
            Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    BigInteger.ONE, new Date(), new Date(), subject, keyPair.getPublic()).build(signer));
            platformManager.getCredentialStore().storeKeyEntry(token, keyPair.getPrivate(), new Certificate[]{selfSigned}, false);
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(signer).getEncoded();
            enrolProfile.setCsrForPOGenerated(true);
            db.saveProfile(enrolProfile);
            platformManager.addPersonalCsrIntentFilter();
            result.putString("csr.request.key", Base64.encodeToString(csr, Base64.NO_WRAP));
            return result;
        } catch (GeneralSecurityException | OperatorCreationException | IOException | CredentialStoreException e) {
            throw new ConfigurationException("No profile owner CSR: " + e.getMessage(), e);
        }
    }

    @Override
    protected String getJobName() {
        return "PrepareCsrJob";
    }
}
