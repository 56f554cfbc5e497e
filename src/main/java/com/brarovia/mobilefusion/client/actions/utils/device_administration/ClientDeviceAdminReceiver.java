package com.brarovia.mobilefusion.client.actions.utils.device_administration;

import android.app.admin.DeviceAdminReceiver;

/**
 * The client's device administrator component: the ComponentName the client names when it calls the device
 * policy manager as admin, profile owner or device owner.
 */
public class ClientDeviceAdminReceiver extends DeviceAdminReceiver {
}
