package com.solmetro.gd.ndkproxy.ui.event;

/**
 * Kinds of UI update events the GD runtime sends to its screens.
 */
public enum UIEventType {
    UI_UPDATE_CERT_SHARING_UI,
    UI_OVERLAY_DETECTED
}
