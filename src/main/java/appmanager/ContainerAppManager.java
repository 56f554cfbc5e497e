/*
 * Routes application-management requests either to the personal side, through the KnoxAppManager
 * in manager, or into one container, through an application policy wrapper fetched lazily for
 * containerId. Two fixed exempt packages are always sent down the personal-side path, even when
 * the container is asked for. Locked and exempt apps are also registered in the certificate store
 * when a policy is applied and removed from it on uninstall. setAppBlacklist stores a catch-all
 * ".*" entry in the container blacklist, and isBlacklisted strips that entry before matching.
 * collectPayloads merges container packages with the personal-side payloads and sets the ownership
 * of each entry.
 */
package appmanager;

import util.PlatformCompat;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.ActivityLauncher;
import app.config.AppResources;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.garrobex.ema.service.platform.common.applications.ApplicationHandler;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.certificate.CertificateRegistry;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import cert.CertManagerException;
import logging.ReportLogger;
import logging.AuditLogger;

/**
 * Knox container specific application handling.
 */
public class ContainerAppManager extends ApplicationHandler {
	/**
	 * Sender component passed to the policy's sendCommand in sendAppCommand.
	 */
	protected final ComponentName component;
	/**
	 * Personal-side handler built from the same context, resources and launcher; exempt packages
	 * are handled here as well.
	 */
	protected final KnoxAppManager manager;
	protected final ReportLogger logger = ReportLogger.getInstance();
	/**
	 * Cached container policy wrapper; stays null until the first getAppPolicy call, so building
	 * this object never touches the container.
	 */
	private ApplicationPolicyWrapper applicationPolicy;
	/**
	 * Must be a CertificateRegistry at runtime for locked or exempt apps; otherwise the cast in
	 * applyPolicy or uninstallApp fails and is rethrown as an ApplicationException.
	 */
	private final CredentialStore certificateManager;
	/**
	 * Selects which container's policy getAppPolicy fetches.
	 */
	private final int containerId;
	private final ActivityLauncher activityLauncher;

	public ContainerAppManager(final Context context, final ComponentName component,
			final CredentialStore certificateManager, final AppResources resources, final ActivityLauncher activityLauncher,
			final int containerId) throws ApplicationException {
		super(context, resources);
		this.component = component;
		manager = new KnoxAppManager(context, resources, activityLauncher);
		this.certificateManager = certificateManager;
		this.containerId = containerId;
		this.activityLauncher = activityLauncher;
	}

	/**
	 * Exact, case-sensitive match against two fixed names; a null package gives false, because
	 * equals is called on the literal.
	 */
	private boolean isExemptPackage(final String packageName) {
		return "com.brarovia.mobilefusion.client".equals(packageName)
				|| "com.movirtu.light".equals(packageName);
	}

	/**
	 * The catch-all ".*" entry, which setAppBlacklist adds, is dropped first so it does not
	 * match every package; only its first occurrence is removed.
	 */
	private boolean isBlacklisted(final String packageName) {
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		final WhitelistManager handler = createBlacklistHelper();
		final List<String> blacklist = handler.getAdminAppEntries(adapter);
		final String wildcard = ".*";
		// Example: entries [".*", "a.b"] become ["a.b"], so only "a.b" is matched; the returned
		// list must support Iterator.remove.
		final Iterator<String> iterator = blacklist.iterator();
		while (iterator.hasNext()) {
			if (wildcard.equals(iterator.next())) {
				iterator.remove();
				break;
			}
		}
		return handler.matchesPattern(packageName, blacklist);
	}

	@Override
	public void setBatteryOptimization(final String packageName) {
		// The policy call takes an AppIdentity, so the package name is wrapped before it is added
		// to the container's battery optimization whitelist.
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		final AppIdentity identity = new AppIdentity();
		identity.setPackageName(packageName);
		adapter.addBatteryOptimizationWhiteListPackage(identity);
		logger.log(ReportLogger.infoLevel, getClass(), "Applied battery optimization for " + packageName);
	}

	@Override
	public void installApp(final String packageName) {
		// Always enabled through the personal-side manager, whatever side the app is on.
		manager.enableApp(packageName);
	}

	@Override
	public boolean isAppAllowed(final String packageName, final boolean personal) {
		// Container apps that are not exempt are always reported as not allowed; the others are
		// checked on the personal side.
		if (personal || isExemptPackage(packageName)) {
			return manager.isAppAllowed(packageName, true);
		}
		return false;
	}

