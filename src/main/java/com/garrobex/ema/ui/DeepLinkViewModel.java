/*
 * Fetches app store data for a deep link once the service connection is ready, and posts the
 * returned bundle or the error to LiveData that DeepLinkActivity observes.
 */
package com.garrobex.ema.ui;

import dispatch.JobDispatcher;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.emalib.util.ErrorCode;

public class DeepLinkViewModel extends BaseViewModel {
    private final MutableLiveData<AsyncResult<Bundle>> deepLinkResult = new MutableLiveData<>();

    public DeepLinkViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The request goes through JobDispatcher rather than the facade. A success posts the bundle as
     * it is, possibly null, and the activity treats null data as a failure.
     */
    private void fetchDeepLink() {
        JobDispatcher.getInstance().requestAppStoreData(getApplication(), new ActionResultReceiver(){

            @Override
            protected void onSuccess(@Nullable Bundle result) {
                deepLinkResult.postValue(new AsyncResult<>(result));
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorDetails, String[] errorMsg) {
                deepLinkResult.postValue(new AsyncResult<>(errorCode, errorDetails));
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        // Calling super first keeps the activation fetch and event receiver setup. No deep link
        // request starts until the connection callback runs.
        super.onServiceConnected();

        fetchDeepLink();
    }

    LiveData<AsyncResult<Bundle>> getDeepLinkLiveData() {
        return deepLinkResult;
    }
}
