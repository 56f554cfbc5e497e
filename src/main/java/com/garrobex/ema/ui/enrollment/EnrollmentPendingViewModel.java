/*
 * Runs the enrollment-pending screen's work against the bound service facade and turns each
 * callback into an AsyncResult on one LiveData that the screen observes. When the service
 * connects, it either sends a CSR request, if the launch extras ask for it and this app is profile
 * owner, or starts activation at once. The CSR path posts a CSR_GENERATED step carrying the
 * request text, and startActivation later takes the response and merges it into the launch extras.
 * requestCredentials fetches activation values, posts them as GD settings for postGoodInit, and
 * waits on GD events to report completion or failure. Every update goes through postValue, which
 * delivers on the main thread whichever thread calls it.
 */
package com.garrobex.ema.ui.enrollment;

import util.PlatformCompat;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData.EnrollmentStep;
import com.garrobex.emalib.util.ErrorCode;
import com.solmetro.gd.ApplicationState;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventType;
import com.brarovia.mobilefusion.client.R;

import app.gd.GdEventDispatcher;
import app.gd.GdEventListener;

import logging.ReportLogger;

public class EnrollmentPendingViewModel extends BaseViewModel {

    /**
     * Private Member Fields
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Single channel for screen state: data results carry a step (CSR_GENERATED, REPORT_PROGRESS,
     * ENROLLMENT_COMPLETE, lock-task on/off), and error results carry an ErrorCode and message.
     */
    private final MutableLiveData<AsyncResult<EnrollmentPendingStateData>> stateData = new MutableLiveData<>();
    /**
     * Launch extras from the factory; read for the CSR decision and the token, and copied whole
     * into the activation request.
     */
    private final Bundle extras;
    /**
     * False until a successful activation result carries state data, then mirrors its
     * isKioskActive flag.
     */
    private boolean deviceOwner;
    /**
     * Set only by requestCredentials and unregistered in onCleared, so an event does not reach a
     * cleared model.
     */
    private GdEventListener gdListener;

    /**
     * Private Methods
     */

    private EnrollmentPendingViewModel(Application application, Bundle extras) {
        // Private, so instances come only through ViewModelFactory, which supplies the extras.
        super(application);
        this.extras = extras;
        logger.log(ReportLogger.infoLevel, EnrollmentPendingViewModel.class, "EnrollmentPendingViewModel constructor is called");
    }

    private EnrollmentPendingStateData currentData() {
        // Falls back to a fresh object when nothing has been posted yet, or the last post was an
        // error without data, so callers can always set a step on the result.
        if (stateData.getValue() != null && stateData.getValue().getData() != null) {
            return stateData.getValue().getData();
        }
        return new EnrollmentPendingStateData();
    }

