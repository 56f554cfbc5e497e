/*
 * Debug settings screen that stays open whatever the activation state. It lets the user switch
 * debug logging, pick a NOC server from a resource list or type a custom URL, and reapply the
 * configuration. Pressing OK applies the logging choice, resolves the chosen entry to a URL,
 * stores the choice in DebugOptionsViewModel, asks it to save the server, then finishes. Results
 * return through two LiveData observers: one closes the reapply progress dialog and the other
 * toasts the saved server.
 */
package com.garrobex.ema.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.device2.ActivationChecker;

import com.garrobex.ema.uiservicecontract.NocServerStateData;
import com.brarovia.mobilefusion.client.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class DebugOptionsActivity extends BaseActivity {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Holds the chosen server name and custom URL across configuration changes, and performs the
     * service calls.
     */
    private DebugOptionsViewModel viewModel;

    /**
     * Each array entry is either a bare name or name|url. Splitting with limit 2 keeps later bars
     * in the URL, so A|x|y maps A to x|y, while a bare name maps to null. The LinkedHashMap keeps
     * array order for the spinner; a repeated name keeps its first position but takes the later
     * value.
     */
    private LinkedHashMap<String, String> loadNocServers() {

        String[] nocArray = getResources().getStringArray(R.array.noc_servers);
        LinkedHashMap<String, String> serverMap = new LinkedHashMap<>();

        for (String noc : nocArray) {
            if (noc.contains("|")) {
                String vals[] = noc.split("\\|", 2);
                serverMap.put(vals[0], vals[1]);
            } else {
                serverMap.put(noc, null);
            }
        }

        return serverMap;
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        // stays open whatever the activation state is
        return false;
    }

    /**
     * Debug logging is applied and result code 10 is set before the server is checked, so both
     * take effect even when an invalid custom URL stops the save.
     */
    private void onSaveClicked(final CheckBox debugLogging,
                               final Spinner nocServerSpinner, final EditText nocServerURL,
                               final LinkedHashMap<String, String> serverMap, final View v) {
        logger.log(ReportLogger.infoLevel, getClass(), "OK pressed");

        applyDebugMode(debugLogging.isChecked());

        if (debugLogging.isChecked()) {
            setResult(10);
        }

        String selectedServerName = nocServerSpinner.getSelectedItem().toString();
        String selectedServerURL;

        // The production item saves a null URL whatever the array holds for it.
        if (TextUtils.equals(selectedServerName, getString(R.string.noc_dialog_item_production))) {
            selectedServerURL = null;
        } else if (TextUtils.equals(selectedServerName, getString(R.string.noc_dialog_item_custom))) {
            selectedServerURL = nocServerURL.getText().toString().trim();

            // An empty field returns silently, while a non-empty invalid one gets the toast from
            // validateUrl. Either way the screen stays open for correction.
            if (TextUtils.isEmpty(selectedServerURL) || !validateUrl(selectedServerURL)) {
                return;
            }

        }else {
            // An entry without a bar yields null here, the same result as the production item.
            selectedServerURL = serverMap.get(selectedServerName);
        }

        // The selection is kept in the view model so a recreated screen can restore the spinner
        // and the custom text.
        viewModel.setSelectedServer(selectedServerName);
        viewModel.setCustomServerUrl(selectedServerURL);

        saveNocServer(selectedServerURL);
    }

    private void openSettings(final View view) {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    private void onReapplyClicked(final View view) {
        // Reapply needs a connected service facade; otherwise the click is only logged.
        if (viewModel.isServiceConnected()) {
            final AlertDialog.Builder reapplyConfigurationAlertDialog =
                    DialogHelper.createDefaultDialog(this)
                            .setMessage(R.string.reapply_configuration_alert_dialog_text)
                            .setNegativeButton(R.string.cancel, DebugOptionsActivity::onReapplyCancelled)
                            .setPositiveButton(getString(R.string.ok), this::onReapplyConfirmed);
            reapplyConfigurationAlertDialog.show();
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "Refresh not called because cannot request data.");
        }
    }

    /**
     * Switches debug output in both ReportLogger and ActivationChecker; the toast appears only
     * when enabling.
     */
    private void applyDebugMode(boolean isDebugEnabled) {
        logger.setDebugEnabled(isDebugEnabled);
        ActivationChecker.getInstance().setDebugLoggingMode(isDebugEnabled);
        if (isDebugEnabled) {
            Toast.makeText(this, R.string.debug_mode_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The progress dialog opened here is closed by onRefreshResult once the view model posts the
     * outcome.
     */
    private void onReapplyConfirmed(DialogInterface dialog, int which) {
        logger.log(ReportLogger.debugLevel, getClass(), "Refreshing all configurations.");
        dialog.cancel();
        showProgressDialog(R.string.reapply_configuration_progress_title, R.string.please_wait);
        viewModel.refreshService();
    }

    private static void onReapplyCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The activity finishes right after the request is sent, without waiting for the save result.
     */
    private void saveNocServer(final String url) {
        NocServerStateData serverStateData = new NocServerStateData();
        serverStateData.setServerState(url);
        viewModel.updateNocServer(serverStateData);
        finish();
    }

    /**
     * Dismisses the progress dialog whether the refresh succeeded or failed.
     */
    private void onRefreshResult(AsyncResult<Boolean> result) {
        dismissProgressDialog();
    }

    private boolean validateUrl(String nocURL) {
        boolean valid = true;
        if (TextUtils.isEmpty(nocURL.replace("https://", ""))) {
            valid = false;
        } else {
            try {
                URL url = new URL(nocURL);
            }
            catch (MalformedURLException e) {
                valid = false;
            }
        }

        if (!valid) {
            logger.log(ReportLogger.errorLevel, getClass(), "Failed to process NOC server url = " + nocURL);
            Toast.makeText(this, getString(R.string.noc_server_incorrect_url_toast), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    private void bindReapplyButton() {
        Button reapplyConfiguration = findViewById(R.id.reapply_configuration_button);
        reapplyConfiguration.setOnClickListener(this::onReapplyClicked);
    }

    /**
     * Only a successful result not yet marked in progress is shown. Marking it afterwards stops
     * the same result from being toasted again when LiveData redelivers it, for example after
     * recreation. An empty URL is reported with the production label.
     */
    private void onNocServerUpdated(AsyncResult<NocServerStateData> serverData) {
        if (serverData != null) {
            if (serverData.isSuccessful() && !serverData.isInProgress()) {
                final String url = serverData.getData().getServerState();
                String selectedServerURL;

                if (!TextUtils.isEmpty(url)) {
                    selectedServerURL = url;
                } else {
                    selectedServerURL = getString(R.string.noc_dialog_item_production);
                }
                String serverToast = selectedServerURL + " " +getString(R.string.noc_server_has_been_selected_toast);

                Toast.makeText(this, serverToast, Toast.LENGTH_LONG).show();
                logger.log(ReportLogger.infoLevel, getClass(), serverToast);
                serverData.setInProgress(true);
            }
        }
    }

    private void onCancelClicked(final View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Undoes the FLAG_SECURE set by BaseActivity.onCreate, so this screen can appear in
        // screenshots and the recents list.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.debug_settings_activity);

        DialogHelper.initGoodSdk(getApplicationContext(), this);

        // This model is separate from the BaseViewModel that BaseActivity observes; both come from
        // this activity's provider.
        viewModel = new ViewModelProvider(this).get(DebugOptionsViewModel.class);
        viewModel.getRefreshResultLiveData().observe(this, this::onRefreshResult);
        viewModel.getServerUpdateLiveData().observe(this, this::onNocServerUpdated);

        final EditText customServerURLEditText = findViewById(R.id.custom_noc_server_edit_text);
        final Spinner nocServerSpinner = findViewById(R.id.noc_server_spinner);

        LinkedHashMap<String, String> serverMap = loadNocServers();
        List<String> nocServers = new ArrayList<>(serverMap.keySet());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nocServers);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nocServerSpinner.setAdapter(adapter);

        // Without a stored name the first array entry is selected; otherwise the stored name's
        // position in the adapter is used.
        int position = 0;
        if (!TextUtils.isEmpty(viewModel.getSelectedServer())) {
            position = adapter.getPosition(viewModel.getSelectedServer());
        }
        nocServerSpinner.setSelection(position);

        // The custom text is restored only when the stored selection is the custom item.
        if (TextUtils.equals(viewModel.getSelectedServer(), getString(R.string.noc_dialog_item_custom))
                && !TextUtils.isEmpty(viewModel.getCustomServerUrl())) {
            customServerURLEditText.setText(viewModel.getCustomServerUrl());
        }
        nocServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (TextUtils.equals(
                        nocServerSpinner.getItemAtPosition(position).toString(),
                        getString(R.string.noc_dialog_item_custom))) {
                    customServerURLEditText.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(customServerURLEditText.getText())) {
                        customServerURLEditText.setText("https://");
                    }
                } else {
                    customServerURLEditText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        final CheckBox debugLogging = findViewById(R.id.debug_logging_checkbox);
        debugLogging.setChecked(logger.isDebugEnabled());

        // A missing extra counts as activated, so only an explicit false hides the reapply button.
        if (getIntent().getBooleanExtra("activated", true)) {
            bindReapplyButton();
        } else {
            // reapply is supported only in activated state.
            Button reapplyConfiguration = findViewById(R.id.reapply_configuration_button);
            // INVISIBLE keeps the button's space, so the rest of the layout does not shift.
            reapplyConfiguration.setVisibility(View.INVISIBLE);
        }

        Button button = findViewById(R.id.debug_screen_settings_button);
        button.setOnClickListener(this::openSettings);

        button = findViewById(R.id.debug_screen_ok_button);
        // The lambda captures the views and the server map built here, which onSaveClicked reads
        // when OK is pressed.
        button.setOnClickListener(view -> onSaveClicked(debugLogging, nocServerSpinner, customServerURLEditText, serverMap, view));

        button = findViewById(R.id.debug_screen_cancel_button);
        button.setOnClickListener(this::onCancelClicked);
    }
}
