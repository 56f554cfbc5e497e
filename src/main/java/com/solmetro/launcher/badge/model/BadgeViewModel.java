/*
 * Holds one shared badge state: horizontal scale, vertical scale, oval alpha and severity. Each
 * setter stores its value and then forwards it to the single attached SecurityLevelListener. Scale
 * X goes to onLevelChanged, scale Y to onLevelIncreased, alpha to onLevelDecreased and status to
 * onStatusChanged. Attaching a new listener replaces the previous one.
 */
package com.solmetro.launcher.badge.model;

import androidx.annotation.Keep;

import launcherutil.GdLogger;

import securitystatus.SecurityLevelListener;

import rating.Severity;

public class BadgeViewModel {
    public static final BadgeViewModel INSTANCE = new BadgeViewModel();

    private SecurityLevelListener listener;
    private Severity status = Severity.NONE;
    private float badgeScaleX;
    private float badgeScaleY;
    private float ovalAlpha;

    static {
        INSTANCE.setBadgeScaleX(0);
        INSTANCE.setBadgeScaleY(0);
    }

    @Keep
    public float getBadgeScaleX() {
        return badgeScaleX;
    }

    @Keep
    public float getBadgeScaleY() {
        return badgeScaleY;
    }

    @Keep
    public float getOvalAlpha() {
        return ovalAlpha;
    }

    public void setListener(SecurityLevelListener listener) {
        this.listener = listener;
    }

    public void setStatus(Severity status) {
        // Every status change is logged at warning level, including repeats of the same value.
        GdLogger.logWarningTagged("BadgeViewModel", "LAUNCHER_LIB STATUS_BADGE", "setStatus status:" + status);
        this.status = status;
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    public  Severity getStatus(){
        return status;
    }

    @Keep
    public void setBadgeScaleX(float badgeScaleX) {
        this.badgeScaleX = badgeScaleX;
        if (listener != null) {
            listener.onLevelChanged(badgeScaleX);
        }
    }

    @Keep
    public void setBadgeScaleY(float badgeScaleY) {
        this.badgeScaleY = badgeScaleY;
        if (listener != null) {
            listener.onLevelIncreased(badgeScaleY);
        }
    }

    @Keep
    public void setOvalAlpha(float ovalAlpha) {
        this.ovalAlpha = ovalAlpha;
        if (listener != null) {
            listener.onLevelDecreased(ovalAlpha);
        }
    }

}
