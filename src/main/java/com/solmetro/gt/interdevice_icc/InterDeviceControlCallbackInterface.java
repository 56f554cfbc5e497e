package com.solmetro.gt.interdevice_icc;

import android.content.Context;

/**
 * Events of the inter-device data layer, delivered by the InterDeviceControl it is registered with.
 */
public interface InterDeviceControlCallbackInterface {
    Context getApplicationContext();

    void onLocalDebugLog(String appKey, String aLog);

    void onNodeConnected(String aNodeID);

    void onNodeDisconnected(String aNodeID);

    /**
     * @return whether the control message was handled.
     */
    boolean onControlMessageReceived(int aControlMessageType, String aControlMessagePayload, String aSenderNodeID, boolean aFromIntent);

    void onDataReceived(String aNodeID, String aServiceID, String aVersion, int aMessageTypeID,
                        String aMethod, int aRequestID, int aByteArrayID);

    void onPolicyMessageReceived(String aNodeID, String aPolicyDetails);
}