	@Override
	public void applyPolicy(final ApplicationEntry app) throws ApplicationException {
		final String packageName = app.getApplicationId();
		// Running apps are added to the container policy before any certificate or install step.
		if (app.isRunning()) {
			getAppPolicy().addPackage(packageName);
		}
		// A store failure, or a store that is not a CertificateRegistry, aborts here before
		// anything is installed.
		if (app.isLocked() || isExemptPackage(packageName)) {
			try {
				((CertificateRegistry) certificateManager).addToStore(Collections.singletonList(packageName));
			} catch (final CertManagerException | ClassCastException e) {
				throw new ApplicationException("Failed to whitelist certs for personal app: " + packageName,
						new String[] { packageName }, e);
			}
		}
		// Install requests: if the app is on the personal side but not yet in the container, it is
		// installed into the container through policy, which locked and exempt apps skip.
		// Otherwise it goes through ApplicationInstaller. Each ApplicationInstaller attempt reports status 5
		// with its outcome and rethrows any failure.
		if (app.isMarketApplication()) {
			// For an exempt package both presence checks go to the personal side, so an exempt app
			// present there always takes the ApplicationInstaller branch.
			if (isAppPresent(packageName, true)) {
				if (!isAppPresent(packageName, false)) {
					// Locked and exempt apps fall through without installing and without an error;
					// the other apps throw if the container install returns false.
					if (!app.isLocked() && !isExemptPackage(packageName)
							&& !getAppPolicy().installApplication(packageName)) {
						throw new ApplicationException("Failed to install KNOX container application "
								+ packageName, new String[] { packageName });
					}
				} else {
					try {
						ApplicationInstaller.install(activityLauncher, app);
					} catch (final Throwable e) {
						AuditLogger
								.getInstance()
								.onFlagCleared(
										5, false,
										"Market hosted application installation for an application already "
												+ "installed in the container: " + packageName);
						// The audit report is sent first, and then the original Throwable is
						// rethrown unchanged.
						throw e;
					}
					AuditLogger
							.getInstance()
							.onFlagCleared(5, true,
									"Market hosted application installation for an application already "
											+ "installed in the container: " + packageName);
				}
			} else {
				try {
					ApplicationInstaller.install(activityLauncher, app);
				} catch (final Throwable e) {
					AuditLogger.getInstance().onFlagCleared(5, false,
							"Market hosted application installation for an application not already "
									+ "installed: " + packageName);
					throw e;
				}
				AuditLogger.getInstance().onFlagCleared(5, true,
						"Market hosted application installation for an application not already "
								+ "installed: " + packageName);
			}
		} else {
			// Non-market locked or exempt apps are applied by the personal-side manager, with the
			// same report-then-rethrow pattern.
			if (app.isLocked() || (isExemptPackage(packageName))) {
				try {
					manager.applyPolicy(app);
				} catch (final Throwable e) {
					AuditLogger.getInstance().onFlagCleared(5, false,
							"Hosted personal application installation: " + packageName);
					throw e;
				}
				AuditLogger.getInstance().onFlagCleared(5, true,
						"Hosted personal application installation: " + packageName);
			} else {
				// A deleted app is reinstalled by package name, and a false result is only logged;
				// by contrast, a failed install from a file below throws.
				if (app.isDeleted()) {
					logger.log(ReportLogger.infoLevel, getClass(), "Attepmting to install system app "
							+ app.getApplicationId());
					if (!getAppPolicy().installApplication(app.getApplicationId())) {
						logger.log(ReportLogger.warningLevel, getClass(),
								"An exception occurred while trying to install " + app.getApplicationId());
					}
				} else {
					// Installs from the app's file path, passing isSelected through as the third
					// argument.
					if (!getAppPolicy().installPackage(app.getFilePath(), packageName, app.isSelected())) {
						throw new ApplicationException("Failed to install KNOX container application "
								+ packageName, new String[] { packageName });
					}
				}
			}
		}
	}

