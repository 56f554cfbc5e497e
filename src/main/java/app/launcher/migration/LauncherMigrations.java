package app.launcher.migration;

import android.content.Context;

import app.launcher.core.LauncherEnvironment;
import l2.WebAppsResponse;

import com.solmetro.launcher.c0.hodor_2;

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
    int oldVersion = hodor_2.Talleren();
    if (oldVersion < 1) {
      clearLegacyPreferences();
      removeLegacyIconFolders();
    }
    if (oldVersion < 2) {
      resetMigrationFlags();
    }
    // Written after the migrations, so a throw above leaves the old version in place.
    hodor_2.Hodooor(2);
  }

  private static void removeLegacyIconFolders() {
    Context context = LauncherEnvironment.getInstance().getContext();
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
    hodor_2.hodoor("");
    hodor_2.HodoooR("");

    // The enum's ordinal is stored, so reordering Status changes what this value means.
    hodor_2.hoDor(WebAppsResponse.Status.MISSING.ordinal());

    hodor_2.HodoR(0L);

    hodor_2.hodoR();
  }

  private static void resetMigrationFlags() {
    // The same call is made in clearLegacyPreferences, so from version 0 it runs twice.
    hodor_2.HodoR(0L);
    hodor_2.HodoooR("");
  }
}
