package start;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: the device's wallpaper, which the program clears and sets. Robolectric 4.18.1's own wallpaper
 * shadow names a class that SDK 35 does not hold (android.app.wallpaper.WallpaperDescription), so WallpaperManager
 * cannot even load with it; this one keeps the wallpaper that was set, as the device does.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    private byte[] wallpaper;

    @Implementation
    protected void clear() {
        wallpaper = null;
    }

    @Implementation
    protected int setStream(InputStream data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.transferTo(out);
        wallpaper = out.toByteArray();
        return 1;
    }
}
