package com.solmetro.launcher.badge.model;

import androidx.annotation.Keep;

import f4.GdLogger;

import status.BadgeListener;
import status.BadgeStatus;

/**
 * Shared badge state with a single listener. Setting a listener replaces the previous one.
 */
public class BadgeViewModel {
    public static final BadgeViewModel INSTANCE = new BadgeViewModel();

    private BadgeListener listener;
    private BadgeStatus status = BadgeStatus.NONE;
    private float badgeScaleX;
    private float badgeScaleY;
    private float ovalAlpha;

    static {
        // Both scales start at 0, so the badge starts hidden. No listener is set yet, so nothing
        // is notified.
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

    public void setListener(BadgeListener listener) {
        this.listener = listener;
    }

    public void setStatus(BadgeStatus status) {
        GdLogger.logWarningTagged("BadgeViewModel", "LAUNCHER_LIB STATUS_BADGE", "setStatus status:" + status);
        this.status = status;
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    public  BadgeStatus getStatus(){
        return status;
    }

    @Keep
    public void setBadgeScaleX(float badgeScaleX) {
        this.badgeScaleX = badgeScaleX;
        if (listener != null) {
            listener.onScaleXChanged(badgeScaleX);
        }
    }

    @Keep
    public void setBadgeScaleY(float badgeScaleY) {
        this.badgeScaleY = badgeScaleY;
        // The Y scale goes out through onLevelIncreased and the oval alpha through
        // onLevelDecreased. Listeners must read them that way.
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
