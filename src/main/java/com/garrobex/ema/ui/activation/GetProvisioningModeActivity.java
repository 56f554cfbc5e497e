/*
 * Runs the activation flow as a dispatcher: a view model turns an intent into a provisioning
 * state, and each state launches one child screen through one of five result launchers. About five
 * seconds after creation, a callback on the main-thread handler passes this activity's launch
 * intent to the view model. Each child result is either fed back into the view model, which posts
 * the next state, or ends this activity with a result. Tapping the logo seven times cancels the
 * delayed start and opens debug options, and returning from that screen resumes the same start.
 * Control keeps looping between launches and state changes until a branch calls finish().
 */
package com.garrobex.ema.ui.activation;

import dialogs.DialogHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.ActivationPauseActivity;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentLoginPasswordActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import logging.ReportLogger;

public class GetProvisioningModeActivity extends AppCompatActivity {

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Bound to the main looper, so the delayed start runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so that the seventh logo tap and onDestroy can remove this same pending
     * callback.
     */
    private Runnable startupRunnable;

    private ProvisioningModeViewModel viewModel;
    /**
     * Never reset after reaching 7, so an eighth or later tap matches neither branch in
     * onLogoTapped and does nothing.
     */
    private int tapCount;
    /**
     * The last countdown toast, kept so it can be cancelled before the next one is shown.
     */
    private Toast toast;

    /**
     * All launchers are registered as field initializers, during construction, because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> debugLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> GetProvisioningModeActivity.this.onDebugOptionsResult(activityResult));
    ActivityResultLauncher<Intent> initialPhaseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> GetProvisioningModeActivity.this.onInitialPhaseResult(activityResult));
    ActivityResultLauncher<Intent> eulaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> GetProvisioningModeActivity.this.onEulaResult(activityResult));
    ActivityResultLauncher<Intent> pauseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> GetProvisioningModeActivity.this.onPauseResult(activityResult));
    ActivityResultLauncher<Intent> enrollmentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> GetProvisioningModeActivity.this.onEnrollmentResult(activityResult));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        setContentView(R.layout.get_provisioning_mode_screen);
        viewModel = createViewModel();
        // The observer is tied to this activity's lifecycle, and each state the view model posts
        // drives the next launch through onActivationStateChanged.
        viewModel.getResultLiveData().observe(this, (result) -> onActivationStateChanged(result));

        ImageView logo = findViewById(R.id.image_blackberry_logo);
        logo.setOnClickListener(view -> onLogoTapped(view));
        tapCount = 0;

        startupRunnable = () -> onStartupTimeout();
        // The 5000 ms delay leaves time for the logo taps before the view model starts working on
        // the launch intent.
        handler.postDelayed(startupRunnable, 5000);
    }

    /**
     * Shared by the email and password screens: an OK result with data goes back into the view
     * model to compute the next step, and any other result cancels the whole flow.
     */
    private void onEnrollmentResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            viewModel.onIntent(activityResult.getData());
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The result code is ignored: any return from the pause screen calls markPaAccepted and then
     * restarts evaluation with the original launch intent.
     */
    private void onPauseResult(ActivityResult activityResult) {
        viewModel.markPaAccepted();
        viewModel.onIntent(getIntent());
    }

