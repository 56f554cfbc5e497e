/*
 * Keeps the stored kiosk profile and the platform's kiosk policy in step. applyProfile saves the
 * incoming profile and drops an older one that has a different name. It then builds a
 * PolicySettings from the old and new profiles and hands it to the platform state holder. A null
 * profile instead resets the state holder, deletes the stored profile and re-applies the default
 * launcher policy. The activation type read from Db picks the form of the settings: the
 * work-space-only type gets a compact set of flags, apps and launcher, while other types get
 * hardware keys, many switches and old and new app lists. The remaining public methods read the
 * stored profile to build launcher data, report whether kiosk is active or refresh home shortcuts.
 */
package activation;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.device2.ConfigUtils;
import app.device2.GeneralException;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import app.config.PolicySettings;
import app.config.PolicyStateHolder;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.KioskProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskAppDetails;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.KioskModeProfile;

import compliance.AppRestrictionRule;

import platform.PlatformException;

import misabex.MisaBexApplier;

import appmanager.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.ReportLogger;

public class KioskModeManager {

	private final ReportLogger logger = ReportLogger.getInstance();

	private final MisaBexApplier policyManager;
	private final ApplicationStateManager applicationStateManager;
	private final Db db;
	private final PlatformManager platformManager;
	private final JobScheduler jobScheduler;
	/**
	 * Source of the comma-separated restricted app list, which is disallowed when a Knox-managed
	 * kiosk profile is removed.
	 */
	private final AppRestrictionRule kioskSettings;

	public KioskModeManager(Db db, PlatformManager platformManager, ApplicationStateManager applicationStateManager, MisaBexApplier policyManager, JobScheduler jobScheduler, AppRestrictionRule kioskSettings) {
		this.db = db;
		this.platformManager = platformManager;
		this.applicationStateManager = applicationStateManager;
		this.policyManager = policyManager;
		this.jobScheduler = jobScheduler;
		this.kioskSettings = kioskSettings;
	}

	/**
	 * The old profile may be null, as in reapplyStoredProfile; only the full form reads it, for
	 * the previous hardware keys and the previous app list.
	 */
	private PolicySettings buildConfig(KioskProfile oldProfile, KioskProfile newProfile) {
		if (isWorkspaceOnly()) {
			return toKioskConfig(newProfile);
		} else {
			return buildFullConfig(newProfile, oldProfile);
		}
	}

	/**
	 * A DTO whose properties are null leaves the profile's existing items as they were; callers
	 * still set the signature afterwards.
	 */
	private void copyConfigItems(KioskModeProfile profileDto, KioskProfile profile) {
		ItemList configItems = profileDto.getProperties();
		if (configItems != null) {
			profile.loadConfigItems(configItems.getItem());
		}
	}

	private boolean isKnoxManaged() {
		return "MDM_CONTROLS_KNOX".equals(db.getActivationType());
	}

	/**
	 * Splits on commas with any spaces around them, so "a, b ,c" gives [a, b, c]. For the
	 * work-space-only type the client package is appended even when the list is empty, so the
	 * result then holds just that package. A null profile returns an immutable empty list without
	 * it.
	 */
	private List<String> getAppPackages(KioskProfile kioskPrifile) {
		if (kioskPrifile == null) {
			return Collections.emptyList();
		}

		List<String> apps = new ArrayList<>();
		String appPackageNameList = kioskPrifile.getAppPackageNameList();
		if (!TextUtils.isEmpty(appPackageNameList)) {
			String[] split = appPackageNameList.split("\\s*,\\s*");
			apps = new ArrayList<>(Arrays.asList(split));
		}
		if (isWorkspaceOnly()) {
			apps.add("com.brarovia.mobilefusion.client");
		}
		return apps;
	}

	private boolean isWorkspaceOnly() {
		return "AFW_WORK_SPACE_ONLY".equals(db.getActivationType());
	}

	private PolicySettings toKioskConfig(KioskProfile newProfile) {
		boolean singleMode = newProfile.isSingleMode();
		int featureFlags = getFeatureFlags(newProfile);
		List<String> appPackages = getAppPackages(newProfile);
		String defaultLauncher = policyManager.getDefaultLauncher();
		return new PolicySettings(singleMode, featureFlags, appPackages, defaultLauncher);
	}

