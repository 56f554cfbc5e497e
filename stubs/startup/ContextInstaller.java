package startup;

import android.content.Context;

/**
 * Stand-in for the secondary-dex installer (multidex style) that the application runs from
 * attachBaseContext. The app's minimum SDK is 24, where ART loads every dex file of the APK
 * itself, so there is nothing to install into the base context.
 */
public final class ContextInstaller {

    public static void install(Context base) {
    }
}
