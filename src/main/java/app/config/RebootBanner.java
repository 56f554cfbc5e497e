package app.config;

/**
 * Shows the organization's text on the device's reboot banner.
 */
public interface RebootBanner {

    void setRebootBanner(String bannerText) throws UnknownErrorException;
}
