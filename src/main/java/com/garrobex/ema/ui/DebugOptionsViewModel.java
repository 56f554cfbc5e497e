/*
 * View model for the debug screen that adds NOC server saving and a configuration refresh to the
 * BaseViewModel connection. It keeps the selected server name and custom URL in plain fields
 * across configuration changes. Each service call reports through its own LiveData, posting from
 * callback threads. Both calls catch a RemoteException, or a NullPointerException from a facade
 * that is not yet connected, and turn it into a failed result instead of throwing.
 */
package com.garrobex.ema.ui;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.uiservicecontract.NocServerStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import logging.ReportLogger;

public final class DebugOptionsViewModel extends BaseViewModel {
    /**
     * Written only by onInitFailed, with null; no getter for it is defined here.
     */
    private final MutableLiveData<AsyncResult<Integer>> serverError = new MutableLiveData<>();
    private final MutableLiveData<AsyncResult<Boolean>> refreshResult = new MutableLiveData<>();
    /**
     * Carries the saved NocServerStateData; the activity marks a delivered result as in progress
     * so it is toasted only once.
     */
    private final MutableLiveData<AsyncResult<NocServerStateData>> serverUpdateResult = new MutableLiveData<>();
    private final ReportLogger logger = ReportLogger.getInstance();

    private String selectedServer;
    private String customServerUrl;

    public DebugOptionsViewModel(@NonNull Application application) {
        super(application);
    }

    String getCustomServerUrl() {
        return customServerUrl;
    }

    LiveData<AsyncResult<NocServerStateData>> getServerUpdateLiveData() {
        return serverUpdateResult;
    }

    String getSelectedServer() {
        return selectedServer;
    }

    void setCustomServerUrl(String customServerUrl) {
        this.customServerUrl = customServerUrl;
    }

    void setSelectedServer(String selectedServer) {
        this.selectedServer = selectedServer;
    }

    /**
     * The data is wrapped under the key value and stored under the state key's enum name. On
     * success the same object passed in is posted, so the toast shows the URL that was requested.
     */
    void updateNocServer(final NocServerStateData serverState) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("value", serverState);

        try {
            serviceFacade.saveState(StateKey.DEV_NOC_SERVER_URL_STATE.name(), bundle,
                    new ActionResultReceiver() {

                        @Override
                        protected void onSuccess(@Nullable Bundle result) {
                            serverUpdateResult.postValue(new AsyncResult<>(serverState));
                        }

                        @Override
                        protected void onError(final ErrorCode errorCode, final String errorDetails, final String[] errorMsg) {
                            // Errors go to serverUpdateResult so the screen learns of the failure.
                            serverUpdateResult.postValue(new AsyncResult<>(errorCode, errorDetails));
                        }
                    });
        } catch (RemoteException | NullPointerException e) {
            serverUpdateResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    /**
     * Calls the facade's setEnabled with true. Success posts true, and a service error posts false
     * and logs the details, so the activity's progress dialog closes either way.
     */
    void refreshService() {

        try {

            serviceFacade.setEnabled(true, new ActionResultReceiver() {

                @Override
                protected void onSuccess(@Nullable final Bundle result) {
                    refreshResult.postValue(new AsyncResult<>(true));
                }

                @Override
                protected void onError(final ErrorCode errorCode, final String errorDetails, final String[] errorMsg) {
                    refreshResult.postValue(new AsyncResult<>(false));
                    logger.log(ReportLogger.errorLevel, getClass(), "refreshService failed " + errorDetails);
                }
            });

        } catch (RemoteException | NullPointerException e) {
            // A synchronous failure is logged and posts a failed refresh result.
            refreshResult.postValue(new AsyncResult<>(false));
            logger.log(ReportLogger.warningLevel, DebugOptionsViewModel.class, e.getMessage());
        }
    }

    LiveData<AsyncResult<Boolean>> getRefreshResultLiveData() {
        return refreshResult;
    }

    @Override
    protected void onInitFailed() {
        // Runs from the BaseViewModel constructor when connecting throws a RuntimeException.
        serverError.postValue(null);
    }
}
