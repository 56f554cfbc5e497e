/*
 * Holds splash-screen state in two forms. One is a set of plain boolean flags that the screen sets
 * and reads through accessors. The other is a LiveData of SplashScreenStateData fetched from the
 * service facade. A fetch is requested when the service connects and again from onGoodChanged,
 * onProfilesChanged and onInstallCerts. Other methods forward single calls to serviceFacade and
 * log a RemoteException instead of rethrowing it.
 */
package com.garrobex.ema.ui;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.uiservicecontract.ActivationStateData;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import state.ActivationState;

import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

public final class SplashScreenViewModel extends BaseViewModel {

    /**
     * Only kioskModeRequested and ready have explicit defaults; the other flags start false as
     * Java fields do, and this class changes them only through their setters.
     */
    private boolean kioskModeRequested = false;
    private boolean personalSideDisabled;
    private boolean kioskModeApplied;
    private boolean activated;
    private boolean activationInProgress;
    private boolean certificatesPending;
    private boolean ready = false;
    /**
     * The fetch callbacks, resetState and markActivated all write here, and each posts a new
     * AsyncResult. resetState and markActivated first modify the current SplashScreenStateData
     * object and then rewrap it.
     */
    private final MutableLiveData<AsyncResult<SplashScreenStateData>> stateData = new MutableLiveData<>();
    private final ReportLogger logger = ReportLogger.getInstance();

    public SplashScreenViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Failures are logged at warning level and swallowed, so onInstallCerts still goes on to
     * request a fetch.
     */
    private void installCertificates() {
        try {
            serviceFacade.shutdown();
        } catch (RemoteException | NullPointerException e) {
            logger.logWithThrowable(ReportLogger.warningLevel, SplashScreenViewModel.class, "Installing certificates fails", e);
        }
    }

    private void checkPendingCertificates() {
        try {
            serviceFacade.pause();
        } catch (RemoteException | NullPointerException e) {
            logger.logWithThrowable(ReportLogger.warningLevel, SplashScreenViewModel.class, "Checking for pending certificates fails", e);
        }
    }

    /**
     * getValue returns only values already dispatched, so a result still pending from postValue is
     * not seen here. With no value yet, this does nothing.
     */
    void resetState() {
        AsyncResult<SplashScreenStateData> current = stateData.getValue();
        if (current != null) {
            SplashScreenStateData data = current.getData();
            data.makeVisible();
            stateData.postValue(new AsyncResult<>(data));
        }
    }

    void markActivated() {
        AsyncResult<SplashScreenStateData> current = stateData.getValue();
        if (current != null) {
            SplashScreenStateData data = current.getData();
            data.setStatus(ActivationState.ACTIVATED);
            stateData.postValue(new AsyncResult<>(data));
        }
    }

    /**
     * Extends the base list rather than replacing it, so the base class's actions stay included.
     * The list returned by super must be mutable for addAll to succeed.
     */
    @Override
    protected List<String> getUnmanageActions() {
        List<String> actions = super.getUnmanageActions();
        actions.addAll(Arrays.asList(
                "ACTION.GOOD_CHANGED",
                "ACTION.INSTALL.CERTS",
                "ACTION.PROFILES_CHANGED")
        );
        return actions;
    }

    public boolean isReady() {
        return ready;
    }

    LiveData<AsyncResult<SplashScreenStateData>> getStateLiveData() {
        return stateData;
    }

    @Override
    public boolean onGoodChanged() {
        fetchSplashScreenState();
        return true;
    }

    /**
     * Only RemoteException is caught here, so a NullPointerException from serviceFacade reaches
     * the caller.
     */
    void disablePersonalSideClient() {
        try {
            serviceFacade.startService();
        } catch (RemoteException e) {
            logger.logWithThrowable(ReportLogger.errorLevel, SplashScreenViewModel.class, "Failed to disable personal side client instance", e);
        }
    }

    boolean isPersonalSideDisabled() {
        return personalSideDisabled;
    }

