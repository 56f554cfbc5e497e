/*
 * Loads the description of one PIM profile from the service facade and publishes it to observers
 * as an AsyncResult through LiveData. When the base class reports the service connected, the state
 * becomes IN_PROGRESS and a request keyed by the ACTIVE_SYNC_DESCR_STATE name is dispatched with
 * the profile name and type. The receiver callback then replaces that state with the parsed data
 * or an error, and a RemoteException from the dispatch becomes UNKNOWN_ERROR.
 */
package com.garrobex.ema.ui.profiles;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.activesyncdescription.ActiveSyncDescrData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;
import util.PlatformCompat;
import logging.ReportLogger;

public class ActiveSyncDescrViewModel extends BaseViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final String profileName;
    private final String profileType;
    private final MutableLiveData<AsyncResult<ActiveSyncDescrData>> resultData;

    /**
     * Package-private, so instances come from the factory in this package; the name and type are
     * kept for the load that runs on each service connection.
     */
    ActiveSyncDescrViewModel(Application application, String pimProfileName, String pimProfileType) {
        super(application);
        profileName = pimProfileName;
        profileType = pimProfileType;
        resultData = new MutableLiveData<>();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // IN_PROGRESS is published before dispatching so observers show loading while the reply is
        // pending.
        resultData.setValue(new AsyncResult<ActiveSyncDescrData>(AsyncResult.State.IN_PROGRESS));
        loadDescription();
    }

    private void loadDescription(){
        try {
            Bundle args = new Bundle();
            // These keys match the intent extras the activity reads to build this view model.
            args.putString("PimProfileName", profileName);
            args.putString("PimProfileType", profileType);

            serviceFacade.dispatch(StateKey.ACTIVE_SYNC_DESCR_STATE.name(), args, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle bundle) {
                    ActiveSyncDescrData data;
                    // The typed getParcelable overload exists only from API 33 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The result is read under the same StateKey name used for the dispatch;
                        // the typed call returns null when the key is absent, which still ends up
                        // as a success result.
                        data = bundle.getParcelable(StateKey.ACTIVE_SYNC_DESCR_STATE.name(), ActiveSyncDescrData.class);
                    } else {
                        data = (ActiveSyncDescrData) PlatformCompat.getParcelable(bundle, StateKey.ACTIVE_SYNC_DESCR_STATE.name());
                    }

                    resultData.setValue(new AsyncResult<>(data));
                }

                @Override
                protected void onError(ErrorCode errorCode, String message, String[] args) {
                    // Here this is the anonymous receiver, so the log entry is tagged with that
                    // class rather than with the view model.
                    logger.log(ReportLogger.errorLevel, this.getClass(), message);
                    resultData.setValue(new AsyncResult<ActiveSyncDescrData>(errorCode, message));
                }
            });
        } catch (RemoteException e) {
            logger.logException(e);
            resultData.setValue(new AsyncResult<ActiveSyncDescrData>(ErrorCode.UNKNOWN_ERROR, e.getMessage()));
        }
    }

    public LiveData<AsyncResult<ActiveSyncDescrData>> getResultData() {
        return resultData;
    }
}
