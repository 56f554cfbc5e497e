/*
 * Passes a caller-supplied Bundle to serviceFacade.saveConfig once the service connects and
 * publishes the reply as AsyncResult<Bundle>. A reply counts as success only when activationUrl,
 * accessCode and userId are all non-empty; otherwise UNKNOWN_ERROR is posted. Service errors keep
 * their own code and message, and a RemoteException becomes ERROR_UNEXPECTED_INTERNAL.
 */
package com.garrobex.ema.ui.good;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class ThirdPartyAppAuthorizationActivityViewModel extends BaseViewModel {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final MutableLiveData<AsyncResult<Bundle>> resultLiveData = new MutableLiveData<>();
    private final Bundle bundle;

    /**
     * Private; built only by ViewModelFactory, which supplies the Bundle.
     */
    private ThirdPartyAppAuthorizationActivityViewModel(Application application,
                                                        Bundle bundle) {
        super(application);
        this.bundle = bundle;
    }

    /**
     * The reply arrives later through the receiver; only a failure of the call itself is posted
     * here.
     */
    private void requestCredentials() {
        try {
            serviceFacade.saveConfig(bundle, createResultReceiver());
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ThirdPartyAppAuthorizationActivityViewModel.class, "Failed to retrieve activation credentials for application", e);
            resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }

    }

    private ActionResultReceiver createResultReceiver() {
        return new ActionResultReceiver() {
            @Override
            protected void onSuccess(Bundle data) {
                // TextUtils.isEmpty covers both missing and empty values. For example,
                // activationUrl and accessCode present but userId absent gives UNKNOWN_ERROR
                // rather than a partial Bundle.
                if(data != null && !TextUtils.isEmpty(data.getString("activationUrl"))
                        && !TextUtils.isEmpty(data.getString("accessCode"))
                        && !TextUtils.isEmpty(data.getString("userId"))) {

                    resultLiveData.postValue(new AsyncResult<>(data));
                } else {
                    resultLiveData.postValue(new AsyncResult<>(ErrorCode.UNKNOWN_ERROR, "Missed one or more activation credentials"));
                }
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorMessage, String[] args) {
                resultLiveData.postValue(new AsyncResult<>(errorCode, errorMessage));
            }
        };
    }

    /**
     * The credentials request runs each time this callback is invoked.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        requestCredentials();
    }

    LiveData<AsyncResult<Bundle>> getResultLiveData() {
        return resultLiveData;
    }

    static class ViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;
        private final Bundle bundle;

        ViewModelFactory(Application application, Bundle bundle) {
            this.application = application;
            this.bundle = bundle;
        }

        /**
         * Ignores modelClass and always builds this view model with the stored Bundle.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new ThirdPartyAppAuthorizationActivityViewModel(application, bundle);
        }
    }
}
