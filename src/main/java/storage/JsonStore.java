package storage;

import com.solmetro.launcher.LauncherConfig;

import java.io.File;

import configstore.ConfigStore;
import configstore.PersistentConfigStore;

/**
 * Opens a launcher settings file, kept in the application's files directory under the given name.
 */
public class JsonStore {

    public static ConfigStore create(String fileName) {
        File dir = LauncherConfig.getInstance().getContext().getFilesDir();
        return PersistentConfigStore.create(new File(dir, fileName).getPath());
    }
}
