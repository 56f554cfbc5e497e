/*
 * Shows the device's compliance report: a compliant message when the report says the device
 * complies, and a list of report items when there are any. The activity observes the view model's
 * report LiveData itself; each delivered result either renders the report or logs a warning. Every
 * delivery also dismisses the loading dialog that onCreate shows when no result is cached yet. The
 * view model fetches again on service connection and on compliance callbacks, so the screen
 * follows new reports as they are posted.
 */
package com.garrobex.ema.ui.compliance;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

import logging.ReportLogger;
import dialogs.DialogHelper;
import dialogs.DialogOptions;

public class ComplianceReportActivity extends NavigationBarActivity implements Observer<AsyncResult<ComplianceReport>> {
    private ListView reportList;
    private TextView compliantMessage;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * The item check runs after the compliance check and can hide the message again. Example:
     * compliant with three items shows the message and the list; compliant with zero items shows
     * neither; not compliant with two items shows only the list.
     */
    private void showReport(ComplianceReport report) {
        List<ComplianceReportItem> reportItems = report.getItems();
        if (report.isCompliant()) {
            compliantMessage.setVisibility(View.VISIBLE);
            compliantMessage.setText(R.string.device_is_compliant);
        } else {
            compliantMessage.setVisibility(View.GONE);
        }
        if (reportItems.isEmpty()) {
            compliantMessage.setVisibility(View.GONE);
            reportList.setVisibility(View.GONE);
        } else {
            reportList.setVisibility(View.VISIBLE);
            // A new adapter is set on each report, so the list always mirrors the latest items.
            reportList.setAdapter(new ComplianceReportAdapter(reportItems, this));
            DialogHelper.fitListViewHeight(reportList, this, false, 0);
        }
    }

    @Override
    public void onChanged(AsyncResult<ComplianceReport> result) {
        if (result != null && result.isSuccess()) {
            showReport(result.getData());
        } else if (result != null) {
            logger.log(ReportLogger.warningLevel,
                    getClass(),
                    "Failed to load compliance report with error " + result.getErrorMessage());
        } else {
            logger.log(ReportLogger.warningLevel,
                    getClass(),
                    "Failed to load compliance report");
        }
        // Runs after success and after both failure paths, so the loading dialog is closed
        // whatever the outcome.
        dismissProgressDialog();
    }

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions config = new DialogOptions();
        config.setMessageResId(R.layout.compliance_report);
        config.setSubtitle("compliance_report_help");
        config.setTitleResId(R.string.compliance_report);
        config.setCancelable(true);
        return config;
    }

    @Override
    protected ComplianceReportViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(
                ComplianceReportViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        reportList = findViewById(R.id.buds_compliance_report_list);
        compliantMessage = findViewById(R.id.buds_compliance_report_compliant_message);
        ComplianceReportViewModel model = obtainViewModel();
        model.getReportResult().observe(this, this);
        // A value already held, for example when the view model outlives a configuration change,
        // will reach the observer, so no loading dialog is needed.
        if (model.getReportResult().getValue() == null) {
            showLoadingDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button in the action bar is routed to the back dispatcher, so it behaves like a
        // back press.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
