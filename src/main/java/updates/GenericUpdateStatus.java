package updates;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.content.ComponentName;
import android.content.Context;

import deviceinfo.BaseDeviceInfo;
import app.device.DeviceInfo;
import app.config.PermissionRequester;

public class GenericUpdateStatus extends BaseDeviceInfo {
	public GenericUpdateStatus(Context context, PermissionRequester permissionRequester, boolean doDeviceOwnerInit) {
		super(context, permissionRequester, doDeviceOwnerInit);
	}

	@Override
	public DeviceInfo.UpdateInfo getUpdateInfo() {
		DeviceInfo.UpdateInfo updateInfo = new DeviceInfo.UpdateInfo();

		DevicePolicyManager dpm = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
		// The platform throws SecurityException unless this component is the calling app's device
		// or profile owner.
		SystemUpdateInfo info = dpm.getPendingSystemUpdate(new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
		updateInfo.pending = info != null;

		long timestamp = 0;
		int state = 0;
		// With no pending update, pending is false and timestamp and patchState stay 0.
		if (info != null) {
			timestamp = info.getReceivedTime();
			state = info.getSecurityPatchState();
		}

		updateInfo.patchState = state;
		updateInfo.timestamp = timestamp;

		return updateInfo;
	}
}
