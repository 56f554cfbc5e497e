/*
 * Keeps the navigation bar's home state as LiveData. Once the base class reports the service
 * connection, it asks the service facade for the HOME_STATE entry. It then posts either the
 * unpacked HomeStateData or an error into one MutableLiveData, which observers read through
 * getHomeState.
 */
package com.garrobex.ema.ui;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.uiservicecontract.HomeStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

public class NavigationBarViewModel extends BaseViewModel {

    private final MutableLiveData<AsyncResult<HomeStateData>> homeState = new MutableLiveData<>();

    public NavigationBarViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadHomeState();
    }

    private void loadHomeState() {
        try {
            serviceFacade.fetchData(StateKey.HOME_STATE.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    // From API 33 (TIRAMISU) the type-checked getParcelable overload is used;
                    // older releases go through PlatformCompat and a cast.
                    HomeStateData homeStateData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? data.getParcelable(StateKey.HOME_STATE.name(), HomeStateData.class)
                            : (HomeStateData) PlatformCompat.getParcelable(data, StateKey.HOME_STATE.name());
                    // postValue is used because the receiver callback may run on any thread;
                    // LiveData delivers the value to observers on the main thread.
                    homeState.postValue(new AsyncResult<>(homeStateData));
                }

                @Override
                protected void onError(ErrorCode errorCode, String localId, String[] data) {
                    homeState.postValue(new AsyncResult<>(errorCode, localId));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            // A RemoteException or NullPointerException raised by the request becomes an
            // ERROR_UNEXPECTED_INTERNAL result carrying the exception message, so observers still
            // get a value.
            homeState.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    public LiveData<AsyncResult<HomeStateData>> getHomeState() {
        return homeState;
    }

}
