package com.garrobex.ema.ui.enrollment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.ServiceContainer;

import com.garrobex.ema.event.NetworkMonitor;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.EULAActivity;
import com.garrobex.ema.ui.EulaStateViewModel;
import com.garrobex.ema.ui.PrivacyPolicyActivity;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import taskrunner.DefaultTaskRunner;
import taskrunner.TaskCallback;

import dialogs.ActivityHelper;
import dialogs.PersistentDialog;
import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * This activity asks the user for an email address used to discover the enrollment server
 */
public class EnrollmentEmailActivity extends BaseActivity implements TaskCallback {
    private final ReportLogger logger = ReportLogger.getInstance();

    private boolean returnResult;
    private CheckBox eulaCheckbox;
    private TextView advancedView;
    private EditText emailEditText;
    private ImageView qrCodeScanView;
    private EulaStateViewModel eulaViewModel;
    private Button nextButton;
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackRequested();
        }
    };

    private boolean deviceOwner = false;
    private boolean synchronousAuthLaunch = false;
    private boolean shouldMigrateAccount = false;

    // Launches the server or password page and handles the result it returns
    ActivityResultLauncher<Intent> serverLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onDiscoveryResult(result));

    // Launches the page chosen from a scanned QR code and handles the result it returns
    ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onServerResult(result));

    /**
     * get plain text from the EditText with trimmed spaces
     *
     * @return
     */
    private String getEmailText() {
        return emailEditText.getText().toString().trim();
    }

    /**
     * Go to Password page if the server is found for the email address,
     * go to Enrollment Server page otherwise
     *
     * @param v
     */
    private void onNextButtonClicked(View v) {
        startDiscovery();
    }

    private void updateNextButton() {
        // This checks the raw text, not the trimmed value sent to discovery, together with the
        // EULA checkbox.
        nextButton.setEnabled(!TextUtils.isEmpty(emailEditText.getText().toString()) && eulaCheckbox.isChecked());
    }

    /**
     * Show the License Agreement page without the accept buttons
     */
    private void openEula() {
        startActivity(new Intent(this, EULAActivity.class).putExtra("ShowEulaAcceptButtons", false));
    }

    /**
     * This is the callback function for eula checkbox state
     * Need to update qr icon enabled state and eula view model result state
     * also update the next button.
     */
    private void updateEulaState() {
        this.qrCodeScanView.setEnabled(this.eulaCheckbox.isChecked());
        this.advancedView.setEnabled(this.eulaCheckbox.isChecked());
        // The acceptance flag is carried by the checked state. RESULT_OK is passed on every call,
        // whether or not the box is checked.
        this.eulaViewModel.acceptEula(RESULT_OK, this.eulaCheckbox.isChecked());
        updateNextButton();
    }

    /**
     * Display error message with a popup alert
     *
     * @param errorMessage message to display in the alert
     */
    private void showErrorDialog2(String errorMessage) {
        PersistentDialog.createModel("DIALOG_ID_ERROR")
                .setPositiveAction(R.string.ok)
                .setCancelText(errorMessage)
                .show(getSupportFragmentManager());
    }

    private void onLicenseClicked(View v) {
        openEula();
    }

    private void onPrivacyClicked(View v) {
        openPrivacyPolicy();
    }

    //this is the lambda referenced in contract
    private void onDiscoveryResult(ActivityResult result) {
        // Result code 4 keeps this page open: the email field is refilled from the returned
        // "DiscoveryEmail" extra when it is non-empty, and no result is set. A cancel also keeps
        // the page open. Any other code is passed up unchanged with its data, and this page
        // finishes.
        if (4 == result.getResultCode()) {
            //there is a chance the result data will be null,
            //instead of null use empty string
            String familyType = "";
            Intent intent = result.getData();
            if (intent != null) {
                // getStringExtra gives null when the extra is absent. TextUtils.isEmpty below
                // treats null and "" alike, so the field is then left as typed.
                familyType = intent.getStringExtra("DiscoveryEmail");
            }
            if (!TextUtils.isEmpty(familyType)) {
                emailEditText.setText(familyType);
            }
        } else if (result.getResultCode() != RESULT_CANCELED) {
            //either an error or success happened
            //just send the result back and finish this activity
            setResult(result.getResultCode(), result.getData());
            finish();
        }
    }

    /**
     * Dismiss the progress dialog if it is displaying
     */
    protected void dismissProgressDialog() {
        // The cast relies on this tag only ever being used by the progress dialog built in
        // showLoadingDialog.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS_EMAIL");
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
        }
    }

    private void launchServerActivity() {
        serverLauncher.launch(new Intent(this, EnrollmentServerActivity.class)
                .putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch)
                .putExtra("shouldMigrateAccount", shouldMigrateAccount)
                .putExtra("DiscoveryEmail", getEmailText()));
    }

    /**
     * This mirrors onDiscoveryResult except for cancel. A cancel from the page opened after a QR
     * scan is turned into result 10 and this page finishes, rather than staying open.
     */
    private void onServerResult(ActivityResult result) {
        if (4 == result.getResultCode()) {
            String familyType = "";
            Intent intent = result.getData();
            if (intent != null) {
                familyType = intent.getStringExtra("DiscoveryEmail");
            }
            if (!TextUtils.isEmpty(familyType)) {
                emailEditText.setText(familyType);
            }
        } else {
            if (result.getResultCode() == RESULT_CANCELED) {
                setResult(10);
            } else {
                setResult(result.getResultCode(), result.getData());
            }
            finish();
        }
    }

    /**
     * Go to EnrollmentServerActivity to start free-from server address input action
     *
     * @param v
     */
    private void onAdvancedClicked(View v) {
        launchServerActivity();
    }

    /**
     * The submit handler for the Text Edit field if user clicks the submit key
     *
     * @param v      {@link TextView} field
     * @param action editor action id such as {@link EditorInfo#IME_ACTION_DONE}
     * @param event
     * @return
     */
    private boolean onEditorAction(TextView v, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            startDiscovery();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Go to the Web page of Privacy Policy
     */
    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    /**
     * Start a DiscoveryTask instance to parse the services provider
     */
    private void startDiscovery() {
        showLoadingDialog();
        // The progress dialog goes up before the task starts so that each completion path can take
        // it down. onServerFound and showInfo dismiss it directly, and onTaskFailed does so
        // through showErrorDialog.
        new DefaultTaskRunner(this).runInBackground(getEmailText());//this will eventually callback to onServerFound, showInfo or onTaskFailed
    }

    /**
     * Handler for State Change of the EULA CheckBox
     *
     * @param v
     */
    private void onEulaCheckboxClicked(View v) {
        updateEulaState();
    }

    /**
     * Handler for 'Back' action to decide if go to the home page
     */
    private void onBackRequested() {
        // Back leaves the page only outside a synchronous launch and outside device-owner mode. In
        // either of those modes the user must confirm cancelling the activation.
        if (!synchronousAuthLaunch && !deviceOwner) {
            // The callback is disabled before re-dispatching. Otherwise onBackPressed would route
            // straight back into this handler.
            backPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            showCancelActivationDialog();
        }
    }

    private void onQrCodeClicked(View v) {
        QrEnrollmentHelper.startQrScan(this);
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    //this is the callback from running the discover task
    @Override
    public void showError(String message, int id) {
        // Discovery can complete after the user has left the page. Showing a dialog or launching a
        // page on a finishing activity is skipped.
        if (isFinishing()) {
            return;
        }
        showErrorDialog(message);
    }

    @Override
    public void showSuccess(String serverAddress) {
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();

        Intent newIntent = new Intent(this, EnrollmentPasswordActivity.class);
        // The password page then hides its own EULA checkbox and enables Activate on the filled
        // fields alone.
        newIntent.putExtra("hide_license_info", true);
        newIntent.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
        newIntent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
        newIntent.putExtra("KEY_RETURN_RESULT", returnResult);
        newIntent.putExtra("Server", serverAddress);
        newIntent.putExtra("DiscoveryEmail", getEmailText());
        newIntent.putExtra("DiscoveryConfigId", ServiceContainer.getInstance().getDiscoveryClient().getConfigId());
        serverLauncher.launch(newIntent);
    }

    /**
     * Show a progress dialog with a displayable message
     */
    @Override
    protected void showLoadingDialog() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS_EMAIL");
        // The lookup by tag keeps a single progress dialog. Pressing Next or Done again while
        // discovery runs does not stack a second one.
        if (frag == null || !frag.isVisible()) {
            PersistentDialog.createProgressModel("DIALOG_ID_PROGRESS_EMAIL",
                    R.string.enrol_email_dialog_check_email_text, false, false)
                    .show(getSupportFragmentManager());
        }
    }

    @Override
    protected void showErrorDialog(String errorMessage) {
        // The spinner is dismissed first so the error dialog is not left sitting under it.
        dismissProgressDialog();
        showErrorDialog2(errorMessage);
    }

    /**
     * Send request to get service provider from discovery service or local cache
     *
     * @param params the first entry is the email address
     * @return the resolved server on success, a failure result otherwise
     */
    @Override
    public ReturnData runTask(String... params) {
        NetworkMonitor eventManager = NetworkMonitor.getInstance();
        // Without a wireless connection no lookup is attempted. The task returns a failure that
        // carries a user-facing message.
        if (!eventManager.isConnected()) {
            return new ReturnData(false, getString(R.string.error_you_must_connect_to_the_wireless_network_to_activate_your_device));
        }
        // params[0] must be present. startDiscovery always passes the trimmed email text.
        String emailAddress = params[0];
        //this is going to be the discovery call
        String resolveServer = ServiceContainer.getInstance().getDiscoveryClient().activate(emailAddress);
        // A null or empty lookup result is treated as "not found" and returns a failure without a
        // message.
        if (!TextUtils.isEmpty(resolveServer)) {
            //passes along the Server value from the discovery call
            return new ReturnData(true, resolveServer);
        }
        //otherwise the result is empty so send back a false response
        return new ReturnData(false, false);
    }

    @Override
    public void showInfo(String infoMessage, int infoType) {
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();

        Intent intent = new Intent(this, EnrollmentServerActivity.class);
        intent.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
        intent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
        intent.putExtra("KEY_RETURN_RESULT", returnResult);
        intent.putExtra("DiscoveryEmail", getEmailText());
        serverLauncher.launch(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.log(ReportLogger.debugLevel, getClass(), "onActivityResult:requestCode " + requestCode + ", resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the QR code scan
        if (requestCode == 49374) {
            try {
                Bundle qrCodeResult = QrEnrollmentHelper.parseQrResult(requestCode, resultCode, data);
                if (qrCodeResult == null) {
                    logger.log(ReportLogger.infoLevel, getClass(), "onActivityResult - result contents are null - user cancelled out of QR code scanning");
                    return;
                }

                Intent i;
                // A scanned code that includes a password skips straight to the pending page.
                // Without one, the login/password page opens with license info hidden and the
                // password still to be typed.
                if (qrCodeResult.containsKey("Password")) {
                    i = new Intent(this, EnrollmentPendingActivity.class);
                } else {
                    i = new Intent(this, EnrollmentLoginPasswordActivity.class);
                    i.putExtra("hide_license_info", true);
                    i.putExtra("doNotHavePassword", true);
                }
                // The scan bundle is added first, so the flags put after it override any
                // same-named keys from the code.
                i.putExtras(qrCodeResult);
                i.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
                i.putExtra("shouldMigrateAccount", shouldMigrateAccount);
                i.putExtra("isBulkEnrollment", false);
                // With returnResult set, the built intent becomes this page's result under the
                // scan's result code, and no further page is opened here.
                if (returnResult) {
                    setResult(resultCode, i);
                    finish();
                } else {
                    loginLauncher.launch(i);
                }

            } catch (InvalidQrCodeException e) {
                logger.log(ReportLogger.infoLevel, getClass(), e.internalMessage);
                Toast.makeText(this, e.errorCode.getErrorMessage(getResources()), Toast.LENGTH_LONG).show();
                // An invalid code shows its message and reopens the scanner. The user stays in the
                // scan loop until a valid code is read or the scan is cancelled.
                QrEnrollmentHelper.startQrScan(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        Intent intent = getIntent();
        deviceOwner = intent.getBooleanExtra("isDeviceOwner", false);
        returnResult = intent.getBooleanExtra("KEY_RETURN_RESULT", false);
        synchronousAuthLaunch = intent.getBooleanExtra("isSynchronousAuthLaunch", false);
        shouldMigrateAccount = intent.getBooleanExtra("shouldMigrateAccount", false);

        setContentView(R.layout.enrollment_email);
        // Set the screen title
        ActivityHelper.setActivityTitle(this, R.string.enrollment_activation_title);

        // Create the Help menu
        ActivityHelper.setHelpAction(this, R.string.help_email_title, R.string.help_email_body);

        // Set up the toolbar
        ActivityHelper.hideHomeButton(this);

        eulaCheckbox = findViewById(R.id.eula_checkbox);
        eulaCheckbox.setOnClickListener(this::onEulaCheckboxClicked);
        emailEditText = findViewById(R.id.enrollment_email_edit_text);
        emailEditText.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        emailEditText.setOnEditorActionListener(this::onEditorAction);
        advancedView = findViewById(R.id.enrollment_advanced);
        advancedView.setOnClickListener(this::onAdvancedClicked);
        // The advanced link, Next and the QR icon all start disabled. They are enabled only once
        // the EULA box is checked.
        advancedView.setEnabled(false);
        TextView privacyTextView = findViewById(R.id.text_privacy_policy);
        privacyTextView.setOnClickListener(this::onPrivacyClicked);

        TextView licenseTextView = findViewById(R.id.text_license_agreement);
        licenseTextView.setOnClickListener(this::onLicenseClicked);
        nextButton = findViewById(R.id.enrollment_email_button_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this::onNextButtonClicked);
        emailEditText.addTextChangedListener(textWatcher);
        qrCodeScanView = findViewById(R.id.qr_code_scan);
        qrCodeScanView.setEnabled(false);
        qrCodeScanView.setOnClickListener(this::onQrCodeClicked);
        eulaViewModel = new ViewModelProvider(this).get(EulaStateViewModel.class);
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        // A discovery started before a rotation answers this instance, which holds its progress dialog.
        DefaultTaskRunner.setCallback(this);
    }

    /**
     * If destroying this Activity, close the loading dialog
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A progress dialog still showing when the page is destroyed is dismissed here, so it does
        // not outlive the activity.
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNextButton();
        // onResume recomputes every EULA-dependent control from the checkbox's current state, not
        // from the state set in onCreate.
        qrCodeScanView.setEnabled(eulaCheckbox.isChecked());
        advancedView.setEnabled(eulaCheckbox.isChecked());
    }

    // updates the next button whenever the email text changes
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        //this is called when text is changed
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateNextButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
}
