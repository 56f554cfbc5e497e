package com.garrobex.android.scep;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * <p>
 * This is the main Java utility class for the Scep software. It requires the
 * ScepClient interface and ScepProfile specs to be published by the
 * extending/hosting class. It also needs a security provider for the Key
 * operations which is specified once and held for subsequent operations.
 * </p>
 */
public class ScepService {

	public static final int RSA = 1, ECC = 2;
	public static final String KEY_OPERATION_ERROR = "Key Operation Error: ";
    private static final String TAG = ScepService.class.getSimpleName();
    /**
     * One SecureRandom is shared by all instances. It is used only to draw key ids.
     */
    private static final Random random = new SecureRandom();
    /**
     * Static, so after a successful load the libraries are not loaded again for later instances. A
     * failed load leaves it false, so the next construction tries again.
     */
    private static boolean librariesLoaded = false;
    private final ScepClient client;
    private final Provider provider;
    /**
     * Set by enroll before the native call. Read by scepKeyOperation callbacks while that call
     * runs.
     */
    private KeyPair keyPair = null;
    /**
     * Stays 0 until the first enroll. Generated ids are never below 10000, so callbacks before any
     * enrollment never match.
     */
    private int keyId;

    /**
     * Instantiates a new scep service.
     *
     * @param client the ScepClient client
     * @param provider the security Provider
     * @throws ScepException the scep exception
     */
    public ScepService(ScepClient client, Provider provider) throws ScepException {
        // Both fields must be set before initialize(), which logs through client.
        this.client = client;
        this.provider = provider;
        initialize();
    }


