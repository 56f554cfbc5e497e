package com.solmetro.gt.interdevice_icc;

import android.os.Bundle;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Sends one control or policy message to the other device and reports the send result.
 */
final class InterDeviceSendControlTask implements Runnable {
    private static final String TAG = InterDeviceSendControlTask.class.getSimpleName();

    private final String mDestination;
    private final IccCommand mCommand;
    private final Bundle mParams;
    private final SideChannelSignallingServiceImpl mSideChannel;
    private final InterDeviceConnection mConnection;
    private final InterDeviceMessageListener mListener;

    InterDeviceSendControlTask(String destination, IccCommand command, Bundle params,
                               SideChannelSignallingServiceImpl sideChannel, InterDeviceConnection connection,
                               InterDeviceMessageListener listener) {
        mDestination = destination;
        mCommand = command;
        mParams = params;
        mSideChannel = sideChannel;
        mConnection = connection;
        mListener = listener;
    }

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, "send " + mCommand + " to " + mDestination
                + (mConnection != null ? " on connection " + mConnection.getRemoteDeviceID() : "") + "\n");
        int result = mSideChannel.sendSideChannelData(mDestination, mCommand, mParams);
        mListener.onMessageSentResult(mCommand, result);
    }
}
