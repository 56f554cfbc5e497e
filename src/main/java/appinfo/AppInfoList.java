/*
 * Wraps an enabled flag and a list of AppInfo2 entries; the constructor copies the given entries
 * into its own list, which getInfos returns as is, so callers can change it.
 */
package appinfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoList {

    private boolean enabled = false;
    private final List<AppInfo2> infos = new ArrayList<>();

    public AppInfoList(boolean enabled, String name, List<AppInfo2> infos) {
        this.enabled = enabled;
        this.infos.addAll(infos);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AppInfo2> getInfos() {
        return infos;
    }

}
