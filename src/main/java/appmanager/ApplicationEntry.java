/*
 * Holds one application's identity and changing status for the install and uninstall flows. The
 * name, ID and market flag are fixed at construction; the selection, running, lock, update,
 * interactive and deleted flags and the file path can change later. ApplicationInstaller reads the
 * ID, name, market flag, interactive status and file path to fill its intents.
 */
package appmanager;

public class ApplicationEntry {
    private final String applicationId;
    private final String applicationName;
    private final boolean marketApplication;
    /**
     * Every boolean status flag starts false until its setter is called.
     */
    private boolean selected;
    private boolean running;
    /**
     * Archive location handed to the installer; it starts null and is checked as a zip only when
     * the entry is not a market application.
     */
    private String filePath;
    private boolean locked;
    private boolean updateRequired;
    private boolean interactiveStatus;
    private boolean deleted;

    public ApplicationEntry(String applicationName, String applicationId, boolean marketApplication) {
        this.applicationName = applicationName;
        this.applicationId = applicationId;
        this.marketApplication = marketApplication;
    }

    public boolean isMarketApplication() {
        return marketApplication;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRunning() {
        return running;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public boolean isInteractiveStatus() {
        return interactiveStatus;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setInteractiveStatus(boolean interactiveStatus) {
        this.interactiveStatus = interactiveStatus;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
