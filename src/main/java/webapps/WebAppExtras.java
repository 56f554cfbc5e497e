/*
 * Value holder for a web app's URL, two int flag fields and the app to launch. Only the URL can
 * change after construction.
 */
package webapps;

/**
 * Data object of the extras attached to a web app.
 */

public class WebAppExtras {

    private String url;
    private int flags;
    private String appToLaunch;
    private int extraFlags;

    public WebAppExtras(final String url,
                        final int flags,
                        final String appToLaunch,
                        final int extraFlags) {
        this.url = url;
        this.flags = flags;
        this.appToLaunch = appToLaunch;
        this.extraFlags = extraFlags;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || WebAppExtras.class != o.getClass()) {
            return false;
        }

        final WebAppExtras that = (WebAppExtras) o;
        // The two ints are checked before the strings. All four fields must match, and a null
        // string is equal only to null.
        if (flags != that.flags) {
            return false;
        }
        if (extraFlags != that.extraFlags) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        return appToLaunch != null ? appToLaunch.equals(that.appToLaunch) : that.appToLaunch == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the 31 multiplier; a null string adds 0.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + flags;
        result = 31 * result + (appToLaunch != null ? appToLaunch.hashCode() : 0);
        result = 31 * result + extraFlags;
        return result;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Changing the URL changes equals and hashCode, so an instance kept in a hash set or used as a
     * map key must not be updated in place.
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    public String getAppToLaunch() {
        return appToLaunch;
    }

    @Override
    public String toString() {
        // Prints only url and appToLaunch; the flag fields are not shown.
        return "WebAppExtras{" +
                "url='" + url + '\'' +
                ", appToLaunch='" + appToLaunch + '\'' +
                '}';
    }
}
