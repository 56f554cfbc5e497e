package webapps;

import java.util.List;

import l2.WebAppsResponse;
import app.launcher.sections.LauncherSection;

/**
 * Callbacks through which WebAppsManager reports source state, loaded sections and unseen count.
 */
public interface WebAppsListener {

    void onStateChanged(WebAppsResponse.ResponseSource responseSource);

    void onAppsLoaded(List<LauncherSection> webApps);

    void onStatusChanged(int unseenCount);
}
