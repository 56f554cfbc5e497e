package com.solmetro.gt.deviceid.control;

import android.content.Context;
import android.os.UserManager;

/**
 * Tells whether the app runs as the device's system user (user 0) rather than in a secondary user
 * or work profile.
 */
final class GTSystemUserChecker {
	static boolean isUser0(Context context) {
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		return userManager != null && userManager.isSystemUser();
	}
}
