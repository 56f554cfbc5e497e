/*
 * Fans app events from GDAndroid out to a list of listeners held by a lazily created singleton.
 * register installs dispatchEvent as the library's app event listener only once. After that, each
 * event goes in list order to every listener present when dispatch starts.
 */
package app.gd;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;

import java.util.ArrayList;
import java.util.List;

public class GdEventDispatcher {
    private final List<GdEventListener> listeners = new ArrayList<>();

    private static GdEventDispatcher instance;
    private static boolean registered;

    private synchronized void dispatchEvent(GDAppEvent event) {
        // Iterating over a copy lets a listener add or remove listeners from inside onGDEvent
        // without disturbing this loop.
        List<GdEventListener> listenersCopy = new ArrayList<>(listeners);
        for (GdEventListener l: listenersCopy) {
            l.onGDEvent(event);
        }
    }

    public static GdEventDispatcher getInstance() {
        if (instance == null) {
            instance = new GdEventDispatcher();
            registered = false;
        }

        return instance;
    }

    public synchronized void removeListener(GdEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public synchronized void addListener(GdEventListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void register() {
        if (!registered) {
            GDAndroid.getInstance().setGDAppEventListener(this::dispatchEvent);
            registered = true;
        }
    }
}
