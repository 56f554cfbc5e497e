package commands;

/**
 * Device command session of the platform; records why the device is about to be restarted.
 */
public interface CredentialSession {

    void setAttestationKey(String reason);
}
