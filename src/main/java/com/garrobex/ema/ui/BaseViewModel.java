/*
 * Connects to the EMA service when created, then fetches the activation state and starts listening
 * for service events, exposing the state as LiveData that BaseActivity observes. The service
 * facade stays null until the connector's callback runs onServiceFacadeReady, so facade calls made
 * before then fail and are reported through LiveData. Subclasses extend onServiceConnected to
 * start their own requests once the facade exists, and may override onInitFailed for a failed
 * connect. onCleared releases the connection and the event receiver.
 */
package com.garrobex.ema.ui;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.EMAServiceEventReceiver;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import state.ActivationState;

import emaclient.EmaEventListener;

import java.util.ArrayList;
import java.util.List;

public class BaseViewModel extends AndroidViewModel implements EmaEventListener {
    /**
     * Written only with postValue, so results arriving on service callback threads are delivered
     * on the main thread.
     */
    private final MutableLiveData<AsyncResult<ActivationState>> activationState = new MutableLiveData<>();
    protected IEMAService serviceFacade;
    private final EmaServiceConnector serviceBinder;
    private EMAServiceEventReceiver eventReceiver;

    public BaseViewModel(@NonNull Application application) {
        super(application);

        serviceBinder = EmaServiceConnector.create(getApplication());
        try {
            // Only a RuntimeException thrown by connect itself is caught. onInitFailed then runs
            // inside this constructor, before any subclass fields are initialised.
            this.serviceBinder.connect(this::onServiceFacadeReady);
        } catch (final RuntimeException re) {
           onInitFailed();
        }
    }

    /**
     * The reply carries a nested bundle under the enum's name, and its state string must match an
     * ActivationState constant. A missing nested bundle posts nothing. A null facade or a
     * RemoteException becomes ERROR_UNEXPECTED_INTERNAL with the exception message.
     */
    private void fetchActivationState() {
        try {
            serviceFacade.fetchData(StateKey.ACTIVATION_STATE.getValue(), new ActionResultReceiver() {

                @Override
                protected void onSuccess(Bundle result) {
                    Bundle bundle = result.getBundle(StateKey.ACTIVATION_STATE.name());
                    if (bundle != null) {
                        ActivationState currentState = ActivationState.valueOf(bundle.getString("ActivationState_CurrentState"));
                        activationState.postValue(new AsyncResult<>(currentState));
                    }
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorDetails, String[] errorMsg) {
                    activationState.postValue(new AsyncResult<>(errorCode, errorDetails));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            activationState.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    private void onServiceFacadeReady(IEMAService facade) {
        this.serviceFacade = facade;
        onServiceConnected();
    }

    /**
     * These action names are handed to EMAServiceEventReceiver in onServiceConnected; subclasses
     * can override this to listen for other actions.
     */
    protected List<String> getUnmanageActions() {
        List<String> actions = new ArrayList<>();
        actions.add("ACTION.UNMANAGE");
        actions.add("ACTION.UNMANAGE_EXIT_REQUIRED");
        return actions;
    }

    @Override
    public boolean onUnmanage() {
        // Posting NOT_ACTIVATED makes BaseActivity redirect to the splash screen where the screen
        // allows it.
        activationState.postValue(new AsyncResult<>(ActivationState.NOT_ACTIVATED));
        return true;
    }

    @Override
    public void onAppsRequireAttention(Bundle result) {
        //empty
    }

    @Override
    public boolean onProfilesChanged() {
        return false;
    }

    @Override
    public boolean onCompliance() {
        return false;
    }

    @Override
    public boolean onUnmanageExitRequired() {
        return false;
    }

    @Override
    public boolean onGoodChanged() {
        return false;
    }

    @Override
    public boolean onInstallCerts() {
        return false;
    }

    @Override
    public boolean onApplicationsChanged() {
        return false;
    }


    LiveData<AsyncResult<ActivationState>> getActivationStateLiveData() {
        return activationState;
    }

    @Override
    protected void onCleared() {
        // The receiver is created only in onServiceConnected, so it stays null, and is skipped
        // here, when the connection never arrived.
        if (serviceBinder.isConnected())
            serviceBinder.disconnect();

        if (eventReceiver != null) {
            eventReceiver.unregister();
        }
    }

    protected void onServiceConnected() {
        // The state request goes out first, then the event receiver is registered with this model
        // as its listener.
        fetchActivationState();
        eventReceiver = new EMAServiceEventReceiver(getApplication(), this, getUnmanageActions());
    }

    public boolean isServiceConnected() {
        // True once the connector callback has delivered a facade; this class never resets it.
        return serviceFacade != null;
    }

    protected void onInitFailed() {
        // empty
    }
}
