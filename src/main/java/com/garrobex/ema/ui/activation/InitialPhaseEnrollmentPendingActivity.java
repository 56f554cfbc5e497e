/*
 * Shows a six-stage progress screen while its view model runs the first phase of activation, and
 * turns the final state into this activity's result for the caller. The view model is built from
 * the launch extras, and its LiveData delivers progress, completion or error results. Completion
 * type 0 returns the extras at once. Type 5 first shows an organization notice and returns the
 * saved extras only if the notice is accepted. Errors either cancel at once or show a dialog that
 * cannot be cancelled, and its OK button returns ERROR_CODE with a cancel. The back button is
 * blocked for the whole time.
 */
package com.garrobex.ema.ui.activation;

import dialogs.DialogHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.OrganizationNoticeActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPendingActivity;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class InitialPhaseEnrollmentPendingActivity extends BaseActivity {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Created on the first error to be shown and reused for later errors, which only change its
     * message.
     */
    private AlertDialog errorDialog;
    private views.ProvisioningStepsView progressView;
    /**
     * The completion extras, held while the organization notice is open so they can be returned if
     * it is accepted.
     */
    private Bundle resultExtras;

    ActivityResultLauncher<Intent> organizationNoticeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> InitialPhaseEnrollmentPendingActivity.this.onOrganizationNoticeResult(activityResult));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE allows this window to be captured and shown on non-secure displays,
        // whatever the flag was before.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        progressView = new views.ProvisioningStepsView(this, getStageLabels());
        setContentView(progressView);
        InitialPhaseEnrollmentPendingViewModel viewModel = createViewModel(getIntent().getExtras());
        // The view model starts activation on its own once its service connects, so this activity
        // only reacts to posted states.
        viewModel.getStateLiveData().observe(this, (stateData) -> onEnrollmentStateChanged(stateData));

        // The callback's handleOnBackPressed method is a no-op, which disables the back button.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    /**
     * Only an OK from the notice returns the saved extras, and any other result cancels.
     */
    private void onOrganizationNoticeResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtras(resultExtras);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The pending type comes from the state's progress field, as handleStateData passes it. Type 0
     * returns the extras with OK, type 5 defers to the notice, and any other type finishes without
     * setting a result here.
     */
    private void handleEnrollmentPendingType(int enrollmentPendingType, final String notice,
                                             final Bundle extras) {
        logger.log(ReportLogger.debugLevel, getClass(), "enrollmentPendingType:" + enrollmentPendingType);

        switch (enrollmentPendingType) {
            case 0:
                Intent intent = new Intent();
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                break;

            case 5:
                resultExtras = extras;
                Intent orgIntent = new Intent(this, OrganizationNoticeActivity.class);
                orgIntent.putExtra("OrganizationNotice", notice);
                organizationNoticeLauncher.launch(orgIntent);
                // The return skips finish(), so this activity stays open until
                // onOrganizationNoticeResult runs.
                return;
            default:
                logger.log(ReportLogger.warningLevel, EnrollmentPendingActivity.class, "Unexpected enrollment pending type found");
                break;
        }
        finish();
    }

    /**
     * A null result, or a success without data, is ignored. So is a failure whose code is null or
     * NO_ERROR. The two listed codes cancel without a dialog. The OS-version compliance code is
     * ignored and leaves the activity open. Every other code shows the error dialog.
     */
    private void onEnrollmentStateChanged(
            AsyncResult<EnrollmentPendingStateData> result) {
        if (result != null) {
            logger.log(ReportLogger.debugLevel, getClass(), "LiveDataResult success:" + result.isSuccess());
            if (result.isSuccess()) {
                EnrollmentPendingStateData stateData = result.getData();
                if (stateData != null) {
                    handleStateData(stateData);
                }
            } else if (result.getErrorCode() != null && result.getErrorCode() != ErrorCode.NO_ERROR) {
                if (result.getErrorCode() == ErrorCode.UNMANAGE_ERROR_WORK_PERIMETER_GONE
                        || result.getErrorCode() == ErrorCode.ERROR_AFW_ACCOUNT_FAILURE) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (result.getErrorCode() != ErrorCode.ERROR_AFW_ENROLLMENT_COMPLIANCE_OS_VERSION_INTERNAL) {
                    showError(result.getErrorCode());
                }
            }
        }
    }

    /**
     * GetProvisioningModeActivity.onInitialPhaseResult reads the ERROR_CODE extra and passes it to
     * its view model instead of finishing.
     */
    private void onErrorDialogOk(ErrorCode errorCode, DialogInterface dialog, int id) {
        dialog.cancel();
        Intent intent = new Intent();
        intent.putExtra("ERROR_CODE", errorCode.getValue());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private InitialPhaseEnrollmentPendingViewModel createViewModel(Bundle extras) {
        return new ViewModelProvider(this, new InitialPhaseEnrollmentPendingViewModel.ViewModelFactory(getApplication(), extras)).get(InitialPhaseEnrollmentPendingViewModel.class);
    }

    private void showError(ErrorCode errorCode) {
        String errorMessage = errorCode.getErrorMessage(getResources());
        logger.log(ReportLogger.warningLevel, getClass(), "Error: " + errorMessage);
        // Showing a dialog on a finishing activity could leak its window, so the error is only
        // logged.
        if (isFinishing()) {
            logger.log(ReportLogger.warningLevel, getClass(), "Ignore to show error message as the activity is in the process of finishing");
            return;
        }
        if (errorDialog == null) {
            AlertDialog.Builder b = DialogHelper.createDefaultDialog(this);
            b.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> onErrorDialogOk(errorCode, dialog, id));
            // Cannot be cancelled, so only the OK button closes it, and that always sets a result
            // and finishes.
            b.setCancelable(false);
            errorDialog = b.create();
        }
        // If the dialog is already showing, the new message is dropped and the first one stays.
        if (!errorDialog.isShowing()) {
            errorDialog.setMessage(errorMessage);
            errorDialog.show();
        }
    }

    /**
     * Six labels in display order, handed to the progress view when it is built.
     */
    private String[] getStageLabels() {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.activation_stage_securing));
        list.add(getResources().getString(R.string.activation_stage_secured));
        list.add(getResources().getString(R.string.activation_stage_activating));
        list.add(getResources().getString(R.string.activation_stage_activated));
        list.add(getResources().getString(R.string.activation_stage_retrieving_profiles));
        list.add(getResources().getString(R.string.activation_stage_retrieved_profiles));
        return list.toArray(new String[0]);
    }

    private void handleStateData(EnrollmentPendingStateData data) {
        logger.log(ReportLogger.debugLevel, getClass(), "StateData:" + data.getStep());
        switch (data.getStep()) {
            case REPORT_PROGRESS:
                // The stage title sent by the service picks the current step in the progress view.
                progressView.setCurrentStep(data.getTitle());
                break;
            case ENROLLMENT_COMPLETE:
                handleEnrollmentPendingType(data.getProgress(), data.getMessage(), data.getExtras());
                break;
            default:
                logger.log(ReportLogger.warningLevel, EnrollmentPendingActivity.class, "Unexpected stage found");
                break;
        }
    }

    // This callback disables the back button.
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Do nothing. The purpose is to block back button.
        }
    };
}
