/*
 * Delivers side-channel messages either to another app on the same device or to a node on another
 * device, chosen on each call by InterDeviceUtils.isInterDeviceAddress on the destination ID. On
 * the same device, the message is built as an ICC URL and sent in an Intent, either to a service,
 * which is bound or started depending on the protocol version, or to an activity. For another
 * device, a URL or a Bundle is handed to an InterDeviceHardwareAdaptor that is connected, used for
 * one send and then disconnected. Results are integer codes, with 1 on the successful paths and
 * other values for particular failures. canSendSideChannelData produces the IccAppInfo that the
 * intra-device path uses to address its Intent.
 */
package com.solmetro.gt.containercomms.invoke;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.interdevice_icc.InterDeviceHardwareAdaptor;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.interdevice_icc.InterDeviceObject;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;
import com.solmetro.gt.util.AndroidVersionUtils;
import com.solmetro.gt.utils.IccAppInfo;
import com.solmetro.gt.utils.PackageManagerUtils;
import com.solmetro.gt.utils.ServiceBinder;

import java.util.Map;

public final class SideChannelSignallingServiceImpl {
    private static final String TAG = SideChannelSignallingServiceImpl.class.getSimpleName();
    /**
     * Pause that sendToIccActivity applies before starting the activity for a CON_REQ command.
     */
    private static final long CON_REQ_WAIT = 100;

    public SideChannelSignallingServiceImpl() {
        GTLog.DBGPRINTF(16, TAG, "SideChannelSignallingServiceImpl(): IN\n");
        GTLog.DBGPRINTF(16, TAG, "SideChannelSignallingServiceImpl(): OUT\n");
    }

    /**
     * Puts the sender's address and name into the caller's map, plus the app ID and version when
     * appInfo is non-null, before building the URL, so the caller's params map is changed.
     */
    private static String constructMessageURL(String sendingNode, String sendingNodeName, InterDeviceManager.GDAppInfo appInfo, String destinationNodeID, String messageId, IccCommand command, IccVersion version, Map<String, Object> params) {
        params.put("interd_sending_node", sendingNode);
        params.put("interd_sending_node_name", sendingNodeName);
        if (appInfo != null) {
            params.put("interd_gdappid", appInfo.mGDAppID);
            params.put("interd_gdappversion", appInfo.mGDAppVersion);
        }
        return IccProtocol.constructIccURL(destinationNodeID, messageId, command, version, params);
    }

    private int sendSideChannelDataInterDevice(String destinationNodeID, IccAppInfo iccApp, String messageId, IccVersion inVersion, IccCommand command, Map<String, Object> params) {
        IccVersion version = inVersion;
        // A new adaptor is created for each send, and every return after connect calls disconnect,
        // so the connection is released on each path.
        InterDeviceHardwareAdaptor hw = InterDeviceHardwareAdaptor.createInstance();
        int retCode = hw.connect();
        // Any value other than 1 from connect is passed back to the caller unchanged.
        if (retCode != 1) {
            hw.disconnect();
            return retCode;
        }
        InterDeviceManager mgr = InterDeviceManager.getInstance();
        if (mgr == null) {
            hw.disconnect();
            return 104;
        }
        InterDeviceManager.GDAppInfo appInfo = mgr.getGDAppInfo();
        // A null appInfo is allowed and just leaves the app fields out of the URL, but an appInfo
        // with a null ID or version stops the send with 105.
        if (appInfo != null) {
            if ((appInfo.mGDAppVersion == null) || (appInfo.mGDAppID == null)) {
                hw.disconnect();
                return 105;
            }
        }
        InterDeviceObject localNode = hw.getLocalNode();
        String messageURL = constructMessageURL(localNode.getAddress(), localNode.getName(), appInfo, destinationNodeID, messageId, command, version, params);
        Uri.parse(messageURL);
        // When a node ID can be taken from the destination, the message goes to that node;
        // otherwise sendMessage is used with no node. Both calls pass the sender package name
        // behind a fixed prefix.
        String nodeID = InterDeviceUtils.getNodeID(destinationNodeID);
        if (nodeID != null)
            retCode = hw.sendMessageToNode(nodeID, command.toStr(), messageURL, destinationNodeID, "!!GDWEAR!!" + GTBaseContext.getInstance().getApplicationContext().getPackageName());
        else
            retCode = hw.sendMessage(command.toStr(), messageURL, destinationNodeID, "!!GDWEAR!!" + GTBaseContext.getInstance().getApplicationContext().getPackageName());
        hw.disconnect();
        return retCode;
    }