	@Override
	public void disableRestrictedApp(final String packageName) {
		logger.log(ReportLogger.infoLevel, getClass(), "Removing " + packageName + " from WhiteList");
		// Remove from White list.
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		adapter.registerPackage(packageName);
		/*
		 * Chrome and Maps are disabled if they are still enabled; other installed apps only if they are restricted.
		 */
		if (("com.android.chrome".equals(packageName) || "com.google.android.apps.maps".equals(packageName))
				&& adapter.getApplicationStateEnabled(packageName)) {
			logger.log(ReportLogger.infoLevel, getClass(), "Disabling " + packageName + " application");
			adapter.setDisableApplication(packageName);
		} else if (isAppPresent(packageName, false) && adapter.getApplicationStateEnabled(packageName)) {
			if (isBlacklisted(packageName)) {
				logger.log(ReportLogger.infoLevel, getClass(), "Disabling " + packageName
						+ " application as it's in the retricted app list");
				adapter.setDisableApplication(packageName);
			}
		}
	}

	@Override
	public void clearCache(final String packageName) {
		// Exempt packages go to the personal-side manager; all others are passed to the container
		// policy's addPackage.
		if (isExemptPackage(packageName)) {
			manager.clearCache(packageName);
		} else {
			getAppPolicy().addPackage(packageName);
		}
	}

	@Override
	public ApplicationManager.AppPayloadInfo getAppInfo(final String app, final boolean personalSide) {
		// Both branches report ENTERPRISE ownership; collectPayloads later rewrites it when it
		// merges the two sides.
		final ApplicationManager.AppPayloadInfo.AppOwnership ownership = ApplicationManager.AppPayloadInfo.AppOwnership.ENTERPRISE;
		if (personalSide || isExemptPackage(app) || "com.brarovia.mobilefusion.client".equalsIgnoreCase(app)) {
			return manager.getPayloadInfo(app, ownership);
		} else {
			final ApplicationPolicyWrapper adapter = getAppPolicy();
			if (adapter.isApplicationInstalled(app)) {
				// Built from the container's name, checksum and version code (turned into a
				// string), with a fixed 0L fifth argument.
				return (new ApplicationManager.AppPayloadInfo(adapter.getApplicationName(app), app, adapter
						.getApplicationChecksum(app),
						String.valueOf(adapter.getApplicationVersionCode(app)), 0L, ownership));
			}
			// Null when the container does not report the package as installed.
			return null;
		}
	}

	/**
	 * Each call makes a new WhitelistManager that shares the cached policy wrapper; being
	 * protected, it can be overridden.
	 */
	protected WhitelistManager createBlacklistHelper() {
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		return new WhitelistManager(context, adapter);
	}

	protected ApplicationPolicyWrapper getAppPolicy() {
		// The first call fetches the policy from the container manager for containerId, and later
		// calls reuse it.
		if (applicationPolicy == null) {
			final ApplicationPolicy p = KnoxManagerWrapper.wrapInstance(context)
					.getKnoxContainerManager(containerId).getApplicationPolicy();
			applicationPolicy = new ApplicationPolicyWrapper(p);
		}
		return applicationPolicy;
	}

	public void blacklistNotifications(final String appName) throws ApplicationException {
		final List<String> apps = new ArrayList<String>(1);
		apps.add(appName);
		// Blocks notifications through the personal-side manager's policy, using a one-element
		// list; a false result becomes an exception.
		if (!manager.getPolicy().blockNotifications(apps)) {
			throw new ApplicationException("Error blacklisting notifications for " + appName,
					new String[] { appName });
		}
	}

	public void whitelistOnPersonalSide(final String packageName) {
		logger.log(ReportLogger.infoLevel, getClass(), "Adding " + packageName + " to WhiteList on personal side");
		// The package is removed on the personal side first, then enabled only if it is present
		// there.
		manager.removeApp(packageName);
		if (isAppPresent(packageName, true)) {
			logger.log(ReportLogger.infoLevel, getClass(), "Enabling " + packageName + " application on personal side");
			manager.enableApp(packageName);
		}
	}

	@Override
	public void removeApp(final String packageName) {
		// Add to Whitelist.
		logger.log(ReportLogger.infoLevel, getClass(), "Adding " + packageName + " to WhiteList");
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		// setAppBlacklist relies on this method to re-allow its two fixed packages after adding
		// the wildcard entry.
		adapter.removePackage(packageName);
		/*
		 * Chrome, Maps and apps installed in the container are enabled if they are disabled.
		 */
		if ((("com.android.chrome".equals(packageName) || "com.google.android.apps.maps".equals(packageName) || isAppPresent(
				packageName, false)) && !adapter.getApplicationStateEnabled(packageName))) {
			logger.log(ReportLogger.infoLevel, getClass(), "Enabling " + packageName + " application");
			adapter.setEnableApplication(packageName);
		}
	}

