/*
 * Requests a GD access key from the bound service and publishes each outcome as an
 * AsyncResult<Bundle> for GoodActivity. A bare SUCCESS with no data is posted when the service
 * connects, which starts the activity's flow. Each requestAccessKey call then yields either a
 * success carrying the service's Bundle or an ERROR_GOOD_ACTIVATION_FAILURE result.
 */
package com.garrobex.ema.ui.good;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class GoodViewModel extends BaseViewModel {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final MutableLiveData<AsyncResult<Bundle>> resultLiveData = new MutableLiveData<>();

    public GoodViewModel(Application application) {
        super(application);
    }

    /**
     * A new receiver is built per request. onError drops the service's errorCode and args and
     * reports only the message under ERROR_GOOD_ACTIVATION_FAILURE.
     */
    private ActionResultReceiver createResultReceiver() {
        return new ActionResultReceiver() {
            @Override
            protected void onSuccess(Bundle data) {
                logger.log(ReportLogger.infoLevel, GoodActivity.class, "Good access key is successfully obtained");
                try {
                    resultLiveData.postValue(new AsyncResult<>(data));
                } catch (Exception e) {
                    logger.log(ReportLogger.warningLevel, GoodActivity.class, "Exception occurred during Good activation.", e);
                    resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE, e.getMessage()));
                }
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorMessage, String[] args) {
                logger.log(ReportLogger.warningLevel, GoodActivity.class, "Error occurs during obtaining Good access key");
                resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE, errorMessage));
            }
        };
    }

    /**
     * Passes the flag to serviceFacade.setDebugMode; a RemoteException is only logged, so callers
     * see no failure.
     */
    public void updateContainerId(boolean isBrandGroup) {
        try {
            serviceFacade.setDebugMode(isBrandGroup);
        } catch (RemoteException e) {
            logger.log(ReportLogger.warningLevel, GoodViewModel.class, "Error occurs while updating container id", e);
        }
    }

    /**
     * A RemoteException or NullPointerException at call time becomes a failed result, so the
     * activity shows its error dialog.
     */
    public void requestAccessKey() {
        try {
            serviceFacade.unlock(createResultReceiver());
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, GoodViewModel.class,e.getMessage());
            resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE, e.getMessage()));
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Data-less SUCCESS; GoodActivity treats the null Bundle as the cue to run init().
        resultLiveData.postValue(new AsyncResult<>(AsyncResult.State.SUCCESS));
    }

    public LiveData<AsyncResult<Bundle>> getResultLiveData() {
        return resultLiveData;
    }
}
