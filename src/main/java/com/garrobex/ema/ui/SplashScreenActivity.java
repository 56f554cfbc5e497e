/*
 * Runs the launch screen that reads the activation state published by SplashScreenViewModel and
 * from it decides to finish, show an error, or start an enrollment, EULA, debug or home screen.
 * onCreate copies launch intent extras into view model flags and into the zeroTouchProvided and
 * startedByKiosk fields. onResume then registers this activity as the observer of the state
 * LiveData. onChanged either routes each state at once through handleStateData or, while the model
 * is not ready, connects to the service, requests preactivation and falls back to handleStateData
 * after five seconds. Child screens start through activity result launchers whose callbacks
 * refetch the state, update the model or finish, and as device owner the screen pins itself with
 * lock task mode while the state is not activated.
 */
package com.garrobex.ema.ui;

import util.PlatformCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.os.UserManagerCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.device2.ActivationChecker;
import app.device2.DeviceInfo;
import state.ActivationState;

import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.bb2fa.Bb2faOnlyHomeActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentLoginPasswordActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPendingActivity;
import com.garrobex.ema.ui.good.GoodActivity;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.solmetro.gd.GDAndroid;
import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import dialogs.DialogHelper;

import logging.ReportLogger;

import dispatch.JobDispatcher;

import startup.AppRestrictionLogTag;

/**
 * Implements Observer so that init can register the activity itself on the state LiveData; every
 * emitted AsyncResult, whether it succeeded or failed, arrives in onChanged.
 */
@SuppressLint("CustomSplashScreen")
public class SplashScreenActivity extends BaseActivity implements Observer<AsyncResult<SplashScreenStateData>>
{
    private static final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Main-looper handler shared by the five-second state fallback and the 500 ms lock task retry,
     * so both run on the UI thread and each can be cancelled with removeCallbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onChanged while waiting for preactivation. It is removed in onDestroy and when the
     * debug screen opens, so a stale state is not handled behind those.
     */
    private Runnable stateTimeoutTask;
    private SplashScreenViewModel viewModel;
    /**
     * Service handle delivered by EmaServiceConnector. Only requestPreactivation reads it, and
     * that method catches a NullPointerException if it is still null.
     */
    private IEMAService activationService;
    /**
     * True between onResume and onPause; startLockTaskMode will not pin the task while this is
     * false.
     */
    private boolean resumed = false;
    /**
     * Taken from the extra.started.by.kiosk intent extra. When true, lock task is neither stopped
     * on finish or activation nor started on resume, and the duplicate-launcher check in onCreate
     * does not finish the activity.
     */
    private boolean startedByKiosk = false;
    /**
     * True when the launch extras, or the provisioning admin extras bundle inside them, carry
     * non-empty CACFPrint, URL and stc values. It steers hasAdminExtrasBundle, needsPasswordEntry,
     * prepareEnrollmentExtras and the password enrollment branch.
     */
    private boolean zeroTouchProvided = false;
    /**
     * Holds the result of DialogHelper.initGoodSdk; once true, neither initGoodSdkIfNeeded nor
     * registerGdStateListener acts again.
     */
    private boolean gdListenerAttached = false;
    /**
     * Runnable that calls startLockTaskMode. onResume creates it, and startLockTaskMode posts it
     * again after a failed start.
     */
    private Runnable lockTaskRetryTask;

    /**
     * Taps on the logo image. It is reset to zero in onCreate, and the seventh tap opens the debug
     * options screen.
     */
    private int tapCount = 0;
    /**
     * Last remaining-taps toast, kept so the next tap can cancel it before showing the new count.
     */
    private Toast toast;

