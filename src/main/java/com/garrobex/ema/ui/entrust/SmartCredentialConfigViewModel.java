/*
 * Keeps the smart credential form state (group name, name, id, activated flag) and runs the two
 * service requests behind the configuration screen, so both outlive activity recreation. activate
 * and save each mark the request pending, call serviceFacade, and on success, error or a thrown
 * exception wipe the secret they were given, clear pending and post one AsyncResult to
 * resultLiveData. postValue is used because it may be called from any thread.
 */
package com.garrobex.ema.ui.entrust;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarViewModel;
import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

public class SmartCredentialConfigViewModel extends NavigationBarViewModel {

    private String groupName;
    private String name;
    private String id;
    /**
     * True from the start of activate or save until its callback or catch block runs; the activity
     * reads it in onCreate to show progress again.
     */
    private boolean pending;
    private boolean activated;
    /**
     * Holds the last posted result, which LiveData hands to a newly registered observer.
     */
    private final MutableLiveData<AsyncResult<Boolean>> resultLiveData = new MutableLiveData<>();

    public SmartCredentialConfigViewModel(Application application) {
        super(application);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * The intent carries the scanned QR text as its data; qrPassword belongs to this call and is
     * wiped on every outcome.
     */
    public void activate(final Intent intent, final SecureCharValue qrPassword) {
        pending = true;

        try {
            serviceFacade.authenticate(
                    groupName,
                    intent,
                    qrPassword,
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            qrPassword.wipe();
                            pending = false;
                            // A missing smart.credential.result flag counts as false.
                            boolean result = resultData.getBoolean("smart.credential.result", false);
                            resultLiveData.postValue(new AsyncResult<>(result));
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorDesc, String[] errorData) {
                            qrPassword.wipe();
                            pending = false;
                            resultLiveData.postValue(new AsyncResult<>(errorCode, errorDesc));
                        }
                    }
            );
        } catch (RemoteException | NullPointerException e) {
            qrPassword.wipe();
            pending = false;
            resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    public void save(final SecureCharValue password) {
        pending = true;

        // Built from the current id and name, so setName and, for a new credential, setId must run
        // before save, as submitForm does.
        final SmartCredentialParameter smartCredentialParameter = new SmartCredentialParameter(id, name, password);

        try {
            serviceFacade.setCredentials(groupName, smartCredentialParameter,
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            password.wipe();
                            pending = false;
                            boolean result = resultData.getBoolean("smart.credential.result", false);
                            resultLiveData.postValue(new AsyncResult<>(result));
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorDesc, String[] errorData) {
                            password.wipe();
                            pending = false;
                            resultLiveData.postValue(new AsyncResult<>(errorCode, errorDesc));
                        }
                    }
            );
        } catch (RemoteException | NullPointerException e) {
            password.wipe();
            pending = false;
            resultLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public LiveData<AsyncResult<Boolean>> getResultLiveData() {
        return resultLiveData;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
