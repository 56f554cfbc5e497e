package app.credentials;

import android.util.Base64;
import android.util.Pair;

import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.Pkcs12Builder;
import com.garrobex.emalib.util.SecureCharValue;
import com.solmetro.gd.pki.Credential;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemListValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for certificates
 */
public class CertificateHelper {

    /**
     * Extract the configuration values from the config item list.
     * @param items config items
     * @return the map of config item to value
     */
    Map<String, String> extractConfigValues(List<ConfigItem> items) {
        // All five keys are seeded with null, so callers can rely on every key being present. A
        // missing config item reads as null.
        final Map<String, String> resultMap = new HashMap<>();
        resultMap.put("applyToNativeKeyStore", null);
        resultMap.put("groupName", null);
        resultMap.put("certType", null);
        resultMap.put("url", null);
        resultMap.put("hideCertFromUser", null);

        // A later item with the same id overwrites an earlier one. Sub-items of certProviderData
        // with other ids are ignored.
        for (ConfigItem item : items) {
            if (item.getItemId().equals("applyToNativeKeyStore")) {
                final String value = BDMIUtils.getItemValueString(item);
                resultMap.put("applyToNativeKeyStore", value);
            } else if (item.getItemId().equals("certProviderData")) {
                for (ConfigItem subItem : ((ItemListValue) item.getItemValue()).getValue().getItem()) {
                    switch (subItem.getItemId()) {
                        case "groupName":
                            final String groupName = BDMIUtils.getItemValueString(subItem);
                            resultMap.put("groupName", groupName);
                            break;
                        case "certType":
                            final String certType = BDMIUtils.getItemValueString(subItem);
                            resultMap.put("certType", certType);
                            break;
                        case "url":
                            final String url = BDMIUtils.getItemValueString(subItem);
                            resultMap.put("url", url);
                            break;
                    }
                }
            } else if (item.getItemId().equals("hideCertFromUser")) {
                final String hide = BDMIUtils.getItemValueString(item);
                resultMap.put("hideCertFromUser", hide);
            }
        }

        return resultMap;
    }

    /**
     * Build list of display data from list of profiles.
     * @param profiles list of certificate profiles
     * @param hiddenListFromMam map containing a pair for each entry in the hidden list, in the format
     *                   <alias, isVisible, friendlyName>
     * @return list of SmartCredentialData, one for each Entrust certificate group
     */
    ArrayList<SmartCredentialData> buildSmartCredentials(List<CertProfile> profiles,
                                                         Map<String, Pair<Boolean, String>> hiddenListFromMam) {
        final Set<String> knownGroupNames = new HashSet<>();
        final ArrayList<SmartCredentialData> smartCredentials = new ArrayList<>();

        // iterate set of profiles and generate SmartCredentialData for each unique group
        for (CertProfile profile : profiles) {
            if (CertProfile.CertificateProviderType.ENTRUST == profile.getCertificateProviderType()) {
                final String groupName = profile.getSmartCredentialGroupName();
                // Set.add returns false for a group already seen. Only the first ENTRUST profile
                // of each group, in list order, supplies the alias. All null group names count as
                // one group.
                if (knownGroupNames.add(groupName)) { // add groupName to knownGroupNames, if non-existent
                    final String alias = profile.getSmartCredentialName();
                    // An alias missing from the hidden list is treated as hidden. A friendly name
                    // is taken only for visible entries.
                    final boolean isVisible = hiddenListFromMam.containsKey(alias)
                            && hiddenListFromMam.get(alias).first; // visible only if in the list and marked visible
                    final String friendlyName = isVisible ? hiddenListFromMam.get(alias).second : null;
                    final SmartCredentialData smartCredentialData = new SmartCredentialData(
                            friendlyName, alias, groupName, isVisible);
                    smartCredentials.add(smartCredentialData);
                }
            }
        }

        return smartCredentials;
    }

