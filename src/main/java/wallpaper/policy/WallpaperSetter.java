/*
 * Replaces the enterprise wallpaper by clearing the current one and then setting one from a file;
 * reset only clears it, and neither step restricts whether the user may change the wallpaper.
 */
package wallpaper.policy;

import android.content.Context;

import app.config.ConfigException;
import app.config.WallpaperController;
import logging.ReportLogger;

/**
 * Sets and clears the enterprise wallpaper without restricting whether the user may change it.
 */
public class WallpaperSetter extends WallpaperController {

	public WallpaperSetter(final Context context) {
		super(context);
	}

	@Override
	public void setWallpaper(final String filePath) throws ConfigException {
		// Clearing runs first, so a failing file leaves no wallpaper set.
		super.clearWallpaper();
		super.setWallpaperFromFile(filePath);
		logger.log(ReportLogger.debugLevel, WallpaperSetter.class, "Set the enterprise wallpaper");
	}

	@Override
	public void reset() {
		super.clearWallpaper();
		logger.log(ReportLogger.debugLevel, WallpaperSetter.class, "Cleared the enterprise wallpaper");
	}
}
