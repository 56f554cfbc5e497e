package com.solmetro.gt.icc;

import android.app.PendingIntent;

/**
 * What a FRONT request asks for: the peer's ICC version and, when the peer sent them, the intent
 * to start, the extra key naming a custom activity, the screen to show and the sending package.
 */
public class FrontParams {
    public FrontParams(IccVersion version) {
        this(version, null, null, null, null);
    }

    public FrontParams(IccVersion version, PendingIntent pendingIntent, String customActivityKey, String screen,
            String senderPackage) {
    }
}
