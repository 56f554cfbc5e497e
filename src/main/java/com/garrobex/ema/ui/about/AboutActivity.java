/*
 * Shows the loaded about data and handles a user's request to deactivate the device. onCreate
 * initializes the dialog helper, builds the views, gets the retained view model and observes its
 * LiveData. Each posted result reaches onChanged, which keeps the last good AboutStateData,
 * redraws through refreshUi and sets the Deactivate button. Deactivation goes from the button
 * click to a network check, a confirmation dialog, onPositive and then deactivateDevice. After the
 * view model is marked deactivated, refreshUi stops redrawing and the button stays disabled.
 */
package com.garrobex.ema.ui.about;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.event.NetworkMonitor;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.uiservicecontract.AboutStateData;
import com.brarovia.mobilefusion.client.R;

import logging.ReportLogger;
import dialogs.PersistentDialog;
import dialogs.DialogHelper;

/**
 * Screen that shows the about data from AboutActivityViewModel and offers device deactivation. It
 * observes the load results itself and receives positive dialog clicks through
 * PositiveListener.
 */
public class AboutActivity extends BaseActivity implements Observer<AsyncResult<AboutStateData>>,
                                                           PersistentDialog.PositiveListener {

    private final ReportLogger logger = ReportLogger.getInstance();
    private AboutActivityViewModel viewModel;
    private Button deactivateButton;
    private LinearLayout aboutLayout;
    private AboutListAdapter adapter;
    private ListView aboutList;
    /**
     * Null until the first successful result, and kept after later failed loads. refreshUi and
     * showDeactivateDialog read it without a null check, so both depend on it being set first.
     */
    private AboutStateData aboutState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        connectToService();
        setupActionBar();
        initViews();
        viewModel = obtainViewModel();
        viewModel.getAboutLiveData().observe(this, this);
        // Observing in onCreate delivers nothing yet because the activity is not started. The
        // button therefore starts disabled, and onChanged later sets its real state.
        setDeactivateEnabled(false);

        // After recreation the retained view model may already hold a result, which is redelivered
        // on start. The loading dialog is shown only when nothing has been posted yet.
        if (viewModel.getAboutLiveData().getValue() == null) {
            showLoadingDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The adapter starts the debug options screen through this activity, so the result must be
        // passed on for the adapter to update its disable-logging text.
        adapter.onActivityResult(requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The connection check comes before the confirmation, so an offline user sees only the
     * no-connection notice.
     */
    private void onDeactivateClicked(View v) {
        if (!NetworkMonitor.getInstance().isConnected()) {
            showNoConnectionDialog();
            return;
        }
        showDeactivateDialog();
    }

    private void connectToService() {
        DialogHelper.initGoodSdk(getApplicationContext(), this);
    }

    private void initViews() {
        aboutLayout = findViewById(R.id.about_layout);
        // Stays invisible until refreshUi has given the adapter its rows.
        aboutLayout.setVisibility(View.INVISIBLE);

        deactivateButton = findViewById(R.id.deactivate_button);
        if (deactivateButton != null) {
            deactivateButton.setOnClickListener((v) -> onDeactivateClicked(v));
        }
        aboutList = findViewById(R.id.about_list);
        adapter = new AboutListAdapter(this);
        if (aboutList != null) {
            aboutList.setAdapter(adapter);
            DialogHelper.fitListViewHeight(aboutList, this, true, 0);
        }
    }

    private void setDeactivateEnabled(boolean enabled) {
        deactivateButton.setEnabled(enabled);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showDeactivateDialog() {
        // The tag links the positive click back to onPositive. aboutState is non-null here because
        // the button is enabled only after a successful load.
        PersistentDialog.createModel("DEACTIVATE_DIALOG_INFO")
                .setRequestCode(R.string.deactivate_device)
                .setCancelText(aboutState.getDeactivateMessage())
                .setCancelable(false)
                .setPositiveAction(R.string.deactivate)
                .setNegativeAction(R.string.cancel)
                .show(getSupportFragmentManager());
    }

    /**
     * The "PROGRESS_DIALOG" tag must match the lookup in dismissProgressDialog. markDeactivated
     * runs even if unmanageDevice only logged an exception.
     */
    protected void deactivateDevice() {
        PersistentDialog.createProgressModel("PROGRESS_DIALOG", R.string.deactivating_device, false, false)
                .show(getSupportFragmentManager());
        logger.log(ReportLogger.infoLevel, AboutActivity.class,
                "Device unmanage reason: user pressed Deactivate button");
        viewModel.unmanageDevice();
        viewModel.markDeactivated();
    }

    public void refreshUi() {
        // Once deactivation has started, later loads neither redraw the list nor re-enable the
        // button.
        if (viewModel.isDeactivated()) {
            return;
        }

        // When refreshUi is called from onChanged, this value is replaced right after by
        // onChanged's own check, which leaves out the service connection.
        boolean isDeactivateEnable =
                aboutState.isActivated() && viewModel.isServiceConnected();

        setDeactivateEnabled(isDeactivateEnable);
        adapter.setAboutState(aboutState);
        DialogHelper.fitListViewHeight(aboutList, this, true, 0);
        aboutLayout.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public void onChanged(AsyncResult<AboutStateData> result) {
        logger.log(ReportLogger.debugLevel, getClass(), "Data is changed, update UI");
        boolean isDeactivateEnabled = false;
        // A null result is posted when the view model's init fails. It leaves the button disabled
        // but still dismisses the progress dialog.
        if (result != null) {
            if (result.isSuccess() && result.getData() != null) {
                aboutState = result.getData();
                refreshUi();
            } else {
                logger.log(ReportLogger.warningLevel, getClass(),
                        "Failed to load about data with error " + result.getErrorMessage());
            }
            // After a failed load, the last good state still decides the button. If no state was
            // ever loaded, or deactivation has started, the button stays disabled.
            isDeactivateEnabled = !viewModel.isDeactivated() && (aboutState != null)
                    && aboutState.isActivated();
        }
        setDeactivateEnabled(isDeactivateEnabled);
        // Runs for every non-null and null result, success or failure, so the tagged progress
        // dialog closes as soon as any result arrives.
        dismissProgressDialog();
    }

    @Override protected AboutActivityViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(AboutActivityViewModel.class);
    }

    @Override protected void dismissProgressDialog() {
        super.dismissProgressDialog();
        DialogFragment fragment =
                (DialogFragment) (getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));
        // The isVisible check skips a dialog that is not currently showing.
        if (fragment != null && fragment.isVisible()) {
            fragment.dismiss();
        }
    }

    protected void showNoConnectionDialog() {
        PersistentDialog.createModel("NO_CONNECTION_DIALOG")
                .setRequestCode(R.string.deactivate_device)
                .setCancelAction(R.string.error_enable_your_network_connection)
                .setCancelable(false)
                .setPositiveAction(R.string.ok)
                .show(getSupportFragmentManager());
    }

    @Override
    public void onPositive(DialogInterface dialog, String tag) {
        // Positive clicks carrying any other tag, such as the no-connection dialog's, do nothing.
        if ("DEACTIVATE_DIALOG_INFO".equals(tag)) {
            deactivateDevice();
        }
    }
}