    /**
     * Simple validation of the profile and crypto material, SCEP enrollment fails without any of this credential material set.
     *
     * @param profile Profile definition
     * @param keyPair KeyPair applied to the specific request
     * @throws ScepException the scep exception if one of the objects is null / invalid
     */
    private void validateProfile(ScepProfile profile, KeyPair keyPair) throws ScepException {
        // Checks run in this order and the first failure wins. Only the public key is checked
        // here; the private key is first used in scepKeyOperation.
        if (profile == null) {
            throw new ScepException(
                    ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Null Profile.");
        } else if (profile.getSubjectDerBase64() == null) {
            throw new ScepException(
                    ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Missing SubjectDer.");
        } else if (profile.getScepProfileName() == null) {
            throw new ScepException(
                    ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Missing Profile Name.");
        } else if (profile.getCaIdentifier() == null) {
            throw new ScepException(
                    ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Missing CAIdentifier.");
        } else if (keyPair == null || keyPair.getPublic() == null) {
            throw new ScepException(
                    ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Null PublicKey.");
        }
    }

    /**
     * Load native libraries, throw exception if failed to load
     *
     * @throws ScepException the scep exception
     * @see UnsatisfiedLinkError
     */
    private void loadNativeLibraries() throws ScepException {
        // The flag is set only after both loads succeed, so a failure in the second load retries
        // both next time.
        if (!librariesLoaded) {
            try {
                // Loaded in this order, before any native method is called.
                System.loadLibrary("sbgse");
                System.loadLibrary("ascepxp");
                librariesLoaded = true;
            } catch (UnsatisfiedLinkError err) {
                client.log(0, "ScepService",
                        "Device Error - Device failed to load application libraries - SCEP"
                                + " can not be supported: " + err.getMessage());
                throw new ScepException(ScepResultCode.SCEP_NATIVE_LIBRARY_INITIALIZATION_FAILURE, "Failed to Load SCEP libraries", err);
            }
        }

    }

    /**
     * Initialize scep service, load the native libraries
     *
     * @throws ScepException the scep exception
     */
    private synchronized void initialize() throws ScepException {
        loadNativeLibraries();
        // Native methods can only run after loadNativeLibraries succeeded. Any non-zero rc is
        // fatal, and the rc is kept in the message.
        int rc = initializeScepC();
        if (rc != 0) {
            throw new ScepException(ScepResultCode.SCEP_NATIVE_LIBRARY_INITIALIZATION_FAILURE, "Failed to initialized native Scep library, rc=" + rc);
        }
        client.log(3, TAG, "ScepService initialized successfully.");
    }

    /**
     * To return to client the ScepResult Code Enum.
     *
     * @param value the value
     * @return the result code
     */
    private ScepResultCode toResultCode(int value) {
        return ScepResultCode.getResultCode(value);
    }

    /**
     * Generation Security unique key ID for operation callback verification.
     *
     * @return the keyId for execute operations only, set at the beginning of scep exec
     */
    private int generateKeyId() {
        // nextInt(90000) gives 0 to 89999, so ids run from 10000 to 99999 inclusive and always
        // have five digits.
        return 10000 + random.nextInt(90000);
    }

    /**
     * Initialize scep c.
     *
     * @return int the native result code (0 for success).
     */
    private native int initializeScepC();

    /**
     * Native Method - to start scep. Enrollment, certificate and provided key-
     * pair required.
     *
     * @param challengePassword           The challenge password to be used for enrollment.
     * @param subjectDer                  Subject Distinguished Name (DER, Base64)
     * @param subjectAlternativeNameDer   Subject Alternative Name list (DER, Base64)
     * @param profileName                 Name of the SCEP Profile
     * @param keyType                     Specifies the kind of asymmetric key.
     * @param keyStrength                 Strength of the asymmetric key pair.
     * @param keyUsage                    bit string
     * @param keyExtUsage                 extended key usage bit string
     * @param encryptionType              the encryption type value
     * @param hashType                    the hash type value
     * @param caIdentifier                Name to identify the CA.
     * @param caCertificateFingerprintHex CA Certificate fingerprint in hex.
     * @param raUrl                       SCEP Server RA Certificate Url.
     * @param publicKey                   Public Key
     * @param keyId                       Unique id for key operation verification.
     * @param scepResult                  the reference bundle passed thru the native code.
     * @return 0 if the operation succeeded and the corresponding error code
     * otherwise.
     */
    private native int scepEnrollNative(String challengePassword,
            String subjectDer, String subjectAlternativeNameDer, String profileName,
            int keyType, int keyStrength, int keyUsage,
            int keyExtUsage, int encryptionType, int hashType,
            String caIdentifier, String caCertificateFingerprintHex, String raUrl,
            byte[] publicKey, int keyId, ScepResult scepResult);

    /**
     * Scep Log implementation use only in JNI code.
     *
     * @param severity the severity
     * @param tag      the tag
     * @param msg      the msg
     */
    public void ScepLog(int severity, String tag, String msg) {
        // Native severities 0, 1 and 3 become 4, 3 and 1 before reaching the client. A severity of
        // 2, or any other value, passes through unchanged.
        switch (severity) {
            case 0:
                severity = 4;
                break;
            case 1:
                severity = 3;
                break;
            case 3:
                severity = 1;
                break;
            default:
                break;
        }
        client.log(severity, tag, msg);
    }

    /**
     * Convert Scep Profile to JNI context and start scep enrollment.
     *
     * @param passcode the passcode
     * @param profile  the profile
     * @param keyPair  the key pair
     * @return ScepResult the return Certificate chain
     * @throws ScepException the scep exception
     */
    public synchronized ScepResult enroll(String passcode, ScepProfile profile,
                                          KeyPair keyPair) throws ScepException {
        // A fresh id for each enrollment, drawn before the native call. Callbacks carrying an
        // earlier enrollment's id are then refused. Retries in the loop below keep this id.
        keyId = generateKeyId();
        client.log(3, TAG, "[scepEnroll] START : ["
                + profile.getScepProfileName() + "] : "
                + profile.getSubjectDerBase64() + " KeyID: [" + keyId + "]");
        validateProfile(profile, keyPair);
        // Must be stored before scepEnrollNative, because the private-key operations it requests
        // read this field.
        this.keyPair = keyPair;
        // One result object is shared across retries and filled by the native code.
        ScepResult result = new ScepResult();

        int attempt = 0;
        while (true) {
            attempt++;
            try {
                if (attempt > 1) {
                    client.log(2, TAG, "[scepEnroll] retrying rejected request : ["
                            + profile.getScepProfileName() + "] : "
                            + profile.getSubjectDerBase64() + " - attempt number " + attempt);
                }

                // Only the encoded public key crosses to native code. The private key is used only
                // through scepKeyOperation, matched by keyId.
                int rc = scepEnrollNative(passcode, profile.getSubjectDerBase64(),
                        profile.getSubjectAlternativeNameDerBase64(), profile.getScepProfileName(),
                        profile.getKeyType(), profile.getKeyStrength(), profile.getKeyUsage(),
                        profile.getKeyExtUsage(), profile.getEncryptionType(), profile.getHashType(),
                        profile.getCaIdentifier(), profile.getCaCertificateFingerprintHex(), profile.getRaUrl(), keyPair.getPublic().getEncoded(), keyId, result);

                client.log(3, TAG, "[scepEnroll] END : ["
                        + profile.getScepProfileName() + "] : "
                        + profile.getSubjectDerBase64() + " RC == " + rc);

                // Retry a rejected request, at most three attempts in total.
                if (rc == ScepResultCode.SCEP_ERR_ENROLLMENT_REQUEST_REJECTED.code && attempt < 3) {
                    // A rejection on attempt 1 or 2 loops again. A rejection on attempt 3 falls
                    // through to the rc check and throws.
                    continue;
                }

                if (rc != 0) {
                    throw new ScepException(toResultCode(rc), "SCEP Enrollment failed: " + rc);
                }
                return result;
            } catch (Throwable e) {
                client.log(1, TAG, "[scepEnroll] FAILURE : ["
                        + profile.getScepProfileName() + "] : "
                        + e.getLocalizedMessage());
                if (e instanceof ScepException) {
                    throw (ScepException) e;
                }
                throw new ScepException(ScepResultCode.SCEP_ERR_UNKOWN, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Send http request as per spec.
     *
     * @param operation    the operation
     * @param url          the url
     * @param headerKeys   the header keys
     * @param headerValues the header values
     * @param sendContent  the payload
     * @return the http response
     */
    public HttpResponse httpRequest(int operation, String url,
                                    String[] headerKeys, String[] headerValues, byte[] sendContent) {
        // Passes straight through to the client. The returned HttpResponse goes back to the native
        // layer.
        return client.httpRequest(operation, url, headerKeys, headerValues,
                sendContent);
    }

    /**
     * Scep config channel send.
     *
     * @param mdmChannelName the mdm channel name
     * @param aSCEPMessage   the a scep message
     * @return the byte array the response
     */
    public byte[] scepConfigChannelSend(String mdmChannelName,
                                        byte[] aSCEPMessage) {
        return client.sendAscepViaMdmChannel(mdmChannelName, aSCEPMessage);
    }

    /**
     * Scep key operation.
     *
     * @param keyId     Unique id for key operation verification.
     * @param operation see SCEP listed operation callbacks
     * @param data      the data
     * @return the byte[] the generated Crypto data
     * @see ScepOperation
     */
    public byte[] scepKeyOperation(int keyId, int operation, byte[] data) {
        client.log(
                3,
                TAG,
                "scepKeyOperation keyHandle:" + keyId + " operation:"
                        + operation + " inputLength:" + data.length
                        + " provider:" + provider.getName());
        // A mismatched id returns null without touching the key, so only calls made with the
        // current enrollment's id run.
        if (this.keyId != keyId) {
            client.log(0, TAG, "Key ID does not match, received:" + keyId + " expected:" + this.keyId);
            return null;
        }

        // Unrecognised operation ids become UNKNOWN and reach the default branch, which returns
        // null.
        ScepOperation sop = ScepOperation.getOperation(operation);
        Cipher cipher;
        switch (sop) {
            case SCEP_KEY_OPERATION_RSA_SIGN:
                try {
                    // A raw private-key operation that adds no padding. Any padding must already
                    // be in data, which cannot be longer than the modulus.
                    cipher = Cipher.getInstance("RSA/ECB/NoPadding", provider);
                    cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
                    return cipher.doFinal(data);
                } catch (Exception e) {
                    client.log(0, TAG, KEY_OPERATION_ERROR + sop
                            + " - Cause: " + e.getMessage());
                }
                break;
            case SCEP_KEY_OPERATION_RSA_DECRYPT:
                try {
                    cipher = Cipher.getInstance("RSA/ECB/NoPadding", provider);
                    // No padding is removed here; the raw decrypted block is returned as is.
                    cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    return cipher.doFinal(data);
                } catch (Exception e) {
                    client.log(0, TAG, KEY_OPERATION_ERROR + sop
                            + " - Cause: " + e.getMessage());
                }
                break;
            case SCEP_KEY_OPERATION_ECDSA_SIGN:
                try {
                    // NONEwithECDSA signs data exactly as given, with no hashing step.
                    Signature eccSignature = Signature.getInstance("NONEwithECDSA", provider);
                    client.log(4, TAG, "ECDSA provider: " + eccSignature.getProvider().getName());
                    eccSignature.initSign(keyPair.getPrivate());
                    eccSignature.update(data);
                    return eccSignature.sign();
                } catch (Exception e) {
                    client.log(0, TAG, KEY_OPERATION_ERROR + sop + " - Cause: " + e.getMessage());
                }
                break;
            case SCEP_KEY_OPERATION_ECDH_GENERATE:
                try {
                    // Generate shared secret from given public key and current
                    // private key
                    KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
                    // data must be an X.509 SubjectPublicKeyInfo encoding of the peer's EC public
                    // key. Any other encoding throws, is logged, and returns null.
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(data);
                    PublicKey key = keyFactory.generatePublic(pubKeySpec);
                    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", provider);
                    keyAgreement.init(keyPair.getPrivate());
                    // There is a single peer, so this is the last phase.
                    keyAgreement.doPhase(key, true);
                    byte[] agreedKey = keyAgreement.generateSecret();

                    return agreedKey;
                } catch (Exception e) {
                    client.log(0, TAG, KEY_OPERATION_ERROR + sop + " - Cause: " + e.getMessage());
                }
                break;
            case SCEP_KEY_OPERATION_ECDHC_GENERATE:
                try {
                    // Generate cofactor shared secret from given public key and
                    // current private key
                    KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
                    PublicKey key = keyFactory.generatePublic(spec);
                    // Cofactor variant. If the provider has no "ECDHC" agreement, the exception is
                    // logged and null is returned.
                    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDHC", provider);
                    keyAgreement.init(keyPair.getPrivate());
                    keyAgreement.doPhase(key, true);
                    return keyAgreement.generateSecret();
                } catch (Exception e) {
                    client.log(0, TAG, KEY_OPERATION_ERROR + sop + " - Cause: " + e.getMessage());
                }
                break;
            default:
                client.log(0, TAG, "Invalid key operation:" + sop);
        }
        // Every failure path ends here with null. Exceptions from the crypto calls never leave
        // this method.
        return null;
    }

}
