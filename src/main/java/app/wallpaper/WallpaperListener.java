package app.wallpaper;

/**
 * Listener interface for wallpaper events.
 */
public interface WallpaperListener {
  /**
   * Called with the result of an operation on the wallpaper.
   *
   * @param success    whether the operation succeeded.
   * @param statusCode the status code of the operation.
   */
  void onWallpaperResult(boolean success, int statusCode);

  /**
   * Called when the wallpaper is set.
   *
   * @param localPath the local path of the image.
   */
  void onWallpaperSet(String localPath);
}
