/*
 * Sends a CSR request through the service facade once the service connects, and reports the
 * outcome on one LiveData. The receiver posts the response string on success or the error code and
 * message on failure, which the activity turns into its result. disablePersonalClient is a
 * separate call, and its failure is only logged.
 */
package com.garrobex.ema.ui.enrollment;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class PersonalCSRViewModel extends BaseViewModel {

    /**
     * Private Member Fields
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Holds either the CSR response string or an error code with its message; nothing is posted
     * until the service answers.
     */
    private final MutableLiveData<AsyncResult<String>> resultData = new MutableLiveData<>();
    private final String requestKey;

    /**
     * Private Methods
     */
    private PersonalCSRViewModel(Application application, String requestKey) {
        super(application);
        this.requestKey = requestKey;
    }

    private void sendCsr() {
        try {
            // Runs from onServiceConnected, so the request goes out only after the facade is
            // bound; a RemoteException becomes an ERROR_UNEXPECTED_INTERNAL result.
            serviceFacade.sendCsrForPo(requestKey, createCsrReceiver());
        } catch (RemoteException e) {
            logger.logWithException(ReportLogger.errorLevel, PersonalCSRViewModel.class, "Failed to send CSR for PO", e);
            resultData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    private ActionResultReceiver createCsrReceiver() {
        return new ActionResultReceiver() {
            @Override
            protected void onSuccess(Bundle result) {
                // A null bundle posts nothing, so the observing activity keeps waiting; a bundle
                // without the key posts a success whose data is null.
                if (result != null) {
                    String csrResponse = result.getString("csr.response.key");
                    resultData.postValue(new AsyncResult<>(csrResponse));
                }
            }

            @Override
            protected void onError(ErrorCode code, String message, String[] messageArgs) {
                resultData.postValue(new AsyncResult<>(code, message));
            }
        };
    }

    /**
     * Protected Methods
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sendCsr();
    }

    /**
     * Package Local Methods
     */
    LiveData<AsyncResult<String>> getResultData() {
        return resultData;
    }

    /**
     * Failure is only logged, so the caller carries on and finishes either way.
     */
    void disablePersonalClient() {
        try {
            serviceFacade.startService();
        } catch (RemoteException e) {
            logger.logWithException(ReportLogger.errorLevel, PersonalCSRViewModel.class, "Failed to disable personal side client instance", e);
        }
    }

    /**
     * Nested Classes
     */
    public static class ViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final String requestKey;

        ViewModelFactory(Application application, String requestKey) {
            this.application = application;
            this.requestKey = requestKey;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and returns this model type through an unchecked cast.
            return (T) new PersonalCSRViewModel(application, requestKey);
        }
    }
}
