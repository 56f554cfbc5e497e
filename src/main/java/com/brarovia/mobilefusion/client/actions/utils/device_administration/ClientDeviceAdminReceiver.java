package com.brarovia.mobilefusion.client.actions.utils.device_administration;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.emalib.util.ShareResult;

import dispatch.JobDispatcher;

/**
 * The client's device administrator component: the ComponentName the client names when it calls the device
 * policy manager as admin, profile owner or device owner. The device policy callbacks go to the job dispatcher:
 * a password change, a failed unlock, new security logs, the answer to a bug report request, and the admin being
 * disabled, which unmanages the device.
 */
public class ClientDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        JobDispatcher.getInstance().onPasswordChanged(context);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        context.sendBroadcast(new Intent("com.brarovia.mobilefusion.client.DEVICE_PASSWORD_FAILED").setPackage(context.getPackageName()));
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        JobDispatcher.getInstance().unmanageDevice(context, false, UnmanageReason.DEVICE_ADMIN_DISABLED);
    }

    @Override
    public void onSecurityLogsAvailable(Context context, Intent intent) {
        JobDispatcher.getInstance().retrieveSecurityLogs(context, false);
    }

    @Override
    public void onBugreportShared(Context context, Intent intent, String bugreportHash) {
        JobDispatcher.getInstance().bugReportResponse(ShareResult.SHARED, intent);
    }

    @Override
    public void onBugreportSharingDeclined(Context context, Intent intent) {
        JobDispatcher.getInstance().bugReportResponse(ShareResult.SHARING_DECLINED, intent);
    }

    @Override
    public void onBugreportFailed(Context context, Intent intent, int failureCode) {
        JobDispatcher.getInstance().bugReportResponse(ShareResult.FAILED, intent);
    }
}
