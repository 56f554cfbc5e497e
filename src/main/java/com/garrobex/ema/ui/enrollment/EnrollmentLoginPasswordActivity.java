package com.garrobex.ema.ui.enrollment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.EULAActivity;
import com.garrobex.ema.ui.EulaStateViewModel;
import com.garrobex.ema.ui.PrivacyPolicyActivity;
import com.garrobex.ema.ui.widget.PasswordEditText;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.ActivityHelper;
import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * This activity is used to provide user with Login and Password fields for authentication
 */

public class EnrollmentLoginPasswordActivity extends BaseActivity
{
    private final ReportLogger logger = ReportLogger.getInstance();

    private EulaStateViewModel eulaViewModel;
    private PasswordEditText passwordEditText;
    private CheckBox eulaCheckbox;
    private EditText loginEditText;
    private Button activateButton;
    private ImageView qrCodeScanView;

    /**
     * login : User's address or login name
     * serverAddress : Server address
     */

    private String login, serverAddress;

    /**
     * bulkEnrollment : Whether the app is in BULK ENROLL. mode
     * zeroTouchEnrollment : Whether the app is in Zero Touch Enrollment. mode
     * returnResult : Whether to return the result instead of launching the next page
     * synchronousAuthLaunch : Whether the app is in Sync. mode
     * shouldMigrateAccount : Whether the account should be migrated
     * hideLicenseInfo : Whether the license info is hidden
     * deviceOwner : Whether the app is the device owner
     */
    private boolean bulkEnrollment, zeroTouchEnrollment, returnResult, synchronousAuthLaunch, shouldMigrateAccount, hideLicenseInfo, deviceOwner;

