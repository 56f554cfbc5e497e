/*
 * Exposes the bb2fa state, a derived "prompt required" flag and the result of a pre-auth request
 * to the UI as LiveData filled by service callbacks. When the service connects, and again on every
 * profiles-changed event, the state is fetched through serviceFacade. Each outcome (registered
 * data, not assigned, missing data, service error or RemoteException) is posted to stateLiveData
 * as a Resource. promptRequiredLiveData is mapped from stateLiveData, and the promptComputed flag
 * lets at most one mapped value be true. sendPreAuthRequest publishes its result to
 * preAuthLiveData, while saveBatteryOptimizationPromptTime only logs its outcome.
 */
package com.garrobex.ema.ui.bb2fa;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.NavigationBarViewModel;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.uiservicecontract.BatteryOptimizationPromptData;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.time.Instant;
import java.util.List;

import logging.ReportLogger;

/**
 * View model which holds the data required for bb2fa events.
 * View model in conjunction with liveData provide data persistence even when configuration changes.
 */
public final class Bb2faViewModel extends NavigationBarViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Holds IN_PROGRESS from the constructor until the first fetch result; every later value
     * arrives through postValue from service callbacks.
     */
    private final MutableLiveData<Resource<Bb2faStateData>> stateLiveData = new MutableLiveData<>();
    private final LiveData<Resource<Boolean>> promptRequiredLiveData;
    /**
     * Set only in computePromptRequired and never reset, so after a refetch on a profile change
     * every new state maps to false.
     */
    private boolean promptComputed;

    private final MutableLiveData<Resource<Bundle>> preAuthLiveData = new MutableLiveData<>();

    public Bb2faViewModel(Application application) {
        super(application);

        // The map function runs only for state changes delivered while promptRequiredLiveData has
        // an active observer, because that is when it observes stateLiveData.
        promptRequiredLiveData = Transformations.map(stateLiveData, this::computePromptRequired);
        // Gives observers a loading state before the service connects; postValue delivers it on
        // the main thread.
        stateLiveData.postValue(new Resource<>(Resource.Status.IN_PROGRESS));
    }

    // Only the first successful pending state can require the prompt.
    private Resource<Boolean> computePromptRequired(Resource<Bb2faStateData> resource) {

        // Example: the first successful registered state with remembered=false, skippable=true and
        // optional=false gives suspended=true and yields true. IN_PROGRESS or error resources
        // yield false without setting the flag, so a later success can still yield true.
        if (resource.isSuccess()
                && !promptComputed
                && resource.getData().isRegistered()) {
            promptComputed = true;
            var suspended = resource.getData().isRemembered()
                    || resource.getData().isSkippable();
            var blocked = resource.getData().isOptional();
            return new Resource<>(suspended || blocked);
        } else {
            return new Resource<>(false);
        }
    }

    LiveData<Resource<Boolean>> getPromptRequiredLiveData() {
        return promptRequiredLiveData;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Fetches only once the connection exists, since fetchBb2faState calls through
        // serviceFacade.
        fetchBb2faState();
    }

    @Override
    protected void onInitFailed() {
        logger.log(ReportLogger.errorLevel, Bb2faViewModel.class, "Unknown error");
        // Replaces the initial IN_PROGRESS, so observers stop waiting for a state that will never
        // arrive.
        stateLiveData.postValue(new Resource<>(ErrorCode.UNKNOWN_ERROR, "Unknown error"));
    }

    private void fetchBb2faState() {
        try {
            serviceFacade.fetchData(StateKey.BB2FA_STATE.getValue(),
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            final String key = StateKey.BB2FA_STATE.name();
                            // API 33 and later use the typed getParcelable. Older releases read
                            // the value through PlatformCompat.getSerializable and cast it.
                            final Bb2faStateData data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? resultData.getParcelable(key, Bb2faStateData.class)
                                    : PlatformCompat.<Bb2faStateData>getParcelable(resultData, key);

                            Resource<Bb2faStateData> result;
                            // A missing state in the reply becomes UNKNOWN_ERROR, so observers
                            // never receive a success that holds null data.
                            if (data == null) {
                                logger.log(ReportLogger.errorLevel, getClass(), "Unknown error");
                                result = new Resource<>(ErrorCode.UNKNOWN_ERROR, "Unknown error");
                                stateLiveData.postValue(result);
                            } else if (data.isRegistered()) {
                                stateLiveData.postValue(new Resource<>(data));
                            } else {
                                // An unregistered state is posted as an error rather than as data,
                                // so computePromptRequired never counts it as a success.
                                var message = "Bb2fa profile is not assigned, activity should not be shown";

                                logger.log(ReportLogger.debugLevel, getClass(), message);
                                result = new Resource<>(ErrorCode.ERROR_BB2FA_NOT_ASSIGNED, message);
                                stateLiveData.postValue(result);
                            }
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorDescription, String[] errorDetails) {
                            logger.log(ReportLogger.errorLevel, getClass(), "Error code: " + errorCode + " errorDescription: " + errorDescription);
                            stateLiveData.postValue(new Resource<>(errorCode, errorDescription));
                        }
                    }
            );
        } catch (final RemoteException exception) {
            logger.logException(exception);
            // Covers a failure of the call itself, when no callback will run; the exception
            // message may be null.
            stateLiveData.postValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, exception.getMessage()));
        }
    }


    public LiveData<Resource<Bb2faStateData>> getBb2faState() {
        return stateLiveData;
    }

    public LiveData<Resource<Bundle>> getPreAuthLiveData() {
        return preAuthLiveData;
    }

    @Override
    protected List<String> getUnmanageActions() {
        // The list from super is changed in place, so it must be mutable.
        var actions = super.getUnmanageActions();
        actions.add("ACTION.PROFILES_CHANGED");
        return actions;
    }


    @Override
    public boolean onProfilesChanged() {
        // Refetching can turn an earlier registered state into ERROR_BB2FA_NOT_ASSIGNED when the
        // profile is no longer assigned.
        this.fetchBb2faState();
        return true;
    }

    public void sendPreAuthRequest(String password, boolean state) {
        // Both this value and the callback's result use postValue. If both are posted before the
        // main thread runs, observers see only the result.
        preAuthLiveData.postValue(new Resource<>(Resource.Status.IN_PROGRESS));

        try {
            serviceFacade.enableFeature(
                    password,
                    state,
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            // Only MSG_TO_USER is copied into a new bundle, and any other reply
                            // keys are dropped. The value is null when the reply lacks it.
                            var messageToUser = resultData.getString("MSG_TO_USER");
                            var bundle = new Bundle();
                            bundle.putString("MSG_TO_USER", messageToUser);
                            preAuthLiveData.postValue(new Resource<>(bundle));
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorDescription, String[] errorDetails) {
                            logger.log(ReportLogger.errorLevel, getClass(), "Unexpected error. Error code [" + errorCode + "]: " + errorDescription);
                            preAuthLiveData.postValue(new Resource<>(errorCode, errorDescription));
                        }
                    }
            );
        } catch (final RemoteException exception) {
            logger.log(ReportLogger.errorLevel, Bb2faViewModel.class, "Sending bb2fa pre auth request fails", exception);
            preAuthLiveData.postValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, exception.getMessage()));
        }
    }

    public void saveBatteryOptimizationPromptTime() {
        // Epoch milliseconds at call time; the success callback captures it for its log line.
        var promptTime = Instant.now().toEpochMilli();
        var batteryOptimizationPromptData = new BatteryOptimizationPromptData(promptTime);
        var bundle = new Bundle();
        bundle.putParcelable("value", batteryOptimizationPromptData);

        try {
            serviceFacade.saveState(StateKey.BATTERY_OPTIMIZATION_PROMPT_TIME.name(), bundle, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Updated last battery optimization prompt time to " + promptTime);
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorDescription, String[] errorDetails) {
                    logger.log(ReportLogger.errorLevel, getClass(), "Unable to save last battery optimization prompt time: " + errorCode.name() + " - " + errorDescription);
                }
            });
        } catch (RemoteException e) {
            // Failures are only logged, and nothing is posted for the UI.
            logger.log(ReportLogger.errorLevel, Bb2faViewModel.class, "Unable to save last battery optimization prompt time.");
        }
    }
}
