/*
 * Screen that lists certificates needing passwords and lets the user submit them for installation.
 * onCreate wires a single-column list and an install button to the view model. Each successful
 * certificates result builds a fresh adapter, and the passwords-valid stream closes the screen
 * with a toast once every certificate is valid. The adapter is built on the result's own list, so
 * the passwords typed into rows are what the view model sends when the button is pressed.
 */
package com.garrobex.ema.ui.certificate_password;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;

public class CertificatePasswordActivity extends BaseActivity {
    private RecyclerView recyclerView;

    /**
     * A new adapter per successful result redraws every row from the states returned by the
     * service, for example turning rows with wrong passwords into error rows.
     */
    private void showCertificates(AsyncResult<ArrayList<CertificateWithPasswordStateDate>> result) {
        if (result.isSuccess()) {
            recyclerView.setAdapter(new CertificateAdapter(result.getData(), this));
        } else if (!result.isInProgress()) {
            // Flags this result as in progress, so if the same result object is delivered again
            // the isInProgress check skips the error dialog.
            result.setInProgress(true);
            showErrorDialog(getString(R.string.ERROR_1001_UNKNOWN));
        }
    }

    private void showInstallResult(Boolean aBoolean) {
        // Only true closes the screen; false, produced for errors, an empty list or any
        // certificate not yet valid, leaves it open.
        if (aBoolean) {
            Toast.makeText(this, R.string.installed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.cert_install_notification_bar_title);
        }
    }

    private void onInstallClick(View view) {
        obtainViewModel().installCertificates();
    }

    @Override
    protected CertificatePasswordViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(CertificatePasswordViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_password);
        setActionBarTitle();
        recyclerView = findViewById(R.id.certRecyclerView);
        // The list is laid out as a single-column grid (span count 1).
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        findViewById(R.id.button_verity).setOnClickListener(this::onInstallClick);
        // Both observers follow the lifecycle of this activity, so updates posted while it is
        // stopped are delivered when it starts again.
        obtainViewModel().getCertificates().observe(this, this::showCertificates);
        obtainViewModel().getPasswordsValid().observe(this, this::showInstallResult);
    }
}
