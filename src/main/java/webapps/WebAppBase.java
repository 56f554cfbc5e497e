/*
 * Shared base for web app sections. It holds the URL that subclasses read directly and the id that
 * serves as the key and as part of equality.
 */
package webapps;

import android.graphics.drawable.Drawable;

import java.util.Locale;

import app.launcher.sections.BaseSection;

/**
 * Common properties and operations for access and native Web Apps.
 */

public abstract class WebAppBase extends BaseSection {

    String url;
    private String id;

    WebAppBase(final Drawable icon,
               final String name,
               final String url,
               final String id) {
        // The third section argument is "webapp:" plus the id, e.g. id 42 gives "webapp:42", while
        // getKey returns the bare id.
        super(icon, name, String.format(Locale.US, "%s:%s", "webapp", id), "");
        this.url = url;
        this.id = id;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison keeps Access and Native entries with the same id unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        WebAppBase that = (WebAppBase) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public String getKey() {
        return id;
    }
}
