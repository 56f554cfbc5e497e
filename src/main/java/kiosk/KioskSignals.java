/*
 * Callbacks that wake a thread waiting for kiosk mode to turn on or off.
 */
package kiosk;

public interface KioskSignals {

    void signalEnabled();
    void signalDisabled();
}