    private ActionResultReceiver createCsrReceiver() {
        return new ActionResultReceiver() {

            // Shared by success and error, so the screen moves to CSR_GENERATED either way; on
            // error the title is null.
            private void postCsr(String csrRequest) {
                EnrollmentPendingStateData pendingData = currentData();
                pendingData.setStep(EnrollmentStep.CSR_GENERATED);
                pendingData.setTitle(csrRequest);
                stateData.postValue(new AsyncResult<>(pendingData));
            }

            @Override
            protected void onSuccess(Bundle result) {
                // When the flag is set, nothing is posted and the screen stays on its current
                // step.
                if (result.getBoolean("csr.already.generated.flag")) {
                    logger.log(ReportLogger.infoLevel, EnrollmentPendingViewModel.class, "CSR for PO client instance was already sent, no need to proceed");
                } else {
                    postCsr(result.getString("csr.request.key"));
                }
            }

            @Override
            protected void onError(ErrorCode code, String message, String[] messageArgs) {
                logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, message);
                postCsr(null);

            }
        };
    }

    private boolean shouldSendCsrFromPo() {
        return extras != null && extras.getBoolean("shouldSendCsrFromPO") && isProfileOwner();
    }

    private ActionResultReceiver createActivationReceiver() {

        return new ActionResultReceiver() {
            @Override
            protected void onLockTaskChanged(boolean enableLockTask) {
                logger.log(ReportLogger.infoLevel, EnrollmentPendingViewModel.class, "onToggleLockTask = " + enableLockTask);
                EnrollmentPendingStateData data = currentData();
                data.setStep(enableLockTask ? EnrollmentStep.TURN_ON_LOCK_TASK : EnrollmentStep.TURN_OFF_LOCK_TASK);
                stateData.postValue(new AsyncResult<>(data));
            }

            @Override
            protected void onSuccess(Bundle result) {
                // A null bundle posts nothing, so the screen keeps its last state.
                if (result != null) {
                    EnrollmentPendingStateData data;
                    // API 33 and later use the typed getParcelable overload; older releases go
                    // through the compat helper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data = result.getParcelable("enrollmentStateData", EnrollmentPendingStateData.class);
                    } else {
                        data = (EnrollmentPendingStateData) PlatformCompat.getParcelable(result, "enrollmentStateData");
                    }
                    if (data != null) {
                        deviceOwner = data.isKioskActive();
                    } else {
                        // A missing parcelable still reaches ENROLLMENT_COMPLETE, with empty data,
                        // and leaves deviceOwner untouched.
                        data = new EnrollmentPendingStateData();
                    }
                    data.setStep(EnrollmentStep.ENROLLMENT_COMPLETE);
                    stateData.postValue(new AsyncResult<>(data));
                }
            }

            @Override
            protected void onProgress(String progress) {
                EnrollmentPendingStateData pendingData = currentData();
                pendingData.setStep(EnrollmentStep.REPORT_PROGRESS);
                pendingData.setTitle(progress);
                stateData.postValue(new AsyncResult<>(pendingData));
            }

            @Override
            protected void onError(ErrorCode code, String message, String[] messageArgs) {
                stateData.postValue(new AsyncResult<>(code, message));
            }
        };
    }

    private void requestCsr() {
        try {
            // Null extras throw inside the try, and the catch turns that into an
            // ERROR_UNEXPECTED_INTERNAL result.
            String token = extras.getString("token");
            serviceFacade.deleteItem(token, createCsrReceiver());
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to generate CSR");
            stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    private static void initGood(Activity activity, Bundle goodSettings) {
        GDAndroid.getInstance().programmaticActivityInit(activity, goodSettings);
    }

    private boolean isProfileOwner() {
        final DevicePolicyManager dpm = (DevicePolicyManager) getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // False when the DevicePolicyManager service is unavailable; otherwise true only if the
        // named package is profile owner.
        return dpm != null && dpm.isProfileOwnerApp("com.brarovia.mobilefusion.client");
    }

    /**
     * Package Local Methods
     */

    boolean isDeviceOwner() {
        return deviceOwner;
    }

    LiveData<AsyncResult<EnrollmentPendingStateData>> getStateData() {
        return stateData;
    }

    /**
     * The three flags go straight to the facade; a failure is only logged and posts nothing to the
     * screen.
     */
    void sendDeviceWipe(boolean isProfileOwner, boolean isWorkProfile, boolean removeApplication) {
        try {
            serviceFacade.setFlags(isProfileOwner, isWorkProfile, removeApplication);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to send device wipe command");
        }
    }

    void sendBulkUnenroll() {
        try {
            serviceFacade.updateConfig(null);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to send bulk Unenroll intent");
        }
    }

    /**
     * Does nothing unless this app is profile owner; only RemoteException is caught here.
     */
    void removeWorkProfile() {
        try {
            if (isProfileOwner()) {
                serviceFacade.setMode(false, null);
            }
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to unmanage to remove the work profile");
        }
    }

    void startActivation(String csrResponse) {
        try {
            // A fresh Bundle keeps the stored extras unchanged while the CSR response is added; a
            // null response, as sent from onServiceConnected, is stored as a null value under the
            // key.
            Bundle activationParams = new Bundle();
            activationParams.putAll(extras);
            activationParams.putString("csr.response.key", csrResponse);
            serviceFacade.storeData(activationParams, createActivationReceiver());

        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to start activation");
            stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        GdEventDispatcher.getInstance().removeListener(gdListener);
    }

    void requestCredentials() {
        // On success the result supplies the user id, access code and optional server addresses;
        // these become GD activation parameters with the built-in UI turned off.
        try {
            serviceFacade.unlock(new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle result) {
                    Bundle goodSettings = new Bundle();
                    EnrollmentPendingStateData enrollmentPendingStateData = new EnrollmentPendingStateData();
                    enrollmentPendingStateData.setLockTaskActive(true);
                    String accessCode = result.getString("accessCode");
                    String uid = result.getString("userId");
                    String NOCAddress = result.getString("devNocServerUrl");
                    String enrollAddress = result.getString("activationUrl");
                    goodSettings.putString(ApplicationState.ActivationParameter.UserIdentifier.name(), uid);
                    goodSettings.putString(ApplicationState.ActivationParameter.AccessKey.name(), accessCode);
                    goodSettings.putBoolean(ApplicationState.ActivationParameter.ShowUserInterface.name(), false);
                    // Addresses are added only when present, so absent keys are left out of the
                    // settings rather than set to null.
                    if (NOCAddress != null) {
                        goodSettings.putString(ApplicationState.ActivationParameter.NOCAddress.name(), NOCAddress);
                    }
                    if (enrollAddress != null) {
                        goodSettings.putString(ApplicationState.ActivationParameter.EnrollmentAddress.name(), enrollAddress);
                    }
                    gdListener = new GdEventListener() {
                        @Override
                        public void onGDEvent(GDAppEvent gdAppEvent) {
                            // Authorized completes the flow at progress 4, and NotAuthorized posts
                            // a GD activation failure; both unregister the listener, and any other
                            // event type leaves it waiting.
                            if (gdAppEvent.getEventType() == GDAppEventType.GDAppEventAuthorized) {
                                enrollmentPendingStateData.setStep(EnrollmentStep.ENROLLMENT_COMPLETE);
                                enrollmentPendingStateData.setProgress(4);
                                stateData.postValue(new AsyncResult<>(enrollmentPendingStateData));
                                GdEventDispatcher.getInstance().removeListener(this);
                            } else if (gdAppEvent.getEventType() == GDAppEventType.GDAppEventNotAuthorized) {
                                GdEventDispatcher.getInstance().removeListener(this);
                                stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE, null));
                            }
                        }
                    };
                    // Register to get GD events
                    GdEventDispatcher.getInstance().addListener(gdListener);
                    // The posted state carries the settings and progress 3, so the observer
                    // receives them together with the configuring title.
                    enrollmentPendingStateData.setExtras(goodSettings);
                    enrollmentPendingStateData.setStep(EnrollmentStep.REPORT_PROGRESS);
                    enrollmentPendingStateData.setProgress(3);
                    enrollmentPendingStateData.setTitle(getApplication().getString(R.string.good_activation_stage_configuring));
                    stateData.postValue(new AsyncResult<>(enrollmentPendingStateData));
                }

                @Override
                protected void onError(ErrorCode code, String message, String[] messageArgs) {
                    stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE, message));
                }
            });

        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, EnrollmentPendingViewModel.class, "Failed to retrieve good credentials");
            stateData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Example: extras with shouldSendCsrFromPO true on a profile-owner install go to
        // requestCsr; if either condition fails, activation starts with a null CSR response.
        if (shouldSendCsrFromPo()) {
            requestCsr();
        } else {
            startActivation(null);
        }
    }

    void postGoodInit(Activity activity, Bundle goodSettings) {
        // Posting to the main looper lets this be called from any thread, while the GD activity
        // init itself runs on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> initGood(activity, goodSettings));
    }

    /**
     * Nested Classes
     */
    static class ViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;
        private final Bundle extras;

        ViewModelFactory(Application application, Bundle extras) {
            this.application = application;
            this.extras = extras;
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory constructor is called");
        }

        /**
         * Ignores modelClass and returns this model type through an unchecked cast; a request for
         * any other class fails with ClassCastException where the result is used.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory create is called");
            return (T) new EnrollmentPendingViewModel(application, extras);
        }
    }
}
