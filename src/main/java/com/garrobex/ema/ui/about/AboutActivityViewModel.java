/*
 * Loads the about state from the service facade and publishes it as AsyncResult values through one
 * LiveData. Loading starts when the service connects and again when profiles change. A success, an
 * error callback or a thrown failure each posts one result, and a failed init posts null. The
 * deactivated flag lives here, so it survives activity recreation along with the ViewModel.
 */
package com.garrobex.ema.ui.about;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.AboutStateData;
import com.garrobex.emalib.util.StateKey;
import com.garrobex.emalib.util.ErrorCode;

import util.PlatformCompat;

import java.util.List;

import logging.ReportLogger;

public class AboutActivityViewModel extends BaseViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * postValue may be called from any thread and delivers on the main thread. If two posts happen
     * before delivery, the observer sees only the later one.
     */
    private final MutableLiveData<AsyncResult<AboutStateData>> aboutLiveData;
    private boolean deactivated;

    public AboutActivityViewModel(Application application) {
        super(application);
        logger.log(ReportLogger.debugLevel, AboutActivityViewModel.class,
                "ViewModel is creating");
        aboutLiveData = new MutableLiveData<>();
    }

    @Override
    protected List<String> getUnmanageActions() {
        // Adds the profiles-changed action to whatever list the base class returns.
        List<String> unmanageActions = super.getUnmanageActions();
        unmanageActions.add("ACTION.PROFILES_CHANGED");
        return unmanageActions;
    }

    void unmanageDevice() {
        // Failures are only logged. The activity marks the view model deactivated regardless, so
        // the screen stays locked even if the request failed.
        try {
            serviceFacade.userUnmanage();
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, AboutActivityViewModel.class, e.getMessage());
        }
    }

    void markDeactivated() {
        deactivated = true;
    }

    @Override
    public boolean onProfilesChanged() {
        loadAboutState();
        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadAboutState();
    }

    @Override
    protected void onInitFailed() {
        aboutLiveData.postValue(null);
    }

    private void loadAboutState() {
        logger.log(ReportLogger.debugLevel, AboutActivityViewModel.class,
                "Requesting data from service...");
        try {
            serviceFacade.fetchData(StateKey.ABOUT_STATE.getValue(),
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle data) {
                            logger.log(ReportLogger.debugLevel, getClass(),
                                    "Data is loaded, notify activity");
                            AboutStateData aboutRecord;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // API 33 and later use the typed getParcelable, while older
                                // versions use the compat helper and a cast. A missing key gives a
                                // null record inside a success result, and the activity treats
                                // that as no data.
                                aboutRecord = data.getParcelable(
                                        StateKey.ABOUT_STATE.name(),
                                        AboutStateData.class);
                            } else {
                                aboutRecord = (AboutStateData) PlatformCompat.getParcelable(
                                        data, StateKey.ABOUT_STATE.name());
                            }
                            AsyncResult<AboutStateData> result = new AsyncResult<>(aboutRecord);
                            aboutLiveData.postValue(result);
                        }
                        @Override
                        protected void onError(ErrorCode errorCode,
                                               String message,
                                               String[] messageArgArr) {
                            logger.log(ReportLogger.errorLevel, getClass(),
                                    "Data requesting fails");
                            aboutLiveData.postValue(new AsyncResult<>(errorCode, message));
                        }
                    });
        } catch (RemoteException | NullPointerException e) {
            // A remote failure or null pointer while sending the request becomes an internal-error
            // result. The observer therefore still gets a value and closes its progress dialog.
            aboutLiveData.postValue(new AsyncResult<>(
                    ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    boolean isDeactivated() {
        return deactivated;
    }

    LiveData<AsyncResult<AboutStateData>> getAboutLiveData() {
        return aboutLiveData;
    }
}
