package z;

/**
 * Class to return the data of an attestation with the client.
 */
public class AttestationResult {
    /**
     * The error code.
     */
    public int errorCode;

    /**
     * The error message.
     */
    public String errorMessage;

    /**
     * The data attested.
     */
    public String attestationToken;

    /**
     * The version of the play store during the attestation.
     */
    public long playVersionCode;
}
