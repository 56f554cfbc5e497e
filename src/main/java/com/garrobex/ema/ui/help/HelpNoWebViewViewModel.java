/*
 * Feeds the help screens with the device's activation state and runs bug-report requests through
 * the service facade. Once the service connects, it fetches the activation-state bundle and
 * reduces it to two booleans, whether to show the report menu item and whether activation is
 * non-MDM, posted in a Bundle on helpResult. requestBugReport posts its outcome on
 * bugReportResult. Both streams carry AsyncResult values that start IN_PROGRESS and end as data or
 * an error code. postValue is used throughout, so the receiver callbacks can publish from any
 * thread. The activity observes both streams and calls requestBugReport and notifyShareFinished.
 */
package com.garrobex.ema.ui.help;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.BugReportStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import state.ActivationState;

import logging.ReportLogger;

public class HelpNoWebViewViewModel extends BaseViewModel
{
    /**
     * Package-private keys shared with HelpNoWebviewActivity.applyActivationState, which reads the
     * booleans back.
     */
    static final String SHOW_REPORT_ITEM_KEY = "ShowReportItemBundleKey";
    static final String NON_MDM_ACTIVATION_KEY = "NonMdmActivationBundleKey";
    private final ReportLogger logger = ReportLogger.getInstance();
    private final MutableLiveData<AsyncResult<Bundle>> helpResult = new MutableLiveData<>();
    private final MutableLiveData<AsyncResult<BugReportStateData>> bugReportResult = new MutableLiveData<>();

    public HelpNoWebViewViewModel(Application application) {
        super(application);
        // Starts as IN_PROGRESS so an observer shows the loading dialog until the service answers.
        helpResult.postValue(new AsyncResult<>(AsyncResult.State.IN_PROGRESS));
    }

    public LiveData<AsyncResult<Bundle>> getHelpResult() {
        return helpResult;
    }

    public LiveData<AsyncResult<BugReportStateData>> getBugReportState() {
        return bugReportResult;
    }
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The fetch uses serviceFacade, so it is started only after the connection is up.
        observeActivationState();
    }

    void requestBugReport() {
        // Posted first so the loading dialog shows while the service works.
        this.bugReportResult.postValue(new AsyncResult<>(AsyncResult.State.IN_PROGRESS));
        try {
            this.serviceFacade.sendBugReport(new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle bundle)
                {
                    BugReportStateData result;
                    // API 33 and above use the type-checked getParcelable overload. Older versions
                    // go through PlatformCompat and cast the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU /*Build.VERSION_CODES.TIRAMISU*/) {
                        result = bundle.getParcelable("ReportBundle", BugReportStateData.class);
                    } else {
                        result = (BugReportStateData) PlatformCompat.getParcelable(bundle, "ReportBundle");
                    }

                    HelpNoWebViewViewModel.this.bugReportResult.postValue(new AsyncResult<>(result));
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorData)
                {
                    HelpNoWebViewViewModel.this.bugReportResult.postValue(new AsyncResult<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, HelpNoWebViewViewModel.class, "Service interface fails to bind");
            // A binding failure becomes an ERROR result, so the observer shows an error dialog
            // instead of waiting.
            bugReportResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }

    private void observeActivationState() {
        try {
            serviceFacade.fetchData(StateKey.ACTIVATION_STATE.name(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    Bundle activationState = data.getBundle(StateKey.ACTIVATION_STATE.name());
                    // If the nested bundle or its type key is missing, nothing is posted and
                    // helpResult keeps its current value.
                    if ((activationState != null) && (activationState.containsKey("ActivationState_IActivationType"))) {
                        Bundle result = new Bundle();

                        String activationType = activationState.getString("ActivationState_IActivationType");

                        boolean nonMdmActivation = false;
                        boolean showReportItem = false;
                        // For example, type "NON_MDM_BB2FA" with state ACTIVATED gives
                        // nonMdmActivation true and showReportItem true. Type
                        // "KNOX_WORK_SPACE_ONLY" gives showReportItem false whatever the state.
                        boolean isKnoxWorkSpaceOnly = "KNOX_WORK_SPACE_ONLY".equals(activationType);
                        boolean isNonMdmBb2fa = "NON_MDM_BB2FA".equals(activationType);
                        if (isNonMdmBb2fa) {
                            nonMdmActivation = true;
                        }

                        String currentActivationState = activationState.getString("ActivationState_CurrentState");

                        //report menu item is not shown if activation type is Samsung KNOX work space only
                        //if not fully activated, report menu item is not shown
                        if (!isKnoxWorkSpaceOnly){
                            // Compared by enum name, so a null or any other state string leaves
                            // showReportItem false.
                            if (ActivationState.ACTIVATED.name().equals(currentActivationState))
                                showReportItem = true;
                        }

                        result.putBoolean(SHOW_REPORT_ITEM_KEY, showReportItem);
                        result.putBoolean(NON_MDM_ACTIVATION_KEY, nonMdmActivation);

                        helpResult.postValue(new AsyncResult<>(result));
                    }
                }
                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorData) {
                    helpResult.postValue(new AsyncResult<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, HelpNoWebViewViewModel.class, "Service interface fails to bind");
            helpResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }

    /**
     * Called after the share chooser returns. A RemoteException is only logged, and no result is
     * posted.
     */
    public void notifyShareFinished() {
        try {
            serviceFacade.bugReportShared();
        } catch (RemoteException e) {
            logger.logException(e);
        }
    }
}
