/*
 * Shows a list of enrollment steps and reacts to state that EnrollmentPendingViewModel publishes
 * through LiveData. onCreate builds the step view and the view model from the intent extras, then
 * observes the state. onChanged sends each successful state to handleStage, and turns errors into
 * a dialog whose OK button maps the error to a result code through handleActivationError before
 * finishing. Lock task mode is switched by state steps, and it is started only while the resumed
 * flag kept by onResume and onPause is set. A CSR step launches an external activity, and its
 * response goes back to the view model to start activation. Back presses are swallowed, and the
 * process-wide Utils.verbose flag stops a second fresh instance from running.
 */
package com.garrobex.ema.ui.enrollment;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.device2.Utils;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.intunedeviceinfolib.DeviceInfoManager;
import com.garrobex.intunedeviceinfolib.callbacks.GetEASIDCallback;
import com.garrobex.intunedeviceinfolib.utility.AppIdentifier;
import com.brarovia.mobilefusion.client.R;

import auth.AuthInitStatus;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

import views.ProvisioningStepsView;
import kotlin.Unit;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * Activity that displays a message to inform the user that enrollment is in progress.
 */
public class EnrollmentPendingActivity extends BaseActivity implements Observer<AsyncResult<EnrollmentPendingStateData>>
{

    /**
     * finishWithResult sends this instead of RESULT_OK when the view model reports device-owner
     * mode.
     */
    private static final int RESULT_CODE_REPROVISIONING_USER = 8;
    /**
     * Set when a bulk enrollment fails with an error outside the credential group, after a bulk
     * unenroll has been requested.
     */
    private static final int RESULT_CODE_BULK_ENROLLMENT_SUCCEEDED_WITH_ERROR = 3;
    private final ReportLogger logger = ReportLogger.getInstance();
    private EnrollmentPendingViewModel viewModel;
    private EnrollmentPendingStateData stateData;
    private AlertDialog errorDialog;
    private boolean resumed = false;
    private ProvisioningStepsView stagesView;
    /**
     * The callback is enabled and its handler is empty, so every back press is consumed and the
     * user cannot leave while enrollment runs.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            // do nothing
        }
    };

    /**
     * Registered as a field initializer so that it exists before the activity starts; the Activity
     * Result API rejects registrations made after that point. Results arrive in onCsrResult.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onCsrResult(result);
    });

    /**
     * The factory receives the application and the launch extras, and the provider keeps the view
     * model across configuration changes.
     */
    private EnrollmentPendingViewModel createViewModel(Bundle extras) {

        EnrollmentPendingViewModel.ViewModelFactory factory = new EnrollmentPendingViewModel.ViewModelFactory(getApplication(), extras);
        return new ViewModelProvider(this, factory).get(EnrollmentPendingViewModel.class);
    }

    private void finishWithResult() {
        // beforeFinish runs just before finish so that a subclass can act at the last moment.
        int resultCode = viewModel.isDeviceOwner() ? RESULT_CODE_REPROVISIONING_USER : RESULT_OK;
        setResult(resultCode);
        beforeFinish();
        finish();
    }

