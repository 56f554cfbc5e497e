// Stand-in for the GT SDK's inter-device send task (connection requests to a paired second device,
// with the key exchange and signatures of the pairing), which is not in the tree. It adds no keys,
// signatures or encryption: it hands the caller's raw data as it is to the side channel, and a
// failed send is reported to the auth delegation listener.
package com.solmetro.gt.interdevice_icc;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.AuthDelegationClientEventsListener;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;

import java.util.Map;

final class InterDeviceSendTask implements Runnable {
    private final String mAppName;
    private final IccCommand mCommand;
    private final Map<String, Object> mRawData;
    private final SideChannelSignallingServiceImpl mSideChannel;
    private final AuthDelegationClientEventsListener mAuthDelegationClientListener;

    InterDeviceSendTask(String appName, IccCommand command, boolean encrypted, boolean authenticate,
                        Map<String, Object> rawData, SideChannelSignallingServiceImpl sideChannel,
                        AuthDelegationClientEventsListener authDelegationClientListener,
                        ServiceClientListener serviceClientListener, ServiceListener serviceListener,
                        InterDeviceConnection connection) {
        mAppName = appName;
        mCommand = command;
        mRawData = rawData;
        mSideChannel = sideChannel;
        mAuthDelegationClientListener = authDelegationClientListener;
    }

    @Override
    public void run() {
        int result = mSideChannel.sendSideChannelData(mAppName, mSideChannel.canSendSideChannelData(mAppName), "sc2",
                IccVersion.V2, mCommand, mRawData);
        if (result != 1 && mAuthDelegationClientListener != null) {
            mAuthDelegationClientListener.onAuthDelegationError(mAppName, result);
        }
    }
}
