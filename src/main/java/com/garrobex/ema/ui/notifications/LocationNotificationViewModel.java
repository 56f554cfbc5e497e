/*
 * Exposes two LiveData streams that are filled by calls through serviceFacade, inherited from
 * BaseViewModel. acceptLocation posts IN_PROGRESS, hands the user's choice to the service, and its
 * ActionResultReceiver posts either true or an error code. getActivationResult fetches the
 * ACTIVATION_STATE data on each call and posts the returned Bundle, or an error, into
 * activationResult. All updates use postValue, so results from any thread reach observers on the
 * main thread. Posts made before the main thread runs can be merged, leaving only the last value
 * to be delivered.
 */
package com.garrobex.ema.ui.notifications;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import logging.ReportLogger;

/**
 * This class handles asynchronous data required for location profile notifications
 */
public final class LocationNotificationViewModel extends BaseViewModel {

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Carries IN_PROGRESS, then true or an error, for the activity's onChanged.
     */
    private final MutableLiveData<AsyncResult<Boolean>> acceptanceResult = new MutableLiveData<>();

    private final MutableLiveData<AsyncResult<Bundle>> activationResult = new MutableLiveData<>();

    public LocationNotificationViewModel(Application application) {
        super(application);
    }

    public LiveData<AsyncResult<Boolean>> getAcceptanceResult() {
        return acceptanceResult;
    }

    /**
     * IN_PROGRESS is passed to hodooor before the service call. The receiver later passes either
     * true or an error result. A RemoteException or NullPointerException from the call is
     * logged and passed on as an error result.
     */
    void acceptLocation(boolean accepted) {
        try {
            // Because posts can merge, a very fast success may replace IN_PROGRESS before any
            // observer sees it, so the loading dialog might never appear.
            acceptanceResult.postValue(new AsyncResult<>(AsyncResult.State.IN_PROGRESS));
            serviceFacade.acceptLocation(accepted, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    acceptanceResult.postValue(new AsyncResult<>(true));
                    logger.log(ReportLogger.debugLevel, getClass(),
                            "Accept location job is done");

                }

                @Override
                protected void onError(ErrorCode errorCode,
                        @Nullable String providerErrorMessage, String[] providerErrorDetails) {
                    final String errorMessage = "Error occurs during accepting location profile";
                    acceptanceResult.postValue(
                            new AsyncResult<>(errorCode, errorMessage));
                    logger.log(ReportLogger.warningLevel, getClass(), errorMessage);
                }
            });
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, LocationNotificationViewModel.class,
                    e.getMessage());
            acceptanceResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL,
                    "Error occurs during accepting location profile"));
        }
    }

    public LiveData<AsyncResult<Bundle>> getActivationResult() {
        // The same LiveData instance is returned on every call, and LiveData delivers its last
        // value to a new observer. A later observer may therefore first receive the previous
        // activation result before the new fetch finishes.
        requestActivationState();
        return activationResult;
    }

    private void requestActivationState() {
        try {
            serviceFacade.fetchData(StateKey.ACTIVATION_STATE.toString(),
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(@Nullable Bundle data) {
                            activationResult.postValue(new AsyncResult<>(data));
                        }

                        @Override
                        protected void onError(@NonNull ErrorCode errorCode,
                                @Nullable String providerErrorMessage,
                                @Nullable String[] providerErrorDetails) {
                            // providerErrorMessage may be null, so the error result can carry no
                            // message.
                            activationResult.postValue(
                                    new AsyncResult<>(errorCode, providerErrorMessage));
                        }
                    });

        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, LocationNotificationViewModel.class,
                    "Service interface fails to bind");
            // If binding fails, the error is still posted, so an observer hears back even though
            // no service call was made.
            activationResult.postValue(
                    new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }
}
