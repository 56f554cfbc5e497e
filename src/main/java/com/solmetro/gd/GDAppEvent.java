package com.solmetro.gd;

/**
 * An event the GD runtime sends to the application, such as authorized or not authorized.
 */
public class GDAppEvent {

    private final GDAppEventType eventType;

    public GDAppEvent(GDAppEventType eventType) {
        this.eventType = eventType;
    }

    public GDAppEventType getEventType() {
        return eventType;
    }
}
