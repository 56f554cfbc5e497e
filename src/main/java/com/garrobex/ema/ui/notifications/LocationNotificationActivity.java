/*
 * Gets the user's consent to location use and, where needed, runtime location permissions, then
 * reports the outcome through LocationNotificationViewModel. onCreate observes the acceptance
 * LiveData and shows a non-cancelable acceptance dialog. Decline reports false. Allow fetches the
 * activation state and then, depending on the activation type and API level, either reports true
 * at once or checks permissions. If permissions are missing, a second dialog's OK requests
 * foreground location first and background location after foreground is granted. Every reported
 * choice comes back as IN_PROGRESS, SUCCESS or ERROR in onChanged, which shows the loading or
 * error dialog and finishes the activity.
 */
package com.garrobex.ema.ui.notifications;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.util.PersistentDialogModel;
import com.garrobex.emalib.util.StateKey;
import com.brarovia.mobilefusion.client.R;

import dialogs.PersistentDialog;
import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * Represents notifications for location profile
 */
public final class LocationNotificationActivity extends BaseActivity
        implements Observer<AsyncResult<Boolean>>, PersistentDialog.PositiveListener,
        PersistentDialog.NegativeListener {

    private final ReportLogger logger = ReportLogger.getInstance();

    private LocationNotificationViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        viewModel = obtainViewModel();
        // The activity itself is the Observer, so acceptance results arrive in onChanged.
        viewModel.getAcceptanceResult().observe(this, this);
        showAcceptanceDialog();
    }

    @Override
    protected LocationNotificationViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(LocationNotificationViewModel.class);
    }

    @Override
    public void onPositive(@NonNull DialogInterface dialog, String tag) {
        // The tag tells the two persistent dialogs apart, because both report to the same listener
        // method.
        if ("ACCEPTANCE_DIALOG_TAG".equals(tag)) {
            final LiveData<AsyncResult<Bundle>> activationResult = viewModel.getActivationResult();
            // getActivationResult starts a new fetch on every call, so each Allow press sends one
            // service request and adds one observer.
            activationResult.observe(this, result -> onActivationResult(activationResult, result));
        } else if ("MANUAL_DIALOG_TAG".equals(tag)) {
            // From Android 12 (API 31, S) a request for fine location has to include coarse
            // location, so that the user can choose approximate location. Below S, only fine
            // location is requested.
            final String[] requestedPermissions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }
                : new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
            // The request code is not checked in the result handler; it branches on permissions[0]
            // instead.
            requestPermissions(requestedPermissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first entry is examined. On S and above the array is {FINE, COARSE}, so
        // permissions[0] is still the fine-location permission.
        if ((permissions.length > 0) && (grantResults.length > 0)
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            logger.log(ReportLogger.infoLevel, LocationNotificationActivity.class,
                    "Foreground location permission was granted");
            // Background location has to be requested separately, after foreground access is
            // granted. The return holds back acceptLocation until that second result comes back
            // through this method, with BACKGROUND as permissions[0].
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                        0);
                return;
            }
        } else if ((permissions.length > 0) && (grantResults.length > 0)
                && Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        .equals(permissions[0])
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            logger.log(ReportLogger.infoLevel, LocationNotificationActivity.class,
                    "Background location permission was granted");
        } else {
            // The arrays are empty when the permission request was interrupted
            final String permission = permissions.length > 0 ? permissions[0] : "";
            logger.log(ReportLogger.warningLevel, LocationNotificationActivity.class,
                    "Permission: '" + permission + "' was not granted");
        }
        // Every path that reaches this line reports true, including a denied permission.
        viewModel.acceptLocation(true);
    }

    @Override
    public void onNegative(@NonNull DialogInterface dialog, String tag) {
        viewModel.acceptLocation(false);
    }

    @Override
    public void onChanged(AsyncResult<Boolean> result) {
        // IN_PROGRESS keeps the activity open. SUCCESS and ERROR both break out of the switch so
        // that the activity finishes, and any other state is ignored.
        switch (result.getState()) {
            case IN_PROGRESS:
                showLoadingDialog();
                return;
            case SUCCESS:
                dismissProgressDialog();
                break;
            case ERROR:
                dismissProgressDialog();
                showErrorDialog(result.getErrorCode().getErrorMessage(getResources()));
                break;
            default:
                return;
        }
        finish();
    }

    private void showAcceptanceDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the tagged dialog while
        // onCreate runs again, so this lookup prevents a second acceptance dialog.
        if (fragmentManager.findFragmentByTag("ACCEPTANCE_DIALOG_TAG") == null) {
            final PersistentDialogModel dialog = PersistentDialog.createModel("ACCEPTANCE_DIALOG_TAG");
            dialog.setCancelText(getString(R.string.location_acceptance_message));
            dialog.setPositiveAction(R.string.allow);
            dialog.setNegativeAction(R.string.decline);
            dialog.setCancelable(false);
            dialog.show(fragmentManager);
        }
    }

    private void onActivationResult(LiveData<AsyncResult<Bundle>> activationResult,
            AsyncResult<Bundle> result) {
        // A missing data Bundle or activation state leaves activationType null. On S and above,
        // null still leads to the permission check, because the equals test against
        // AFW_WORK_SPACE_ONLY fails.
        final Bundle data = activationResult.getValue().getData();
        final Bundle activationState = data == null ? null
                : data.getBundle(StateKey.ACTIVATION_STATE.name());
        final String activationType = activationState == null ? null
                : activationState.getString("ActivationState_IActivationType");
        // Examples: API 30 with USER_PRIVACY checks permissions; API 30 with any other type
        // reports true directly; API 33 with AFW_WORK_SPACE_ONLY also reports true directly.
        if (((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                && !"AFW_WORK_SPACE_ONLY".equals(activationType))
                || ("USER_PRIVACY".equals(activationType))
                || ("ANDROID_MANAGEMENT".equals(activationType))) {
            checkLocationPermissions();
        } else {
            viewModel.acceptLocation(true);
        }
    }

    /**
     * The fine-location check runs second, so when both permissions are missing the
     * precise-location message replaces the background one. When neither is missing, the message
     * stays empty and true is reported without a dialog.
     */
    private void checkLocationPermissions() {
        String message = "";
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            message = getString(R.string.getting_location_from_user_background);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            message = getString(R.string.getting_location_from_user_precise);
        }
        if (TextUtils.isEmpty(message)) {
            viewModel.acceptLocation(true);
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // Same tag guard as the acceptance dialog, so resumes or recreation do not stack
            // copies.
            if (fragmentManager.findFragmentByTag("MANUAL_DIALOG_TAG") == null) {
                final PersistentDialogModel dialog = PersistentDialog.createModel("MANUAL_DIALOG_TAG");
                dialog.setCancelText(message);
                dialog.setPositiveAction(R.string.ok);
                dialog.setCancelable(false);
                dialog.show(fragmentManager);
            }
        }
    }

}