	@Override
	public void uninstallApp(final ApplicationEntry app, boolean silent) throws ApplicationException {
		final String packageName = app.getApplicationId();
		// For locked or exempt apps, the certificate removal must succeed before the personal-side
		// uninstall runs.
		if (app.isLocked() || isExemptPackage(packageName)) {
			try {
				((CertificateRegistry) certificateManager).removeFromStore(Collections.singletonList(packageName));
			} catch (final CertManagerException | ClassCastException e) {
				throw new ApplicationException("Failed to remove cert whitelisting for personal app: "
						+ packageName, new String[] { packageName }, e);
			}
			manager.uninstallApp(app, silent);
		} else {
			boolean success = false;
			String message = "";
			final ApplicationPolicyWrapper adapter = getAppPolicy();
			// The package is blocked in the container before it is uninstalled.
			adapter.blockPackage(packageName);
			try {
				// The second argument is the app's isUpdateRequired flag.
				if (!adapter.uninstallApplication(packageName, app.isUpdateRequired())) {
					message = "Failed to uninstall KNOX container application: " + app.getApplicationId();
					throw new ApplicationException(message, new String[] { app.getApplicationId() });
				}
				message = "Uninstalled KNOX container application: " + app.getApplicationId();
				success = true;
			} finally {
				// Exactly one audit report is sent on every path; if the adapter itself throws,
				// success is false and the message is still empty.
				AuditLogger.getInstance().onFlagCleared(5, success, message);
			}
		}
	}

	@Override
	public boolean isInstallBlocked(final ApplicationEntry app) {
		// Only market apps are allowed to install.
		return !app.isMarketApplication();
	}

