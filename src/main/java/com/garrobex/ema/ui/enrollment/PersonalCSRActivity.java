/*
 * Returns a CSR response for the CSR request passed in the launch intent, while a loading dialog
 * is shown. It builds a PersonalCSRViewModel from the request and observes its result. Success
 * ends with RESULT_OK and the response, and an error code ends with RESULT_CANCELED and a null
 * response. Both paths ask the model to disable the personal client before finishing.
 */
package com.garrobex.ema.ui.enrollment;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

public class PersonalCSRActivity extends BaseActivity implements Observer<AsyncResult<String>> {

    private PersonalCSRViewModel viewModel;

    private PersonalCSRViewModel createViewModel(String csrRequest) {
        PersonalCSRViewModel.ViewModelFactory viewModelFactory = new PersonalCSRViewModel.ViewModelFactory(getApplication(), csrRequest);
        // ViewModelProvider is scoped to this activity, so a recreated activity gets the same
        // model, and the factory is used only the first time.
        return new ViewModelProvider(this, viewModelFactory).get(PersonalCSRViewModel.class);
    }

    private void finishWithResult(boolean isSuccess, String csrResponse) {
        viewModel.disablePersonalClient();
        Intent data = new Intent();
        data.putExtra("csr.response.key", csrResponse);
        setResult(isSuccess ? RESULT_OK : RESULT_CANCELED, data);
        dismissProgressDialog();
        finish();
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    @Override
    public void onChanged(AsyncResult<String> result) {
        if (result != null) {
            if (result.isSuccess()) {
                finishWithResult(true, result.getData());
            } else if (result.getErrorCode() != null && result.getErrorCode() != ErrorCode.NO_ERROR) {
                ReportLogger.getInstance().log(ReportLogger.errorLevel, getClass(), "Failed to retrieve user certificates for PO. Error " + result.getErrorCode() + " : " + result.getErrorMessage());
                finishWithResult(false, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingDialog();
        viewModel = createViewModel(getIntent().getStringExtra("csr.request.key"));
        viewModel.getResultData().observe(this, this);
    }
}
