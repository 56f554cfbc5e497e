package m0;

/**
 * The Knox licence keys the server handed out for this device: the standard (legacy) key, the premium key and
 * the KPE key. A key the server did not send is null.
 */
public class KnoxLicenseKeys {

    private final String standardKey;
    private final String premiumKey;
    private final String kpeKey;

    public KnoxLicenseKeys(String standardKey, String premiumKey, String kpeKey) {
        this.standardKey = standardKey;
        this.premiumKey = premiumKey;
        this.kpeKey = kpeKey;
    }

    public String getStandardKey() {
        return standardKey;
    }

    public String getPremiumKey() {
        return premiumKey;
    }

    public String getKpeKey() {
        return kpeKey;
    }
}
