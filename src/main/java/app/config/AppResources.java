package app.config;

import android.app.ActivityManager;
import android.content.Context;

import util.FileUtils;

/**
 * This class provides access to the application string resources.
 */
public class AppResources implements ResourceProvider {

    private final Context context;

    /**
     * Constructs an {@code AppResources} from the supplied context.
     *
     * @param context application context
     */
    public AppResources(Context context) {
        this.context = context;
    }

    @Override
    public String getString(int resId) {
        return context.getString(resId);
    }

    @Override
    public void clearAppData() {
        // The cache is deleted first. clearApplicationUserData then wipes the remaining data and
        // ends the process, so no code after it should be relied on.
        FileUtils.deleteDirectory(context.getCacheDir().getAbsolutePath());
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }
}
