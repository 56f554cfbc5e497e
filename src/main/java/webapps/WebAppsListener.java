/*
 * Callback interface that receives the app store type, the loaded web app sections and the unseen
 * app count.
 */
package webapps;

import java.util.List;

import app.launcher.sections.BaseSection;

public interface WebAppsListener {

    void onStateChanged(WebAppsResponse.AppStoreType responseSource);

    void onAppsLoaded(List<BaseSection> webApps);

    void onStatusChanged(int unseenCount);
}
