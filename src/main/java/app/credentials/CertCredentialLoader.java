package app.credentials;

import android.text.TextUtils;
import android.util.Pair;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.emalib.util.ServerException;
import com.brarovia.mdm.v1.dto.CertificateCredential;
import com.brarovia.mdm.v1.dto.CertificateCredentialList;
import com.brarovia.mdm.v1.dto.CertificateCredentialProfile;
import com.brarovia.mdm.v1.dto.CertificateCredentialProfiles;

/**
 * This class encapsulates logic of loading certificate data
 * from the server. It tries its best to minimize the amount of data to fetch:
 * <p>
 * - it doesn't fetch profiles again if they were fetched before
 * - it uses data from profiles and never fetches credentials if there was
 * a matching profile for the requested GUID
 * <p>It only fetches credentials data if no profile is present.</p>
 */
final class CertCredentialLoader {
    private final MDMInterfaceFactory factory;

    /**
     * Constructs {@link CertCredentialLoader}
     *
     * @param factory instance of {@link MDMInterfaceFactory} used to retrieve
     *               certificate credential profiles and credentials from the server
     *
     */
    CertCredentialLoader(MDMInterfaceFactory factory) {
        this.factory = factory;
    }

    /**
     * Cached for the lifetime of this loader and never refreshed once set.
     */
    private CertificateCredentialProfiles profiles;


    /**
     * This method loads {@link CertificateCredentialProfiles} from the server
     * if they were not loaded previously.
     *
     * @throws NetworkException
     * @throws ServerException
     */
    private void ensureProfilesLoaded() throws NetworkException, ServerException {
        if (profiles == null) {
            // A failed or null fetch leaves the cache null, so the next call fetches again.
            profiles = factory.getInterface()
                    .fetchConfig("certificateCredentialProfiles", CertificateCredentialProfiles.class);
            if (profiles == null) {
                throw new IllegalArgumentException("Invalid certificate credential profiles retrieved from server");
            }
        }
    }

    /**
     * An empty id gives null, which sends loadCredential to the server. The first profile with a
     * matching id wins, even if its data is null.
     */
    private final CertificateCredentialList findCredentialList(CertificateCredentialProfiles profiles, String profileId) {
        if (!TextUtils.isEmpty(profileId)) {
            for (CertificateCredentialProfile prof : profiles.getCertificateProfile()) {
                if (profileId.equals(prof.getId())) {
                    return prof.getData();
                }
            }
        }

        return null;
    }

    /**
     * Only the first certificate is considered. Empty data counts as no credential.
     */
    final CertificateCredential firstCredential(CertificateCredentialList credentials) {
        if (credentials != null) {
            if (credentials.getCertificate() != null && credentials.getCertificate().size() > 0) {
                CertificateCredential cred = credentials.getCertificate().get(0);
                if (!cred.getData().isEmpty()) {
                    return cred;
                }
            }
        }

        return null;
    }

    /**
     * Loads certificate data and password for the given credential, from the
     * profiles or, when no profile matches, from the server.
     * @param credentialName name of the credential to pull.
     * @return instance of {@link Pair}
     * @throws NetworkException
     * @throws ServerException
     */
    Pair<String, String> loadCredential(String credentialName) throws NetworkException, ServerException {
        ensureProfilesLoaded();
        CertificateCredentialList credentialList = findCredentialList(profiles, credentialName);
        // The server is asked only when no profile matches. A matching profile with unusable data
        // throws below without a server fetch.
        CertificateCredential cred = firstCredential(credentialList == null
                ? factory.getInterface().getCertificateCredentials(credentialName) : credentialList);

        if (cred == null) {
            throw new IllegalArgumentException("Invalid certificate credential data " +
                    "retrieved from server for credential " + credentialName);
        }

        // Pair of certificate data first and password second.
        return new Pair<>(cred.getData(), cred.getPassword());
    }
}
