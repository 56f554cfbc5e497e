/*
 * Sets or clears the device wallpaper through WallpaperManager, using protected helpers meant for
 * subclasses. Its ProxySettings methods and setWallpaper have empty bodies and do nothing. A
 * failure to set the wallpaper surfaces as ConfigException, while a failure to clear it is only
 * logged.
 */
package app.config;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import logging.ReportLogger;

public class WallpaperController implements ProxySettings {

    protected Context context;
    protected ReportLogger logger = ReportLogger.getInstance();

    public WallpaperController(final Context context) {
        this.context = context;
    }

    /**
     * @param wallpaperFile The full or absolute path to the wallpaper file.
     * @throws ConfigException If there is an error changing the wallpaper.
     */
    protected void setWallpaperFromFile(final String wallpaperFile) throws ConfigException {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.context);
        try (final InputStream wallpaperStream = new URL("file://" + wallpaperFile).openStream()) {
            wallpaperManager.setStream(wallpaperStream);
            logger.log(ReportLogger.debugLevel, getClass(),
                    "Successfully changed the wallpaper on the device. [" + wallpaperFile + "]");
        } catch (final IOException ex) {
            // Any IOException, including a malformed URL or a missing file, becomes a
            // ConfigException that keeps the message but not the original exception.
            final String errorMsg = "Failed to open the file [" + wallpaperFile + "]. " + ex.getMessage();
            throw new ConfigException(errorMsg);
        }
    }

    protected void clearWallpaper() {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.context);
        try {
            // A failed clear is logged as a warning and not rethrown, so callers cannot tell that
            // it failed.
            wallpaperManager.clear();
        } catch (final IOException ignored) {
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to clear the wallpaper on the device.", ignored);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void setHttpProxy(String host) throws ConfigException {

    }

    public void setWallpaper(String wallpaper) throws ConfigException {

    }
}
