package com.solmetro.gd.ndkproxy.ui.event;

/**
 * A UI update event of the GD runtime; the type says which screen update it carries.
 */
public class BBDUIUpdateEvent {

    private final UIEventType type;

    public BBDUIUpdateEvent(UIEventType type) {
        this.type = type;
    }

    public UIEventType getType() {
        return type;
    }
}
