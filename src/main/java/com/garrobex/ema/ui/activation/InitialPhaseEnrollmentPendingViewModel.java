/*
 * Bridges the service facade to InitialPhaseEnrollmentPendingActivity. When the base class reports
 * that the service is connected, this class broadcasts the launch extras together with a result
 * receiver. The receiver's success, progress and error callbacks each post one result to a single
 * LiveData, which the activity observes. postValue is used throughout, so the callbacks may run on
 * any thread. The factory exists because the constructor is private and needs the extras.
 */
package com.garrobex.ema.ui.activation;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class InitialPhaseEnrollmentPendingViewModel extends BaseViewModel {
    /**
     * The activity's launch extras, sent unchanged as the broadcast payload.
     */
    private final Bundle extras;

    private final ReportLogger logger = ReportLogger.getInstance();
    private final MutableLiveData<AsyncResult<EnrollmentPendingStateData>> stateLiveData = new MutableLiveData<>();

    private InitialPhaseEnrollmentPendingViewModel(final Application application, final Bundle extras) {
        super(application);
        this.extras = extras;
        logger.log(ReportLogger.infoLevel, InitialPhaseEnrollmentPendingViewModel.class, "InitialPhaseEnrollmentPendingViewModel constructor is called");
    }

    /**
     * A RemoteException or a NullPointerException from the facade is turned into an
     * ERROR_UNEXPECTED_INTERNAL result, which the activity shows in its error dialog.
     */
    private void startActivation() {
        try {
            serviceFacade.sendBroadcast(extras, createResultReceiver());
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.errorLevel, InitialPhaseEnrollmentPendingViewModel.class, "Failed to start activation");
            stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    LiveData<AsyncResult<EnrollmentPendingStateData>> getStateLiveData() {
        return stateLiveData;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        startActivation();
    }

    /**
     * ViewModelProvider calls create only when no instance exists for the owner, so the extras of
     * a later activity creation are not used if one was kept.
     */
    static class ViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final Bundle extras;

        ViewModelFactory(final Application application, final Bundle extras) {
            this.application = application;
            this.extras = extras;
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory constructor is called");
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory create is called");
            // modelClass is ignored, and the unchecked cast holds only when this factory is asked
            // for this class.
            return (T) new InitialPhaseEnrollmentPendingViewModel(application, extras);
        }
    }

    /**
     * Returns the data object already held in the LiveData, so onProgress changes that same
     * object. Because postValue is asynchronous, getValue may not yet show a value still pending.
     * With no value, or with an error result, a fresh empty state is returned.
     */
    private EnrollmentPendingStateData getCurrentState() {
        if (stateLiveData.getValue() != null && stateLiveData.getValue().getData() != null) {
            return stateLiveData.getValue().getData();
        } else {
            return new EnrollmentPendingStateData();
        }
    }

    private ActionResultReceiver createResultReceiver() {
        return new ActionResultReceiver() {
            @Override
            protected void onSuccess(Bundle data) {
                EnrollmentPendingStateData stateData = null;
                if (data != null) {
                    // API 33 and later use the typed getParcelable overload, and older versions go
                    // through the PlatformCompat helper with a cast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        stateData = data.getParcelable("enrollmentStateData", EnrollmentPendingStateData.class);
                    } else {
                        stateData = (EnrollmentPendingStateData) util.PlatformCompat.getParcelable(data, "enrollmentStateData");
                    }
                }

                if (stateData == null) {
                    stateData = new EnrollmentPendingStateData();
                }
                stateData.setStep(EnrollmentPendingStateData.EnrollmentStep.ENROLLMENT_COMPLETE);
                stateLiveData.postValue(new AsyncResult<>(stateData));
            }

            @Override
            protected void onProgress(String stage) {
                EnrollmentPendingStateData stateData = getCurrentState();
                stateData.setStep(EnrollmentPendingStateData.EnrollmentStep.REPORT_PROGRESS);
                stateData.setTitle(stage);
                stateLiveData.postValue(new AsyncResult<>(stateData));
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorMessage, String[] errorData) {
                stateLiveData.postValue(new AsyncResult<>(errorCode, errorMessage));
            }
        };
    };
}
