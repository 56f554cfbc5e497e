/*
 * Result of a web apps query. The constructor turns the raw store type string into an
 * AppStoreType, and the change key, list and unseen count are stored as given.
 */
package webapps;

import java.util.List;
import java.util.Locale;

/**
 * Response holding the web apps list, the app store type, the change key and the unseen apps count.
 */

public class WebAppsResponse {

    public enum AppStoreType {
        MISSING, INVALID, UEM, GPLAY, ACCESS, NONE;

        public static AppStoreType fromOrdinal(final int ordinal) {
            // Reverses ordinal(): the values are declared MISSING=0 through NONE=5, so reordering
            // the constants changes the mapping. A value outside 0..5 throws
            // ArrayIndexOutOfBoundsException.
            return AppStoreType.values()[ordinal];
        }

        public static AppStoreType fromName(final String name) {
            try {
                // Uppercases with Locale.US so matching ignores the device locale, e.g. "gplay"
                // becomes GPLAY. A null name throws NullPointerException and maps to MISSING; an
                // unknown name such as "foo" maps to INVALID.
                return AppStoreType.valueOf(name.toUpperCase(Locale.US));
            } catch (final NullPointerException e) {
                return MISSING;
            } catch (final IllegalArgumentException e) {
                return INVALID;
            }
        }
    }

    private AppStoreType appStoreType;
    private String changeKey;
    private List<WebApp> webApps;
    private int unseenAppsCount;

    public WebAppsResponse(final String appStoreType,
                           final String changeKey,
                           final List<WebApp> webApps,
                           final int unseenAppsCount) {
        this.appStoreType = AppStoreType.fromName(appStoreType);
        this.changeKey = changeKey;
        this.webApps = webApps;
        this.unseenAppsCount = unseenAppsCount;
    }

    public List<WebApp> getWebApps() {
        return webApps;
    }

    public int getUnseenAppsCount() {
        return unseenAppsCount;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public AppStoreType getAppStoreType() {
        return appStoreType;
    }

    @Override
    public String toString() {
        return "GetWebAppsResponse{" +
                "mAppStoreType=" + appStoreType +
                ", changeKey='" + changeKey + '\'' +
                ", mWebApps=" + webApps +
                ", mUnseenAppsCount=" + unseenAppsCount +
                '}';
    }
}
