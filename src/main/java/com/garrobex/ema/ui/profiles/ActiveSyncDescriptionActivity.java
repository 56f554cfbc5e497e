/*
 * Shows one PIM profile's details as a list of labelled lines and offers a button that opens the
 * system add-account screen. onCreate builds the view model from the PimProfileName and
 * PimProfileType extras and observes its result. onChanged shows a loading dialog or an error
 * dialog, or passes success data to populateSummary. populateSummary picks one of three builders
 * by the account type in the data, fills the ListView, wires long-press copying to the clipboard,
 * and only then reveals the setup button and dismisses the progress dialog. getNavConfig
 * separately picks the screen title from the same type extra.
 */
package com.garrobex.ema.ui.profiles;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.uiservicecontract.activesyncdescription.ActiveSyncDescrData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.AccountType;
import com.brarovia.mobilefusion.client.R;
import logging.ReportLogger;
import dialogs.DialogOptions;

import java.util.ArrayList;
import java.util.List;

public class ActiveSyncDescriptionActivity extends NavigationBarActivity implements Observer<AsyncResult<ActiveSyncDescrData>> {
    /**
     * Hidden in onCreate and made visible only in populateSummary, so it is not offered while
     * loading or after an error.
     */
    private Button setupButton;

    /**
     * Copies the long-pressed entry to the clipboard, using the adapter's name for that position
     * as the clip label, then toasts the copied text; returning false leaves the long click
     * unconsumed.
     */
    private boolean onSummaryItemLongClick(AdapterView adapterView, View itemView, int position, long id) {
        ActiveSyncDescrAdapter adapter = (ActiveSyncDescrAdapter) adapterView.getAdapter();
        String text = adapter.getItem(position);
        String title = adapter.getName(position);
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(title, text);
        clipboard.setPrimaryClip(clip);
        String string = "\"" + text + "\" " + this.getString(R.string.clipboard_data_was_copying);

        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Each non-null field adds one entry made of a localized title, a carriage return and the
     * value, in the fixed order below. Null data or all-null fields give an empty list. For
     * example, data with only a host set yields a single entry: the host title, "\r", then the
     * host.
     */
    private List<String> buildActiveSyncSummary(ActiveSyncDescrData state) {
        List<String> result = new ArrayList<>();
        if (state == null) {
            return result;
        }
        if (state.getAccount() != null) {
            result.add(getResources().getString(R.string.active_sync_domain_title) + "\r" + state.getAccount());
        }
        if (state.getPassword() != null) {
            result.add(getResources().getString(R.string.active_sync_email_title) + "\r" + state.getPassword());
        }
        if (state.getHost() != null) {
            result.add(getResources().getString(R.string.active_sync_host_title) + "\r" + state.getHost());
        }
        if (state.getDomain() != null) {
            result.add(getResources().getString(R.string.active_sync_user_title) + "\r" + state.getDomain());
        }
        if (state.getSsl() != null) {
            result.add(getResources().getString(R.string.active_sync_ssl_title) + "\r" + state.getSsl());
        }
        if (state.getCertificate() != null) {
            result.add(getResources().getString(R.string.active_sync_certname_title) + "\r" + state.getCertificate());
        }
        return result;
    }

    /**
     * Builds the POP3 list with the same title, carriage return and value format and the same null
     * skipping as buildActiveSyncSummary, covering the incoming and outgoing server titles.
     */
    private List<String> buildPopSummary(ActiveSyncDescrData state) {
        List<String> result = new ArrayList<>();
        if (state == null) {
            return result;
        }
        if (state.getPassword() != null) {
            result.add(getResources().getString(R.string.active_sync_email_title) + "\r" + state.getPassword());
        }
        if (state.getDomain() != null) {
            result.add(getResources().getString(R.string.active_sync_user_title) + "\r" + state.getDomain());
        }
        if (state.getServer() != null) {
            result.add(getResources().getString(R.string.pim_incoming_server) + "\r" + state.getServer());
        }
        if (state.getPath() != null) {
            result.add(getResources().getString(R.string.pim_incoming_port) + "\r" + state.getPath());
        }
        if (state.getStatus() != null) {
            result.add(getResources().getString(R.string.pim_incoming_ssl) + "\r" + state.getStatus());
        }
        if (state.getProfile() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_server) + "\r" + state.getProfile());
        }
        if (state.getPort() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_port) + "\r" + state.getPort());
        }
        if (state.getSync() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_ssl) + "\r" + state.getSync());
        }
        if (state.getUser() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_username) + "\r" + state.getUser());
        }
        if (state.getTasks() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_password) + "\r" + state.getTasks());
        }
        return result;
    }

    /**
     * Identical to buildPopSummary except that a non-null folder adds a final entry under the IMAP
     * path prefix title.
     */
    private List<String> buildImapSummary(ActiveSyncDescrData state) {
        List<String> result = new ArrayList<>();
        if (state == null) {
            return result;
        }
        if (state.getPassword() != null) {
            result.add(getResources().getString(R.string.active_sync_email_title) + "\r" + state.getPassword());
        }
        if (state.getDomain() != null) {
            result.add(getResources().getString(R.string.active_sync_user_title) + "\r" + state.getDomain());
        }
        if (state.getServer() != null) {
            result.add(getResources().getString(R.string.pim_incoming_server) + "\r" + state.getServer());
        }
        if (state.getPath() != null) {
            result.add(getResources().getString(R.string.pim_incoming_port) + "\r" + state.getPath());
        }
        if (state.getStatus() != null) {
            result.add(getResources().getString(R.string.pim_incoming_ssl) + "\r" + state.getStatus());
        }
        if (state.getProfile() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_server) + "\r" + state.getProfile());
        }
        if (state.getPort() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_port) + "\r" + state.getPort());
        }
        if (state.getSync() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_ssl) + "\r" + state.getSync());
        }
        if (state.getUser() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_username) + "\r" + state.getUser());
        }
        if (state.getTasks() != null) {
            result.add(getResources().getString(R.string.pim_outgoing_password) + "\r" + state.getTasks());
        }
        if (state.getFolder() != null) {
            result.add(getResources().getString(R.string.pim_imap_path_prefix) + "\r" + state.getFolder());
        }

        return result;
    }

    private void populateSummary(ActiveSyncDescrData data) {
        List<String> summary;
        // The version string must name an AccountType constant exactly, since Enum.valueOf throws
        // for any other string and for null. The default branch therefore handles only other
        // constants, leaving an empty list and a warning.
        switch (AccountType.valueOf(data.getVersion())) {
            case ACTIVE_SYNC:
                summary = buildActiveSyncSummary(data);
                break;
            case POP3:
                summary = buildPopSummary(data);
                break;
            case IMAP:
                summary = buildImapSummary(data);
                break;
            default:
                summary = new ArrayList<>();
                ReportLogger.getInstance().log(ReportLogger.warningLevel, this.getClass(), "Invalid pim profile type: " + data.getName());
                break;
        }
        ListView view = findViewById(R.id.active_sync_descr_container);
        // The list and listener are replaced on every success result, for example when LiveData
        // redelivers the latest value to a recreated activity.
        view.setAdapter(new ActiveSyncDescrAdapter(getApplicationContext(), summary.toArray(new String[]{})));
        view.setOnItemLongClickListener((adapterView, itemView, position, id) -> onSummaryItemLongClick(adapterView, itemView, position, id));

        // This is the only place in this class that dismisses the progress dialog shown for
        // IN_PROGRESS.
        setupButton.setVisibility(View.VISIBLE);
        dismissProgressDialog();
    }

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions screenConfig = new DialogOptions();

        screenConfig.setMessageResId(R.layout.active_sync_descr);
        screenConfig.setSubtitle("profiles_help");
        Bundle bundl = getIntent().getExtras();
        // Missing extras give a null type, which matches none of the comparisons below and leaves
        // the title unset.
        String profileType = bundl != null ? bundl.getString("PimProfileType") : null;

        // The match is case-insensitive against each AccountType's toString, so "imap" selects the
        // IMAP title when IMAP.toString() is "IMAP".
        if (AccountType.IMAP.toString().equalsIgnoreCase(profileType)) {
            screenConfig.setTitleResId(R.string.active_sync_descr_activity_imap_name);
        } else if (AccountType.POP3.toString().equalsIgnoreCase(profileType)) {
            screenConfig.setTitleResId(R.string.active_sync_descr_activity_pop3_name);
        } else if (AccountType.ACTIVE_SYNC.toString().equalsIgnoreCase(profileType)) {
            screenConfig.setTitleResId(R.string.active_sync_descr_activity_name);
        }
        screenConfig.setCancelable(true);
        return screenConfig;
    }

    @Override
    public void onChanged(AsyncResult<ActiveSyncDescrData> result) {
        ErrorCode errorCode;

        // Each state maps to a dialog or to the summary; the default branch covers any State value
        // not listed and reports UNKNOWN_ERROR.
        switch (result.getState()) {
            case IN_PROGRESS:
                showLoadingDialog();
                break;
            case SUCCESS:
                populateSummary(result.getData());
                break;
            case ERROR:
                errorCode = result.getErrorCode();
                // The dialog text comes from the error code alone; any message carried in the
                // result is not shown.
                showErrorDialog(errorCode.getErrorMessage(getResources()));
                break;

            default:
                errorCode = ErrorCode.UNKNOWN_ERROR;
                showErrorDialog(errorCode.getErrorMessage(getResources()));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundl = getIntent().getExtras();
        // Empty defaults apply only when there are no extras; when extras exist but a key is
        // absent, getString yields null.
        String pName = "";
        String pType = "";

        if (bundl != null) {
            pName = bundl.getString("PimProfileName");
            pType = bundl.getString("PimProfileType");
        }

        ActiveSyncDescrViewModelFactory factory = new ActiveSyncDescrViewModelFactory(getApplication(), pName, pType);
        // The provider keeps the view model across configuration changes, so the factory's
        // arguments matter only the first time it is created for this activity.
        ActiveSyncDescrViewModel activeSyncDescrViewModel = new ViewModelProvider(this, factory).get(ActiveSyncDescrViewModel.class);
        // The activity is its own observer, bound to its lifecycle, so onChanged runs only while
        // it is at least started, and the latest result is redelivered on return.
        activeSyncDescrViewModel.getResultData().observe(this, this);

        setupButton = findViewById(R.id.active_sync_descr_setup_button);
        // Observation begins in onCreate, but values are delivered only after the activity starts,
        // so setupButton is assigned before populateSummary can use it.
        setupButton.setVisibility(View.GONE);

        setupButton.setOnClickListener(view -> openAccountSettings(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar up arrow behaves like the back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openAccountSettings(View v) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // NEW_TASK lets the settings screen run in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
