/*
 * Provisions a managed Google account inside a KNOX container by preparing container policies,
 * then launching PfwProvisioningPersonalActivity and blocking until it reports back. enrollAccount
 * stores the Play-account flag and the account name, prepares the container either directly or
 * through setUp, then launches personal provisioning and waits. On success provisionGoogleAccount
 * restricts further Google account additions and returns the "googleGsfKey" extra; each checked
 * failure surfaces as KnoxAccountFailureException. setUp runs the same reset, register, launch and
 * wait sequence for the ensure-working-environment launch. The fields googlePlayAccount and
 * googleAccount carry the caller's choice into the private helpers, so they are set before any
 * helper runs.
 */
package provisioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.config.ActivationException;
import app.config.ActivityLauncher;
import container.ContainerConnection;
import logging.ReportLogger;

import com.garrobex.ema.service.platform.common.googleaccount.CommonGoogleAccountManager;
import com.garrobex.ema.ui.pfw.PfwProvisioningContainerActivity;
import com.garrobex.ema.ui.pfw.PfwProvisioningPersonalActivity;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.brarovia.mdm.v1.dto.ItemList;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * KnoxAccountProvisioner is a CommonGoogleAccountManager that provisions a managed Google account inside a KNOX
 * container.
 */
public class KnoxAccountProvisioner extends CommonGoogleAccountManager {

    private final KnoxContainerManager knoxContainerManager;
    private final ApplicationPolicy applicationPolicy;
    private final ContainerConfigurationPolicy containerConfigurationPolicy;
    private final ActivityLauncher activityLauncher;

    private final ContainerConnection connection;

    /**
     * Set by enrollAccount and forced to true by setUp. It decides whether
     * the Play Store setup and the managed-account whitelist run.
     */
    private boolean googlePlayAccount;

    /**
     * Passed both to the container account whitelist and to the personal provisioning activity; it
     * stays as last set if only setUp runs.
     */
    private String googleAccount;

    public KnoxAccountProvisioner(final Context context, final ComponentName adminComponent, final String accountType,
        final ContainerConnection connection, final ActivityLauncher activityLauncher) {
        super(context, adminComponent, accountType);

        this.connection = connection;

        final EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(this.context);
        // The container manager is picked by the value connection.getState() returns at
        // construction time. The two policy fields below are taken from it once and reused by
        // every helper, so a later change in the connection's state is not reflected here.
        this.knoxContainerManager = knoxManager.getKnoxContainerManager(connection.getState());
        this.applicationPolicy = knoxContainerManager.getApplicationPolicy();
        this.containerConfigurationPolicy = knoxContainerManager.getContainerConfigurationPolicy();
        this.activityLauncher = activityLauncher;
    }

    /**
     * Prepare the KNOX container for provisioning
     *
     * @param whitelistPlayService Indicator if Google Mobile Service and Google Play Store package should be whitelisted
     */
    private void provisionKnoxContainer(boolean whitelistPlayService) {
        // The connection policy is applied before any whitelist change. The remaining steps run in
        // this order, and the wait comes last, right before the callers launch an activity.
        connection.applyPolicy("com.garrobex.START_PROVISIONING_ACTIVITY_IN_KNOX", 2);

        whitelistPlayStore();
        disableContainerActivity();
        // com.android.vending ends up whitelisted through both callers. enrollAccount(false)
        // passes false here, but whitelistPlayStore adds the package because googlePlayAccount is
        // false. setUp forces googlePlayAccount true, which skips whitelistPlayStore, and passes
        // true, so this step adds the package together with com.google.android.gms.
        addInstallWhitelistPackages(whitelistPlayService);
        waitForContainer();
    }

    /**
     * Whitelist and enable the Google Play Store if no Google Play account is used.
     */
    private void whitelistPlayStore() {
        // Only the two whitelist results are checked. A false result from the first call throws
        // before the market is enabled.
        if (!googlePlayAccount) {
            // Whitelist Google Play Store
            if (applicationPolicy.addAppPackageNameToWhiteList("com.android.vending")) {
                logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class,
                    "Successfully whitelisted com.android.vending");
            } else {
                throw new KnoxAccountFailureException("Failed to whitelist com.android.vending");
            }

            // Enable GPLAY MARKET
            applicationPolicy.enableAndroidMarket();
            logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class, "Google Play Market successfully enabled");

