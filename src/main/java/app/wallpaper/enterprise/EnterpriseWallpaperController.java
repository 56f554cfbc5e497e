package app.wallpaper.enterprise;

import android.annotation.SuppressLint;
import android.content.Context;

import app.config.ConfigException;
import app.config.WallpaperController;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.LockscreenOverlayWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import logging.ReportLogger;

/**
 * Enterprise capable wallpaper controller implementation.
 */
public class EnterpriseWallpaperController extends WallpaperController {

  DeviceManagerWrapper restrictionSettings;

  LockscreenOverlayWrapper wallpaperClient;

  public EnterpriseWallpaperController(Context context) {
    super(context);
    restrictionSettings = new DeviceManagerWrapper(context);
    wallpaperClient = new LockscreenOverlayWrapper(restrictionSettings.getLockscreenOverlay());
  }

  @SuppressLint("WrongConstant")
  private void allowWallpaperChange(boolean isAllowed) {
    // A new adapter is built on every call from the current restriction policy.
    RestrictionPolicyAdapter restrictionPolicyAdapter =
        new RestrictionPolicyAdapter(restrictionSettings.getRestrictionPolicy2());
    // A refused change is only logged; callers are not told of it.
    if (!restrictionPolicyAdapter.allowWallpaperChange(isAllowed /* allow */)) {
      logger.log(ReportLogger.warningLevel, EnterpriseWallpaperController.class,
          "Failed to allow/disallow the user to change the wallpaper");
    }
  }

  @Override
  public void setWallpaper(String localPath) throws ConfigException {
    clearWallpaper();

    // Allow wallpaper changes while the wallpaper is written.
    allowWallpaperChange(true);

    // Set the wallpaper first as the non-enterprise version of the API.
    setWallpaperFromFile(localPath);

    // Disable wallpaper changes again.
    allowWallpaperChange(false);

    // Then set it as the enterprise wallpaper through KNOX.
    int result = wallpaperClient.setWallpaper(localPath);
    // Zero is the only success result; any other value is thrown with the result and path in the
    // message.
    if (result != 0) {
      throw new ConfigException(
          "Failed to set the enterprise wallpaper [" + localPath + "]. Result: " + result);
    }
    logger.log(ReportLogger.debugLevel, EnterpriseWallpaperController.class,
        "Set the enterprise wallpaper");
  }

  @Override
  public void reset() {
    // Allow the user to change the wallpaper while clearing the enterprise wallpaper.
    allowWallpaperChange(true);

    // The result is ignored here, unlike in setWallpaper.
    wallpaperClient.resetWallpaper();

    // Also remove the non-enterprise wallpaper.
    clearWallpaper();
    // Wallpaper changes stay allowed after a reset; only setWallpaper disallows them again.
    logger.log(ReportLogger.debugLevel, EnterpriseWallpaperController.class,
        "Cleared the enterprise wallpaper");
  }
}
