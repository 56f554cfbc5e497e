package com.solmetro.gd;

/**
 * Receives the application events that GDAndroid raises, such as authorization and policy updates.
 */
public interface GDAppEventListener {
    void onGDEvent(GDAppEvent event);
}
