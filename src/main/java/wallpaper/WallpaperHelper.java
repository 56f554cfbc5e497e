package wallpaper;

import android.app.WallpaperManager;

import app.ServiceContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.ReportLogger;

/**
 * Sets or clears the device wallpaper on the container's context during enrollment. A null path
 * clears it; failures are only logged.
 */
public class WallpaperHelper {

    private final ReportLogger logger = ReportLogger.getInstance();

    public void setWallpaper(String localPath) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(ServiceContainer.getInstance().getContext());
        try {
            if (localPath == null) {
                wallpaperManager.clear();
                return;
            }
            try (InputStream wallpaperStream = new FileInputStream(localPath)) {
                wallpaperManager.setStream(wallpaperStream);
            }
        } catch (IOException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to change the wallpaper on the device.", e);
        }
    }

    /**
     * Clears the current wallpaper first, then sets the one at localPath if there is one.
     */
    public void resetWallpaper(String localPath) {
        setWallpaper(null);
        if (localPath != null) {
            setWallpaper(localPath);
        }
    }
}
