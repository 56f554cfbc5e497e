/*
 * Fallback strategy that reads Android's ANDROID_ID secure setting on a background thread and
 * passes the result to doDeviceIDCallback on the main thread.
 */
package com.solmetro.gt.deviceid.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDControlImpl_Android_Legacy extends DeviceIDControlImpl_Android_Base {
	protected void doObtainDeviceID() {
		LegacyDeviceIdTask ldt = new LegacyDeviceIdTask(this);
		ldt.execute();
	}

	static final class LegacyDeviceIdTask extends AsyncTask<Void, Void, String> {
		private DeviceIDControlImpl_Android_Legacy owner;

		public LegacyDeviceIdTask(DeviceIDControlImpl_Android_Legacy owner) {
			this.owner = owner;
		}

		protected String doInBackground(Void... params) {
			String deviceID = null;
			try {
				Context context = GTBaseContext.getInstance().getApplicationContext();
				// User 0 deliberately gets an empty string, and any exception gives null, so the
				// callback may receive "", an ANDROID_ID, or null.
				if (GTSystemUserChecker.isUser0(context)) {
					GTLog.DBGPRINTF(12, "initDeviceId User0 deviceID used API level = " + Build.VERSION.SDK_INT + "\n");
					deviceID = "";
				}
				else {
					GTLog.DBGPRINTF(14, "initDeviceId Non User0 deviceID used\n");
					deviceID = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				}
			}
			catch (Exception e) {
				GTLog.DBGPRINTF(12, "DeviceIDControl Error generating ID =" + e.getMessage() + Log.getStackTraceString(e) + "\n");
				deviceID = null;
			}
			return deviceID;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result is passed on unchecked, so null and empty values reach the callback as
			// they are.
			owner.doDeviceIDCallback(result);
		}
	}
}
