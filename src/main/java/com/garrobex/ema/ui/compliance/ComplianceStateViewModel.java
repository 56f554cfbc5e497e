/*
 * Fetches a single compliance flag through the service facade and publishes it as LiveData,
 * loading on service connection and again on each compliance callback, and adds the compliance
 * action to the base class's action list.
 */
package com.garrobex.ema.ui.compliance;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.List;

public final class ComplianceStateViewModel extends BaseViewModel {
    private final MutableLiveData<AsyncResult<Boolean>> stateResult;

    public ComplianceStateViewModel(Application application) {
        super(application);
        stateResult = new MutableLiveData<>();
    }

    private void loadState() {
        try {
            serviceFacade.fetchData(StateKey.COMPLIANCE.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    // Bundle.getBoolean returns false when the key is absent, so a reply without
                    // the flag reads as not compliant rather than as an error.
                    Boolean state = data.getBoolean(StateKey.COMPLIANCE.name());
                    stateResult.postValue(new AsyncResult<>(state));
                }

                @Override
                protected void onError(ErrorCode code,
                                       String errorMessage, String[] extra) {
                    stateResult.postValue(new AsyncResult<>(code, errorMessage));
                }

            });
        } catch (RemoteException | NullPointerException re) {
            // Exceptions thrown while dispatching the request, including a NullPointerException,
            // are posted as an internal-error result instead of propagating.
            stateResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, re.getMessage()));
        }
    }

    @Override
    protected List<String> getUnmanageActions() {
        // Appends the compliance action to the list from the base class and returns that same
        // list.
        List<String> actions = super.getUnmanageActions();
        actions.add("ACTION.COMPLIANCE");
        return actions;
    }

    @Override
    public boolean onCompliance() {
        // Every compliance callback reloads the flag, so observers receive a fresh value each
        // time.
        loadState();
        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadState();
    }

    public LiveData<AsyncResult<Boolean>> getStateResult() {
        return stateResult;
    }
}