	/**
	 * Schedules a reboot only when both profiles are single-mode and the old one named a non-empty
	 * single-mode app that differs from the new one. For example, old app x and new app y reboots,
	 * while switching into or out of multi-app mode does not.
	 */
	private void handleSingleModeChange(KioskProfile oldProfile, KioskProfile newProfile) {
		if (oldProfile != null && newProfile != null && oldProfile.isSingleMode() && newProfile.isSingleMode()) {
			if (!TextUtils.isEmpty(oldProfile.getSingleModeApp()) &&
					!oldProfile.getSingleModeApp().equals(newProfile.getSingleModeApp())) {
				jobScheduler.schedulePoll(JobType.REBOOT_JOB);
			}
		}
	}

	/**
	 * Order matters here: the state holder is reset first. On Knox, a SecurityException while
	 * disallowing the restricted apps aborts with GeneralException before deleteKioskProfile runs,
	 * so in that case the stored profile is kept.
	 */
	private void removeKioskProfile() {
		logger.log(ReportLogger.infoLevel, KioskModeManager.class, "Remove KioskMode profile");
		platformManager.getStateHolder().reset();
		if (isKnoxManaged()) {
			String[] singleModeApps = getSingleModeApps();
			if (singleModeApps.length > 0) {
				List<String> apps = Arrays.asList(singleModeApps);
				try {
					platformManager.getApplicationManager().setAppsAllowed(apps, false);
				} catch (SecurityException e) {
					throw new GeneralException("Cannot disable kiosk mode");
				}
			}
		}
		deleteKioskProfile();
		try {
			logger.log(ReportLogger.debugLevel, KioskModeManager.class, "Reapply policy to apply Default Launcher policy if it is needed");
			// A failure here is only logged, because the profile has already been deleted by this
			// point.
			policyManager.reapplyMisaBex();
		} catch (PlatformException e) {
			logger.log(ReportLogger.warningLevel, KioskModeManager.class, "Cannot reapply misaBex", e);
		}
	}

	/**
	 * Unlike getAppPackages, this splits on a bare comma and keeps any spaces. An empty or null
	 * list gives no apps, so setAppsAllowed is not called.
	 */
	private String[] getSingleModeApps() {
		String restrictedAppList = kioskSettings.getRestrictedAppList();
		if (TextUtils.isEmpty(restrictedAppList)) {
			return new String[0];
		} else {
			return restrictedAppList.split(",");
		}
	}

