package z;

import com.garrobex.emalib.util.SecureCharValue;

import java.util.List;

/**
 * Provides the public interface to the attestation manager.
 */
public interface AttestationManager {
    /**
     * Enum class that provides choices for attestation service providers.
     */
    enum Provider {
        /**
         * Reordering these constants changes their ordinal() values and the order of values().
         */
        KNOX, PLAY_INTEGRITY, SAFETY_NET
    }

    /**
     * Provides information on whether the AttestationManager can be used on the device.
     *
     * @return True if the AttestationManager can be used.
     */
    boolean isAvailable();

    /**
     * Requests an attestation from the given provider.
     *
     * @param technology     Attestation service provider. See Provider enum
     * @param nonce          Nonce passed to the attestation service.
     * @param cloudProjectId ID of the Google Cloud project for Google Play Integrity API requests.
     * @return returns an AttestationResult object with results of query
     * @throws EmaException Thrown if the attestation cannot be requested.
     */
    AttestationResult requestAttestation(Provider technology, String nonce, long cloudProjectId)
            throws EmaException;

    /**
     * Returns a filtered version of the list.
     *
     * @param inputList String List of the items to be filtered.
     * @return String List of items after the filter list was applied.
     */
    List<String> filterList(List<String> inputList) throws EmaException;

    /**
     * Submit lists to be matched.
     *
     * @param hashes     List of hashes.
     * @param inclusions List of inclusions.
     */
    void updateLists(List<String> hashes, List<String> inclusions) throws EmaException;

    /**
     * Commit the updated lists.
     */
    void commitChanges() throws EmaException;

    /**
     * Submit credentials to be stored.
     *
     * @param password Password credential as a SecureCharValue.
     * @param salt     Salt used to hash the credentials.
     */
    void storeCredential(SecureCharValue password, byte[] salt) throws EmaException;

    /**
     * Verify credentials.
     *
     * @param password Password credential as a SecureCharValue.
     * @param salt     Salt used to hash the credentials.
     */
    void verifyCredential(SecureCharValue password, byte[] salt) throws EmaException;

    /**
     * Reset any internal state and/or data.
     */
    void releaseResources() throws EmaException;

    /**
     * Handle startup of the AttestationManager service.
     */
    default void onStart() {
    }

    /**
     * Handle shutdown of the AttestationManager service.
     */
    default void onStop() {
    }

    /**
     * Configure whether attestation service providers are available and the Android Play Services key.
     *
     * @param knoxAvailable        Whether or not Knox is available.
     * @param playStoreAvailable   Whether or not Play Store is available.
     * @param safetyNetAvailable   Whether or not SafetyNet is available.
     * @param playServicesAPIToken API token for Android Play Integrity/SafetyNet.
     */
    void configure(boolean knoxAvailable, boolean playStoreAvailable, boolean safetyNetAvailable,
                   String playServicesAPIToken) throws EmaException;

    /**
     * Configure the Android Play Services API token.
     *
     * @param playServicesAPIToken API token for Android Play Integrity/SafetyNet.
     * @throws EmaException EMA exception.
     */
    void setAttestationKey(String playServicesAPIToken) throws EmaException;

    /**
     * Has no default body, so every implementation must provide it.
     */
    void refresh() throws EmaException;
}
