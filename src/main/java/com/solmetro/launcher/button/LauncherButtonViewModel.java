/*
 * Holds the alpha, status and content type for the launcher button, with defaults of 0.5, NONE and
 * BIS_STATUS. Each change is pushed to a single listener, if one is set. Values set earlier are
 * not replayed to a new listener, so the view reads them itself when the model is attached.
 */
package com.solmetro.launcher.button;

import androidx.annotation.Keep;

import rating.Severity;
import securitystatus.SecurityStatusType;

/** Holder of UI state for button which is part of other Activity. */
public class LauncherButtonViewModel {

    private float buttonAlpha = 0.5f;
    private SecurityStatusType contentType = SecurityStatusType.BIS_STATUS;
    private Severity status = Severity.NONE;

    interface Listener {
        void onAlphaChanged(float newAlpha);
        void onStatusChanged(Severity newStatus);
    }

    private Listener listener;

    public LauncherButtonViewModel() {
    }

    @Keep
    public float getButtonAlpha() {
        return buttonAlpha;
    }

    public SecurityStatusType getContentType() {
        return contentType;
    }

    /**
     * The content type is stored before the listener is notified, because the listener reads it
     * back through getContentType while building the description. Only the status is passed in the
     * callback.
     */
    public void setStatus(Severity status, SecurityStatusType securityStatusType) {
        contentType = securityStatusType;
        this.status = status;
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Severity getStatus() {
        return status;
    }

    @Keep
    public void setButtonAlpha(float alpha) {
        buttonAlpha = alpha;
        if (listener != null) {
            listener.onAlphaChanged(alpha);
        }
    }
}
