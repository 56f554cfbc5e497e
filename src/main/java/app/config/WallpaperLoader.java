/*
 * Loads a wallpaper named by a string, failing with UnknownErrorException.
 */
package app.config;

public interface WallpaperLoader {
    void loadWallpaper(String wallpaper) throws UnknownErrorException;
}
