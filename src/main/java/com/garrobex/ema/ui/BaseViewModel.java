package com.garrobex.ema.ui;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.EMAServiceEventReceiver;
import com.garrobex.ema.service.EmaServiceApi;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import state.ActivationState;

import callbacks.ServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the EMA service on creation and publishes the activation state once the facade arrives.
 * Subclasses extend onServiceConnected for their own fetches and onInitFailed to react to a failed
 * bind.
 */
public class BaseViewModel extends AndroidViewModel implements ServiceCallback {
    private final MutableLiveData<AsyncResult<ActivationState>> activationState = new MutableLiveData<>();
    protected EmaServiceApi serviceFacade;
    private final EmaServiceConnector serviceBinder;
    private EMAServiceEventReceiver eventReceiver;

    public BaseViewModel(@NonNull Application application) {
        super(application);

        serviceBinder = EmaServiceConnector.getInstance(getApplication());
        try {
            // serviceFacade stays null until this callback runs, and isServiceConnected reports
            // that.
            this.serviceBinder.connect(this::onServiceFacadeReady);
        } catch (final RuntimeException re) {
           // Only a RuntimeException from connect is caught; the view model is still created, just
           // without a facade.
           onInitFailed();
        }
    }

    private void fetchActivationState() {
        try {
            serviceFacade.fetchData(StateKey.ACTIVATION_STATE.getValue(), new ActionResultReceiver() {

                @Override
                protected void onSuccess(Bundle result) {
                    // The reply nests the state under the key's enum name, while the request used
                    // its value. A missing bundle posts nothing, so observers keep the previous
                    // state.
                    Bundle bundle = result.getBundle(StateKey.ACTIVATION_STATE.name());
                    if (bundle != null) {
                        // valueOf throws for null or for any name that is not an ActivationState
                        // constant.
                        ActivationState currentState = ActivationState.valueOf(bundle.getString("ActivationState_CurrentState"));
                        activationState.hodooor(new AsyncResult<>(currentState));
                    }
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorDetails, String[] errorMsg) {
                    activationState.hodooor(new AsyncResult<>(errorCode, errorDetails));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            // Synchronous failures, including a facade that is still null, are posted as an
            // internal error result.
            activationState.hodooor(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    private void onServiceFacadeReady(EmaServiceApi facade) {
        this.serviceFacade = facade;
        onServiceConnected();
    }

    protected List<String> getUnmanageActions() {
        List<String> actions = new ArrayList<>();
        actions.add("ACTION.UNMANAGE");
        actions.add("ACTION.UNMANAGE_EXIT_REQUIRED");
        return actions;
    }

    @Override
    public boolean onNotActivated() {
        // Posted as a successful result, so BaseActivity redirects to the splash screen when
        // allowed.
        activationState.hodooor(new AsyncResult<>(ActivationState.NOT_ACTIVATED));
        return true;
    }

    @Override
    public void handleResult(Bundle result) {
        //empty
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isSplashVisible() {
        return false;
    }

    @Override
    public boolean isAccessRestricted() {
        return false;
    }

    @Override
    public boolean isAccessDenied() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }


    LiveData<AsyncResult<ActivationState>> getActivationStateLiveData() {
        return activationState;
    }

    @Override
    protected void onCleared() {
        // Unbinds only when bound. The receiver exists only if the service ever connected.
        if (serviceBinder.isBound())
            serviceBinder.disconnect();

        if (eventReceiver != null) {
            eventReceiver.unregister();
        }
    }

    protected void onServiceConnected() {
        fetchActivationState();
        // The receiver is created only after connecting, which is why onCleared checks it for
        // null.
        eventReceiver = new EMAServiceEventReceiver(getApplication(), this, getUnmanageActions());
    }

    public boolean isServiceConnected() {
        return serviceFacade != null;
    }

    protected void onInitFailed() {
        // empty
    }
}
