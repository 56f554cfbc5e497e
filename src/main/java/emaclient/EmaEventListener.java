package emaclient;

import android.os.Bundle;

/**
 * Receives the EMA service's UI events, one method per event action that EMAServiceEventReceiver
 * passes on. The boolean answers whether the listener handled the event; the receiver does not read it.
 */
public interface EmaEventListener {

    boolean onProfilesChanged();

    boolean onApplicationsChanged();

    boolean onCompliance();

    boolean onGoodChanged();

    boolean onUnmanage();

    boolean onUnmanageExitRequired();

    boolean onInstallCerts();

    void onAppsRequireAttention(Bundle extras);
}