            // Add com.android.vending (GPLAY MARKET) package to install white list
            if (containerConfigurationPolicy.addPackageToInstallWhiteList("com.android.vending")) {
                logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class,
                    "Package com.android.vending was successfully added to install whitelist");
            } else {
                throw new KnoxAccountFailureException("Failed to add com.android.vending to install whitelist");
            }
        }
    }

    private void disableContainerActivity() {
        // Disables this app's own PfwProvisioningContainerActivity component. DONT_KILL_APP keeps
        // the running process alive while the component state changes, and the provisioning flow
        // continues in that same process afterwards.
        final ComponentName pfwContainerComponentName = new ComponentName(context, PfwProvisioningContainerActivity.class);
        final PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(pfwContainerComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class, "Successfully disabled component PfwProvisioningContainerActivity");
    }

    private void addInstallWhitelistPackages(boolean whitelistPlayService) {
        // Unlike whitelistPlayStore, this step ignores the boolean results of all four calls, so a
        // failed whitelist here does not stop provisioning.
        if (whitelistPlayService) {
            logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class,
                "Adding com.android.vending, com.google.android.gms to install white list");
            applicationPolicy.addAppPackageNameToWhiteList("com.android.vending");
            applicationPolicy.addAppPackageNameToWhiteList("com.google.android.gms");
            containerConfigurationPolicy.addPackageToInstallWhiteList("com.android.vending");
            containerConfigurationPolicy.addPackageToInstallWhiteList("com.google.android.gms");
        }
    }

    /**
     * Wait 10 seconds for the container before starting an activity inside it when only the KNOX work space is used.
     */
    private void waitForContainer() {
        // accountType is matched ignoring case, so "knox_work_space_only" also triggers the 10000
        // ms sleep. Every other account type skips the wait entirely.
        if ("KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(accountType)) {
            try {
                logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class,
                    "Sleeping thread for 10 seconds before starting activity inside KNOX container");
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                logger.logException(e);
                // Restoring the interrupt flag lets code further up the stack see the
                // interruption. The wait is cut short and provisioning continues at once.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Whitelist managed Google account for KNOX container
     */
    private void whitelistGoogleAccount() {
        final List<String> whitelist = new ArrayList<>();
        // The addition whitelist gets a single entry, the account passed to enrollAccount. It is
        // registered under the same "com.google" account type that blacklistNewGoogleAccounts
        // uses.
        whitelist.add(googleAccount);
        final boolean success = knoxContainerManager.getDeviceAccountPolicy().addAccountsToAdditionWhiteList("com.google", whitelist);
        if (!success) {
            throw new KnoxAccountFailureException("Failed to add managed Google account " + googleAccount + " to the whitelist");
        }
        logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class,
            "Managed Google account " + googleAccount + " was successfully added to the whitelist");
    }

    private void launchPersonalProvisioning() throws ActivationException {

        final Intent personalProvisioningIntent = new Intent(context, PfwProvisioningPersonalActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
        // is not an Activity.
        personalProvisioningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both launchers target PfwProvisioningPersonalActivity and differ in the
        // ensureWorkingEnvironment extra. It is false here and true in
        // launchEnsureWorkingEnvironment, which also sends no account data.
        personalProvisioningIntent.putExtra("ensureWorkingEnvironment", false);
        personalProvisioningIntent.putExtra("isGooglePlayAccount", googlePlayAccount);
        personalProvisioningIntent.putExtra("googleAccountData", googleAccount);
        personalProvisioningIntent.putExtra("shouldProceedWithoutPrompting", true);

        launchActivity(personalProvisioningIntent);
    }

    private void launchEnsureWorkingEnvironment() throws ActivationException {
        final Intent launcherIntent = new Intent(context, PfwProvisioningPersonalActivity.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.putExtra("ensureWorkingEnvironment", true);
        launcherIntent.putExtra("shouldProceedWithoutPrompting", true);

        launchActivity(launcherIntent);
    }

    /**
     * Blacklist adding any new Google account in the KNOX container and whitelist the managed account if no Google
     * Play account is used.
     */
    private void blacklistNewGoogleAccounts() {
        final List<String> blackList = new ArrayList<>();
        blackList.add(".*@*");
        // A false result throws, so whitelistGoogleAccount never runs if the blacklist could not
        // be set.
        final boolean success = knoxContainerManager.getDeviceAccountPolicy().addAccountsToAdditionBlackList("com.google", blackList);
        if (!success) {
            throw new KnoxAccountFailureException("Failed to add all new Google accounts to the blacklist");
        }
        logger.log(ReportLogger.debugLevel, KnoxAccountProvisioner.class, "All new Google accounts were successfully added to the blacklist");

        if (!googlePlayAccount) {
            whitelistGoogleAccount();
        }
    }

    /**
     * Launch activity either if user interaction is required (interactive setup) or in background.
     *
     * @param intent Intent of activity to be started
     * @throws ActivationException
     */
    private void launchActivity(Intent intent) throws ActivationException {
        // Work-space-only setups use startOrDeferActivity with false, and every other account type
        // goes through startActivityInteractive. The case-insensitive match is the same one
        // waitForContainer uses, so the two decisions always agree.
        final boolean inProfile = "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(accountType);

        if (inProfile) {
            activityLauncher.startOrDeferActivity(intent, false);
        } else {
            activityLauncher.startActivityInteractive(intent);
        }
    }

    @Override
    public void applyManagedConfigs(boolean intent) {
        final ManagedConfigurationsSupport managedConfigurationsSupport =
            new ManagedConfigurationsSupport(context, component);
        // true enables managed configurations and false disables them.
        // ManagedConfigurationsSupport is built fresh on each call from the inherited context and
        // component.
        if (intent) {
            managedConfigurationsSupport.enable();
            logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class, "Managed configurations enabled");
        } else {
            managedConfigurationsSupport.disable();
            logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class, "Managed configurations disabled");
        }
    }

    @Override
    public String enrollAccount(boolean googlePlayAccount, String google_account, boolean enableSync, boolean mocManaged) throws ActivationException {
        logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class, "Adding managed account inside KNOX container");
        // State is stored first because provisionKnoxContainer and setUp read
        // these fields.
        this.googlePlayAccount = googlePlayAccount;
        this.googleAccount = google_account;
        // With googlePlayAccount false, the container is prepared directly without the Play
        // services whitelist. With true, setUp prepares it with that whitelist and also launches
        // and awaits the ensure-working-environment activity. That path therefore makes two
        // activity round trips and throws early if the first one reports failure.
        if (!googlePlayAccount) {
            provisionKnoxContainer(false);
        } else {
            setUp();
        }
        // This is the same reset, register, launch and wait sequence as in setUp, repeated here
        // for the personal provisioning launch.
        resetResult();
        new ResumeActivationReceiver().register(context);
        launchPersonalProvisioning();
        // The result must be awaited before provisionGoogleAccount reads googleAccountResult and
        // resultExtras.
        waitForDefaultResult();
        return provisionGoogleAccount();
    }

    @Override
    public void setUp() throws ActivationException {
        logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class, "Ensuring working environment");
        // Forcing the flag also makes the isGooglePlayAccount extra true in any later personal
        // provisioning launch. It also keeps blacklistNewGoogleAccounts from whitelisting
        // googleAccount.
        this.googlePlayAccount = true;
        provisionKnoxContainer(true);
        resetResult();
        new ResumeActivationReceiver().register(context);
        launchEnsureWorkingEnvironment();
        waitForDefaultResult();

        // googleAccountResult and resultExtras come from the wait above.
        if (!googleAccountResult) {
            throw new KnoxAccountFailureException("Failed to ensure working environment to KNOX container. Reason: "
                + resultExtras.getString("errorMessageKey"));
        }
    }

    @Override
    public void tearDown() {
    }

    @Override
    public ItemList authenticate(boolean systemAppsOnly, String androidIds, boolean playStoreAccess, boolean googlePlayAccountProxy) {
        return null;
    }

    private String provisionGoogleAccount() {
        // On success the container account policies are set before returning. A blacklist or
        // whitelist failure therefore throws instead of returning the "googleGsfKey" extra.
        if (googleAccountResult) {
            logger.log(ReportLogger.infoLevel, KnoxAccountProvisioner.class,
                "Managed Google account was successfully provisioned to KNOX container. Continue activation.");
            blacklistNewGoogleAccounts();
            return resultExtras.getString("googleGsfKey");
        } else {
            throw new KnoxAccountFailureException("Failed to provision managed Google account to KNOX container. Reason: "
                + resultExtras.getString("errorMessageKey"));
        }
    }

}
