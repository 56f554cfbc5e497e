package com.solmetro.gt.icc;

/**
 * The state of this app's secure container as ICC requests see it. Without a state from the app,
 * the container counts as provisioned, not locked and not wiped.
 */
public class AppContainerState {
    private final boolean mProvisioned;
    private final boolean mRemoteLocked;
    private final boolean mWiped;

    public AppContainerState() {
        this(true, false, false);
    }

    public AppContainerState(boolean provisioned, boolean remoteLocked, boolean wiped) {
        mProvisioned = provisioned;
        mRemoteLocked = remoteLocked;
        mWiped = wiped;
    }

    public boolean isProvisioned() {
        return mProvisioned;
    }

    public boolean isRemoteLocked() {
        return mRemoteLocked;
    }

    public boolean isWiped() {
        return mWiped;
    }
}
