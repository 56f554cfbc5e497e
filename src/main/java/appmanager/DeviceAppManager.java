/*
 * Applies application policy on an Android device through DevicePolicyManager for one owner
 * component: it suspends, unsuspends, hides and unhides packages, sets runtime permission grant
 * states and managed restrictions, blocks uninstall, and installs or removes hosted packages. When
 * the caller is device owner or an affiliated user, install and uninstall go through
 * PackageInstaller. The calling thread then blocks on a static ConditionVariable until
 * InstallResultReceiver gets the status broadcast, stores the outcome in the static
 * installSucceeded flag and opens the waiter. Otherwise the work goes to ApplicationInstaller
 * through the activity launcher. The flag and waiter are static and shared by every instance, so
 * each operation closes the waiter before it starts and relies on the receiver to open it.
 */
package appmanager;

import util.PlatformCompat;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.garrobex.ema.service.platform.common.applications.BaseApplicationManager;
import com.solmetro.gd.storage.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.config.ActivityLauncher;
import app.config.AppResources;

import logging.AuditLogger;
import logging.ReportLogger;

public class DeviceAppManager extends BaseApplicationManager {
    private final ComponentName ownerComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final ActivityLauncher activityLauncher;
    private final boolean isDeviceOwner;
    /**
     * Read once in the constructor; together with isDeviceOwner it selects the silent
     * PackageInstaller path and the answer of isBlockingEnabled and isInstallBlocked.
     */
    private final boolean affiliated;

    /**
     * Outcome of the latest install or uninstall: reset to false before each one, set by
     * signalInstallResult, and read only after the wait returns.
     */
    private static boolean installSucceeded;
    /**
     * Created lazily by getInstallWaiter, closed before each operation and opened when the
     * receiver reports a result.
     */
    private static ConditionVariable installWaiter;

    public DeviceAppManager(Context context, ComponentName ownerComponent, AppResources resources, ActivityLauncher activityLauncher, boolean isDeviceOwner) {
        super(context, resources);
        this.ownerComponent = ownerComponent;
        this.devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.activityLauncher = activityLauncher;
        this.isDeviceOwner = isDeviceOwner;
        // Queried only here, so a later change in affiliation is not seen by this instance.
        this.affiliated = devicePolicyManager.isAffiliatedUser();
    }

    @Override
    public void disableApp(String packageName) {
        List<String> packages = new ArrayList<>();
        packages.add(packageName);
        suspendApps(packages, null, null);
    }

    @Override
    public void enableApp(String packageName) {
        List<String> packages = new ArrayList<>();
        packages.add(packageName);
        updateAppLists(packages, null);
    }

    @Override
    public boolean isAppAllowed(String packageId, boolean updateDeviceAppList) {
        return devicePolicyManager.isApplicationHidden(ownerComponent, packageId);
    }

    @Override
    public void updateAppLists(List<String> allowedDevicePackages, List<String> unmanagedDevicePackages) {
        logger.log(ReportLogger.infoLevel, getClass(), "Enabling the following applications: ");
        for (String packageId : allowedDevicePackages) {
            logger.log(ReportLogger.infoLevel, getClass(), packageId);
        }
        String[] cannotBeUnsuspended = devicePolicyManager.setPackagesSuspended(ownerComponent, allowedDevicePackages.toArray(new String[allowedDevicePackages.size()]), false);
        for (String packageName : cannotBeUnsuspended) {
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to disable application: " + packageName);
        }
    }

    @Override
    public void reportAppInfo(String packageName, Map<String, String> appPermissions, int defaultPolicy) {
        logger.log(ReportLogger.infoLevel, getClass(), "Setting application permissions for " + packageName);

        Set<String> permissions = appPermissions.keySet();
        for (String permission : permissions) {
            String policy = appPermissions.get(permission);
            int runtimePolicy = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            if ("GRANT".equalsIgnoreCase(policy)) {
                runtimePolicy = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
            } else if ("DENY".equalsIgnoreCase(policy)) {
                runtimePolicy = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
            } else if ("DEFAULT".equalsIgnoreCase(policy)) {
                runtimePolicy = defaultPolicy;
            }
            // Each permission is attempted on its own: a false return or an exception is logged
            // and the loop goes on, so one bad entry does not stop the rest.
            try {
                boolean result = devicePolicyManager.setPermissionGrantState(ownerComponent, packageName, permission, runtimePolicy);
                if (!result) {
                    logger.log(ReportLogger.warningLevel, getClass(), "Failed to set permission " + permission + " to " + runtimePolicy);
                }
            } catch (Exception e) {
                logger.log(ReportLogger.warningLevel, getClass(), "Exception occurred setting permission " + permission + " to " + runtimePolicy);
                logger.logException(e);
            }
        }
    }

