/*
 * Assembles a BBDAppLockUpdateEvent through chained calls: the constructor creates one event, each
 * setter copies a single value onto it and returns the builder, and build hands that event back.
 */
package com.solmetro.gd.ndkproxy.ui.event;

public class BBDAppLockUpdateEventBuilder {

    private BBDAppLockUpdateEvent mEvent = null;

    public BBDAppLockUpdateEventBuilder() {
        mEvent = new BBDAppLockUpdateEvent();
    }

    /**
     * Returns the same instance each time, so setters called after build still change the event
     * already returned.
     */
    public BBDAppLockUpdateEvent build() {
        return mEvent;
    }

    public BBDAppLockUpdateEventBuilder setBundleId(String bundleID) {
        mEvent.setBundleId(bundleID);
        return this;
    }

    public BBDAppLockUpdateEventBuilder setDownloadLocation(String downloadLocation) {
        mEvent.setDownloadLocation(downloadLocation);
        return this;
    }

    public BBDAppLockUpdateEventBuilder setFailureReason(int failureReason) {
        mEvent.setFailureReason(failureReason);
        return this;
    }

    public BBDAppLockUpdateEventBuilder setName(String name) {
        mEvent.setName(name);
        return this;
    }

    public BBDAppLockUpdateEventBuilder setVersion(String version) {
        mEvent.setVersion(version);
        return this;
    }
}
