package apiclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solmetro.launcher.LauncherConfig;

import app.jsonstore.AuthTokenProvider;

/**
 * What a request to one server says about this client: its user agent, its version and the GD auth
 * token issued for that server.
 */
public class SessionInfo {
    private final String serverUrl;

    public SessionInfo(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public String getVersion() {
        Context context = LauncherConfig.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAuthToken() {
        return AuthTokenProvider.getToken(Uri.parse(serverUrl).getHost());
    }
}