    boolean isKioskModeApplied() {
        return kioskModeApplied;
    }

    boolean isActivated() {
        return activated;
    }

    void setActivated(boolean activated) {
        this.activated = activated;
    }

    void setCertificatesPending(boolean certificatesPending) {
        this.certificatesPending = certificatesPending;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    void leaveKioskMode() {
        try {
            serviceFacade.sync();
        } catch (RemoteException e) {
            logger.logException(e);
        }
    }

    void setPersonalSideDisabled(boolean personalSideDisabled) {
        this.personalSideDisabled = personalSideDisabled;
    }

    void setKioskModeApplied(boolean kioskModeApplied) {
        this.kioskModeApplied = kioskModeApplied;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The state fetch is requested before the certificate check. Both methods handle their own
        // exceptions, so a failed fetch still lets the check run.
        fetchSplashScreenState();
        checkPendingCertificates();
    }

    @Override
    public boolean onProfilesChanged() {
        fetchSplashScreenState();
        return true;
    }

    @Override
    public boolean onInstallCerts() {
        // installCertificates runs first and only logs its failures, so the refetch is still
        // requested afterwards.
        installCertificates();
        fetchSplashScreenState();
        return true;
    }

    void applyKioskMode() {
        try {
            serviceFacade.applyKioskMode();
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, SplashScreenViewModel.class, "Failed to Apply KioskMode");
        }
    }

    boolean isCertificatesPending() {
        return certificatesPending;
    }

    boolean isActivationInProgress() {
        return activationInProgress;
    }

    boolean isKioskModeRequested() {
        return kioskModeRequested;
    }

    void setActivationInProgress(boolean activationInProgress) {
        this.activationInProgress = activationInProgress;
    }

    void setKioskModeRequested(boolean kioskModeRequested) {
        this.kioskModeRequested = kioskModeRequested;
    }

    public void markActivationInProgress() {
        Bundle bundle = new Bundle();
        // The ActivationStateData is stored in the bundle under the key "value" and saved under
        // StateKey.ACTIVATION_STATE.name(). The outcome is only logged, so callers get no sign of
        // whether the save succeeded.
        bundle.putParcelable("value", new ActivationStateData(ActivationState.ACTIVATION_IN_PROGRESS));
        try {
            serviceFacade.saveState(StateKey.ACTIVATION_STATE.name(), bundle, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Successfully marked activation in progress.");
                }

                @Override
                protected void onError(ErrorCode errorCode, String localId, String[] data) {
                    logger.log(ReportLogger.errorLevel, getClass(), "Unable to set activation state to activation in progress.");
                }
            });
        } catch (RemoteException e) {
            logger.logWithThrowable(ReportLogger.errorLevel, SplashScreenViewModel.class, "Unable to set activation state to activation in progress.", e);
        }
    }

    /**
     * Posts either the unpacked SplashScreenStateData or an error code with its local id, each
     * wrapped in an AsyncResult. The callbacks reach the field through SplashScreenViewModel.this
     * because the local variable stateData in onSuccess shadows it.
     */
    void fetchSplashScreenState() {
        try {
            serviceFacade.fetchData(StateKey.SPLASH_SCREEN.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    // API 33 and later use the typed getParcelable overload; earlier releases use
                    // PlatformCompat and a cast.
                    SplashScreenStateData stateData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? data.getParcelable(StateKey.SPLASH_SCREEN.name(), SplashScreenStateData.class)
                            : (SplashScreenStateData) PlatformCompat.getParcelable(data, StateKey.SPLASH_SCREEN.name());
                    SplashScreenViewModel.this.stateData.postValue(new AsyncResult<>(stateData));
                }

                @Override
                protected void onError(ErrorCode errorCode, String localId, String[] data) {
                    SplashScreenViewModel.this.stateData.postValue(new AsyncResult<>(errorCode, localId));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            // If the fetchData call itself throws, the failure becomes ERROR_UNEXPECTED_INTERNAL
            // carrying the exception message.
            stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }
}
