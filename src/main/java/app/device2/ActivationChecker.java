/*
 * Process-wide singleton that keeps two flags, activation and debug logging, in one private
 * SharedPreferences file, and reads from the system secure settings whether device setup is still
 * pending. setContext must be called before any other method, because each one goes through the
 * shared context and would throw NullPointerException without it. Both flags read as false until
 * written, and writes use apply, which saves asynchronously.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class ActivationChecker {
	/**
	 * Lint's static-field-leak warning is suppressed because the singleton holds a Context.
	 */
	@SuppressLint("StaticFieldLeak")
	protected static volatile ActivationChecker instance;

	protected ActivationChecker() {
	}

	/**
	 * Double-checked locking: the volatile field makes an instance built inside the synchronized
	 * block visible to threads that skip the lock.
	 */
	public static ActivationChecker getInstance() {
		if (instance == null) {
			synchronized (ActivationChecker.class) {
				if (instance == null) {
					instance = new ActivationChecker();
				}
			}
		}
		return instance;
	}

	private Context context;

	public void setActivated(boolean flag) {
		context.getSharedPreferences("com.brarovia.mobilefusion.client",
				Context.MODE_PRIVATE).edit()
				.putBoolean("isActivated", flag).apply();
	}

	public void setDebugLoggingMode(boolean flag) {
		context.getSharedPreferences("com.brarovia.mobilefusion.client",
				Context.MODE_PRIVATE).edit()
				.putBoolean("debugLoggingMode", flag).apply();
	}

	public boolean isActivated() {
		return context.
				getSharedPreferences("com.brarovia.mobilefusion.client",
									 Context.MODE_PRIVATE).
				getBoolean("isActivated", false);
	}

	// Setup is pending while the device's setup wizard has not marked the user's setup complete.
	public boolean isSetupPending() {
		return Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) == 0;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isDebugLoggingMode() {
		return context.getSharedPreferences("com.brarovia.mobilefusion.client",
				Context.MODE_PRIVATE).getBoolean("debugLoggingMode", false);
	}
}
