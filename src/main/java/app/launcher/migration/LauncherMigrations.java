package app.launcher.migration;

import android.content.Context;

import com.solmetro.launcher.LauncherConfig;
import webapps.WebAppsResponse;


import java.io.File;

/**
 * Contains Launcher data migrations.
 *
 * The stored data version is compared with the current one and every migration that is still
 * missing is run.
 */
public class LauncherMigrations {

  /**
   * Runs the migrations that the stored data version still needs and stores the current version.
   */
  public static void runMigrations() {
    // Stored version 0 runs both blocks, 1 runs only the second, and 2 or higher runs neither.
    int oldVersion = com.solmetro.launcher.config.LauncherConfig.getPreviousUpgradeVersion();
    if (oldVersion < 1) {
      clearLegacyPreferences();
      removeLegacyIconFolders();
    }
    if (oldVersion < 2) {
      resetMigrationFlags();
    }
    // Written after the migrations, so a throw above leaves the old version in place.
    com.solmetro.launcher.config.LauncherConfig.savePreviousUpgradeVersion(2);
  }

  private static void removeLegacyIconFolders() {
    Context context = LauncherConfig.getInstance().getContext();
    // Remove Legacy icons folder.
    File iconsFile = new File(context.getFilesDir(), "webAppsIcons");
    if (iconsFile.exists()) {
      deleteRecursively(iconsFile);
    }
    // Remove icon folder
    File getOldIconFileDir = new File(context.getFilesDir(), "icons");
    if (getOldIconFileDir.exists()) {
      deleteRecursively(getOldIconFileDir);
    }
  }

  private static void deleteRecursively(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        deleteRecursively(child);
      }
    }
    fileOrDirectory.delete();
  }

  private static void clearLegacyPreferences() {
    com.solmetro.launcher.config.LauncherConfig.saveWebAppsChangeKey("");
    com.solmetro.launcher.config.LauncherConfig.saveWebAppsJson("");

    // The enum's ordinal is stored, so reordering Status changes what this value means.
    com.solmetro.launcher.config.LauncherConfig.saveAppStoreType(WebAppsResponse.AppStoreType.MISSING.ordinal());

    com.solmetro.launcher.config.LauncherConfig.saveWebAppsLastReqTime(0L);

    com.solmetro.launcher.config.LauncherConfig.clearCustomizationCacheIcons();
  }

  private static void resetMigrationFlags() {
    // The same call is made in clearLegacyPreferences, so from version 0 it runs twice.
    com.solmetro.launcher.config.LauncherConfig.saveWebAppsLastReqTime(0L);
    com.solmetro.launcher.config.LauncherConfig.saveWebAppsJson("");
  }
}
