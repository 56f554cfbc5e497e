/*
 * Receives each app event that GdEventDispatcher forwards to its listeners.
 */
package app.gd;

import com.solmetro.gd.GDAppEvent;

public interface GdEventListener {
    void onGDEvent(GDAppEvent event);
}
