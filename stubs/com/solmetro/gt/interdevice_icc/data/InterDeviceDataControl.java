// Stand-in for the GT SDK's inter-device data control (the encrypted data messages exchanged with a
// paired second device), which is not in the tree. It carries no data: it never holds a pending
// data message, a data message or reply handed to it is reported as failed to the app's listener,
// a data block received from the other device is dropped, and request IDs are built from their
// arguments and a running count.
package com.solmetro.gt.interdevice_icc.data;

import android.os.Bundle;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.AppControl;
import com.solmetro.gt.icc.ICCController;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.ndkproxy.util.GTLog;

public final class InterDeviceDataControl {
    private static final String TAG = InterDeviceDataControl.class.getSimpleName();
    private static final String NOT_AVAILABLE = "Inter-device data control not available";

    private ServiceListener mServiceListener;
    private ServiceClientListener mServiceClientListener;
    private int mRequestNumber = 0;

    public static InterDeviceDataControl createInstance(SideChannelSignallingServiceImpl sideChannel) {
        return new InterDeviceDataControl();
    }

    public void setServiceListener(ServiceListener listener) {
        mServiceListener = listener;
    }

    public void setServiceClientListener(ServiceClientListener listener) {
        mServiceClientListener = listener;
    }

    public void setAppControl(AppControl appControl) {
    }

    public synchronized String generateRequestID(String destination, String serviceID) {
        mRequestNumber++;
        return String.format("%s_%s_%d", destination, serviceID, mRequestNumber);
    }

    // Nothing is held for sending, so the request fails at once through the client listener.
    public void setPendingDataMessage(InterDeviceDataMessage.MessageParameters parameters) {
        GTLog.DBGPRINTF(12, TAG, "setPendingDataMessage() " + NOT_AVAILABLE + "\n");
        if (mServiceClientListener != null) {
            mServiceClientListener.onConnectionError(parameters.mApplication, 500, NOT_AVAILABLE,
                    parameters.mRequestID.getValue());
        }
    }

    public boolean isPendingDataMessage() {
        return false;
    }

    // No message is ever pending, so there is nothing to send.
    public void processPendingDataMessage(InterDeviceConnection connection) {
    }

    // No message is ever pending, so a failed control message leaves nothing to fail.
    public void onControlMessageError() {
    }

    public void replyTo(InterDeviceConnection connection, String replyToEntity, Bundle paramsRaw,
                        ICCController.ForegroundOption foreground, String[] attachments, String requestID) {
        GTLog.DBGPRINTF(12, TAG, "replyTo() " + NOT_AVAILABLE + "\n");
        if (mServiceListener != null) {
            mServiceListener.onConnectionError(replyToEntity, 500, NOT_AVAILABLE, requestID);
        }
    }

    // The data block stays with the other device's data layer, which this stand-in cannot read.
    public void receivedData(InterDeviceConnection connection, String nodeID, String serviceID, String version,
                             int messageTypeID, String method, int byteArrayID) {
        GTLog.DBGPRINTF(12, TAG, "receivedData() from " + nodeID + " dropped: " + NOT_AVAILABLE + "\n");
    }
}
