package model;

import java.util.List;

import f3.AppInfo2;

/**
 * The server's icon customization: whether it is on, the server's version of it and the icons.
 */
public class IconCustomization {

    private final boolean enabled;
    private final String serverVersion;
    private final List<AppInfo2> images;

    public IconCustomization(boolean enabled, String serverVersion, List<AppInfo2> images) {
        this.enabled = enabled;
        this.serverVersion = serverVersion;
        this.images = images;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AppInfo2> getIcons() {
        return images;
    }
}
