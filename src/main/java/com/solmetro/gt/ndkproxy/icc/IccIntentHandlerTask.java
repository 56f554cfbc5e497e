package com.solmetro.gt.ndkproxy.icc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.AppContainerState;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccSenderData;
import com.solmetro.gt.icc.IccSideChannelEvent;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Decodes one received ICC intent on the service thread and hands it to the IccManager. The
 * sender is the package in EXTRA_CC; from V2_5 it is the creator package of the identity item the
 * sender attached, and a message without one is dropped.
 */
final class IccIntentHandlerTask implements Runnable {
    private static final String TAG = "IccIntentHandlerTask";

    private final Intent _intent;
    private final IccManager _iccManager;
    private final ComponentName _componentName;
    private final AppContainerState _containerState;

    IccIntentHandlerTask(Intent intent, IccManager iccManager, ComponentName componentName,
            SideChannelSignallingServiceImpl sideChannel, AppContainerState containerState) {
        _intent = intent;
        _iccManager = iccManager;
        _componentName = componentName;
        _containerState = containerState;
    }

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, "run() IN\n");

        final Uri uri = _intent.getData();
        final IccCommand command = IccProtocol.getIntentICCCommandType(uri);
        final IccSideChannelEvent event = command != null ? IccProtocol.onReceivedIntent(_intent, _componentName) : null;
        if (event == null) {
            GTLog.DBGPRINTF(12, TAG, "run() not a valid ICC message, dropped\n");
            return;
        }

        final IccVersion version = IccVersion.fromString(uri.getQueryParameter("version"));

        String senderPkg = _intent.getStringExtra(Intent.EXTRA_CC);
        if (IccProtocol.shouldEnforceIccIdentity(version)) {
            // Any other app can put anything under the key: only a PendingIntent is an identity.
            final Object identity = _intent.getParcelableExtra("GD_ICC_SYSTEM_BUNDLE");
            if (!(identity instanceof PendingIntent)) {
                GTLog.DBGPRINTF(12, TAG, "run() no ICC identity from " + senderPkg + ", dropped\n");
                return;
            }
            senderPkg = ((PendingIntent) identity).getCreatorPackage();
        }

        final IccSenderData senderData = new IccSenderData(senderPkg, senderPkg, null, uri.getQueryParameter("id"),
                version, command, event.annotations, null);
        _iccManager.onSideChannelData(senderData, _containerState);

        GTLog.DBGPRINTF(16, TAG, "run() OUT\n");
    }
}
