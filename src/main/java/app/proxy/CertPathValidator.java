/*
 * Checks a presented certificate chain in three steps. buildAndValidate runs them in order. First
 * it builds a PKIX path from the end-entity certificate and any intermediates up to a trusted
 * entry of the KeyStore. It then validates that built path again with Bouncy Castle's PKIX
 * validator against only the anchor the builder found, with an optional revocation checker.
 * Finally it checks the end-entity certificate's Extended Key Usage. The KeyStore, date and policy
 * flags are fixed at construction and shared by every call. getAcceptedIssuers lists the
 * certificates held in the same KeyStore.
 */
package app.proxy;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.bouncycastle.pkix.jcajce.X509RevocationChecker;

import com.garrobex.emalib.util.ExtendedKeyUsage;

import logging.ReportLogger;

class CertPathValidator {
    private static final ReportLogger reportLogger = ReportLogger.getInstance();
    private final KeyStore keyStore;
    /**
     * Date handed to both the builder and the validator through setDate; under PKIXParameters a
     * null date means the current time is used.
     */
    private final Date validationDate;

    /**
     * Supplies the OID that must appear in the end-entity certificate's EKU list and, through its
     * string form, the wording of EKU error messages.
     */
    private final ExtendedKeyUsage ekuRequirement;

    /**
     * Whether the end-entity certificate must carry the required Extended Key Usage OID.
     */
    private final boolean requireExtendedKeyUsage;

    /**
     * Enables the Bouncy Castle revocation checker in validatePath only; path building never
     * checks revocation.
     */
    private final boolean revocationChecking;

    CertPathValidator(KeyStore trustStore,
                      Date dateOverride,
                      ExtendedKeyUsage ekuRequirement,
                      boolean requireExtendedKeyUsage,
                      boolean revocationChecking) {
        this.keyStore = trustStore;
        this.validationDate = dateOverride;
        this.ekuRequirement = ekuRequirement;
        this.requireExtendedKeyUsage = requireExtendedKeyUsage;
        this.revocationChecking = revocationChecking;
    }

    /**
     * Validate a certificate chain against a trust anchor.
     *
     * @param path        The CertPath to validate.
     * @param trustAnchor The TrustAnchor to validate the CertPath against.
     * @throws CertificateException Thrown if the CertPath could not be verified.
     */
    private void validatePath(CertPath path, TrustAnchor trustAnchor)
            throws CertificateException {
        PKIXParameters params;
        try {
            // A one-element anchor set pins validation to the anchor the builder chose rather than
            // to every KeyStore entry.
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            trustAnchors.add(trustAnchor);
            params = new PKIXParameters(trustAnchors);
            // The built-in PKIX revocation mechanism stays off; revocation, when requested, comes
            // only from the checker added below.
            params.setRevocationEnabled(false);
            params.setDate(validationDate);
            if (revocationChecking) {
                X509RevocationChecker.Builder builder =
                        new X509RevocationChecker.Builder(trustAnchor);
                // Soft-fail mode with a maximum time of 0, so under X509RevocationChecker's
                // soft-fail rules an unreachable revocation source need not fail the path by
                // itself.
                builder.setSoftFail(true, 0);
                X509RevocationChecker revocationChecker = builder.build();
                params.addCertPathChecker(revocationChecker);
            }
        } catch (InvalidAlgorithmParameterException ex) {
            // Should only be thrown if the trust anchors are empty which we know they are not.
            throw new CertificateException("Failed to initialize PKIXParameters", ex);
        }
        PKIXCertPathValidatorSpi validator = new PKIXCertPathValidatorSpi();
        try {
            validator.engineValidate(path, params);
        } catch (InvalidAlgorithmParameterException |
                CertPathValidatorException ex) {
            // Validation failures are logged before being wrapped, so the cause shows in the
            // report log as well as in the thrown exception.
            reportLogger.logException(ex);
            throw new CertificateException("Validation failed", ex);
        }
    }

    /**
     * Runs last in buildAndValidate, after the instanceof check there, so the X509Certificate cast
     * below cannot fail when reached that way. Does nothing unless requireExtendedKeyUsage is set.
     */
    private void checkExtendedKeyUsage(Certificate endEntity)
            throws CertificateException {
        if (!requireExtendedKeyUsage) {
            return;
        }
        List<String> eku;
        try {
            eku = ((X509Certificate) endEntity).getExtendedKeyUsage();
        } catch (CertificateParsingException ex) {
            throw new CertificateException(ekuRequirement +
                                                   " certificate could not be parsed", ex);
        }

        // getExtendedKeyUsage returns null when the certificate has no EKU extension, and that
        // case is rejected outright.
        if (eku == null) {
            throw new CertificateException(ekuRequirement
                                                   + " certificate is missing EKU");
        }

        // Linear scan that stops at the first entry equal to the required OID; e.g. a list of two
        // OIDs where the second matches ends after two comparisons.
        boolean found = false;
        Iterator<String> iter = eku.iterator();
        while (!found && iter.hasNext()) {
            String extendedKeyUsage = iter.next();
            found = ekuRequirement.getOid().equals(extendedKeyUsage);
        }
        if (!found) {
            throw new CertificateException(
                    ekuRequirement + " certificate is missing EKU OID " + ekuRequirement.getOid());
        }
    }


