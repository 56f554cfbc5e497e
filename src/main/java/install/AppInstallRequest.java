package install;

import appmanager.ApplicationEntry;

/**
 * An install, reinstall or removal of one app as the installer hands it to the platform's
 * application manager. A reinstall is forced over the copy already on the device.
 */
public class AppInstallRequest extends ApplicationEntry {
    private boolean reinstall;

    public AppInstallRequest(String applicationName, String applicationId, boolean marketApplication) {
        super(applicationName, applicationId, marketApplication);
    }

    public void setReinstall(boolean reinstall) {
        this.reinstall = reinstall;
    }

    public boolean isForced() {
        return reinstall;
    }

    public void setOsUpgrade(boolean osUpgrade) {
    }
}
