/*
 * Sends a device ID to the bound service and reports the outcome as LiveData. The ID is fixed at
 * construction through DeviceIdViewModelFactory. When the base class reports a service connection,
 * requestDeviceId passes the ID to serviceFacade.uninstall. It then posts SUCCESS, or an
 * ERROR_UNEXPECTED_INTERNAL result carrying the RemoteException message.
 */
package com.garrobex.ema.ui.good;

import android.app.Application;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;

public class DeviceIdViewModel extends BaseViewModel {

    private final String deviceId;
    private final MutableLiveData<AsyncResult<Void>> resultLiveData = new MutableLiveData<>();

    /**
     * Private, so instances come only from DeviceIdViewModelFactory, which supplies the ID.
     */
    private DeviceIdViewModel(Application application, String deviceId) {
        super(application);
        this.deviceId = deviceId;
    }

    /**
     * postValue hands the result to observers on the main thread, whichever thread this runs on.
     */
    private void requestDeviceId() {
        try {
            serviceFacade.uninstall(deviceId);
            resultLiveData.postValue(new AsyncResult<>(AsyncResult.State.SUCCESS));
        } catch (RemoteException e) {
            resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    LiveData<AsyncResult<Void>> getResultLiveData() {
        return resultLiveData;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Each call of this callback sends the ID again.
        requestDeviceId();
    }

    public static class DeviceIdViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;
        private final String deviceId;

        DeviceIdViewModelFactory(Application application, String deviceId) {
            this.application = application;
            this.deviceId = deviceId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds a DeviceIdViewModel, so callers must request
            // DeviceIdViewModel.class.
            return (T) new DeviceIdViewModel(application, deviceId);
        }
    }
}