    /**
     * Build and validate a certificate path against the trusted KeyStore.
     *
     * @param endEntity    The end-entity certificate to validate the chain for.
     * @param intermediate An optional list of intermediate certificates to use in building
     *                     the path.
     * @throws CertificateException Thrown if the certificate chain could not be verified
     *                              or the EEC does not have a permitted Extended Key
     *                              Usage OID.
     */
    public void buildAndValidate(Certificate endEntity,
                                 Certificate[] intermediate)
            throws CertificateException {
        List<Certificate> certs = new ArrayList<>();
        // A null end entity throws NullPointerException rather than CertificateException.
        Objects.requireNonNull(endEntity, "entity certificate == null");
        // The end entity goes into the store alongside the intermediates; a null intermediate
        // array just means the store holds the end entity alone.
        certs.add(endEntity);
        if (intermediate != null) {
            Collections.addAll(certs, intermediate);
        }

        CollectionCertStoreParameters params = new CollectionCertStoreParameters(certs);
        CertStore certStore;
        try {
            // The in-memory Collection store is how the builder finds the supplied intermediates;
            // trust anchors come from the KeyStore instead.
            certStore = CertStore.getInstance("Collection", params);
        } catch (InvalidAlgorithmParameterException |
                NoSuchAlgorithmException ex) {
            throw new CertificateException(
                    "Failed to initialize entity CertStore", ex);
        }

        if (!(endEntity instanceof X509Certificate)) {
            throw new CertificateException("Unsupported entity certificate type: "
                                                  + endEntity.getType());
        }

        X509CertSelector selector = new X509CertSelector();
        // Setting the exact certificate makes the builder target this end entity and no other
        // certificate in the store.
        selector.setCertificate((X509Certificate) endEntity);

        PKIXBuilderParameters buildParams;
        try {
            // Trust anchors are the KeyStore's trusted certificate entries; a KeyStore with none
            // makes this throw InvalidAlgorithmParameterException, reported here as a
            // CertificateException.
            buildParams = new PKIXBuilderParameters(keyStore, selector);
        } catch (KeyStoreException |
                InvalidAlgorithmParameterException ex) {
            throw new CertificateException(
                    "Failed to initialize CertPathBuilder params", ex);
        }
        buildParams.setCertStores(Collections.singletonList(certStore));
        buildParams.setDate(validationDate);

        // Don't attempt to CRL check here
        buildParams.setRevocationEnabled(false);

        CertPathBuilder builder;
        try {
            builder = CertPathBuilder.getInstance("PKIX");
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateException("Failed to initialize CertPathBuilder", ex);
        }
        PKIXCertPathBuilderResult builderResult;
        try {
            // Builder failures and an unexpected result type are reported as "Failed to build
            // path"; any other exception is logged and reported as "Failed to validate path".
            builderResult = (PKIXCertPathBuilderResult) builder.build(buildParams);
        } catch (CertPathBuilderException |
                InvalidAlgorithmParameterException |
                ClassCastException ex) {
            throw new CertificateException("Failed to build path", ex);
        } catch (Exception ex) {
            reportLogger.logException(ex);
            throw new CertificateException("Failed to validate path", ex);
        }

        // The built path and its anchor are validated again, this time with the optional
        // revocation checker.
        validatePath(builderResult.getCertPath(), builderResult.getTrustAnchor());

        checkExtendedKeyUsage(endEntity);
    }

    /**
     * Retrieve all of the trusted issuers in the trusted certificates KeyStore.
     *
     * @return A list of all of the trusted issuers in the trusted certificates KeyStore.
     */
    X509Certificate[] getAcceptedIssuers() {
        try {
            // Each alias contributes its certificate; KeyStore.getCertificate returns null for
            // aliases without one, and those are skipped. A KeyStoreException, such as from an
            // uninitialised KeyStore, yields an empty array instead of an error.
            Enumeration<String> aliases = keyStore.aliases();
            List<X509Certificate> issuers = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    issuers.add(cert);
                }
            }

            return issuers.toArray(new X509Certificate[issuers.size()]);
        } catch (KeyStoreException ex) {
            return new X509Certificate[0];
        }
    }
}
