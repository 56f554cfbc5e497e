package com.solmetro.gd.ndkproxy.ui.event;

/**
 * Details of an application that the GD runtime locks until it is updated: which application,
 * the version required, where to get it and why the lock happened.
 */
public class BBDAppLockUpdateEvent {

    private String bundleId;
    private String downloadLocation;
    private int failureReason;
    private String name;
    private String version;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public void setFailureReason(int failureReason) {
        this.failureReason = failureReason;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "[name=" + name + ", bundleId=" + bundleId + ", version=" + version
                + ", downloadLocation=" + downloadLocation + ", failureReason=" + failureReason + "]";
    }
}