    /**
     * Enabled from construction and added to the dispatcher in onCreate, so every back press goes
     * through handleBackPressed first.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            handleBackPressed();
        }
    };

    /**
     * Launchers are field initializers because androidx requires registration before the activity
     * reaches STARTED. Results from the email enrollment screen go to onEnrollmentResult.
     */
    ActivityResultLauncher<Intent> enrollmentEmailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEnrollmentResult(result)
    );

    /**
     * Results from the EULA screen go to onSplashResult.
     */
    ActivityResultLauncher<Intent> eulaLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onSplashResult(result)
    );

    /**
     * Shared by the interactive, password, bulk enrollment and debug options launches; all of
     * their results go to onEnrollmentEmailResult.
     */
    ActivityResultLauncher<Intent> pendingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEnrollmentEmailResult(result)
    );

    /**
     * Launches the system settings screen from the debug logging dialog; its result goes to
     * onDebugDialogResult.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDebugDialogResult(result)
    );

    /**
     * Launches the workspace pending enrollment from launchPendingEnrollment; its result goes to
     * onActivationResult.
     */
    ActivityResultLauncher<Intent> pendingEnrollmentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onActivationResult(result)
    );

    /**
     * Callback passed to EmaServiceConnector in onChanged. It must store the service before
     * calling requestPreactivation, because that method reads the field.
     */
    private void onActivationServiceReady(final IEMAService activationService)
    {
        this.activationService = activationService;
        requestPreactivation();
    }

    /**
     * Grant the phone state permission to itself through the device policy manager
     */
    private void grantPhoneStatePermission(final DevicePolicyManager devicePolicyManager)
    {
        // Skips the device policy call when the permission is already granted.
        // setPermissionGrantState only works for a device or profile owner, which is why
        // handleStateData checks for activation in progress or profile ownership before calling
        // this.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            logger.log(ReportLogger.infoLevel, getClass(), "Attempting to grant self [" + Manifest.permission.READ_PHONE_STATE + "] permission with AfW");
            // The grant reports failure as false rather than throwing, and that boolean only
            // chooses which line is logged.
            if(devicePolicyManager.setPermissionGrantState(new ComponentName(getApplicationContext(), ClientDeviceAdminReceiver.class), "com.brarovia.mobilefusion.client",
                    Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED))
            {
                logger.log(ReportLogger.infoLevel, getClass(), "successfully granted self permissions with AFW");
            }
            else
            {
                logger.log(ReportLogger.errorLevel, getClass(), "error Granting self permissions with AFW");
            }
        }
    }

    /**
     * Credentials count as present only when all three keys are non-empty. For example, a bundle
     * with CACFPrint and URL but an empty stc yields false unless the nested admin extras bundle
     * supplies all three.
     */
    private boolean hasCredentialExtras(Bundle extras)
    {
        String cacfPrint = extras.getString("CACFPrint");
        String url = extras.getString("URL");
        String stc = extras.getString("stc");

        boolean hasCredentials = !TextUtils.isEmpty(cacfPrint) &&
                !TextUtils.isEmpty(url) &&
                !TextUtils.isEmpty(stc);

        // The nested provisioning admin extras bundle is consulted only when the top-level values
        // are incomplete. If that bundle is null, the same top-level values are checked again and
        // still fail.
        if (!hasCredentials && extras.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
        {
            PersistableBundle persistableBundle;
            // The typed getParcelable exists from API 33 (TIRAMISU); older releases go through
            // PlatformCompat with a cast. The same split recurs in the other bundle reads below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                persistableBundle = extras.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
            }
            else
            {
                persistableBundle = (PersistableBundle) PlatformCompat.getParcelable(extras, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            }

            if (persistableBundle != null)
            {
                // Copies the PersistableBundle into a Bundle so the same getString calls work. All
                // three values are replaced, so a key present only at the top level no longer
                // counts.
                Bundle enrollmentExtras = new Bundle(persistableBundle);

                cacfPrint = enrollmentExtras.getString("CACFPrint");
                url = enrollmentExtras.getString("URL");
                stc = enrollmentExtras.getString("stc");
            }

            hasCredentials = !TextUtils.isEmpty(cacfPrint) &&
                    !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(stc);
        }

        return hasCredentials;
    }

    /**
     * Hands the original launch extras to the settings screen. settingsLauncher reports back to
     * onDebugDialogResult, which shows the debug dialog again unless the code is 10.
     */
    private void onOpenSettingsClicked(Bundle extras, DialogInterface dialog, int which) {
        dialog.cancel();
        Intent launchSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        launchSettings.putExtras(extras);
        settingsLauncher.launch(launchSettings);
    }

    /**
     * True when the launch intent carries a provisioning admin extras bundle and zeroTouchProvided
     * is false. A launch whose credentials were found, even inside that bundle, is therefore not
     * treated as a workspace activation.
     */
    private boolean hasAdminExtrasBundle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return (getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    PersistableBundle.class) != null && !zeroTouchProvided);
        }
        else
        {
            return PlatformCompat.getParcelableExtra(getIntent(), DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) != null && !zeroTouchProvided;
        }
    }

    /**
     * Stops lock task unless the kiosk started this screen, then finishes. When a kiosk setup
     * action was requested, the result is overwritten with 2, replacing any RESULT_OK the caller
     * set just before.
     */
    private void finishActivity()
    {
        if (!startedByKiosk)
        {
            stopLockTaskMode();
        }
        if (viewModel != null && viewModel.isKioskModeRequested())
        {
            logger.log(ReportLogger.infoLevel, getClass(), "AMAPI Activation - Setting splash screen result before finishing");
            this.setResult(2);
        }
        this.finish();
    }

    /**
     * A null bundle counts as no request, so onCreate can pass getExtras() straight in.
     */
    private boolean isSystemExitRequested(final Bundle extras)
    {
        return extras != null && extras.getBoolean("SystemExit");
    }

    /**
     * Continue in the debug logging dialog leads to the same pending enrollment that the path
     * without debug logging starts directly.
     */
    private void onContinueClicked(Bundle extras, final DialogInterface dialog, final int which)
    {
        dialog.cancel();
        launchPendingEnrollment(extras);
    }

    /**
     * Handles email enrollment results. Code 10 refetches the state, and 6 and 8 finish with
     * RESULT_OK (8 also applies kiosk mode first). RESULT_OK marks the model activated without
     * finishing, and any other code, a cancel included, closes the screen.
     */
    private void onEnrollmentResult(final ActivityResult result)
    {
        if (10 == result.getResultCode())
        {
            viewModel.fetchSplashScreenState();
        }
        else if (6 == result.getResultCode())
        {
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
        else if (8 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "RESULT_KIOSK_MODE");
            viewModel.applyKioskMode();
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
        else if (RESULT_OK == result.getResultCode())
        {
            viewModel.markActivated();
        }
        else
        {
            finishActivity();
        }
    }

    /**
     * Handles pendingLauncher results. Unlike onEnrollmentResult, RESULT_OK, a cancel or any
     * unknown code refetch the state instead of finishing, so the state flow starts over when the
     * child screen closes.
     */
    private void onEnrollmentEmailResult(final ActivityResult result)
    {
        if (10 == result.getResultCode())
        {
            viewModel.fetchSplashScreenState();
        }
        else if (6 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "RESULT_SKIP_ENROLLMENT");
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
        else if (8 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "RESULT_KIOSK_MODE");
            viewModel.applyKioskMode();
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
        else
        {
            viewModel.fetchSplashScreenState();
        }
    }

    /**
     * Handles the data retrieved from getState
     *
     * @param data the data retrieved from getState
     */
    @SuppressLint("NewApi")
    private void handleStateData(final SplashScreenStateData data)
    {
        // Computed before any branch because both needsPasswordEntry and the workspace branch
        // below depend on it.
        boolean isWorkspaceActivation = hasAdminExtrasBundle();

        // isHidden overrides every other check: the obsolete upgrade screen starts and this screen
        // does not finish.
        if (data.isHidden())
        {
            launchObsoleteUpgrade();
            return;
        }
        // An activated or certificates-pending model ends here in a blocking dialog. An activated
        // model shows the integrity message, a pending one shows the unknown error, and OK
        // finishes the screen.
        if (viewModel.isActivated() || viewModel.isCertificatesPending())
        {
            final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this)
                    .setCancelable(false);
            final int messageId = viewModel.isActivated() ?
                    R.string.error_integrity_check_failed : R.string.ERROR_UNKNOWN;
            builder.setMessage(messageId)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                    .show();
            return;
        }

        // The same in-progress exit as in onChanged. It is needed because onStateTimeout calls
        // this method directly without passing through onChanged.
        if(data.getStatus() == ActivationState.ACTIVATION_IN_PROGRESS)
        {
            Toast.makeText(this, R.string.activation_is_in_process_toast ,Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return;
        }

        // don't proceed if we have a personal DPC that needs activation
        if (launchPersonalDpcIfRequired(data))
        {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Password entry, which starts with the EULA, takes priority over every not-activated
        // branch below. The EULA is told device management is required when activation is in
        // progress or kiosk mode was applied.
        if (needsPasswordEntry(data, isWorkspaceActivation))
        {
            launchEula(data, viewModel.isActivationInProgress());
            return;
        }
        else if (!data.isActivated())
        {
            final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            // Profile ownership is checked against a fixed package name rather than
            // getPackageName().
            final boolean isProfileOwner = devicePolicy != null && devicePolicy.isProfileOwnerApp("com.brarovia.mobilefusion.client");

            // grant the read phone state permission to the Client
            if(viewModel.isActivationInProgress() || isProfileOwner)
            {
                grantPhoneStatePermission(devicePolicy);
            }

            // May be null. The isCancelable branch checks for that, and the workspace branch runs
            // only when hasAdminExtrasBundle found the admin bundle in these extras.
            final Bundle extras = getIntent().getExtras();
            logger.log(ReportLogger.debugLevel, getClass(), "isWorkspaceActivation from extra = " + isWorkspaceActivation);
            // The chain below picks exactly one enrollment route, in this order: workspace,
            // isCancelable, isInteractive, zero-touch or isFadeIn, then email.
            if (isWorkspaceActivation)
            {
                // With debug logging on, the user must first confirm in a dialog that also offers
                // the settings screen.
                if (logger.isDebugEnabled())
                {
                    showDebugLoggingDialog(extras);
                }
                else
                {
                    launchPendingEnrollment(extras);
                }
            }
            else if (data.isCancelable())
            {
                // The isBulkEnrollment key selects bulk enrollment whenever it is present,
                // whatever its value; without it the model leaves kiosk mode.
                if (extras != null && extras.containsKey("isBulkEnrollment"))
                {
                    launchBulkEnrollment();
                }
                else
                {
                    viewModel.leaveKioskMode();
                }
            }
            else if (data.isInteractive())
            {
                logger.log(ReportLogger.infoLevel, getClass(), "Launching PendingEnrollment with AM flag set");
                // Credentials come from the state data: getTheme goes to Server, getVendor to
                // Login, and getLogo is wrapped as Password, with an empty SecureCharValue when it
                // is null.
                final Bundle args = new Bundle();
                args.putBoolean("zeroTouchEnrollment", true);
                args.putBoolean("androidMgmtEnrollment", true);
                args.putString("Server", data.getTheme());
                args.putString("Login", data.getVendor());
                args.putParcelable("Password", (data.getLogo() != null)
                        ? new SecureCharValue(data.getLogo()) : new SecureCharValue(""));
                final Intent intent = new Intent(this, EnrollmentPendingActivity.class).putExtras(args);
                pendingLauncher.launch(intent);
            }
            else if (zeroTouchProvided || data.isFadeIn())
            {
                // A fresh bundle, so the keys added below are not written into the intent's own
                // extras.
                final Bundle args = new Bundle();
                if (extras != null)
                {
                    args.putAll(extras);
                }

                if (!zeroTouchProvided)
                {
                    final String server = data.getFooter();
                    final String tenantName = data.getTitle();

                    args.putBoolean("zeroTouchEnrollment", true);
                    args.putString("Server", server);
                    if (!TextUtils.isEmpty(tenantName))
                    {
                        args.putString("Login", tenantName);
                    }
                }
                // launchPasswordEnrollment starts the pending screen when these args hold a
                // Password parcel, and otherwise the login/password screen.
                launchPasswordEnrollment(args);
            }
            else
            {
                launchEmailEnrollment();
            }
            // Returning here skips the finish at the end. This activity stays alive so the
            // launcher callbacks can route the next step.
            return;
        }
        else
        {
            // Activated: a NON_MDM_BB2FA message selects Bb2faOnlyHomeActivity; any other message
            // selects HomeActivity, which may be preceded by GoodActivity. This screen then
            // finishes.
            Class nextActivity;
            if ("NON_MDM_BB2FA".equalsIgnoreCase(data.getMessage()))
            {
                logger.log(ReportLogger.infoLevel, getClass(), "Activated as NON_MDM_BB2FA - Redirecting to " + Bb2faOnlyHomeActivity.class);
                nextActivity = Bb2faOnlyHomeActivity.class;
            }
            else
            {
                this.launchGoodActivity(data);
                logger.log(ReportLogger.infoLevel, getClass(), "Device activated - Redirecting to " + HomeActivity.class);
                nextActivity = HomeActivity.class;
            }

            final Intent intent = new Intent(this, nextActivity);
            this.startActivity(intent);
        }
        finish();
    }

    /**
     * Because && binds tighter than ||, this reads as ((zeroTouchProvided or isFadeIn) and a
     * password extra) or isCancelable or isInteractive, and the result must also have isVisible
     * false and no workspace activation. For example, an isInteractive state with isVisible false
     * returns true even with no password extra.
     */
    private boolean needsPasswordEntry(final SplashScreenStateData data, final boolean isWorkspaceActivation)
    {
        final Bundle extras = getIntent().getExtras();
        return ((zeroTouchProvided || data.isFadeIn()) &&
                (extras != null && extras.containsKey("password")) ||
                (data.isCancelable()) || (data.isInteractive())) &&
                !(data.isVisible()) && !isWorkspaceActivation;
    }

    /**
     * Decides if should preactivate and wait to refresh getState call
     *
     * @param data data retrieved from getState
     * @return true if should preactivate, false otherwise
     */
    private boolean shouldWaitForState(final SplashScreenStateData data)
    {
        // Waiting applies only to a state that is neither hidden nor activated while the model is
        // not yet ready; every other state is handled at once.
        return !data.isHidden() && !data.isActivated() && !viewModel.isReady();
    }

    private void registerGdStateListener()
    {
        // Does nothing once gdListenerAttached is set, and also until GDAndroid reports activation
        // and the user is unlocked. onCreate calls this before initGoodSdkIfNeeded, so on a first
        // launch the flag is still false here.
        if (!gdListenerAttached && GDAndroid.getInstance().isActivated(getApplicationContext()) &&
                UserManagerCompat.isUserUnlocked(getApplicationContext()))
        {
            logger.log(ReportLogger.debugLevel, getClass(), "Set GDStateListener");
            GDAndroid.getInstance().setGDStateListener(GoodStateListener.getInstance(getApplicationContext()));
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose continue (pending enrollment) or
     * settings. The extras captured here are the ones passed in at call time.
     */
    private void showDebugLoggingDialog(Bundle extras)
    {
        final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
        builder.setMessage(R.string.debug_mode_wait_dialog);
        builder.setPositiveButton(getResources().getString(R.string.activation_continue_button),
                (dialog, which) -> onContinueClicked(extras, dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.notification_dialog_settings),
                (dialog, which) -> onOpenSettingsClicked(extras, dialog, which));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * When the personal side is disabled, which onCreate sets when is_setup_wizard is present, the
     * email screen runs synchronous auth. It also migrates the account unless that extra is true;
     * for example, is_setup_wizard=false gives shouldMigrateAccount=true.
     */
    private void launchEmailEnrollment()
    {
        final Intent intent = new Intent(this, EnrollmentEmailActivity.class);
        intent.putExtra("isSynchronousAuthLaunch", viewModel.isPersonalSideDisabled());
        if (viewModel.isPersonalSideDisabled())
        {
            final boolean isSetupWizard = getIntent().getBooleanExtra("is_setup_wizard", false);
            intent.putExtra("shouldMigrateAccount", !isSetupWizard);
        }
        // isDeviceOwner carries the in-progress flag, which onCreate seeds from device ownership.
        intent.putExtra("isDeviceOwner", viewModel.isActivationInProgress());
        enrollmentEmailLauncher.launch(intent);
    }

    /**
     * The last-selected-language extra is filled from data.getTimeout(), and the result returns to
     * onSplashResult.
     */
    private void launchEula(final SplashScreenStateData data, boolean deviceManagmentRequired)
    {
        final Intent intent = new Intent(this, EULAActivity.class);
        intent.putExtra("eula.extra.last.selected.language", data.getTimeout());
        intent.putExtra("requiresDeviceManagement", viewModel.isKioskModeApplied() || deviceManagmentRequired);
        intent.putExtra("ShowEulaAcceptButtons", true);
        eulaLauncher.launch(intent);
    }

    private void launchObsoleteUpgrade()
    {
        // Started with plain startActivity, so no result comes back to this screen.
        final Intent intent = new Intent(this, ObsoleteUpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * The extras must hold the provisioning admin extras bundle. The first entry of
     * ManagementURLPool becomes Server, and a missing or empty array passes null; for example, a
     * pool of two URLs sends only the first.
     */
    private void launchPendingEnrollment(final Bundle extras)
    {
        PersistableBundle persistableBundle = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            persistableBundle = extras.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        }
        else
        {
            persistableBundle = (PersistableBundle) PlatformCompat.getParcelable(extras, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        }

        final Bundle adminExtras = new Bundle(persistableBundle);

        final String[] serverUrls = adminExtras.getStringArray("ManagementURLPool");
        final String serverUrl = (serverUrls != null && serverUrls.length > 0)
                ? serverUrls[0] : null;

        final Intent intent = new Intent(this, EnrollmentPendingActivity.class);
        // Server is set after the bulk copy, so it replaces any Server key that came from the
        // admin bundle.
        intent.putExtras(adminExtras);
        intent.putExtra("Server", serverUrl);
        pendingEnrollmentLauncher.launch(intent);
    }

    private void stopLockTaskMode()
    {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning off lock task");
        final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // stopLockTask is called only when this package is permitted and some lock task mode is
        // active; otherwise nothing happens beyond the log.
        if (devicePolicy != null && devicePolicy.isLockTaskPermitted(getPackageName()) && am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
        {
            logger.log(ReportLogger.debugLevel, getClass(), "Calling stopLockTask");
            stopLockTask();
        }
    }

    private void startLockTaskMode()
    {
        logger.log(ReportLogger.debugLevel, getClass(), "Turning on lock task");
        final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Pins only while resumed, permitted and not already pinned. If startLockTask throws,
        // lockTaskRetryTask is posted again after 500 ms, so retries repeat every half second
        // until one succeeds or a check fails, for example after onPause clears resumed.
        if (resumed && devicePolicy.isLockTaskPermitted(getPackageName()) && am != null &&
                am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
        {
            logger.log(ReportLogger.debugLevel, getClass(), "Calling startLockTask");
            try {
                startLockTask();
            } catch (Exception ex) {
                logger.log(ReportLogger.debugLevel, getClass(), "Retry startLockTask");
                mainHandler.postDelayed(lockTaskRetryTask, 500);
            }
        }
    }

    /**
     * Lifts any personal app suspension set through this admin. onCreate calls it only for the
     * CHECK_POLICY_COMPLIANCE action on API 30 and later.
     */
    private void unlockPersonalSpace()
    {
        logger.log(ReportLogger.infoLevel, getClass(), "Unlock personal space");
        final DevicePolicyManager devicePolicyManager = getSystemService(DevicePolicyManager.class);
        final ComponentName deviceAdminReceiver =
                new ComponentName(getPackageName(), ClientDeviceAdminReceiver.class.getName());

        if (devicePolicyManager != null)
        {
            devicePolicyManager.setPersonalAppsSuspended(deviceAdminReceiver, false);
        }
    }

    /**
     * Button handler for the integrity/unknown error dialog; it finishes without setting a result.
     */
    private void onErrorDialogOk(DialogInterface dialog, int which)
    {
        finish();
    }

    /**
     * Set the packages to be allowed to be entered into lock task mode
     */
    private void setLockTaskPackages()
    {
        final String clientPackage = getPackageName();
        final DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        final ComponentName admin = new ComponentName(clientPackage,
                ClientDeviceAdminReceiver.class.getName());

        // The current allow list is only logged, one package per line. The list written below
        // replaces it rather than adding to it.
        final String[] packages = dpm.getLockTaskPackages(admin);

        if (packages.length > 0)
        {
            for (String packageName : packages)
            {
                logger.log(ReportLogger.infoLevel, getClass(), packageName);
            }
        }

        // The allow list holds this package, two fixed vendor packages, the system UI and every
        // activity that resolves the settings intent, so the settings screen opened from the debug
        // dialog can run while the task is pinned.
        final List<String> kioskPackages = new ArrayList<>();

        kioskPackages.add(clientPackage);
        kioskPackages.add("com.samsung.android.knox.containercore");
        kioskPackages.add("com.samsung.klmsagent");

        // allow com.android.systemui in lock task mode
        kioskPackages.add("com.android.systemui");

        // allow the packages handling the settings intent
        final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        List<ResolveInfo> resolvedinfoList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
            // ones startActivity could pick for this intent.
            PackageManager.ResolveInfoFlags flags = PackageManager.ResolveInfoFlags.of((long)(PackageManager.MATCH_DEFAULT_ONLY));
            resolvedinfoList = getPackageManager().queryIntentActivities(settingsIntent, flags);
        }
        else
        {
            resolvedinfoList = PlatformCompat.queryIntentActivities(getPackageManager(), settingsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (resolvedinfoList != null)
        {
            for (ResolveInfo resolveInfo : resolvedinfoList)
            {
                kioskPackages.add(resolveInfo.activityInfo.packageName);
            }
        }

        // Only a device owner may set lock task packages; for any other caller the list is built
        // and dropped.
        if (dpm.isDeviceOwnerApp(clientPackage))
        {
            dpm.setLockTaskPackages(admin, kioskPackages.toArray(new String[0]));
        }
    }

    /**
     * Reads the debug logging switch from the provisioning admin extras. Only the AFW_USER_PRIVACY
     * and AFW_FULL_CONTROL management types apply it, and a missing flag turns debug logging off
     * in both the logger and ActivationChecker.
     */
    private void applyDebugLogging()
    {
        PersistableBundle persistableBundle = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            persistableBundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        }
        else
        {
            persistableBundle = (PersistableBundle) PlatformCompat.getParcelableExtra(getIntent(), DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        }

        if (persistableBundle != null)
        {
            final String moduleType = persistableBundle.getString("management_type");

            if ("AFW_USER_PRIVACY".equalsIgnoreCase(moduleType) ||
                    "AFW_FULL_CONTROL".equalsIgnoreCase(moduleType))
            {
                final boolean debugLoggingEnabled = persistableBundle.getBoolean("isDebugLoggingModeActive", false);
                logger.setDebugEnabled(debugLoggingEnabled);

                ActivationChecker.getInstance().setDebugLoggingMode(debugLoggingEnabled);
                if (debugLoggingEnabled)
                {
                    logger.log(ReportLogger.debugLevel, getClass(), "Debug logging for PO side is enabled");
                }
            }
        }
    }

    /**
     * Starts PersonalDPCActivity and returns true when isDismissible is set; both callers then set
     * RESULT_OK and finish.
     */
    private boolean launchPersonalDpcIfRequired(final SplashScreenStateData data)
    {
        if (data.isDismissible())
        {
            final Intent intent = new Intent(this, PersonalDPCActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Init GoodSdk if activation need Dynamics SDK support
     */
    private void initGoodSdkIfNeeded()
    {
        if (!gdListenerAttached)
        {
            gdListenerAttached = DialogHelper.initGoodSdk(getApplicationContext(), this);
        }
    }

    /**
     * Taps 4 to 6 show 3, 2 and 1 remaining taps, and tap 7 opens the debug options screen. Taps
     * after 7 do nothing, because the counter is not reset here.
     */
    private void onLogoTapped(final View v)
    {
        final int TAPS_TO_BE_A_DEVELOPER = 7;
        ++tapCount;

        if (tapCount == TAPS_TO_BE_A_DEVELOPER)
        {
            final AsyncResult<SplashScreenStateData> result = viewModel.getStateLiveData().getValue();
            // A failed or missing state counts as not activated.
            final boolean isActivated = result != null && result.isSuccess() && result.getValue().isActivated();
            final Intent intent = new Intent(SplashScreenActivity.this, DebugOptionsActivity.class);
            intent.putExtra("activated", isActivated);

            // Cancels the pending five-second fallback and marks activation in progress before
            // opening the debug screen, whose result goes to onEnrollmentEmailResult.
            mainHandler.removeCallbacks(stateTimeoutTask);
            viewModel.setActivationInProgress(true);
            logger.log(ReportLogger.debugLevel, getClass(), "Starting the debug screen");
            pendingLauncher.launch(intent);
        }
        else if (tapCount > 3 && tapCount < TAPS_TO_BE_A_DEVELOPER)
        {
            int remainingTaps = TAPS_TO_BE_A_DEVELOPER - tapCount;
            final String msg = getResources().getQuantityString(R.plurals.debugLoggingTapsRemaining, remainingTaps, remainingTaps);
            if (this.toast != null)
            {
                toast.cancel();
            }
            this.toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Close activity on unsupported device dialog ok button clicked
     */
    private void onUnsupportedDeviceOk(DialogInterface dialog, int which)
    {
        finish();
    }

    /**
     * Launch GoodActivity if it is a Good Dynamics activation
     */
    private void launchGoodActivity(SplashScreenStateData data)
    {
        // GoodActivity starts only when isTouchable is set; handleStateData starts the home
        // activity afterwards either way.
        if (data.isTouchable())
        {
            Intent intent = new Intent(this, GoodActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Rewrites the launch intent for zero-touch enrollment. When URL is missing at the top level,
     * the admin extras bundle's entries are merged into the intent before Server, Login and
     * Password are derived. For example, extras with URL and Username but no password get Server
     * and Login but no Password key.
     */
    private void prepareEnrollmentExtras()
    {
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        if (!extras.containsKey("URL") &&
                extras.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
        {
            PersistableBundle persistableBundle;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                persistableBundle = extras.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
            }
            else
            {
                persistableBundle = (PersistableBundle) PlatformCompat.getParcelable(extras, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            }
            // Rebinding extras makes the reads below use the nested values.
            extras = new Bundle(persistableBundle);
            intent.putExtras(extras);
        }

        final String tenantName = extras.getString("Username");
        final String tenantPassword = extras.getString("password");

        // zeroTouchEnrollment and Server are set on every call; Server may be null when no URL was
        // found.
        intent.putExtra("zeroTouchEnrollment", true);
        intent.putExtra("Server",
                extras.getString("URL"));

        if (!TextUtils.isEmpty(tenantName))
        {
            intent.putExtra("Login", tenantName);
        }

        if (!TextUtils.isEmpty(tenantPassword))
        {
            // Wrapped in SecureCharValue, the parcel type that launchPasswordEnrollment looks for
            // under Password.
            intent.putExtra("Password",
                    new SecureCharValue(tenantPassword));
        }
    }

    private void clearLockTaskPackages()
    {
        logger.log(ReportLogger.infoLevel, getClass(), "Clearing lock task packages");
        final DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        final ComponentName admin = new ComponentName(getPackageName(),
                ClientDeviceAdminReceiver.class.getName());

        if (dpm != null)
        {
            // An empty array clears the allow list, so no package, this one included, can be
            // pinned through it afterwards.
            dpm.setLockTaskPackages(admin, new String[]{});
        }
    }

    private void handleBackPressed()
    {
        // With the personal side disabled or activation in progress, back opens the cancel dialog.
        // Otherwise the callback disables itself and dispatches again so the default back handling
        // runs instead of coming back here.
        if (viewModel.isPersonalSideDisabled() || viewModel.isActivationInProgress())
        {
            showCancelActivationDialog();
        }
        else
        {
            backCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onStateTimeout(final AsyncResult<SplashScreenStateData> result)
    {
        // Runs five seconds after the wait began and handles the state captured at that moment,
        // even if no newer state has arrived.
        handleStateData(result.getValue());
    }

    /**
     * Calls the preactivation API and updates the result
     */
    private void requestPreactivation()
    {
        try
        {
            // clearCache serves as the preactivation request. On success its result boolean sets
            // the model ready. An error reply, a RemoteException or a NullPointerException from a
            // null service marks certificates pending, which handleStateData turns into the
            // unknown-error dialog.
            activationService.clearCache(new ActionResultReceiver()
            {
                @Override
                protected void onSuccess(final Bundle resultData)
                {
                    viewModel.setReady(resultData.getBoolean("result"));
                }

                @Override
                protected void onError(final ErrorCode error, final String description, final String[] params)
                {
                    logger.log(ReportLogger.errorLevel, SplashScreenActivity.this.getClass(), "Preactivation error");
                    viewModel.setCertificatesPending(true);
                }
            });
        }
        catch (RemoteException | NullPointerException ex)
        {
            logger.log(ReportLogger.errorLevel, getClass(), "Preactivation exception", ex);
            viewModel.setCertificatesPending(true);
        }
    }

    private void launchPasswordEnrollment(final Bundle extras)
    {
        SecureCharValue password = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            password = extras.getParcelable("Password", SecureCharValue.class);
        }
        else
        {
            password = (SecureCharValue) PlatformCompat.getParcelable(extras, "Password");
        }

        // A Password parcel means the credentials are complete, so the pending screen starts
        // directly; without one, the login/password screen asks for them. wipe is called on the
        // parcel read here after launch returns.
        if (password != null)
        {
            final Intent pendingIntent = new Intent(this, EnrollmentPendingActivity.class).putExtras(extras);
            pendingLauncher.launch(pendingIntent);
            password.wipe();
        }
        else
        {
            final Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class).putExtras(extras);
            pendingLauncher.launch(intent);
        }
    }

    /**
     * finishAffinity closes this task's activities, and System.exit(0) then ends the process, so
     * the rest of onCreate does not run.
     */
    private void exitProcess()
    {
        logger.log(ReportLogger.debugLevel, getClass(), "Invoke System.exit to unmanage Dynamics SDK");
        finishAffinity();
        System.exit(0);
    }

    private void launchBulkEnrollment()
    {
        // Reads the launch intent's extras. handleStateData and onNewIntent call this only after
        // finding the isBulkEnrollment extra there.
        SecureCharValue password = null;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU)
        {
            password = getIntent().getExtras().getParcelable("Password", SecureCharValue.class);
        }
        else
        {
            password = (SecureCharValue) PlatformCompat.getParcelable(getIntent().getExtras(), "Password");
        }

        if (password != null)
        {
            final Intent intent = new Intent(this, EnrollmentPendingActivity.class).putExtras(getIntent().getExtras());
            pendingLauncher.launch(intent);
            password.wipe();
        }
        else
        {
            final Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class).putExtras(getIntent().getExtras());
            // Only the login/password path passes the isDeviceOwner flag.
            intent.putExtra("isDeviceOwner", viewModel.isActivationInProgress());
            pendingLauncher.launch(intent);
        }
    }

    /**
     * Forwards the intent's app secret extra, which may be null, to JobDispatcher.bulkUnenroll.
     * onDestroy calls this when a bulk enrollment screen finishes without activation.
     */
    private void sendKnoxAppSecret()
    {
        final Bundle bundle = new Bundle();
        final String appSecret = getIntent().getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET");
        bundle.putString("com.sec.enterprise.knox.intent.extra.APP_SECRET", appSecret);
        JobDispatcher.getInstance().bulkUnenroll(getApplicationContext(), bundle);
    }

    /**
     * Handles pendingEnrollmentLauncher results. Code 9 closes the screen, 6 and 8 finish with
     * RESULT_OK, and 10 refetches the state. Every other code, RESULT_OK or a cancel alike, marks
     * the model activated.
     */
    private void onActivationResult(final ActivityResult result)
    {
        if (10 == result.getResultCode())
        {
            viewModel.fetchSplashScreenState();
        }
        else if (9 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "Activation failed. Closing client");
            finishActivity();
        }
        else if (6 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "RESULT_SKIP_ENROLLMENT");
            setResult(RESULT_OK);
            finishActivity();
        }
        else if (8 == result.getResultCode())
        {
            logger.log(ReportLogger.debugLevel, getClass(), "RESULT_KIOSK_MODE");
            viewModel.applyKioskMode();
            setResult(RESULT_OK);
            finishActivity();
        }
        else
        {
            viewModel.markActivated();
        }
    }

    /**
     * Coming back from settings shows the debug dialog again with the current intent extras,
     * unless the code is 10.
     */
    private void onDebugDialogResult(final ActivityResult result)
    {
        if (10 == result.getResultCode())
        {
            viewModel.fetchSplashScreenState();
        }
        else
        {
            showDebugLoggingDialog(getIntent().getExtras());
        }
    }

    /**
     * EULA result: RESULT_OK resets the model state, 10 refetches it, and any other code closes
     * the screen.
     */
    private void onSplashResult(final ActivityResult result)
    {
        if (10 == result.getResultCode())
        {
            viewModel.fetchSplashScreenState();
        }
        else if (RESULT_OK != result.getResultCode())
        {
            finishActivity();
        }
        else
        {
            viewModel.resetState();
        }
    }

    /**
     * Initialize Good Dynamics if needed and observe the state
     */
    private void init()
    {
        // The SDK init is guarded by gdListenerAttached, so calling init on every resume
        // initializes the SDK at most once after a success.
        initGoodSdkIfNeeded();
        viewModel.getStateLiveData().observe(this, this);
    }

    @Override
    protected boolean isSplashRedirectAllowed()
    {
        return false;
    }

    @Override
    public void onChanged(AsyncResult<SplashScreenStateData> result)
    {
        final SplashScreenStateData data;
        // A failed or null result is dropped. The exception is a kiosk-mode request, which sets
        // result 2 and finishes.
        if (result != null && result.isSuccess())
        {
            data = result.getValue();
        } else {
            if (viewModel.isKioskModeRequested())
            {
                logger.log(ReportLogger.infoLevel, getClass(), "AMAPI activation error - set result and return");
                setResult(2);
                finish();
            }
            return;
        }

        final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        final boolean isDeviceOwner = devicePolicy != null && devicePolicy.isDeviceOwnerApp("com.brarovia.mobilefusion.client");
        final boolean isProfileOwner = devicePolicy != null && devicePolicy.isProfileOwnerApp("com.brarovia.mobilefusion.client");
        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final List<UserHandle> profiles = userManager.getUserProfiles();
        // A serial number of 0 is taken to mean the code runs as user 0.
        final boolean isActiveUserOwner = 0 == userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        // More than one profile for this user means a work profile exists beside it.
        final boolean hasWorkProfile = profiles != null && profiles.size() > 1;

        // With a kiosk request, an already activated state ends the screen with RESULT_OK before
        // any routing.
        if (data.getStatus() == ActivationState.ACTIVATED && viewModel.isKioskModeRequested())
        {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // AFW_FULL_CONTROL module on Android 11 or later
        if (data.getStatus() == ActivationState.NOT_ACTIVATED && "AFW_FULL_CONTROL".equalsIgnoreCase(data.getMessage()) &&
                DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R)
        {
            // Not activated with the AFW_FULL_CONTROL message on API 30 and later: the
            // personal-side client is disabled and this screen closes.
            viewModel.disablePersonalSideClient();
            finish();
            return;
        }

        // disable ourselves if we do not have an activation in progress and is finalized
        // by seeing if call is triggered in user 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data.getStatus() == ActivationState.NOT_ACTIVATED &&
                devicePolicy.isOrganizationOwnedDeviceWithManagedProfile() &&
                Settings.Global.getInt(getContentResolver(), "device_provisioned", 0) == 1 &&
                !isDeviceOwner && !isProfileOwner && hasWorkProfile && isActiveUserOwner)
        {
            logger.log(ReportLogger.infoLevel, getClass(), "Disabling client in personal space (user 0)");
            // DONT_KILL_APP disables the whole package without killing the process, so the finish
            // that follows can still complete.
            getPackageManager().setApplicationEnabledSetting(getPackageName(),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            finish();
        }

        // Exit lock task mode once activated
        if (data.isActivated() && isDeviceOwner && !startedByKiosk)
        {
            // Stops pinning first and then empties the allow list; onResume also skips pinning
            // once the state reports activated.
            stopLockTaskMode();
            clearLockTaskPackages();
        }

        if (!data.isActivated() && zeroTouchProvided)
        {
            // Rewrites the zero-touch extras into the launch intent before routing, so the
            // enrollment launches that follow read Server, Login and Password from it.
            prepareEnrollmentExtras();
        }

        if(data.getStatus() == ActivationState.ACTIVATION_IN_PROGRESS)
        {
            Toast.makeText(this, R.string.activation_is_in_process_toast ,Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        else if (launchPersonalDpcIfRequired(data))
        {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // As device owner, mark that the activation has already started
        if (viewModel.isActivationInProgress() && data.getStatus() == ActivationState.NOT_ACTIVATED)
        {
            logger.log(ReportLogger.debugLevel, getClass(),
                    "We are device owner, so set that activation has already started");
            // Only the in-progress flag seeded from device ownership triggers this, and only for a
            // not-activated state.
            viewModel.markActivationInProgress();
        }

        if (shouldWaitForState(data))
        {
            // The fallback captures this result. If no other path handles the state within five
            // seconds, handleStateData runs with it.
            stateTimeoutTask = () -> onStateTimeout(result);
            // Fallback if preactivation was not applied
            EmaServiceConnector.create(getApplication()).connect(service -> onActivationServiceReady(service));
            mainHandler.postDelayed(stateTimeoutTask, 5000);
            // During a workspace activation the logo becomes unclickable, so the debug screen
            // cannot be opened while waiting.
            if(hasAdminExtrasBundle()){
                ((ImageView) findViewById(R.id.image_blackberry_logo)).setClickable(false);
            }
        }
        else
        {
            // Ready, hidden or activated states skip the wait and are routed at once.
            handleStateData(data);
        }
    }

    @Override
    protected SplashScreenViewModel obtainViewModel()
    {
        // Scoped to this activity, so the same model and its LiveData survive configuration
        // changes.
        return new ViewModelProvider(this).get(SplashScreenViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // AppRestrictionLogTag.enable and the base onCreate may throw
        // UnsupportedOperationException. In that case only the unsupported-device dialog is shown
        // and all setup below is skipped, leaving viewModel null, which onResume and onDestroy
        // check for.
        try
        {
            AppRestrictionLogTag.enable(this);
            super.onCreate(savedInstanceState);
        }
        catch (UnsupportedOperationException e)
        {
            logger.logException(e);
            DialogHelper.createDefaultDialog(this)
                    .setCancelable(false)
                    .setMessage(R.string.error_unsupported_device)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onUnsupportedDeviceOk(dialog, which))
                    .show();
            return;
        }

        setContentView(R.layout.splash_screen);
        // Runs before the view model exists, so a debug flag from the provisioning bundle covers
        // the rest of startup.
        applyDebugLogging();
        getOnBackPressedDispatcher().addCallback(backCallback);

        ((ImageView) (findViewById(R.id.image_blackberry_logo))).setOnClickListener(v -> onLogoTapped(v));
        tapCount = 0;

        viewModel = obtainViewModel();

        final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Device ownership seeds activation in progress. The presence of is_setup_wizard, whatever
        // its value, disables the personal side, and the setup-action boolean marks a kiosk
        // request.
        viewModel.setActivationInProgress(devicePolicy != null && devicePolicy.isDeviceOwnerApp("com.brarovia.mobilefusion.client"));
        viewModel.setPersonalSideDisabled(getIntent().hasExtra("is_setup_wizard"));
        viewModel.setKioskModeRequested(getIntent().getBooleanExtra("com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION", false));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getIntent().getAction() != null
                && getIntent().getAction().equals("android.app.action.CHECK_POLICY_COMPLIANCE")) {
            //The activity is being run specifically for device to unlock the personal space
            unlockPersonalSpace();
        }

        Bundle bundle = getIntent().getExtras();
        // Unlike the personal-side flag, this requires the is_setup_wizard boolean to be true.
        final boolean isSetupWizard = bundle != null
                && bundle.getBoolean("is_setup_wizard", false);

        final boolean launchedAsSetupAction = bundle != null
                && bundle.getBoolean("com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION", false);

        startedByKiosk = getIntent().getBooleanExtra("extra.started.by.kiosk", false);
        // If UEM client is already running, kill current instance if started from launcher
        // this happens when we are not the root task and we are not in kiosk,
        // because in kiosk mode of course we are not the root task and we are not the setup wizard
        if (!isTaskRoot() && !isSetupWizard && !launchedAsSetupAction
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)
                && !startedByKiosk) {
            finish();
            return;
        }

        if (savedInstanceState == null)
        {
            logger.log(ReportLogger.infoLevel, getClass(),
                    "Starting UEM Client (version = 12.43.2.157934)");
        }

        if (bundle != null)
        {
            // Without extras, zeroTouchProvided keeps its false default.
            zeroTouchProvided = hasCredentialExtras(bundle);
        }

        if (isSystemExitRequested(bundle))
        {
            // A true SystemExit extra ends the process here.
            exitProcess();
        }

        registerGdStateListener();
        initGoodSdkIfNeeded();
        // Kiosk mode counts as applied only when the launch carried is_setup_wizard set to true.
        viewModel.setKioskModeApplied(isSetupWizard);
    }

    @Override
    protected void onDestroy()
    {
        // Removing the fallback first prevents handleStateData from running after the activity is
        // destroyed.
        mainHandler.removeCallbacks(stateTimeoutTask);
        final boolean isActivated;
        final boolean isBulkEnrollment;

        if (viewModel != null)
        {
            if (viewModel.isKioskModeRequested()) {
                logger.log(ReportLogger.infoLevel, getClass(), "AMAPI activation - onDestroy");
            }
            final AsyncResult<SplashScreenStateData> result = viewModel.getStateLiveData().getValue();

            isActivated = result != null && result.isSuccess() && result.getValue().isActivated();
            isBulkEnrollment = getIntent().getBooleanExtra("isBulkEnrollment", false);
        }
        else
        {
            isActivated = false;
            isBulkEnrollment = false;
        }

        // The app secret is sent only for a launch flagged as bulk enrollment whose last state was
        // not activated, and only when the activity is really finishing rather than being
        // recreated.
        if (isBulkEnrollment && !isActivated && isFinishing())
        {
            sendKnoxAppSecret();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, launchBulkEnrollment's included, read
        // the new extras.
        setIntent(intent);

        if (viewModel != null)
        {
            final AsyncResult<SplashScreenStateData> result = viewModel.getStateLiveData().getValue();

            if (result != null && result.isSuccess())
            {
                final boolean isActivated = result.getValue().isActivated();
                final boolean isBulkEnrollment = result.getValue().isCancelable();
                final boolean isBulkEnrollmentResult = getIntent().getBooleanExtra("isBulkEnrollment", false);

                // A new intent restarts bulk enrollment only when the state is not activated,
                // isCancelable is set and the new intent's isBulkEnrollment boolean is true.
                if(!isActivated && isBulkEnrollment && isBulkEnrollmentResult){
                    launchBulkEnrollment();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // With resumed cleared, a pending lock task retry does nothing and posts no further retry.
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
        // viewModel is null only after onCreate took the unsupported-device path, in which case
        // nothing else was set up.
        if (viewModel == null)
        {
            return;
        }

        // init runs on every resume once the view model exists. LiveData ignores re-adding the same observer with the same
        // owner, so no duplicates build up.
        init();

        final DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        final boolean isDeviceOwner = (null!=devicePolicy) &&
                (devicePolicy.isDeviceOwnerApp("com.brarovia.mobilefusion.client"));
        // As device owner outside kiosk with a state not yet activated, the allow list is
        // rewritten and pinning starts 500 ms later. A missing state counts as not activated.
        if (isDeviceOwner && !startedByKiosk)
        {
            final AsyncResult<SplashScreenStateData> result = viewModel.getStateLiveData().getValue();
            if( (null != result) &&  (null != result.getValue()) && (result.getValue().isActivated())){
                return;
            }
            setLockTaskPackages();
            lockTaskRetryTask = () -> startLockTaskMode();
            mainHandler.postDelayed(lockTaskRetryTask,500);
        }
    }
}