    private void onEulaResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            viewModel.onLicenseAccepted();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Has three outcomes. OK with data forwards the child's data as this activity's result, then
     * calls disablePersonalDpc and finishes. Data whose ERROR_CODE is anything but the -1 default
     * goes to the view model, and the return keeps this activity open. Anything else finishes with
     * a cancel.
     */
    private void onInitialPhaseResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            setResult(Activity.RESULT_OK, activityResult.getData());
            viewModel.disablePersonalDpc(activityResult.getData());
        } else if (activityResult.getData() != null
                && activityResult.getData().getIntExtra("ERROR_CODE", -1) != -1) {
            ErrorCode errorCode = ErrorCode.valueOfInt(activityResult.getData().getIntExtra("ERROR_CODE", -1));
            viewModel.onError(errorCode);
            return;
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The result is ignored: this restarts the normal start that the seventh tap cancelled.
     */
    private void onDebugOptionsResult(ActivityResult activityResult) {
        viewModel.onIntent(getIntent());
    }

    /**
     * Only the PAUSE, ACTIVATE, LICENSE, CREDENTIAL, PASSWORD and VALIDATING steps return early
     * and keep the activity open. A null result, a failure, null data or any other step is logged
     * and falls through to cancel and finish.
     */
    private void onActivationStateChanged(AsyncResult<ProvisioningState> result) {
        if (null != result && result.isSuccess() && null != result.getData()) {
            ProvisioningState stateData = result.getData();

            switch (stateData.getStep()) {
                case PAUSE:
                    startActivationPause();
                    return;

                case ACTIVATE:
                    startInitialPhaseEnrollment(stateData.getIntent());
                    return;

                case LICENSE:
                    startLicenseAgreement(stateData.getIntent());
                    return;

                case CREDENTIAL:
                    startEmailEnrollment(stateData.getIntent());
                    return;
                case PASSWORD:
                    startLoginPasswordEnrollment(stateData.getIntent());
                    return;

                case VALIDATING:
                    // do nothing, just wait with validating
                    return;

                default:
                    logger.log(ReportLogger.warningLevel, getClass(), "wrong state:" + stateData.getStep());
            }
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "wrong result:" + result);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private ProvisioningModeViewModel createViewModel() {
        // The provider is scoped to this activity, so it calls the factory only when no instance
        // exists yet, and the view model survives configuration changes.
        return new ViewModelProvider(this, new ProvisioningModeViewModel.ViewModelFactory(getApplication())).get(ProvisioningModeViewModel.class);
    }

    private void startLicenseAgreement(final Intent data) {
        final Intent intent = new Intent(this, com.garrobex.ema.ui.EULAActivity.class);
        intent.putExtra("KEY_RETURN_RESULT", true);
        intent.putExtra("ShowEulaAcceptButtons", true);
        intent.putExtra("requiresDeviceManagement", true);
        // The fixed flags are added first, so a key of the same name in data replaces them.
        intent.putExtras(data);

        logger.log(ReportLogger.debugLevel, getClass(), "start EULAActivity to get license agreement");
        eulaLauncher.launch(intent);
    }

    private void startInitialPhaseEnrollment(final Intent data) {
        final Intent intent = new Intent(this, InitialPhaseEnrollmentPendingActivity.class);
        intent.putExtras(data);
        initialPhaseLauncher.launch(intent);
    }

    private void startEmailEnrollment(final Intent data) {
        final Intent intent = new Intent(this, EnrollmentEmailActivity.class);
        intent.putExtra("KEY_RETURN_RESULT", true);
        intent.putExtras(data);

        logger.log(ReportLogger.debugLevel, getClass(), "start EnrollmentEmailActivity for get user data");
        enrollmentLauncher.launch(intent);
    }

    private void startLoginPasswordEnrollment(final Intent data) {
        final Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class);
        intent.putExtra("KEY_RETURN_RESULT", true);
        intent.putExtras(data);

        logger.log(ReportLogger.debugLevel, getClass(), "start EnrollmentLoginPasswordActivity for get user data");
        enrollmentLauncher.launch(intent);
    }

    /**
     * Taps 1 to 3 are silent, taps 4 to 6 show how many remain, and tap 7 opens the debug screen.
     * For example, on tap 5, remaining = 7 - 5 = 2.
     */
    private void onLogoTapped(View view) {
        tapCount += 1;
        if (tapCount == 7) {
            handler.removeCallbacks(startupRunnable);
            Intent intent = new Intent(this, com.garrobex.ema.ui.DebugOptionsActivity.class);
            intent.putExtra("activated", false);
            logger.log(ReportLogger.debugLevel, getClass(), "Starting the debug screen");
            debugLauncher.launch(intent);
        } else if (tapCount > 3 && tapCount < 7) {
            final int remaining = 7 - tapCount;
            final String quantityStr = getResources().getQuantityString(R.plurals.debugLoggingTapsRemaining, remaining, remaining);
            // Cancelling the previous toast keeps rapid taps from queueing countdown messages.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, quantityStr, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Hands the launch intent to the view model, which starts the state sequence.
     */
    private void onStartupTimeout() {
        viewModel.onIntent(getIntent());
    }

    private void startActivationPause() {
        final Intent intent = new Intent(this, ActivationPauseActivity.class);
        pauseLauncher.launch(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops the delayed start from reaching the view model after this activity is destroyed.
        handler.removeCallbacks(startupRunnable);
        super.onDestroy();
    }
}
