/*
 * Fetches the web page state and URL verification verdicts from the service through serviceFacade
 * and publishes each as a success or error Resource on its own live data. State is requested when
 * the service connects and again on reloadState. Verification runs only when verifySsamUrl is
 * called. Results use postValue, which may be called from any thread.
 */
package com.garrobex.ema.ui.applications;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.uiservicecontract.SSAMCertData;
import com.garrobex.ema.uiservicecontract.SSAMStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import logging.ReportLogger;

public class SSAMViewModel extends BaseViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Observed by SSAMActivity.onChanged, and every path that requests state posts exactly one
     * value here.
     */
    private final MutableLiveData<Resource<SSAMStateData>> stateLiveData = new MutableLiveData<>();
    /**
     * Carries verification verdicts, which SSAMActivity handles in handleCertResult.
     */
    private final MutableLiveData<Resource<SSAMCertData>> certLiveData = new MutableLiveData<>();

    public SSAMViewModel(Application application) {
        super(application);
    }

    private void requestState() {
        logger.log(ReportLogger.debugLevel, SSAMViewModel.class, "Requesting data from service...");
        try {
            // Sends an empty request under the state key; the reply is expected in a parcelable
            // stored under the key's enum name.
            serviceFacade.dispatch(StateKey.APP_SSAM_PAGE_STATE.getValue(), Bundle.EMPTY,
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle data) {
                            logger.log(ReportLogger.debugLevel, getClass(), "Data is loaded, notify activity");
                            SSAMStateData result = null;
                            // Android 13 added the typed getParcelable; older versions go through
                            // PlatformCompat with a cast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                result = data.getParcelable(StateKey.APP_SSAM_PAGE_STATE.name(), SSAMStateData.class);
                            } else {
                                result = (SSAMStateData) PlatformCompat.getParcelable(data,
                                        StateKey.APP_SSAM_PAGE_STATE.name());
                            }
                            stateLiveData.postValue(new Resource<>(result));
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String description, String[] fields) {
                            logger.log(ReportLogger.errorLevel, getClass(), "Data requesting fails");
                            // Service errors keep their own code and description.
                            stateLiveData.postValue(new Resource<>(errorCode, description));
                        }
                    });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            // A binder failure is reported in the same shape as onInitFailed, so observers see one
            // kind of bind error.
            stateLiveData.postValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL,
                    "Cannot bind to service"));
        }
    }

    public MutableLiveData<Resource<SSAMStateData>> getStateLiveData() {
        return stateLiveData;
    }

    public MutableLiveData<Resource<SSAMCertData>> getCertLiveData() {
        return certLiveData;
    }

    /**
     * Called by SSAMActivity after a new intent or a positive certificate verdict to fetch the
     * page state again.
     */
    void reloadState() {
        requestState();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The first state request waits until the service is connected.
        requestState();
    }

    @Override
    protected void onInitFailed() {
        logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
        // If the service cannot be bound, observers receive an error in place of page state.
        stateLiveData.postValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL,
                "Cannot bind to service"));
    }

    /**
     * Sends the URL under "ssam_verify_url" and reads the verdict from
     * "key_result_verify_ssam_url", posting it, or any error, to certLiveData.
     */
    public void verifySsamUrl(String url) {
        logger.log(ReportLogger.debugLevel, SSAMViewModel.class, "Requesting data from service...");
        try {
            Bundle verifyData = new Bundle();
            verifyData.putSerializable("ssam_verify_url", url);
            serviceFacade.verifySsamUrl(verifyData, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Data is loaded, notify activity");
                    SSAMCertData verifyData = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        verifyData = data.getParcelable("key_result_verify_ssam_url", SSAMCertData.class);
                    } else {
                        verifyData = (SSAMCertData) PlatformCompat.getParcelable(data, "key_result_verify_ssam_url");
                    }
                    certLiveData.postValue(new Resource<>(verifyData));
                }

                @Override
                protected void onError(ErrorCode errorCode, String description, String[] fields) {
                    logger.log(ReportLogger.errorLevel, getClass(), "Data requesting fails");
                    certLiveData.postValue(new Resource<>(errorCode, description));
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            certLiveData.postValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL,
                    "Cannot bind to service"));
        }
    }
}