	@SuppressLint("InlinedApi")
	@Override
	public List<ApplicationManager.AppPayloadInfo> collectPayloads(ApplicationManager.CollectMode collectMode,
			Boolean ensureLaunch, List<String> policyList) {

		// Own package name, used to spot the admin app on both sides.
		final String packageName = context.getPackageName();
		final String[] packages = getAppPolicy().getAllPackageNames();
		boolean containsAdminApp = false;
		final Map<String, ApplicationManager.AppPayloadInfo> apps = new HashMap<>();

		if (collectMode == null) {
			collectMode = ApplicationManager.CollectMode.DO_NOT_COLLECT;
		}

		if (ensureLaunch == null) {
			ensureLaunch = false;
		}

		if (policyList == null) {
			policyList = Collections.emptyList();
		}

		for (String aPackage : packages) {
			boolean collect = true;
			try {
				// COLLECT_ALL collects every package, and COLLECT_MANAGED_ONLY collects the
				// packages in policyList unconditionally; any other package is skipped if this
				// context's PackageManager finds it as a system app. Example: mode
				// COLLECT_MANAGED_ONLY with policyList ["a"] collects "a", and collects "b" only
				// if no system app "b" is found.
				if (!ApplicationManager.CollectMode.COLLECT_ALL.equals(collectMode)
						&& (!ApplicationManager.CollectMode.COLLECT_MANAGED_ONLY.equals(collectMode) || !policyList
								.contains(aPackage))) {
					ApplicationInfo ai;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						ai = context.getPackageManager()
								.getApplicationInfo(aPackage, PackageManager.ApplicationInfoFlags.of(PackageManager.MATCH_SYSTEM_ONLY));
					} else {
						//noinspection deprecation
						ai = PlatformCompat.getApplicationInfo(context.getPackageManager(), aPackage, PackageManager.MATCH_SYSTEM_ONLY);
					}
					// Packages found as system apps are not collected in this mode
					if (ai != null) {
						collect = false;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// collect is still true here, so the finally block still collects a package that
				// was not found.
				logger.log(ReportLogger.warningLevel, getClass(), "Cannot find " + aPackage + " application.");
			} finally {
				if (collect) {
					apps.put(aPackage, getAppInfo(aPackage, false));
				}
			}
			// Records whether the admin app is installed in the container.
			if (!containsAdminApp && TextUtils.equals(aPackage, packageName)) {
				containsAdminApp = true;
			}
		}

		final List<ApplicationManager.AppPayloadInfo> payloads = manager.collectPayloads(collectMode, ensureLaunch,
				policyList);
		for (ApplicationManager.AppPayloadInfo appInfo : payloads) {
			// The personal-side copy of the admin app is dropped when the container has it, so the
			// container entry keeps ENTERPRISE ownership.
			if (TextUtils.equals(appInfo.appName, packageName) && containsAdminApp) {
				continue;
			}
			// A package found on both sides keeps its container entry and is marked
			// ENTERPRISE_AND_PERSONAL.
			if (apps.containsKey(appInfo.appName)) {
				/*
				 * Apps collected from both sides are marked as enterprise and personal.
				 */
				ApplicationManager.AppPayloadInfo appPayloadInfo = apps.get(appInfo.appName);
				Objects.requireNonNull(appPayloadInfo).ownership = ApplicationManager.AppPayloadInfo.AppOwnership.ENTERPRISE_AND_PERSONAL;
			} else {
				// Personal-only entries become PERSONAL, except the admin app, which keeps the
				// ownership the manager gave it.
				if (!TextUtils.equals(appInfo.appName, packageName)) {
					appInfo.ownership = ApplicationManager.AppPayloadInfo.AppOwnership.PERSONAL;
				}
				apps.put(appInfo.appName, appInfo);
			}
		}

		// Order follows the HashMap and is unspecified.
		return new ArrayList<>(apps.values());
	}

	@Override
	public void sendAppCommand(final String receiverPackage, final Bundle commandBundle) {
		logger.log(ReportLogger.infoLevel, getClass(), "Setting application settings for " + receiverPackage);
		final StringBuilder bundleValues = new StringBuilder();
		for (final String key : commandBundle.keySet()) {
			bundleValues.append(key);
			bundleValues.append(": ");
			// Bundle.getString gives null for values that are not strings, so those keys are
			// logged as null.
			bundleValues.append(commandBundle.getString(key));
			bundleValues.append("; ");
		}
		logger.log(ReportLogger.debugLevel, getClass(), "Application settings: " + bundleValues);
		getAppPolicy().sendCommand(component, receiverPackage, commandBundle);
	}

	@Override
	public void blockApp(final String packageName) {
		if (isExemptPackage(packageName)) {
			manager.blockApp(packageName);
		} else {
			getAppPolicy().blockPackage(packageName);
		}
	}

	@Override
	public boolean isAppPresent(final String appName, final boolean personalSide) {
		// Exempt packages are checked on the personal side even when personalSide is false.
		if (personalSide || isExemptPackage(appName)) {
			return manager.isAppPresent(appName, true);
		} else {
			return getAppPolicy().isApplicationInstalled(appName);
		}
	}

	@Override
	public void clearAppData(final String packageName) {
		// Always cleared through the personal-side manager.
		manager.clearAppData(packageName);
	}

	@Override
	public void applyAppLists(List<String> whitelistedApps, List<String> restrictedApps,
			List<String> defaultRestrictedList) {
		final WhitelistManager handler = createBlacklistHelper();
		// Payloads from both sides, in COLLECT_ALL mode, are handed to the WhitelistManager along
		// with the two lists.
		final List<ApplicationManager.AppPayloadInfo> payloads = collectPayloads(
				ApplicationManager.CollectMode.COLLECT_ALL, null, Collections.<String> emptyList());
		handler.applyPayloads(whitelistedApps, restrictedApps, null, payloads);
	}

	@Override
	public void setAppBlacklist(List<String> blacklistedApps, boolean excludeFromBlocklist) throws ApplicationException {
		final ApplicationPolicyWrapper adapter = getAppPolicy();
		final WhitelistManager handler = createBlacklistHelper();
		// The previous entries, minus the first ".*", are passed with the new list to
		// updateRestrictedList; then the wildcard is added back, and a failure throws with an
		// empty package array.
		final List<String> oldBlacklist = handler.getAdminAppEntries(adapter);
		final String wildcard = ".*";
		final Iterator<String> iterator = oldBlacklist.iterator();
		while (iterator.hasNext()) {
			if (wildcard.equals(iterator.next())) {
				iterator.remove();
				break;
			}
		}
		handler.updateRestrictedList(blacklistedApps, oldBlacklist);
		if (!adapter.addAppPackageNameToBlackList(wildcard)) {
			throw new ApplicationException("Failed to blacklist: " + wildcard, new String[0]);
		}
		// Re-allows and enables these two packages after the wildcard entry is added.
		removeApp("com.samsung.knox.kss");
		removeApp("com.samsung.knox.knoxtrustagent");
	}
}
