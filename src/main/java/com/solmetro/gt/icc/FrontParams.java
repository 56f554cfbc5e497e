package com.solmetro.gt.icc;

import android.app.PendingIntent;

/**
 * What a FRONT request asks for: the peer's ICC version and, when the peer sent them, the intent
 * to start, the extra key naming a custom activity, the screen to show and the sending package.
 */
public class FrontParams {
    private final IccVersion mVersion;
    private final PendingIntent mPendingIntent;
    private final String mCustomActivityKey;
    private final String mScreen;
    private final String mSenderPackage;

    public FrontParams(IccVersion version) {
        this(version, null, null, null, null);
    }

    public FrontParams(IccVersion version, PendingIntent pendingIntent, String customActivityKey, String screen,
            String senderPackage) {
        mVersion = version;
        mPendingIntent = pendingIntent;
        mCustomActivityKey = customActivityKey;
        mScreen = screen;
        mSenderPackage = senderPackage;
    }

    public IccVersion getVersion() {
        return mVersion;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    public String getCustomActivityKey() {
        return mCustomActivityKey;
    }

    public String getScreen() {
        return mScreen;
    }

    public String getSenderPackage() {
        return mSenderPackage;
    }
}
