/*
 * Shows a help title and body taken from intent extras, with an action-bar menu whose report item
 * requests a bug report. The activity observes its view model's helpResult as its own Observer.
 * When a success arrives, it stores showReportItem and nonMdmActivation and rebuilds the menu. The
 * report item calls requestBugReport, and the bugReportState observer then either opens a share
 * chooser for the attachment through shareLauncher or shows a toast. When the chooser returns,
 * notifyShareFinished tells the service. HelpActivity extends this class, reusing its onCreate and
 * flags and overriding bindHelpText.
 */
package com.garrobex.ema.ui.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.uiservicecontract.BugReportStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class HelpNoWebviewActivity extends BaseActivity implements Observer<AsyncResult<Bundle>>
{
    private final ReportLogger logger = ReportLogger.getInstance();
    private HelpNoWebViewViewModel viewModel;
    private boolean showReportItem = false;
    /**
     * Protected so HelpActivity's web client can read it when a page finishes.
     */
    protected boolean nonMdmActivation = false;

    ActivityResultLauncher<Intent> shareLauncher;

    public HelpNoWebviewActivity() {
        super();
        // Registered in the constructor because AndroidX requires launchers to be registered
        // before the activity reaches STARTED.
        shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onShareFinished(result));
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    @SuppressLint("SetTextI18n")
    protected void bindHelpText()
    {
        // The ids come from the HelpTitle and HelpBody extras that HelpClickListener puts.
        int titleId = getIntent().getExtras().getInt("HelpTitle");
        int bodyId = getIntent().getExtras().getInt("HelpBody");

        TextView textView = findViewById(R.id.help_title);
        textView.setText(titleId);

        textView = findViewById(R.id.help_body);
        textView.setText(bodyId);

        textView = findViewById(R.id.help_client_version);
        textView.setText(getString(R.string.about_uem_client) + " 12.43.2.157934");
    }

    @Override
    protected void showErrorDialog(String message)
    {
        super.showErrorDialog(message);
        // Stops helpResult updates after any error dialog. Bug-report errors also come through
        // here, so after one of them the menu no longer follows activation changes.
        viewModel.getHelpResult().removeObserver(this);
    }

    @Override
    public void onChanged(AsyncResult<Bundle> uiData)
    {
        switch (uiData.getState())
        {
            case IN_PROGRESS:
                showLoadingDialog();
                break;
            case SUCCESS:

                Bundle resultData = uiData.getData();
                applyActivationState(resultData);
                break;
            case ERROR:
                showErrorDialog(uiData.getErrorCode().getErrorMessage(getResources()));
                break;
            default:
                // Reached only by a state value outside the three handled above.
                showErrorDialog(ErrorCode.UNKNOWN_ERROR.getErrorMessage(getResources()));
                break;
        }
    }
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        setContentView(R.layout.help_no_webview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Runs before the view model is set up. HelpActivity overrides it with an empty method.
        bindHelpText();

        viewModel = new ViewModelProvider(this).get(HelpNoWebViewViewModel.class);
        // Observing delivers the latest value once the activity is started, so the initial
        // IN_PROGRESS shows the loading dialog.
        viewModel.getHelpResult().observe(this, this);
        viewModel.getBugReportState().observe(this, uiData -> handleBugReportState(uiData));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);

        // Runs first with showReportItem false, so the item starts hidden. applyActivationState
        // calls invalidateOptionsMenu, which runs this again with the fetched flag.
        if (!showReportItem) {
            MenuItem reportMouseOverItem = menu.findItem(R.id.action_report);

            reportMouseOverItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_report) {
            viewModel.requestBugReport();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void handleBugReportState(AsyncResult<BugReportStateData> uiData) {
        switch (uiData.getState())
        {
            case IN_PROGRESS:
                showLoadingDialog();
                break;
            case SUCCESS:
                handleBugReportSuccess(uiData);
                break;
            // ERROR and any unexpected state share one branch. Only ERROR carries a code, and the
            // rest use UNKNOWN_ERROR.
            case ERROR:
            default:
                ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
                if (uiData.getState() == AsyncResult.State.ERROR)
                    errorCode = uiData.getErrorCode();
                showErrorDialog(errorCode.getErrorMessage(getResources()));
                break;
        }
    }

    private void handleBugReportSuccess(AsyncResult<BugReportStateData> uiData) {
        // Acts only on results not yet marked handled per isHandled. The progress dialog is
        // dismissed either way.
        if (!uiData.isHandled())
        {
            BugReportStateData bugReportState = uiData.getData();

            // isSendLogs true hands the attachment to another app. Otherwise only the
            // bugreport_was_sent toast is shown.
            if (bugReportState.isSendLogs()) {
                shareBugReport(bugReportState.getAttachment());
            } else {
                Toast.makeText(this, getString(R.string.bugreport_was_sent), Toast.LENGTH_LONG).show();
            }
            uiData.setInProgress(true);
        }
        dismissProgressDialog();
    }

    private void shareBugReport(Uri ureq) {
        logger.log(ReportLogger.debugLevel, getClass(), "Sending BugReport by ACTION_SEND");
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "UEM Client Bug Report");
        sendIntent.putExtra(Intent.EXTRA_STREAM, ureq);
        // The grant flags let the chosen app open the attachment URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Intent chooserIntent = Intent.createChooser(sendIntent, null);
        // Launched through shareLauncher so onShareFinished runs when the chooser returns,
        // whatever its result.
        shareLauncher.launch(chooserIntent);
    }

    private void applyActivationState(Bundle result) {
        showReportItem = result.getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY);
        nonMdmActivation = result.getBoolean(HelpNoWebViewViewModel.NON_MDM_ACTIVATION_KEY);

        // Rebuilds the menu so onCreateOptionsMenu applies the new showReportItem value.
        invalidateOptionsMenu();
        dismissProgressDialog();
    }

    private void onShareFinished(ActivityResult result) {
        // The ActivityResult is ignored. The service is told on every return.
        viewModel.notifyShareFinished();
    }
}
