package com.solmetro.gt.icc;

import android.app.PendingIntent;

import java.util.Map;

/**
 * One ICC message as received over the side channel: who sent it (application ID, package and
 * activity or service), the side channel marker it was sent to, the sender's protocol version, the
 * command and its annotations, and for a FRONT request the intent the sender asks to be started.
 */
public final class IccSenderData {
    private final String mApplication;
    private final String mSenderAppPkg;
    private final String mSenderAppActivity;
    private final String mSideChannelMarker;
    private final IccVersion mVersion;
    private final IccCommand mCommand;
    private final Map<String, Object> mAnnotations;
    private final PendingIntent mPendingIntentToStart;

    public IccSenderData(String application, String senderAppPkg, String senderAppActivity, String sideChannelMarker,
            IccVersion version, IccCommand command, Map<String, Object> annotations, PendingIntent pendingIntentToStart) {
        mApplication = application;
        mSenderAppPkg = senderAppPkg;
        mSenderAppActivity = senderAppActivity;
        mSideChannelMarker = sideChannelMarker;
        mVersion = version;
        mCommand = command;
        mAnnotations = annotations;
        mPendingIntentToStart = pendingIntentToStart;
    }

    public String getApplication() {
        return mApplication;
    }

    public String getSenderAppPkg() {
        return mSenderAppPkg;
    }

    public String getSenderAppActivity() {
        return mSenderAppActivity;
    }

    public String getSideChannelMarker() {
        return mSideChannelMarker;
    }

    public IccVersion getVersion() {
        return mVersion;
    }

    public IccCommand getCommand() {
        return mCommand;
    }

    public Map<String, Object> getAnnotations() {
        return mAnnotations;
    }

    public PendingIntent getPendingIntentToStart() {
        return mPendingIntentToStart;
    }
}
