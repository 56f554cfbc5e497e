/*
 * Sets up managed Google Play accounts for a device policy controller, using the dpcsupport
 * library and two activation activities. enrollAccount is the main path. It verifies the working
 * environment, enables the Chrome system app, adds an account either through the library's
 * addAccount with a token or by launching AfwAddAccountActivity, then turns managed configurations
 * on or off. authenticate launches AfwAuthAccountActivity and turns the extras it returns into a
 * config item list. Each asynchronous step uses the same inherited result state in the same order:
 * resetResult, start the work, wait, then read googleAccountResult. Because of this shared state,
 * these steps must run one at a time.
 */
package afwaccount;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.service.platform.afw.activation.AfwAddAccountActivity;
import com.garrobex.ema.service.platform.afw.activation.AfwAuthAccountActivity;
import com.garrobex.ema.service.platform.common.googleaccount.CommonGoogleAccountManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.DisableSystemInstallers;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.brarovia.mdm.v1.dto.ItemList;

import app.config.ActivationException;
import app.config.ActivityLauncher;
import app.device2.DeviceInfo;
import account.AccountException;
import account.GoogleAuthTimeoutException;
import logging.ReportLogger;

import java.util.Collections;

/**
 * Ties the inherited Google account flow to the work-account support object. It keeps the
 * management mode string, which decides both the error codes and how activities are launched.
 */
public class AfwAccountManager extends CommonGoogleAccountManager {

    /** Activity launcher */
    private final ActivityLauncher activityLauncher;

    /** Management mode, i.e. AFW Full Control or Work Space Only*/
    private final String managementMode;

    /** Google Play managed accounts support */
    private final AndroidForWorkAccountSupport workAccountSupport;

    /**
     * Contructor for AfwAccountManager.java
     *
     * @param context - Application context
     * @param component - DevicePolicyManager component
     * @param mode - Management mode
     * @param workAccountSupport - Managed accounts support for AFW
     * @param activityLauncher - Launcher for the account activities
     */
    public AfwAccountManager(
            final Context context,
            final ComponentName component,
            final String mode,
            final AndroidForWorkAccountSupport workAccountSupport,
            final ActivityLauncher activityLauncher) {
        // The mode goes to the superclass too, and is also kept here for the string comparisons
        // below.
        super(context, component, mode);
        this.managementMode = mode;
        this.workAccountSupport = workAccountSupport;
        this.activityLauncher = activityLauncher;
    }

    /**
     * Method to verify the AFW account environment.
     */
    private void verifyEnvironment() throws AccountException {
        // Reset result of enrollment task
        resetResult();

        logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "AFW account environment verification started");

        // One-element arrays let the anonymous callback write back the message and error, since a
        // lambda or inner class can only capture effectively final locals.
        String[] message = new String[1];
        WorkingEnvironmentCallback.Error[] errorCode = new WorkingEnvironmentCallback.Error[1];
        try {
            // Both callback branches end in signalResult, so the wait that follows gets an outcome
            // instead of running to its limit of 3,600,000 ms (60 min × 60 s × 1000).
            workAccountSupport.ensureWorkingEnvironmentWithDefaults(new WorkingEnvironmentCallback() {

                @Override
                public void onReady() {
                    logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "AFW account environment successfully verified");
                    signalResult(true);
                }

                @Override
                public void onError(WorkingEnvironmentCallback.Error error) {
                    // Only onError fills the arrays. On success they stay null, and they are not
                    // read because googleAccountResult is true.
                    message[0] = error.toString();
                    errorCode[0] = error;
                    logger.log(ReportLogger.warningLevel, AfwAccountManager.class, "Failed to verify AFW account environment");
                    signalResult(false);
                }
            });