    private void turnOffLockTask() {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning off lock task");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // This does nothing unless lock task is permitted for this package and some lock-task mode
        // is currently active.
        if (devicePolicyManager.isLockTaskPermitted(getPackageName())){
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                logger.log(ReportLogger.debugLevel, getClass(), "Calling stopLockTask");
                stopLockTask();
            }
        }
    }

    /**
     * A request that arrives while the activity is not resumed is dropped, not deferred; a later
     * TURN_ON_LOCK_TASK state is needed to start it.
     */
    private void turnOnLockTask() {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning on lock task");
        boolean debugEnabled = logger.isDebugEnabled();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // lock task is only started while the activity is resumed and debugging is off
        if (resumed && !debugEnabled && devicePolicyManager.isLockTaskPermitted(getPackageName())
                && ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            logger.log(ReportLogger.debugLevel, getClass(), "Calling startLockTask");
            startLockTask();
        }
    }

    /**
     * Reached for enrollment type 0. Enrollment continues to the credentials step only when the
     * state reports lock task active; otherwise the activity finishes with the normal result.
     */
    private void proceedOrFinish() {
        if (stateData.isLockTaskActive()) {
            // Add the 'good_activation_stage_configuring' stage
            ArrayList<String> stages = new ArrayList<>();
            stages.add(getResources().getString(R.string.good_activation_stage_configuring));
            stagesView.addSteps(stages);

            // and notify the view model
            viewModel.requestCredentials();
        } else {
            finishWithResult();
        }
    }

    /**
     * Steps shown by ProvisioningStepsView in display order. proceedOrFinish may append a configuring step
     * later.
     */
    private String[] stageNames() {
        ArrayList<String> stages = new ArrayList<>();
        stages.add(getResources().getString(R.string.activation_stage_securing));
        stages.add(getResources().getString(R.string.activation_stage_secured));
        stages.add(getResources().getString(R.string.activation_stage_activating));
        stages.add(getResources().getString(R.string.activation_stage_activated));
        stages.add(getResources().getString(R.string.activation_stage_retrieving_profiles));
        stages.add(getResources().getString(R.string.activation_stage_retrieved_profiles));
        return stages.toArray(new String[0]);
    }

    private void handleActivationError(ErrorCode errorCode) {
        String DiscoveryEmail = getIntent().getStringExtra("DiscoveryEmail");
        boolean debugEnabled = logger.isDebugEnabled();
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // For the device-owner app, any error other than the three credential errors lands here.
        // For example, ERROR_BAD_USERNAME_OR_PASSWORD still takes the else branch even for a
        // device owner. With debug off, RESULT_OK is set and a device wipe is requested with flags
        // false, true, true before the finish at the end.
        if (dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client") && errorCode != ErrorCode.ERROR_BAD_USERNAME_OR_PASSWORD &&
            errorCode != ErrorCode.ERROR_USER_NOT_FOUND && errorCode != ErrorCode.ERROR_NO_ACTIVATION_PASSWORD)
        {
            // In debug mode offer a device reset, otherwise complete the activation
            if (debugEnabled) {
                showResetDialog();
                return;
            } else {
                setResult(RESULT_OK);
                viewModel.sendDeviceWipe(false, true, true);
            }
        } else {
            // The extras are checked in a fixed order: bulk, then Android management, then
            // zero-touch, then the plain flow.
            String server = getIntent().getStringExtra("Server");
            String discoveryConfigId = getIntent().getStringExtra("DiscoveryConfigId");
            boolean isBulkEnrollment = getIntent().getBooleanExtra("isBulkEnrollment", false);
            boolean zeroTouchEnrollment = getIntent().getBooleanExtra("zeroTouchEnrollment", false);
            boolean androidMgmtEnrollment = getIntent().getBooleanExtra("androidMgmtEnrollment", false);
            if (isBulkEnrollment) {
                // Credential-type errors reopen the login screen with the bulk username. This
                // activity still finishes at the end and sets no result on this path.
                if ((errorCode == ErrorCode.ERROR_ENROL_ACTIVATE_UNAUTHORIZED) || (errorCode == ErrorCode.ERROR_BAD_USERNAME_OR_PASSWORD)
                        || errorCode == ErrorCode.ERROR_NO_ACTIVATION_PASSWORD || errorCode == ErrorCode.ERROR_USER_NOT_FOUND)
                {
                    Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class);
                    intent.putExtra("isBulkEnrollment", true);
                    intent.putExtra("bulkUsername", getIntent().getStringExtra("Login"));
                    intent.putExtra("Server", server);
                    startActivity(intent);
                } else {
                    //return to previous screen
                    viewModel.sendBulkUnenroll();
                    setResult(RESULT_CODE_BULK_ENROLLMENT_SUCCEEDED_WITH_ERROR);
                }
            } else if (androidMgmtEnrollment) {
                // Close all activities of the task and exit the process
                finishAffinity();
                // finishAffinity closes the task's activities, and System.exit ends the process,
                // so the finish at the end of this method is not reached.
                System.exit(0);
            } else if (zeroTouchEnrollment) {
                Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class);
                intent.putExtra("zeroTouchEnrollment", true);
                intent.putExtra("Login", getIntent().getStringExtra("Login"));
                intent.putExtra("Server", server);
                startActivity(intent);
            } else {
                // If a discovery config id was supplied, result 4 carries the discovery email back
                // whatever the error code is. Otherwise the listed compliance and network errors
                // give result 9 and a work profile removal, and every other error gives result 5
                // with the server.
                if (!TextUtils.isEmpty(discoveryConfigId)) {
                    Intent result = new Intent();
                    result.putExtra("DiscoveryEmail", DiscoveryEmail);
                    setResult(4, result);
                } else if (errorCode == ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED
                        || errorCode == ErrorCode.ERROR_AFW_ENROLLMENT_COMPLIANCE_OS_VERSION_INTERNAL
                        || errorCode == ErrorCode.ERROR_COMPLIANCE_HARDWARE_VERSION
                        || errorCode == ErrorCode.ERROR_COMPLIANCE_OS_VERSION
                        || errorCode == ErrorCode.ERROR_COMPLIANCE_SECURITY_PATCH
                        || errorCode == ErrorCode.ERROR_COMPLIANCE_JAIL_BROKEN
                        || errorCode == ErrorCode.ERROR_GOOGLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT
                        || errorCode == ErrorCode.ERROR_GOOGLE_ACTIVATE_TOO_MANY_DEVICES
                        || errorCode == ErrorCode.ERROR_NETWORK_DISCONNECTED) {

                    logger.log(ReportLogger.infoLevel, getClass(), "Activation failed due to error: " + errorCode);
                    setResult(9);
                    viewModel.removeWorkProfile();
                } else {
                    Intent result = new Intent();
                    result.putExtra("Server", server);
                    setResult(5, result);
                }
            }
        }
        // Every path reaches this finish except the debug reset dialog, which returns early, and
        // the Android-management exit.
        finish();
    }

    private void showErrorDialog(final ErrorCode errorCode) {
        String message = errorCode.getErrorMessage(getResources());
        logger.log(ReportLogger.warningLevel, getClass(), "Error: " + message);

        // An error that arrives once finishing has started is only logged.
        if (isFinishing()) {
            logger.log(ReportLogger.warningLevel, getClass(), "Ignore to show error message as the activity is in the process of finishing");
            return;
        }

        // The dialog and its OK handler are built again whenever no dialog is showing, so the
        // handler uses the error code of the call that shows it.
        if (errorDialog == null || !errorDialog.isShowing()) {
            AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    (dialog, id) -> {
                dialog.cancel();
                // This error skips handleActivationError and finishes with the ordinary result,
                // either RESULT_OK or 8.
                if (errorCode == ErrorCode.ERROR_GOOD_ACTIVATION_FAILURE ) {
                    finishWithResult();
                } else {
                    handleActivationError(errorCode);
                }
            });
            builder.setCancelable(false);
            errorDialog = builder.create();
        }
        // While a dialog is visible, later errors are logged but change nothing, so the shown
        // message and the OK handler stay those of the first error.
        if (!errorDialog.isShowing()) {
            errorDialog.setMessage(message);
            errorDialog.show();
        }
    }


    private void activateIntune() {
        logger.log(ReportLogger.debugLevel, getClass(), "activate intune");
        // onIntuneResult is the completion callback and deliverEasid supplies the EASID.
        // Enrollment type 4 therefore finishes only when this callback fires.
        DeviceInfoManager.Companion.getInstance().initializeWithAppIdentifier(AppIdentifier.UEM, this,
                this::onIntuneResult, EnrollmentPendingActivity::deliverEasid, new UiContextCallback(this));
    }

    private void showResetDialog() {
        AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
        builder.setMessage(R.string.debug_mode_reset_device_warning);
        builder.setPositiveButton(getResources().getString(R.string.ok),
                (dialog, id) -> {
            // Closing this dialog only finishes the activity; no result is set on this path.
            dialog.cancel();
            finish();
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    @Override
    public void onChanged(AsyncResult<EnrollmentPendingStateData> result) {
        // A null result and a successful result with null data are both ignored.
        if (result != null) {
            if (result.isSuccess()) {
                stateData = result.getData();
                if (stateData != null) {

                    // The progress field is reused for two things. At REPORT_PROGRESS, a value of
                    // 3 triggers postGoodInit with the state's extras, and handleStage still runs
                    // for the same state afterwards. At ENROLLMENT_COMPLETE, the field carries the
                    // enrollment type instead.
                    if (result.getData().getProgress() == 3
                            && result.getData().getStep() == EnrollmentPendingStateData.EnrollmentStep.REPORT_PROGRESS) {
                        viewModel.postGoodInit(this, result.getData().getExtras());
                    }

                    handleStage();

                }
            } else if (result.getErrorCode() != null && result.getErrorCode() != ErrorCode.NO_ERROR) {
                DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                boolean isDeviceOwnerApp = mDevicePolicyManager.isDeviceOwnerApp(this.getPackageName());
                // Work-perimeter-gone and AFW account failures close the screen silently unless
                // the app is device owner, in which case they also show the dialog. A failure
                // carrying NO_ERROR or a null code does nothing.
                if ((result.getErrorCode() != ErrorCode.UNMANAGE_ERROR_WORK_PERIMETER_GONE &&
                        result.getErrorCode() != ErrorCode.ERROR_AFW_ACCOUNT_FAILURE) || isDeviceOwnerApp) {

                    // This compliance error never shows a dialog from here, so the screen stays
                    // open.
                    if (result.getErrorCode() != ErrorCode.ERROR_AFW_ENROLLMENT_COMPLIANCE_OS_VERSION_INTERNAL) {
                        showErrorDialog(result.getErrorCode());
                    }
                } else {
                    finish();
                }
            }
        }
    }

    private void handleStage() {
        switch (stateData.getStep()) {
            case REPORT_PROGRESS:
                // The title field is reused as well: for REPORT_PROGRESS it names the current
                // step, and for CSR_GENERATED it carries the CSR request payload.
                stagesView.setCurrentStep(stateData.getTitle());
                break;
            case TURN_ON_LOCK_TASK:
                turnOnLockTask();
                break;
            case TURN_OFF_LOCK_TASK:
                turnOffLockTask();
                break;
            case CSR_GENERATED:
                Intent intent = new Intent("com.garrobex.START_PERSONAL_CSR_ACTIVITY");
                intent.putExtra("csr.request.key", stateData.getTitle());
                resultLauncher.launch(intent);
                break;
            case ENROLLMENT_COMPLETE:
                handleEnrollmentType(stateData.getProgress());
                break;
            default:
                logger.log(ReportLogger.warningLevel, EnrollmentPendingActivity.class, "Unexpected stage found");
                break;
        }
    }

    // No EASID is available here, so null is reported
    private static void deliverEasid(GetEASIDCallback.EASIDReceivedCallback easidCallback) {
        // A null callback is skipped; otherwise it always receives null.
        if (easidCallback != null) {
            easidCallback.onEasIdReceived(null);
        }
    }

    /**
     * Every status, successful or not, finishes with the same result code. The returned value is
     * null.
     */
    private Unit onIntuneResult(AuthInitStatus IntuneResult) {
        logger.log(ReportLogger.debugLevel, getClass(), "intune callback received - result = " + IntuneResult);
        finishWithResult();
        return null;
    }

    /**
     * The type comes from the state's progress value. Type 1 sends result 6, and type 2 sends
     * result 4 with the discovery email. Type 3 and unknown values are logged and finish without
     * setting a result here.
     */
    private void handleEnrollmentType(int type) {
        switch (type) {
            case 0:
                proceedOrFinish();
                break;
            case 1:
                setResult(6);
                finish();
                break;
            case 2:
                Intent result = new Intent();
                result.putExtra("DiscoveryEmail", getIntent().getStringExtra("DiscoveryEmail"));
                setResult(4, result);
                finish();
                break;
            case 4:
                activateIntune();
                break;
            default:
                logger.log(ReportLogger.warningLevel, EnrollmentPendingActivity.class, "Unexpected enrollment pending type found");
                finish();
                break;
        }

    }

    private void onCsrResult(ActivityResult result) {
        String response = null;
        // A cancelled result or one without data still starts activation, with a null response.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            response = result.getData().getStringExtra("csr.response.key");
        }
        viewModel.startActivation(response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow screenshots of this activity
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The callback is added with no lifecycle owner, so it stays active for the whole life of
        // the activity.
        getOnBackPressedDispatcher().addCallback(backCallback);

        // Utils.verbose is a process-wide flag set below and cleared in onDestroy. A fresh
        // start while it is set finishes at once. A recreated instance with saved state skips this
        // check and continues.
        if (savedInstanceState == null && Utils.verbose) {
            // Another instance of this activity is already running
            logger.log(ReportLogger.warningLevel, getClass(), "Abnormal EnrollmentPendingActivity start. Finishing...");
            finish();
            return;
        }
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        // stagesView is assigned only after the guard passes. onDestroy tests it for non-null, so
        // an instance that finished early does not clear the flag owned by the running instance.
        stagesView = new ProvisioningStepsView(this, stageNames());
        Utils.verbose = true;
        setContentView(stagesView);

        viewModel = createViewModel(getIntent().getExtras());
        // The activity is the lifecycle owner, so updates arrive only while it is started. A new
        // observer also receives the latest value, which includes a recreated instance.
        viewModel.getStateData().observe(this, this);
    }

    @Override
    protected void onDestroy() {
        if (stagesView != null) {
            Utils.verbose = false;
        }
        super.onDestroy();
    }

    // lock task is only started while the activity is resumed
    @Override
    protected void onPause() {
        super.onPause();
        // turnOnLockTask reads this flag, so a request made between onPause and onResume does
        // nothing.
        resumed = false;
    }

    // protected extension point for final actions before call to finish()
    protected void beforeFinish() {}

    @Override
    protected void onResume() {
        super.onResume();
        // This does not by itself start lock task; only the next TURN_ON_LOCK_TASK state does.
        resumed = true;
    }

}