	/**
	 * With no old profile, the previous hardware key map is empty and the previous apps are only
	 * the mandatory installed apps. Each switch falls back to the default written beside it:
	 * multi-window, task manager, air command, air view, smart clip, settings changes and status
	 * bar expansion default to true; the rest default to false.
	 */
	private PolicySettings buildFullConfig(KioskProfile newProfile, KioskProfile oldProfile) {
		Map<Integer, Boolean> oldHardwareKeys = new HashMap<>();
		if (oldProfile != null)
			oldHardwareKeys = oldProfile.getHardwareKeyMap();
		List<String> oldAllowedApps = applicationStateManager.getMandatoryInstalledAppNames();
		oldAllowedApps.addAll(getAppPackages(oldProfile));
		List<String> allowedApps = getAppPackages(newProfile);
		return new PolicySettings(newProfile.getHardwareKeyMap(), oldHardwareKeys,
				ConfigUtils.parseBooleanOrDefault(newProfile.getMultiWindow(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getTaskManager(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getNavigationBar(), false),
				ConfigUtils.parseBooleanOrDefault(newProfile.getStatusBar(), false),
				ConfigUtils.parseBooleanOrDefault(newProfile.getSystemBar(), false),
				ConfigUtils.parseBooleanOrDefault(newProfile.getWipeRecentTasks(), false),
				ConfigUtils.parseBooleanOrDefault(newProfile.getAirCommand(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getAirView(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getSmartClip(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getClearAllNotifications(), false),
				ConfigUtils.parseBooleanOrDefault(newProfile.getSettingsChanges(), true),
				ConfigUtils.parseBooleanOrDefault(newProfile.getStatusBarExpansion(), true),
				oldAllowedApps, allowedApps);
	}

	private void deleteKioskProfile() {
		db.clearProfiles(DbEnum.KIOSK_MODE);
		logger.log(ReportLogger.infoLevel, KioskModeManager.class, " KioskMode profile successfully deleted.");
	}

	/**
	 * updatePolicy is chosen only on work-space-only devices where an older profile was already
	 * active. Every other case, including reapplyStoredProfile, does a full applyPolicy.
	 */
	private void applyKioskConfig(PolicySettings policySettings, boolean launcherUpdated) {
		logger.log(ReportLogger.infoLevel, KioskModeManager.class, "Apply KioskMode profile");
		if (!isWorkspaceOnly() || !launcherUpdated) {
			platformManager.getStateHolder().applyPolicy(policySettings);
		} else {
			platformManager.getStateHolder().updatePolicy(policySettings);
		}
	}

	/**
	 * Refreshes the stored items and signature of the named profile without building or applying
	 * any policy.
	 */
	public void updateProfile(KioskModeProfile profileDto) {
		if (profileDto != null) {
			KioskProfile currentProfile = (KioskProfile) db.getProfile(profileDto.getName(), DbEnum.KIOSK_MODE);
			copyConfigItems(profileDto, currentProfile);
			currentProfile.setSignature(profileDto.getSignature());
			db.saveProfile(currentProfile);
		}
	}

	// Bit mask of the enabled kiosk features
	int getFeatureFlags(KioskProfile newProfile) {
		// Bits: system info 1, notifications 2, home button 4, task buttons 8, global actions 16,
		// keyguard 32. For example, home button plus keyguard gives 4 | 32 = 36.
		return (newProfile.isShowSystemInfoFeatureEnabled() ? 1 : 0) |
				(newProfile.isShowHomeButtonFeatureEnabled() ? 4 : 0) |
				(newProfile.isAllowNotificationsFeatureEnabled() ? 2 : 0) |
				(newProfile.isTaskButtonsFeatureEnabled() ? 8 : 0) |
				(newProfile.isShowKeyguardFeatureEnabled() ? 32 : 0) |
				(newProfile.isGlobalActionsFeatureEnabled() ? 16 : 0);
	}

	/**
	 * With no stored profile, returns a disabled state with an empty app list.
	 */
	public KioskLauncherStateData getLauncherStateData() {
		logger.log(ReportLogger.infoLevel, KioskModeManager.class, "Requesting apps for Kiosk Launcher");
		KioskProfile kioskProfile = (KioskProfile) db.getProfile(DbEnum.KIOSK_MODE);
		if (kioskProfile == null) {
			KioskLauncherStateData kiosk = new KioskLauncherStateData();
			kiosk.setEnabled(false);
			kiosk.setApps(Collections.<KioskAppDetails>emptyList());
			return kiosk;
		}
		ApplicationManager applicationManager = platformManager.getApplicationManager();
		List<KioskAppDetails> result = new ArrayList<>();
		Set<String> assignedPackages = new HashSet<>();
		// Single mode offers only its one app; otherwise the full package list, which includes the
		// client package on work-space-only devices.
		if (kioskProfile.isSingleMode()) {
			assignedPackages.add(kioskProfile.getSingleModeApp());
		} else {
			assignedPackages.addAll(getAppPackages(kioskProfile));
		}
		// A package counts as known if an app profile exists for it, if it is the client package,
		// or if it is assigned and installed.
		Set<String> knownPackages = new HashSet<>();
		for (Object profile : db.getProfiles(DbEnum.APP)) {
			ApplicationProfile application = (ApplicationProfile) profile;
			knownPackages.add(application.getProfileName());
		}
		knownPackages.add("com.brarovia.mobilefusion.client");
		if (!assignedPackages.isEmpty()) {
			for (String assignedPackage : assignedPackages) {
				if (applicationManager.isAppInstalled(assignedPackage)) {
					knownPackages.add(assignedPackage);
				}
			}
		}
		List<String> managedAppIds = applicationManager.getManagedAppIds();
		// An app is listed only when it is both known and managed. A package the package manager
		// cannot find is logged and skipped, so the list can be shorter than the assignment.
		// Iteration over a HashSet means the order need not follow the profile's list.
		for (String assignedPackage : assignedPackages) {
				if (knownPackages.contains(assignedPackage) && managedAppIds.contains(assignedPackage)) {
					try {
						Bitmap icon = applicationManager.getAppIcon(assignedPackage);
						String label = applicationManager.getAppLabel(assignedPackage);
						result.add(new KioskAppDetails(assignedPackage, label, icon));
						logger.log(ReportLogger.debugLevel, KioskModeManager.class, "Application \"" + assignedPackage + "\" is added for KioskLauncher");
					} catch (PackageManager.NameNotFoundException e) {
						logger.log(ReportLogger.warningLevel, KioskModeManager.class, "Application \"" + assignedPackage + "\" was not found");
					}
				}
		}
		KioskLauncherStateData kiosk = new KioskLauncherStateData();
		// Enabled reflects single mode only, so a multi-app profile returns its apps with enabled
		// set to false.
		kiosk.setEnabled(kioskProfile.isSingleMode());
		kiosk.setApps(result);
		return kiosk;
	}

	/**
	 * Work-space-only devices count as active whenever a kiosk profile is stored; other devices
	 * ask the state holder.
	 */
	public boolean isKioskActive() {
		boolean kioskActive = "AFW_WORK_SPACE_ONLY".equals(db.getActivationType()) &&
				db.getProfile(DbEnum.KIOSK_MODE) != null;
		return kioskActive ? true : platformManager.getStateHolder().isActive();
	}

	/**
	 * Acts only when the direct boot profile's management type matches the Knox type ignoring
	 * case, the state holder is active and a kiosk profile is stored. The policy is pushed again
	 * only if the package is among the mandatory installed apps or the kiosk list. For example,
	 * list "a, b" with package b calls updatePolicy with the combined apps and [a, b].
	 */
	public void updateHomeShortcuts(final String appPackage) {
		final PolicyStateHolder policyState = platformManager.getStateHolder();
		DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
		String actvType = directBootProfile.getManagementType();
		if ("MDM_CONTROLS_KNOX".equalsIgnoreCase(actvType)) {

			if (policyState.isActive()) {
				KioskProfile kioskProfile = (KioskProfile) db.getProfile(DbEnum.KIOSK_MODE);
				if (kioskProfile == null) {
					return;
				}
				List<String> kioskAppList = new ArrayList<>();
				String appPackageNameList = kioskProfile.getAppPackageNameList();
				// Unlike getAppPackages, an empty string is still split here, giving one empty
				// entry.
				if (appPackageNameList != null) {
					kioskAppList = Arrays.asList(appPackageNameList.split("\\s*,\\s*"));
				}
				List<String> kioskApps = applicationStateManager.getMandatoryInstalledAppNames();
				kioskApps.addAll(kioskAppList);
				if (kioskApps.contains(appPackage)) {
					policyState.updatePolicy(new PolicySettings(kioskApps, kioskAppList));
				} else {
					logger.log(ReportLogger.infoLevel, KioskModeManager.class, "Skip updateHomeShortcuts for " + appPackage);
				}

			}
		} else {
			logger.log(ReportLogger.debugLevel, KioskModeManager.class, "Skipping updateHomeShortcuts for activation type " + actvType);
		}
	}

	/**
	 * Rebuilds from the stored profile alone, as if no older profile existed, and always applies
	 * the full policy.
	 */
	public void reapplyStoredProfile() {
		KioskProfile profile = (KioskProfile) db.getProfile(DbEnum.KIOSK_MODE);
		if (profile != null) {
			PolicySettings policySettings = buildConfig(null, profile);
			applyKioskConfig(policySettings, false);
		}
	}

	/**
	 * The current profile is read before the new one is saved. Its settings therefore stay
	 * available to buildConfig even when its record is deleted. For example, current A replaced by
	 * B saves B, deletes A and still builds against A.
	 */
	public void applyProfile(KioskModeProfile profileDto) {
		if (profileDto != null) {
			KioskProfile currentProfile = (KioskProfile) db.getProfile(DbEnum.KIOSK_MODE);
			boolean isOldProfileExist = currentProfile != null;
			KioskProfile newProfile = (KioskProfile) db.getProfile(profileDto.getName(), DbEnum.KIOSK_MODE);
			copyConfigItems(profileDto, newProfile);
			newProfile.setSignature(profileDto.getSignature());
			db.saveProfile(newProfile);
			if (isOldProfileExist && !newProfile.getProfileName().equals(currentProfile.getProfileName())) {
				db.deleteProfile(currentProfile);
			}
			PolicySettings policySettings = buildConfig(currentProfile, newProfile);
			// launcherUpdated is true only when an older profile existed and the state holder is
			// active; on work-space-only devices this selects updatePolicy.
			boolean appIsOnTheTop = !isOldProfileExist || !platformManager.getStateHolder().isActive();
			applyKioskConfig(policySettings, !appIsOnTheTop);
			handleSingleModeChange(currentProfile, newProfile);
		} else {
			removeKioskProfile();
		}
	}

}
