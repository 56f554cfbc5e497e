/*
 * Base for item providers that push changes: subclasses supply getItems and call notifyListeners
 * with new data, which reaches each registered Listener in registration order, while the
 * LinkedHashSet ignores a listener added twice.
 */
package com.solmetro.launcher.controller;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ItemSource<T> {


    public interface Listener<T> {
        void onChanged(Collection<T> data);
    }

    Set<Listener<T>> listeners;

    public ItemSource() {
        listeners = new LinkedHashSet<>();
    }

    public abstract Collection<T> getItems();

    protected void notifyListeners(Collection<T> data) {
        for (Listener<T> c : listeners) {
            c.onChanged(data);
        }
    }
    public void addListener(Listener<T> cb) {
        listeners.add(cb);
    }

    public void removeListener(Listener<T> cb) {
        listeners.remove(cb);
    }
}