            // Wait up to one hour
            waitForResult(3600000L);
        } catch (Exception e) {
            logger.logException(e);
            // An exception here leaves errorCode[0] null, so the failure branch below never treats
            // it as a timeout and reports e.getMessage() as the reason.
            message[0] = e.getMessage();
            signalResult(false);
        }

        // The error code is chosen by mode, not by which error occurred. For example, mode
        // AFW_WORK_SPACE_ONLY with any error other than the authenticator timeout throws
        // ERROR_GOOGLE_PLAY_STORE_OUTDATED_AFW_WSO, and every other mode string gets
        // ERROR_GOOGLE_PLAY_STORE_OUTDATED.
        if (!googleAccountResult) {
            WorkingEnvironmentCallback.Error error = errorCode[0];
            String errorMessage = "Unable to activate managed Google Play Accounts. Reason - " + message[0];

            ErrorCode errorCodeToThrow;
            // This is a case-sensitive match, unlike the equalsIgnoreCase checks that choose how
            // activities are launched.
            if ("AFW_WORK_SPACE_ONLY".equals(managementMode)) {
                errorCodeToThrow = ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED_AFW_WSO;
            } else {
                errorCodeToThrow = ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED;
            }
            //special handling for timeout
            if (error == WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT) {
                // A timeout is thrown as GoogleAuthTimeoutException whatever the mode, so callers can
                // handle it apart from AfwAccountException.
                throw new GoogleAuthTimeoutException(errorMessage);
            }

            throw new AfwAccountException(errorCodeToThrow, errorMessage);
        }
    }

    /**
     * Disable blacklisted system installers.
     */
    private void cleanUpInstallers() {
        logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "Clean up blacklisted installers");
        // An empty list is passed, so this class supplies no package names of its own to the
        // library call.
        new DisableSystemInstallers(context, component).disableInstallers(Collections.emptyList());
    }

    /**
     * Add a Google account through AfwAddAccountActivity.
     *
     * @param userGoogleId - User Google ID
     * @param skipAccountCreation - true if the managed account was migrated from personal
     * @throws ActivationException
     */
    private void addGoogleAccount(String userGoogleId, final boolean skipAccountCreation) throws ActivationException, AccountException {
        // When skipAccountCreation is true, nothing is launched or awaited, and the result state
        // is left as it was.
        if (!skipAccountCreation) {

            resetResult();

            // set receiver to handle change to resume activation
            ResumeActivationReceiver receiver = new ResumeActivationReceiver();
            receiver.register(context);

            logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "Add account call");
            Intent intent = new Intent(context, AfwAddAccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The Google ID reaches the activity only through this extra. When called from
            // enrollAccount, it holds the uiDmToken argument.
            intent.putExtra("userGoogleId", userGoogleId);
            // Full-control mode on API 30 or later takes the deferring launch path. For example,
            // mode "afw_full_control" on API 30 is deferred, while the same mode on API 29, or any
            // other mode, launches interactively.
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementMode) && DeviceInfo.getSdkVersion() >= 30) {
                activityLauncher.startOrDeferActivity(intent, false);
            } else {
                activityLauncher.startActivityInteractive(intent);
            }

            // Blocks until the outcome arrives; googleAccountResult then decides between returning
            // and throwing.
            waitForDefaultResult();
            logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "RESULT: " + googleAccountResult);
            if (!googleAccountResult) {
                throw new AfwAccountException("Failed to add Google account for AFW activation");
            }
        } else {
            logger.log(ReportLogger.debugLevel, AfwAccountManager.class, "Do not add managed account it was migrated from personal");
        }
    }

    /**
     * Add LaForge AFW account using the supplied auth token.
     *
     * @param uiDmToken - Auth token
     */
    private void addLaForgeAccount(String uiDmToken) throws AccountException {
        // Reset result of enrollment task
        resetResult();

        logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "Adding LaForge AFW account started");
        // The token goes straight to the library. Both callbacks signal, so waitForDefaultResult
        // below can return either way.
        workAccountSupport.addAccount(uiDmToken, new WorkAccountAddedCallback() {

            @Override
            public void onSuccess(Account account, String nonce) {
                logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "LaForge AFW account successfully added");
                // Account name and nonce are written only at the verbose log level.
                logger.log(ReportLogger.verboseLevel, AfwAccountManager.class, "Account details: " + account.name + "; " + nonce);
                signalResult(true);
            }

            @Override
            public void onError(WorkAccountAddedCallback.Error error) {
                logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "Failed to add LaForge AFW account: " + error);
                signalResult(false);
            }
        });

        waitForDefaultResult();
        // The specific WorkAccountAddedCallback error appears only in the log, not in the thrown
        // exception.
        if (!googleAccountResult) {
            throw new AfwAccountException("Unable to activate managed Google Play Accounts");
        }
    }

    @Override
    public void applyManagedConfigs(final boolean policyEnabled) {
        // A new support object is built on each call. Enable and disable both act on this
        // manager's context and admin component.
        ManagedConfigurationsSupport managedConfigsSupport = new ManagedConfigurationsSupport(context, component);
        // Enable or disable registration of managed configurations support
        if (policyEnabled) {
            managedConfigsSupport.enable();
            logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "AFW managed configurations enabled");
        } else {
            managedConfigsSupport.disable();
            logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "AFW managed configurations disabled");
        }
    }

    /**
     * Setup is only the environment check, so it throws AfwAccountException or
     * GoogleAuthTimeoutException whenever verification fails.
     */
    @Override
    public void setUp() throws AccountException {
        // Verify the environment
        verifyEnvironment();
    }

    @Override
    public void tearDown() {
        // Teardown does nothing beyond disabling the installers.
        cleanUpInstallers();
    }

    /**
     * Launches the auth activity with the enrollment token and waits for its result. It returns
     * the Google user ID and email the activity reported as config items.
     */
    @Override
    public ItemList authenticate(final boolean isRegisteredUser, final String userGoogleEnrollmentToken, final boolean forceRegistration, final boolean skipAccountCreation) throws ActivationException, AccountException {
        // Reset result of authenticatation task
        resetResult();

        // set receiver to handle change to resume activation
        ResumeActivationReceiver receiver = new ResumeActivationReceiver();
        receiver.register(context);

        logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "Auth account call");
        Intent intent = new Intent(context, AfwAuthAccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("userGoogleEnrollmentToken", userGoogleEnrollmentToken);
        // Uses the same launch rule as addGoogleAccount: deferred only for full-control mode on
        // API 30 or later.
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementMode) && DeviceInfo.getSdkVersion() >= 30) {
            activityLauncher.startOrDeferActivity(intent, false);
        } else {
            activityLauncher.startActivityInteractive(intent);
        }

        // A false result throws here, before any extras are read.
        waitForDefaultResult();
        logger.log(ReportLogger.infoLevel, AfwAccountManager.class, "RESULT: " + googleAccountResult);
        if (!googleAccountResult) {
            throw new AfwAccountException("Failed to authenticate Google user for AFW activation");
        }

        // Missing extras or missing keys both give empty strings, so the returned list always
        // holds two items, even when the activity sent nothing back.
        final String userEmail;
        final String userId;
        if (resultExtras != null) {
            userEmail = resultExtras.getString("googleAccountEmail", "");
        } else {
            userEmail = "";
        }
        if (resultExtras != null) {
            userId = resultExtras.getString("googleAccountUserId", "");
        } else {
            userId = "";
        }
        logger.log(ReportLogger.debugLevel, AfwAccountManager.class, "userId: " + userId);

        ItemList itemList = new ItemList();
        // The list order is fixed: user.google_id first, then user.email.
        itemList.getItem().add(BDMIUtils.createConfigItem("user.google_id", userId));
        itemList.getItem().add(BDMIUtils.createConfigItem("user.email", userEmail));
        return itemList;
    }

    /**
     * Runs in a fixed order, and any failure throws before later steps run: environment check,
     * Chrome enablement, account add, then managed configurations.
     */
    @Override
    public String enrollAccount(final boolean addMode, final String uiDmToken, final boolean policyEnabled, final boolean skipAccountCreation) throws ActivationException, AccountException {
        setUp();
        // Chrome has to be enabled to proceed with enrollment
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            // An IllegalArgumentException from enableSystemApp stops enrollment here with an
            // AfwAccountException, before any account is added.
            devicePolicyManager.enableSystemApp(component, "com.android.chrome");
        } catch (IllegalArgumentException e) {
            // Chrome is missing, abort the enrollment
            logger.log(ReportLogger.warningLevel, AfwAccountManager.class, "Chrome is not present on the device and cannot be disabled.");
            throw new AfwAccountException("Unable to add google account due to missing chrome app.");
        }
        // Add a LaForge AFW account or a Google account depending on the mode
        if (addMode) {
            // With addMode true, the token goes to the library; with false, the same token goes to
            // the activity as the Google ID.
            addLaForgeAccount(uiDmToken);
        } else {
            addGoogleAccount(uiDmToken, skipAccountCreation);
        }

        // Enable or disable registration of managed configurations support
        applyManagedConfigs(policyEnabled);

        // Reaching this point means every step succeeded; the method returns null.
        return null;
    }

}
