/*
 * Callback that receives the set of newly added certificate aliases.
 */
package app.credentials;

import java.util.Set;

public interface CertificateSetListener {
    void onCertificatesChanged(Set<String> addedAliases);
}
