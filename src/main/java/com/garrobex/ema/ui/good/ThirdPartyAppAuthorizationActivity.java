/*
 * Forwards the caller's intent extras to a view model that asks the service for activation
 * credentials, with a loading dialog shown meanwhile. It returns the credentials Bundle with
 * RESULT_OK, or RESULT_CANCELED, to the caller and finishes.
 */
package com.garrobex.ema.ui.good;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;

import dialogs.DialogHelper;

public class ThirdPartyAppAuthorizationActivity extends BaseActivity implements Observer<AsyncResult<Bundle>> {

    private ThirdPartyAppAuthorizationActivityViewModel createViewModel(Bundle bundle) {
        return new ViewModelProvider(this, new ThirdPartyAppAuthorizationActivityViewModel.ViewModelFactory(getApplication(), bundle)).get(ThirdPartyAppAuthorizationActivityViewModel.class);
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    @Override
    public void onChanged(AsyncResult<Bundle> result) {
        // A null result, null data or a failed state all give RESULT_CANCELED. On success, the
        // credential Bundle's entries become the result intent's extras.
        if (result != null && result.getData() != null && result.isSuccess()) {
            Intent intent = new Intent();
            intent.putExtras(result.getData());
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        dismissProgressDialog();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogHelper.initGoodSdk(getApplicationContext(), this);

        showLoadingDialog();
        // getExtras() may be null; it goes into the view model unchanged.
        this.createViewModel(getIntent().getExtras()).getResultLiveData().observe(this, this);
    }
}