    /**
     * Hides every package of the first list. It then unhides each entry of unmanagedDevicePackages
     * that matches no first-list entry taken as a regular expression. Example: with first list
     * [com\.a\..*] and unmanaged [com.a.x, com.b.y], only com.b.y is unhidden. The system flag
     * goes to setAppHidden, where it skips the isExempt check when hiding.
     */
    public void hideApps(List<String> allowedDevicePackages, List<String> unmanagedDevicePackages, boolean system) {
        logger.log(ReportLogger.infoLevel, getClass(), "Hiding  the following applications: ");
        for (String packageId : allowedDevicePackages) {
            logger.log(ReportLogger.infoLevel, getClass(), packageId);
            setAppHidden(packageId, true, system);
        }
        if (unmanagedDevicePackages != null && !unmanagedDevicePackages.isEmpty()) {
            List<String> packagesToEnable = new ArrayList<>();
            for (String p : unmanagedDevicePackages) {
                if (!matchesAnyPattern(p, allowedDevicePackages)) {
                    packagesToEnable.add(p);
                }
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Unhiding the following applications: ");
            for (String packageId : packagesToEnable) {
                logger.log(ReportLogger.infoLevel, getClass(), packageId);
                setAppHidden(packageId, false, system);
            }
        }
    }

    /**
     * Suspends all packages of the first list in one call and logs those the platform refuses. If
     * disabledDevicePackages has entries, it then unsuspends those that match no first-list
     * pattern, so a package that is still in the suspend list stays suspended. Example: suspend
     * [com.x] with disabled [com.x, com.y] unsuspends only com.y. hiddenDevicePackages is not
     * read.
     */
    public void suspendApps(List<String> allowedDevicePackages, List<String> disabledDevicePackages, List<String> hiddenDevicePackages) {
        logger.log(ReportLogger.infoLevel, getClass(), "Disabling the following applications: ");
        for (String packageId : allowedDevicePackages) {
            logger.log(ReportLogger.infoLevel, getClass(), packageId);
        }
        String[] cannotBeSuspended = devicePolicyManager.setPackagesSuspended(
                ownerComponent,
                allowedDevicePackages.toArray(new String[allowedDevicePackages.size()]),
                true);

        for (String packageName : cannotBeSuspended) {
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to disable application: " + packageName);
        }

        if (disabledDevicePackages != null && !disabledDevicePackages.isEmpty()) {
            List<String> packagesToEnable = new ArrayList<>();
            for (String p : disabledDevicePackages) {
                if (!matchesAnyPattern(p, allowedDevicePackages)) {
                    packagesToEnable.add(p);
                }
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Re-enabling the following applications: ");
            for (String packageId : packagesToEnable) {
                logger.log(ReportLogger.infoLevel, getClass(), packageId);
            }
            // The array is empty when every disabled package still matches a pattern, and the call
            // is made anyway.
            String[] cannotBeUnsuspended = devicePolicyManager.setPackagesSuspended(
                    ownerComponent,
                    packagesToEnable.toArray(new String[packagesToEnable.size()]),
                    false);

            for (String packageName : cannotBeUnsuspended) {
                logger.log(ReportLogger.warningLevel, getClass(), "Failed to enable application: " + packageName);
            }
        }
    }

    public void unhideApps(List<String> allowedDevicePackages, boolean system) {
        // Unhides packages one at a time through setAppHidden, whose unhide branch ignores the
        // system flag.
        logger.log(ReportLogger.infoLevel, getClass(), "Enabling the following applications: ");
        for (String packageId : allowedDevicePackages) {
            logger.log(ReportLogger.infoLevel, getClass(), packageId);
            setAppHidden(packageId, false, system);
        }
    }

    @Override
    public void applyAppList(List<String> appsToHide, boolean hideSystemApps) {

    }

    @Override
    public void applyPolicy(ApplicationEntry app) throws ApplicationException {
        if ((isDeviceOwner || affiliated) && !app.isMarketApplication()) {
            String pseudoBlockName = "Hosted application installation for device owner : " + app.getApplicationId();
            installSucceeded = false;
            // Closed before the receiver is registered and the session committed. A result that
            // arrives before block() is reached leaves the waiter open, so block() then returns at
            // once, and a leftover open state from an earlier run cannot release this wait early.
            getInstallWaiter().close();
            InstallResultReceiver receiver = new InstallResultReceiver();
            receiver.registerFor(context, "com.garrobex.afw.application.INSTALL_COMPLETE");
            try {
                installFromFile(app.getApplicationId(), app.getFilePath());
            } catch (IOException ie) {
                // If the file or session fails, no broadcast will ever come, so the receiver is
                // unregistered here and the method throws instead of blocking.
                context.unregisterReceiver(receiver);
                AuditLogger.getInstance().onFlagCleared(5, false, pseudoBlockName);
                throw new ApplicationException("Cannot install package " + app.getApplicationId(), new String[0], ie);
            }
            // ConditionVariable.block() without a timeout waits until the receiver calls
            // signalInstallResult; the receiver unregisters itself after that.
            waitForInstallResult();
            AuditLogger.getInstance().onFlagCleared(5, installSucceeded, pseudoBlockName);
            if (!installSucceeded) {
                throw new ApplicationException("Cannot install package " + app.getApplicationId(), new String[0]);
            }
        } else {
            if (!app.isMarketApplication()) {
                String pseudoBlockName = "Hosted application installation for profile owner : " + app.getApplicationId();
                try {
                    ApplicationInstaller.install(activityLauncher, app);
                } catch (Throwable e) {
                    AuditLogger.getInstance().onFlagCleared(5, false, pseudoBlockName);
                    throw e;
                }
                AuditLogger.getInstance().onFlagCleared(5, true, pseudoBlockName);
            }
        }
    }

    @Override
    public void onAppListChanged(List<String> managedApps) {
        Intent intent = new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED");
        List<ResolveInfo> notificationReceivers;
        // Android 13 and later take the flags-object overload; older releases go through the
        // PlatformCompat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationReceivers = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            notificationReceivers = PlatformCompat.queryBroadcastReceivers(context.getPackageManager(), intent, 0);
        }
        if (notificationReceivers != null && !notificationReceivers.isEmpty() && managedApps != null && !managedApps.isEmpty()) {
            for (ResolveInfo appInfo : notificationReceivers) {
                if (managedApps.contains(appInfo.activityInfo.packageName)) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Send com.android.vending.APPLICATION_RESTRICTIONS_CHANGED broadcast to " + appInfo.activityInfo.packageName);
                    intent.setComponent(new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name));
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void sendAppCommand(String packageName, Bundle parameters) {
        logger.log(ReportLogger.infoLevel, getClass(), "Setting application settings for " + packageName);
        // Keep the current CRL proxy restrictions of the infrastructure app
        if ("com.garrobex.infrastructure".equalsIgnoreCase(packageName)) {
            // A key missing from the current bundle is copied as false for the boolean and null
            // for the strings, following Bundle's getter defaults.
            Bundle currentRestrictions = devicePolicyManager.getApplicationRestrictions(ownerComponent, "com.garrobex.infrastructure");
            parameters.putBoolean("enableCrlProxy", currentRestrictions.getBoolean("enableCrlProxy"));
            parameters.putString("proxyPackageId", currentRestrictions.getString("proxyPackageId"));
            parameters.putString("proxyClass", currentRestrictions.getString("proxyClass"));
        }
        devicePolicyManager.setApplicationRestrictions(ownerComponent, packageName, parameters);
    }

    @Override
    public boolean isBlockingEnabled() {
        return isDeviceOwner || affiliated;
    }

    @Override
    public void uninstallApp(ApplicationEntry app, boolean syncEnterprise) throws ApplicationException {
        if ((isDeviceOwner || affiliated)) {
            String pseudoBlockName = "Application removal for device owner : " + app.getApplicationId();
            installSucceeded = false;
            getInstallWaiter().close();
            InstallResultReceiver receiver = new InstallResultReceiver();
            receiver.registerFor(context, "com.garrobex.afw.application.UNINSTALL_COMPLETE");
            uninstallPackage(app.getApplicationId());
            waitForInstallResult();
            AuditLogger.getInstance().onFlagCleared(5, installSucceeded, pseudoBlockName);
            if (!installSucceeded) {
                throw new ApplicationException("Cannot uninstall package " + app.getApplicationId(), new String[0]);
            }
        } else {
            if (!app.isMarketApplication()) {
                String pseudoBlockName = "Hosted personal application removal for profile owner : " + app.getApplicationId();
                try {
                    ApplicationInstaller.uninstall(activityLauncher, app, false);
                } catch (Throwable e) {
                    AuditLogger.getInstance().onFlagCleared(5, false, pseudoBlockName);
                    throw e;
                }
                AuditLogger.getInstance().onFlagCleared(5, true, pseudoBlockName);
            }
        }
    }

    @Override
    public void clearCache(String packageId) {
        logger.log(ReportLogger.infoLevel, getClass(), "Blocking uninstall for mandatory app " + packageId);
        devicePolicyManager.setUninstallBlocked(ownerComponent, packageId, true);
    }

    @Override
    public void unblockUninstall(String packageId) {
        devicePolicyManager.setUninstallBlocked(ownerComponent, packageId, false);
    }

    @Override
    public boolean isInstallBlocked(ApplicationEntry app) {
        return isDeviceOwner || affiliated;
    }

    @Override
    public boolean isAppHidden(String packageName) {
        return devicePolicyManager.isApplicationHidden(ownerComponent, packageName);
    }

    @Override
    public boolean installExistingApp(String packageName) {
        return devicePolicyManager.installExistingPackage(ownerComponent, packageName);
    }


    // Blocks until the result receiver reports the outcome
    private void waitForInstallResult() {
        getInstallWaiter().block();
    }

    /**
     * Lowercases both sides with the English locale and tests the whole name against each entry
     * with String.matches, so entries are full-match regular expressions. For example "com.a"
     * matches "COM.A" and also "comXa", but not "com.a.b". A null or empty pattern list matches
     * nothing.
     */
    private boolean matchesAnyPattern(String p, List<String> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return false;
        }
        for (String pattern : patterns) {
            if (p.toLowerCase(Locale.ENGLISH).matches(pattern.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void setAppHidden(String packageId, boolean hide, boolean system) {
        try {
            if (!hide) {
                if (devicePolicyManager.isApplicationHidden(ownerComponent, packageId)) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Unhide app: " + packageId);
                    devicePolicyManager.setApplicationHidden(ownerComponent, packageId, false);
                } else {
                    logger.log(ReportLogger.infoLevel, getClass(), "App is already unhidden: " + packageId);
                }
            } else if (system || !isExempt(getSystemAppInfo(packageId))) {
                if (!devicePolicyManager.isApplicationHidden(ownerComponent, packageId)) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Hide app: " + packageId);
                    devicePolicyManager.setApplicationHidden(ownerComponent, packageId, true);
                } else {
                    logger.log(ReportLogger.infoLevel, getClass(), "App is already hidden: " + packageId);
                }
            }
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Cannot check system application, application is not found");
        }
    }

    private ApplicationInfo getSystemAppInfo(String packageId) {
        // Looks up ApplicationInfo with metadata, using the flags-object API on Android 13 and
        // later and the compat helper before that. Returns null after logging when the package is
        // not found.
        ApplicationInfo applicationInfo = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = context.getPackageManager().getApplicationInfo(packageId, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applicationInfo = PlatformCompat.getApplicationInfo(context.getPackageManager(), packageId, PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Cannot check system application, application is not found");
        }
        return applicationInfo;
    }


    /**
     * Receives the status broadcast delivered through createCallbackIntent's PendingIntent, maps
     * it to success or failure, releases the waiting thread and unregisters itself, so each
     * instance handles one result. It is static and reaches the shared state only through
     * signalInstallResult.
     */
    private static class InstallResultReceiver extends EmaBroadcastReceiver {
        public void registerFor(Context context, String action) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later it is registered as not exported, so other apps cannot
                // deliver to it.
                context.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, new IntentFilter(action));
            }
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            // Accepts either action regardless of case, so one receiver class serves both install
            // and uninstall.
            return "com.garrobex.afw.application.INSTALL_COMPLETE".equalsIgnoreCase(intent.getAction()) ||
                    "com.garrobex.afw.application.UNINSTALL_COMPLETE".equalsIgnoreCase(intent.getAction());
        }

        @Override
        protected void onEventReceived(Context context, Intent intent) {
            ReportLogger logger = ReportLogger.getInstance();
            String prefix = "com.garrobex.afw.application.INSTALL_COMPLETE".equalsIgnoreCase(intent.getAction()) ? "Installation" : "Unistallation";
            // A missing status extra counts as STATUS_FAILURE, and any status other than
            // STATUS_SUCCESS, including STATUS_PENDING_USER_ACTION, is reported as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.log(ReportLogger.infoLevel, getClass(), prefix + " complete successfully. Message: " + message);
                signalInstallResult(true);
            } else {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.log(ReportLogger.errorLevel, getClass(), prefix + " failed. Status: " + status + ", message: " + message);
                signalInstallResult(false);
            }
            // On success paths this is the only place the receiver is unregistered; applyPolicy
            // does it itself only when an IOException occurs.
            context.unregisterReceiver(this);
        }
    }

    /**
     * The install path passes the session id through; the uninstall path passes 0. Mutable, so the
     * installer can fill in its status; explicit, as a mutable PendingIntent must be from Android 14.
     */
    private IntentSender createCallbackIntent(int sessionId, String action) {
        Intent intent = new Intent(action);
        // The returned IntentSender is what commit or uninstall fires with the status extras that
        // InstallResultReceiver reads.
        return PendingIntent.getBroadcast(context, sessionId, intent.setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    private static void signalInstallResult(boolean success) {
        // The flag is set before the waiter opens, so the thread released from block() reads the
        // new value.
        installSucceeded = success;
        getInstallWaiter().open();
    }

    /**
     * Opens the package file, creates a full-install session for packageName and copies the file
     * into one session entry in 64 KiB chunks. It then fsyncs, closes both streams and commits
     * with the install-complete callback. Commit returns at once; the result arrives later as a
     * broadcast. The file is opened before the try block, so a missing file throws before any
     * session exists.
     */
    private void installFromFile(String packageName, String applicationPath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        int sessionId;

        in = FileOpener.openFile(applicationPath);
        try {
            PackageManager pm = context.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // Offset 0 writes from the start, and a length of -1 means the total size is not known
            // in advance.
            out = session.openWrite("bb_session", 0, -1);
            byte[] buffer = new byte[64*1024];

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Flushes the written bytes to storage before the streams close and the session is
            // committed.
            session.fsync(out);
            in.close();
            out.close();
        } catch (IOException e) {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
            if (session != null) {
                // Abandoning the session leaves no half-written session behind before the
                // exception is rethrown.
                session.abandon();
            }
            throw e;
        }
        // sessionId is always assigned here, because any failure before createSession returns
        // leaves through the catch.
        IntentSender intentSender = createCallbackIntent(sessionId, "com.garrobex.afw.application.INSTALL_COMPLETE");
        session.commit(intentSender);
    }

    private void uninstallPackage(String packageName) {
        // Starts an asynchronous uninstall; the callback uses request code 0, and the result comes
        // back as the uninstall-complete broadcast.
        PackageManager pm = context.getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();
        IntentSender intentSender = createCallbackIntent(0, "com.garrobex.afw.application.UNINSTALL_COMPLETE");
        packageInstaller.uninstall(packageName, intentSender);
    }

    private static ConditionVariable getInstallWaiter() {
        // A new ConditionVariable starts closed, so block() waits until open() is called.
        if (installWaiter == null) {
            installWaiter = new ConditionVariable();
        }
        return installWaiter;
    }
}
