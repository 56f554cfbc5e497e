/*
 * Loads kiosk launcher state from a bound service and publishes it as an AsyncResult in LiveData
 * for the launcher screen. The value starts as IN_PROGRESS. A fetch runs once the service connects
 * and again on each profile or application change callback. Each fetch posts either the parsed
 * state data or an error code with a message. A failed call to the service is posted as an
 * unexpected internal error, so the screen still gets an error state.
 */
package com.garrobex.ema.ui.kiosk;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.ui.applications.ApplicationDetailsPage;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.Collections;
import java.util.List;

import util.PlatformCompat;
import logging.ReportLogger;

public class KioskLauncherViewModel extends BaseViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final MutableLiveData<AsyncResult<KioskLauncherStateData>> stateLiveData;

    public KioskLauncherViewModel(@NonNull Application application) {
        super(application);
        stateLiveData = new MutableLiveData<>();
        // postValue delivers the initial state later on the main thread, so an observer registered
        // after construction still receives it.
        stateLiveData.postValue(new AsyncResult<>(AsyncResult.State.IN_PROGRESS));
    }

    private void fetchKioskState() {
        try {
            // The name of KIOSK_STATE serves both as the fetch request key and as the bundle key
            // read back on success.
            serviceFacade.fetchData(StateKey.KIOSK_STATE.name(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    // Android 13 and later use the typed getParcelable. Older versions read the
                    // value through PlatformCompat.getParcelable under the same key.
                    final KioskLauncherStateData data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? resultData.getParcelable(StateKey.KIOSK_STATE.name(), KioskLauncherStateData.class)
                            : (KioskLauncherStateData) PlatformCompat.getParcelable(resultData, StateKey.KIOSK_STATE.name());
                    // The result callback may run off the main thread, which postValue allows.
                    stateLiveData.postValue(new AsyncResult<>(data));
                }

                @Override
                protected void onError(ErrorCode errorCode, String primaryMessage, String[] details) {
                    logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class,
                            errorCode.getErrorMessage(KioskLauncherViewModel.this.getApplication().getResources()));
                    stateLiveData.postValue(new AsyncResult<>(errorCode, primaryMessage));
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }

    }

    @NonNull
    @Override
    protected List<String> getUnmanageActions() {
        // The two change actions are appended to the base class's list, so that list must accept
        // additions.
        List<String> actions = super.getUnmanageActions();
        actions.addAll(Collections.singletonList("ACTION.PROFILES_CHANGED"));
        actions.addAll(Collections.singletonList("ACTION.APPLICATIONS_CHANGED"));
        return actions;
    }

    @Override
    public boolean onApplicationsChanged() {
        // Each change triggers a fresh fetch, which posts a new IN-result for the screen.
        fetchKioskState();
        return true;
    }

    @Override
    public boolean onProfilesChanged() {
        fetchKioskState();
        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The first fetch waits for the connection, because fetchData goes through the service
        // facade.
        fetchKioskState();
    }

    public LiveData<AsyncResult<KioskLauncherStateData>> getStateLiveData() {
        return stateLiveData;
    }
}
