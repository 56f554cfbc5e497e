package x1;

/**
 * This class encapsulates the data of a KNOX license entry.
 *
 */
public class KnoxLicenseEntry {
    /**
     * Fields are public and mutable alongside the getters.
     */
    public String licenseKeyId;
    public String licenseContent;

    public KnoxLicenseEntry(String licenseKeyId, String licenseContent) {
        this.licenseKeyId = licenseKeyId;
        this.licenseContent = licenseContent;
    }

    public String getLicenseKeyId() {
        return licenseKeyId;
    }

    public String getLicenseContent() {
        return licenseContent;
    }
}
