package com.solmetro.gt.interdevice_icc;

import android.os.Bundle;

import java.util.Collection;

/**
 * Access to the device-to-device data layer (wearable support). Send and connect calls return 1
 * on success, an error code otherwise.
 */
public abstract class InterDeviceControl {

    public abstract int connect();

    public abstract void disconnect();

    public abstract Collection<InterDeviceObject> getConnectedNodes();

    public abstract InterDeviceObject getLocalNode();

    public abstract void registerCallbackInterface(InterDeviceControlCallbackInterface inCB);

    public abstract void registerDeviceConnectedCallbackInterface(InterDeviceConnectedCallbackInterface deviceConnectedInterface);

    public abstract int sendMessage(String inPath, Bundle messageContent);

    public abstract int sendMessage(String inMsgPath, String key, String value, String messageID);

    public abstract int sendMessageToNode(String nodeID, String inPath, Bundle messageContent);

    public abstract int sendMessageToNode(String nodeID, String inMsgPath, String key, String value, String messageID);

    public abstract void setup();
}
