package wallpaper.policy;

import android.content.Context;

import app.config.ConfigException;
import app.config.WallpaperController;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import logging.ReportLogger;

/**
 * Sets the enterprise wallpaper while the user is allowed to change it and disallows changing it afterwards.
 */
public class RestrictedWallpaperSetter extends WallpaperController {

	public RestrictedWallpaperSetter(final Context context) {
		super(context);
	}

	/**
	 * A refusal from the restriction policy is only logged, so setting or clearing carries on
	 * regardless.
	 */
	private void setWallpaperChangeAllowed(final boolean allowed) {
		final DeviceManagerWrapper wrapper = new DeviceManagerWrapper(context);
		final RestrictionPolicyAdapter restrictionPolicy = new RestrictionPolicyAdapter(wrapper
				.getRestrictionPolicy2());
		if (!restrictionPolicy.allowWallpaperChange(allowed)) {
			logger.log(ReportLogger.warningLevel, RestrictedWallpaperSetter.class, "Failed to allow/disallow the user to "
					+ "change the wallpaper");
		}
	}

	@Override
	public void setWallpaper(final String filePath) throws ConfigException {
		// Changes must be allowed before the reset and apply, and are disallowed only at the end.
		// If applying throws, the final disallow is skipped and changes stay allowed.
		setWallpaperChangeAllowed(true);
		super.clearWallpaper();
		super.setWallpaperFromFile(filePath);
		setWallpaperChangeAllowed(false);
		logger.log(ReportLogger.debugLevel, RestrictedWallpaperSetter.class, "Set the enterprise wallpaper");
	}

	@Override
	public void reset() {
		// Clearing leaves changes allowed, so the user may pick a wallpaper again.
		setWallpaperChangeAllowed(true);
		super.clearWallpaper();
		logger.log(ReportLogger.debugLevel, RestrictedWallpaperSetter.class, "Cleared the enterprise wallpaper");
	}
}
