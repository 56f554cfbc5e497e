/*
 * Declares the activation operations that ActivationManager implements, plus a callback whose four
 * methods report activation state changes back to whoever called activate.
 */
package app.gd;

import android.os.Bundle;

import com.solmetro.gt.MDMProvider.MDMProviderKeyCreationListener;

public interface ActivationApi {
    boolean isForegroundRequired();
    void executePendingMigration(String s, String s1);
    boolean isActivationInProgress();
    boolean canAuthorizeAutonomously();
    String getVersion();
    void initialize();
    void requestDeviceId(boolean showDeviceId);
    /**
     * Progress comes back through the callback, which ActivationManager may invoke several times
     * for one call.
     */
    void activate(Bundle activateParams, ActivationCallback callback);

    interface ActivationCallback {
        void onForegroundRequired();
        void onActivationInProgress();
        void onNotActivated();
        void onSuccess();
    }

    void requestKeyPairAndCert(MDMProviderKeyCreationListener listener);
    void initializeServices() ;
    boolean isActivated();
}