    // gets the return result from the pending activity
    ActivityResultLauncher<Intent> pendingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPendingResult(result));


    public EnrollmentLoginPasswordActivity() {
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateActivateButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void onEulaCheckboxClicked(View view) {
        updateActivateButton();
    }

    private void onLicenseClicked(View view) {
        openEula();
    }

    private void onPrivacyClicked(View view) {
        openPrivacyPolicy();
    }

    /**
     * Enable the Submit button if the editors in the page are all filled with text
     */
    private void updateActivateButton() {
        boolean hasAllInformation = !TextUtils.isEmpty(loginEditText.getText().toString()) && !TextUtils.isEmpty(passwordEditText.getText().toString());
        // Activate needs both fields to be non-empty. The EULA checkbox counts only when license
        // info is shown; when it is hidden, the checkbox is invisible and ignored.
        activateButton.setEnabled(hasAllInformation && (hideLicenseInfo || eulaCheckbox.isChecked()));
        // With license info hidden, the QR icon and the view model are not touched here. onResume
        // alone then controls the icon's enabled state.
        if (!hideLicenseInfo) {
            qrCodeScanView.setEnabled(eulaCheckbox.isChecked());
            eulaViewModel.acceptEula(RESULT_OK, eulaCheckbox.isChecked());
        }
    }

    /**
     * The submit handler for the Text Edit field if user clicks the submit key
     *
     * @param v
     * @param actionId
     * @param event
     * @return
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updateActivateButton();
            if (activateButton.isEnabled()) {
                activateAccount();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Handler for 'Back' action: ask to cancel the activation in Sync. or device owner mode,
     * go back otherwise
     */
    private void handleBack() {
        // In a synchronous launch or device-owner mode, back asks the user to confirm cancelling.
        // Otherwise the callback is disabled so the dispatcher falls through to the default back
        // handling.
        if (synchronousAuthLaunch || deviceOwner) {
            showCancelActivationDialog();
            return;
        }
        backPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Whatever the pending page returns, including a cancel, is passed up unchanged, and this page
     * finishes.
     */
    private void onPendingResult(ActivityResult result) {
        setResult(result.getResultCode(), result.getData());
        finish();
    }

    /**
     * Go to the Web page of Privacy Policy
     */
    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    /**
     * Show the License Agreement page without the accept buttons
     */
    private void openEula() {
        startActivity(new Intent(this, EULAActivity.class).putExtra("ShowEulaAcceptButtons", false));
    }

    /**
     * Launch a EnrollmentPendingActivity with several enroll. parameters
     * which are got from private members like user address, password, server address
     * and other flags for the enroll. modes.
     */
    private void activateAccount() {
        Intent intent = new Intent(this, EnrollmentPendingActivity.class);

        // All launch extras are copied first so keys from a scan or earlier pages pass through.
        // The puts after this override them; for example "Login" becomes the trimmed typed value.
        intent.putExtras(getIntent());
        intent.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
        intent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
        intent.putExtra("Server", getIntent().getStringExtra("Server"));
        intent.putExtra("Login", loginEditText.getText().toString().trim());
        intent.putExtra("Password", passwordEditText.getPassword());
        intent.putExtra("isBulkEnrollment", getIntent().getBooleanExtra("isBulkEnrollment", false));
        intent.putExtra("zeroTouchEnrollment", getIntent().getBooleanExtra("zeroTouchEnrollment", false));

        // With returnResult set, the intent for the pending page is handed back as this page's
        // RESULT_OK instead of being launched.
        if (returnResult) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            pendingLauncher.launch(intent);
        }
    }

    private void onQrCodeClicked(View v) {
        QrEnrollmentHelper.startQrScan(this);
    }

    private void onActivateClicked(View v) {
        activateAccount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.log(ReportLogger.debugLevel, getClass(), "onActivityResult:requestCode " + requestCode + ", resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the QR code scan
        if (requestCode == 49374) {

            try {
                //initializing bundle
                Bundle qrCodeResult = QrEnrollmentHelper.parseQrResult(requestCode, resultCode, data);

                //if bundle is null the scan was cancelled, return
                if (qrCodeResult == null) {
                    logger.log(ReportLogger.infoLevel, getClass(),
                            "onActivityResult - result contents are null - user cancelled out of QR code scanning");
                    return;
                }

                Intent i;
                if (qrCodeResult.containsKey("Password")) {
                    i = new Intent(this, EnrollmentPendingActivity.class);
                } else {
                    i = new Intent(this, EnrollmentLoginPasswordActivity.class);
                    i.putExtra("doNotHavePassword", true);
                }
                // login is set only when bulk or zero-touch mode pre-filled the user name. That
                // name then replaces any "Login" carried by the scanned code.
                if (!TextUtils.isEmpty(login)) {//user address
                    qrCodeResult.putString("Login", login);
                }
                i.putExtras(qrCodeResult);//set extras
                i.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
                i.putExtra("shouldMigrateAccount", shouldMigrateAccount);
                // serverAddress is assigned only in the bulk or zero-touch branch of onCreate. In
                // every other case this extra is null.
                i.putExtra("Server", serverAddress);
                i.putExtra("isBulkEnrollment", bulkEnrollment);
                i.putExtra("zeroTouchEnrollment", zeroTouchEnrollment);

                if (returnResult) {
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    pendingLauncher.launch(i);
                }

            } catch (InvalidQrCodeException e) {
                logger.log(ReportLogger.infoLevel, getClass(), e.internalMessage);
                Toast.makeText(this, e.errorCode.getErrorMessage(getResources()), Toast.LENGTH_LONG).show();
                QrEnrollmentHelper.startQrScan(this);
            }
        }
    }

    /**
     * Initialize activity settings, get the values from intent which is used to launch this activity
     * Set up the View content from layout file
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        Intent intent = getIntent();

        deviceOwner = intent.getBooleanExtra("isDeviceOwner", false);
        synchronousAuthLaunch = intent.getBooleanExtra("isSynchronousAuthLaunch", false);
        shouldMigrateAccount = intent.getBooleanExtra("shouldMigrateAccount", false);
        bulkEnrollment = intent.getBooleanExtra("isBulkEnrollment", false);//for pending activity
        zeroTouchEnrollment = intent.getBooleanExtra("zeroTouchEnrollment", false);//for pending activity
        returnResult = intent.getBooleanExtra("KEY_RETURN_RESULT", false);
        hideLicenseInfo = intent.getBooleanExtra("hide_license_info", false);

        setContentView(R.layout.enrollment_login_pass);//inflate the layout

        // Set the screen title
        ActivityHelper.setActivityTitle(this, R.string.enrollment_login_pass_title);

        // Create the Help menu
        ActivityHelper.setHelpAction(this, R.string.help_login_pass_title, R.string.help_login_pass_body);
        // Set up the toolbar
        ActivityHelper.hideHomeButton(this);

        //Setting the data on the elements in the layout
        loginEditText = findViewById(R.id.enrollment_login_edit_text);
        passwordEditText = findViewById(R.id.enrollment_login_pass_edit_text);
        activateButton = findViewById(R.id.enrollment_login_pass_button_activate);
        activateButton.setEnabled(false);
        qrCodeScanView = findViewById(R.id.qr_code_scan);
        // The QR icon stays hidden unless bulk or zero-touch mode is active, and it is shown only
        // in that branch below.
        qrCodeScanView.setVisibility(View.INVISIBLE);
        qrCodeScanView.setEnabled(false);

        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        //find email
        String mEmailDiscovery = getIntent().getStringExtra("DiscoveryEmail");
        if (!TextUtils.isEmpty(mEmailDiscovery)) {
            loginEditText.setText(mEmailDiscovery);
        }
        passwordEditText.addTextChangedListener(textWatcher);
        loginEditText.addTextChangedListener(textWatcher);

        // Only the password field's Done key submits, and only while the Activate button is enabled.
        passwordEditText.setOnEditorActionListener(this::onEditorAction);
        TextView privacyTextView = findViewById(R.id.text_privacy_policy);
        TextView licenseTextView = findViewById(R.id.text_license_agreement);
        eulaCheckbox = findViewById(R.id.eula_checkbox);
        logger.log(ReportLogger.infoLevel, getClass(), "mHideLicenseInfo: " + hideLicenseInfo);
        if (hideLicenseInfo) {
            privacyTextView.setVisibility(View.INVISIBLE);
            licenseTextView.setVisibility(View.INVISIBLE);
            eulaCheckbox.setVisibility(View.INVISIBLE);
        } else {
            privacyTextView.setOnClickListener(this::onPrivacyClicked);
            licenseTextView.setOnClickListener(this::onLicenseClicked);
            eulaCheckbox.setOnClickListener(this::onEulaCheckboxClicked);
        }
        activateButton.setOnClickListener(this::onActivateClicked);

        eulaViewModel = new ViewModelProvider(this).get(EulaStateViewModel.class);

        // This page is reached from a scanned code that had no password. The scanned login is
        // shown and locked, so only the password can be entered.
        if (getIntent().getBooleanExtra("doNotHavePassword", false)) {
            loginEditText.setText(getIntent().getStringExtra("Login"));//set the text in the login field
            loginEditText.setEnabled(false);
        } else {
            String userName = null;
            if (bulkEnrollment) {
                userName = getIntent().getStringExtra("bulkUsername");
            }
            // This check comes after the bulk check, so when both flags are set "Login" wins over
            // "bulkUsername".
            if (zeroTouchEnrollment) {
                userName = getIntent().getStringExtra("Login");
            }
            if (bulkEnrollment || zeroTouchEnrollment) {
                serverAddress = getIntent().getStringExtra("Server");
                qrCodeScanView.setVisibility(View.VISIBLE);
                // A missing or empty user name leaves the field editable and login null. A later
                // scan then keeps its own "Login".
                if (!TextUtils.isEmpty(userName)) {
                    login = userName;
                    loginEditText.setText(userName);
                    loginEditText.setEnabled(false);
                }
            }
        }
        qrCodeScanView.setOnClickListener(this::onQrCodeClicked);
    }

    /**
     * Clear the Password field content
     */
    @Override
    public void onDestroy() {
        // The password field is cleared before super.onDestroy, while this page still holds the
        // view.
        passwordEditText.clearPassword();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The QR icon is usable when license info is hidden, or once the EULA box is checked.
        qrCodeScanView.setEnabled(hideLicenseInfo || eulaCheckbox.isChecked());
    }
}