    private int sendSideChannelDataIntraDevice(String destinationNodeID, IccAppInfo iccApp, String messageId, IccVersion inVersion, IccCommand command, Map<String, Object> params) {
        IccVersion version = inVersion;
        GTLog.DBGPRINTF(16, TAG, "sendSideChannelData() version = " + version + "\n");
        // Unlike the inter-device path, this URL carries no sender fields; the sender package goes
        // in EXTRA_CC below.
        String messageURL = IccProtocol.constructIccURL(destinationNodeID, messageId, command, version, params);
        Uri dest = Uri.parse(messageURL);
        Intent intent = IccProtocol.constructIntent();
        intent.setData(dest);
        intent.setPackage(iccApp.getPackageName());
        // The version chooses between a service target and an activity target. For an activity,
        // IccActivity is used when the app info names no activity.
        boolean usingService = IccProtocol.doesIccVersionSupportServices(version);
        if (usingService) {
            intent.setClassName(iccApp.getPackageName(), iccApp.getServiceName());
            intent.putExtra(Intent.EXTRA_BCC, iccApp.getServiceName());
        } else {
            if (iccApp.getActivityName() == null) {
                GTLog.DBGPRINTF(16, TAG, "sendSideChannelData() dest activity:" + IccActivity.class.getName() + "\n");
                intent.setClassName(iccApp.getPackageName(), IccActivity.class.getName());
            } else {
                GTLog.DBGPRINTF(16, TAG, "sendSideChannelData() dest activity:" + iccApp.getActivityName() + "\n");
                GTLog.DBGPRINTF(16, TAG, "sendSideChannelData() dest package:" + iccApp.getPackageName() + "\n");
                intent.setClassName(iccApp.getPackageName(), iccApp.getActivityName());
            }
            // startActivity is called on the application context, and a start from a non-activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(Intent.EXTRA_BCC, IccActivity.class.getName());
        }
        try {
            GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): target app is: " + iccApp.getPackageName() + ", sender is: " + GTBaseContext.getInstance().getApplicationContext().getPackageName() + "\n");
            intent.putExtra(Intent.EXTRA_TITLE, destinationNodeID);
            intent.putExtra(Intent.EXTRA_CC, GTBaseContext.getInstance().getApplicationContext().getPackageName());
            if (!usingService) {
                sendToIccActivity(intent, command);
            } else {
                GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): Sending To Service\n");
                // The identity bundle is added only for service targets, and only when the version
                // calls for it.
                if (IccProtocol.shouldEnforceIccIdentity(version)) {
                    GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): Adding ICC Identity\n");
                    intent.putExtra("GD_ICC_SYSTEM_BUNDLE", IccProtocol.createIccIdentityItem(iccApp));
                }
                // Versions from V2_3 up are delivered by binding through ServiceBinder. Older ones
                // use startService, where any exception is turned into code 5.
                if (version.compareTo(IccVersion.V2_3) >= 0) {
                    ServiceBinder binder = new ServiceBinder(intent);
                    binder.bind(command);
                } else {
                    try {
                        GTBaseContext.getInstance().getApplicationContext().startService(intent);
                    } catch (Exception ex) {
                        GTLog.DBGPRINTF(12, TAG, "startService Exception: " + ex.toString() + "\n");
                        return 5;
                    }
                }
            }
            GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): sent intent " + command + "\n");
        } catch (ActivityNotFoundException ex) {
            GTLog.DBGPRINTF(12, TAG, "sendSideChannelData(): activity not found\n");
            return 2;
        } catch (SecurityException e) {
            GTLog.DBGPRINTF(12, TAG, "sendSideChannelData(): permission denied. App is not able to communicate with specified app\n");
            return 3;
        }
        // Even when nothing threw, 6 is returned when sendingMayHaveFailed reports that delivery
        // may have been blocked.
        if (sendingMayHaveFailed(version)) {
            GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): Sending of message may have failed\n");
            return 6;
        }
        GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): OUT\n");
        return 1;
    }

    private void sendToIccActivity(Intent intent, IccCommand command) {
        GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): Sending To Activity " + command + "\n");
        // Only CON_REQ waits CON_REQ_WAIT before the start; every other command starts at once.
        if (command == IccCommand.CON_REQ) {
            GTUtils.waitFor(CON_REQ_WAIT);
        }
        GTBaseContext.getInstance().getApplicationContext().startActivity(intent);
    }

    /**
     * Worked case: on a platform with background activity start limits, V2_3 gives true because
     * V2_5 compares greater, while V2_5 or later gives false; without those limits the result is
     * always false.
     */
    private boolean sendingMayHaveFailed(IccVersion version) {
        // Versions older than 2.5 rely on activity starts, which may be blocked from the background
        return (AndroidVersionUtils.androidHasBackgroundActivityStartRestrictions() && IccVersion.V2_5.compareTo(version) > 0);
    }

    /**
     * For an inter-device address, an IccAppInfo is built from the ID alone, with no check of
     * installed apps; otherwise PackageManagerUtils is asked. canSend is only logged and stays
     * false on the inter-device branch, so callers read the result from the returned info.
     */
    public IccAppInfo canSendSideChannelData(String destinationNodeID) {
        GTLog.DBGPRINTF(16, TAG, "canSendSideChannelData(" + destinationNodeID + ") IN\n");
        boolean canSend = false;
        IccAppInfo info = null;
        if (InterDeviceUtils.isInterDeviceAddress(destinationNodeID)) {
            GTLog.DBGPRINTF(16, TAG, "canSendSideChannelData GDWear Message\n");
            info = new IccAppInfo(true, destinationNodeID, destinationNodeID, null, null, destinationNodeID);
        } else {
            info = PackageManagerUtils.isAppInstalled(destinationNodeID);
            canSend = info.isAppInstalled();
        }
        GTLog.DBGPRINTF(16, TAG, "canSendSideChannelData(" + destinationNodeID + ") OUT: " + canSend + "\n");
        return info;
    }

    public String getLocalNodeID() {
        // Reads the local node address from a new adaptor without calling connect, unlike the send
        // paths.
        InterDeviceHardwareAdaptor hw = InterDeviceHardwareAdaptor.createInstance();
        InterDeviceObject localNode = hw.getLocalNode();
        return localNode.getAddress();
    }

    public int sendSideChannelData(String destinationNodeID, IccCommand command, Bundle params) {
        GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): IN " + destinationNodeID + "\n");
        // Bundle payloads are supported only for inter-device destinations; any other address
        // returns 2 without sending.
        if (InterDeviceUtils.isInterDeviceAddress(destinationNodeID)) {
            InterDeviceHardwareAdaptor hw = InterDeviceHardwareAdaptor.createInstance();
            int retCode = hw.connect();
            if (retCode != 1)
                return retCode;
            InterDeviceObject localNode = hw.getLocalNode();
            // The sender address is written into the caller's Bundle, so the Bundle is changed as
            // a side effect.
            params.putString("interd_sending_node", localNode.getAddress());
            String nodeID = InterDeviceUtils.getNodeID(destinationNodeID);
            if (nodeID != null)
                retCode = hw.sendMessageToNode(nodeID, command.toStr(), params);
            else
                retCode = hw.sendMessage(command.toStr(), params);
            hw.disconnect();
            return retCode;
        } else {
            GTLog.DBGPRINTF(16, TAG, "sendSideChannelData Bundle Not supported for non GDWear inter device communication\n");
            return 2;
        }
    }

    public int sendSideChannelData(String destinationNodeID, IccAppInfo iccApp, String messageId, IccVersion inVersion, IccCommand command, Map<String, Object> params) {
        GTLog.DBGPRINTF(16, TAG, "sendSideChannelData(): IN " + destinationNodeID + " " + destinationNodeID + "\n");
        GTLog.DBGPRINTF(14, TAG, "sendSideChannelData() sending: " + command + "\n");
        // The inter-device branch does not use iccApp to address the message, while the
        // intra-device branch calls methods on it, so that branch needs a non-null iccApp.
        if (InterDeviceUtils.isInterDeviceAddress(destinationNodeID)) {
            return sendSideChannelDataInterDevice(destinationNodeID, iccApp, messageId, inVersion, command, params);
        } else {
            return sendSideChannelDataIntraDevice(destinationNodeID, iccApp, messageId, inVersion, command, params);
        }
    }
}
