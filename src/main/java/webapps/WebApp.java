/*
 * Plain value holder for one web app record, with its extras nested as a WebAppExtras. equals and
 * hashCode use all five fields, so two records match only when version, id, name, icon change key
 * and extras all agree.
 */
package webapps;

/**
 * Data object representing a Web Apps item.
 */

public class WebApp {

    private int version;
    private String id;
    private String name;
    private String iconChangeKey;
    private WebAppExtras webAppExtras;

    public WebApp(final int version,
                  final String id,
                  final String name,
                  final String iconChangeKey,
                  final WebAppExtras webAppExtras) {
        this.version = version;
        this.id = id;
        this.name = name;
        this.iconChangeKey = iconChangeKey;
        this.webAppExtras = webAppExtras;
    }

    public WebAppExtras getWebAppExtras() {
        return webAppExtras;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a WebApp.
        if (o == null || WebApp.class != o.getClass()) {
            return false;
        }

        final WebApp webApp = (WebApp) o;

        if (version != webApp.version) {
            return false;
        }
        // Each String field and the extras are compared null-safely: two nulls are equal, while a
        // null and a non-null are not.
        if (id != null ? !id.equals(webApp.id) : webApp.id != null) {
            return false;
        }
        if (name != null ? !name.equals(webApp.name) : webApp.name != null) {
            return false;
        }
        if (iconChangeKey != null ? !iconChangeKey.equals(webApp.iconChangeKey) : webApp.iconChangeKey != null) {
            return false;
        }
        return webAppExtras != null ? webAppExtras.equals(webApp.webAppExtras) : webApp.webAppExtras == null;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals with the 31 multiplier, in a different order with
        // version last. Null fields contribute 0, and int overflow simply wraps.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (iconChangeKey != null ? iconChangeKey.hashCode() : 0);
        result = 31 * result + (webAppExtras != null ? webAppExtras.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getIconChangeKey() {
        return iconChangeKey;
    }

    @Override
    public String toString() {
        // Leaves out version, so two records that differ only in version print identically.
        return "WebApp{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", iconChangeKey='" + iconChangeKey + '\'' +
                ", webAppExtras=" + webAppExtras +
                '}';
    }
}
