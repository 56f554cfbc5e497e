package emaclient;

import android.os.Bundle;

/**
 * Receives the EMA service's UI events, one method per event action that EMAServiceEventReceiver
 * passes on.
 */
public interface EmaEventListener {

    void onProfilesChanged();

    void onApplicationsChanged();

    void onCompliance();

    void onGoodChanged();

    void onUnmanage();

    void onUnmanageExitRequired();

    void onInstallCerts();

    void onAppsRequireAttention(Bundle extras);
}
