/*
 * Reports whether a system update is pending by asking the device policy service, with a fixed
 * device admin receiver as the admin component. It fills a DeviceInfo.SystemUpdateInfo with the
 * pending flag and, when an update exists, its received time and security patch state. The
 * constructor passes only the context to the superclass.
 */
package updates;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import deviceinfo.DeviceInfoImpl;
import app.device.DeviceInfo;
import app.config.PermissionRequester;

public class GenericUpdateStatus extends DeviceInfoImpl {
	public GenericUpdateStatus(Context context, PermissionRequester permissionRequester, boolean doDeviceOwnerInit) {
		super(context);
	}

	@Override
	public DeviceInfo.SystemUpdateInfo getPendingSystemUpdate() {
		DeviceInfo.SystemUpdateInfo updateInfo = new DeviceInfo.SystemUpdateInfo();

		DevicePolicyManager dpm = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
		// The ComponentName pairs this context's package with the fixed receiver class name.
		android.app.admin.SystemUpdateInfo info = dpm.getPendingSystemUpdate(new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
		updateInfo.pending = info != null;

		long timestamp = 0;
		int state = 0;
		// With no pending update, pending is false and receivedTime and securityState stay 0.
		if (info != null) {
			timestamp = info.getReceivedTime();
			state = info.getSecurityPatchState();
		}

		updateInfo.securityState = state;
		updateInfo.receivedTime = timestamp;

		return updateInfo;
	}
}