    /**
     * Encrypt a certificate with the given password.
     * @param password password
     * @param certData the un-encrypted certificate data
     * @param caCertMap the intermediate certificates
     * @return the encrypted certificate
     * @throws IOException whenever there is an {@link IOException}
     * @throws KeyStoreException whenever there is an error with the {@link java.security.KeyStore}
     * @throws NoSuchAlgorithmException whenever a required algorithm is not available
     * @throws CertificateException whenever there is a certificate-related exception
     * @throws InvalidKeySpecException whenever there is trouble generating the key
     */
    public SecureCharValue encryptCertificate(SecureCharValue password, byte[] certData,
                                              Map<String, X509Certificate> caCertMap)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            InvalidKeySpecException {
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        final X509Certificate certificate =
                (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certData));
        // Throws CertificateException if any issuer along the chain is missing from caCertMap.
        final Certificate[] chain = buildCertificateChain(certificate, caCertMap);
        return  new Pkcs12Builder().createPkcs12(
                "certificateAlias", certificate, "keyAlias", password, chain, new SecureCharValue(""));
    }

    /**
     * Parse certificates from base-64 encoded String and put into a map of X509Certificates
     * indexed by the subject DN.
     * @param encodedCertificates encoded certificates
     * @return the certificates in the String
     * @throws CertificateException whenever the string can't be parsed and transformed into a
     * certificate
     */
    public Map<String, X509Certificate> parseCertificates(final List<String> encodedCertificates)
            throws CertificateException {
        final Map<String, X509Certificate> certificateMap = new HashMap<>();
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        for (String encodedCertificate : encodedCertificates) {
            final byte[] certData = Base64.decode(encodedCertificate, Base64.DEFAULT);
            final X509Certificate certificate =
                    (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certData));
            // Certificates are keyed by the subject DN string. A later certificate with the same
            // subject replaces an earlier one. Base64.decode throws IllegalArgumentException on
            // malformed input.
            certificateMap.put(certificate.getSubjectX500Principal().getName(), certificate);
        }

        return certificateMap;
    }

    /**
     * Build the certificate chain for the given {@link X509Certificate}.
     * @param certificate certificate to build the chain
     * @param caCertMap include all intermediate certificates
     * @return the chain
     * @throws CertificateException whenever the issuer of a certificate in the chain is not found
     */
    public Certificate[] buildCertificateChain(final X509Certificate certificate,
                                               final Map<String, X509Certificate> caCertMap)
            throws CertificateException {
        // The chain is ordered leaf first and ends at the first certificate whose issuer name
        // equals its subject name. Keys in caCertMap must match getName() output, as
        // parseCertificates produces. The issuer path must reach a self-issued certificate,
        // because a cycle in the map would never end the loop.
        final List<Certificate> certificates = new ArrayList();
        X509Certificate currentCert = certificate;
        while (true) {
            certificates.add(currentCert);
            if (currentCert.getIssuerX500Principal().getName()
                    .equals(currentCert.getSubjectX500Principal().getName())) {
                // self-signed certificate, break off the chain
                break;
            }
            final String issuer = currentCert.getIssuerX500Principal().getName();
            if (caCertMap.containsKey(issuer)) {
                currentCert = caCertMap.get(issuer);
            } else {
                // The certificate's issuer is not found
                throw new CertificateException("The issuer is not found for the certificate chain");
            }
        }

        return certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * Filter the Entrust profiles that belong to the given group.
     * @param contextGroupName current containerGroup name
     * @param certProfileList list of certProfiles
     * @return list of filtered profiles
     */
    List<CertProfile> filterEnrolledProfiles(final String contextGroupName,
                                             final List<CertProfile> certProfileList) {
        List<CertProfile> filteredProfiles = new ArrayList<>();
        for (CertProfile profile : certProfileList) {
            final String groupName = profile.getSmartCredentialGroupName();
            // contextGroupName must be non-null and is compared case-insensitively. A profile with
            // a null group name never matches.
            if ((profile.getCertificateProviderType() == CertProfile.CertificateProviderType.ENTRUST) && contextGroupName.equalsIgnoreCase(groupName)) {
                filteredProfiles.add(profile);
            }
        }
        return filteredProfiles;
    }

    /**
     * Import a certificate into the container's certificate storage space.
     * @param password certificate password
     * @param certData certificate data
     * @param alias    alias
     * @param caCertData    A list of CA certificates chaining all the way up to the root
     * @param finalize - flag indicating if importing to credential storage should be finalized after importing this certificate
     * @throws CertificateException whenever there is an issue generating the certificate from the file
     * @throws IOException          whenever there is an IO error
     */
    public void importCertificate(String alias, SecureCharValue password, byte[] certData, List<String> caCertData,
                                  boolean finalize) throws IOException, CertificateException {

        final SecureCharValue certPassword = new SecureCharValue("");
        SecureCharValue pemPkcs12 = null;
        try {
            // generate certificate from inputStream
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            final Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(certData));
            ((X509Certificate) certificate).checkValidity();

            pemPkcs12 = new Pkcs12Builder().createPemPkcs12((X509Certificate) certificate,
                    password, caCertData);

            Credential.importPEM(pemPkcs12.getUtf8Bytes(), null, alias);
            // Passing false lets a caller import several certificates and finalize once, after the
            // last one.
            if (finalize) {
                Credential.finalizeImport();
            }
        } finally {
            certPassword.wipe();
            // The PEM buffer is cleared even when the import throws.
            if (pemPkcs12 != null) {
                pemPkcs12.wipe();
            }
        }
    }

}
