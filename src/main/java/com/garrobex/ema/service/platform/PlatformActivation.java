/*
 * Groups the platform steps an activation needs. It picks the VPN manager for the management type,
 * applies the premium license key, and removes the device admin. It also creates the managed work
 * profile or device owner through AfwActivator, and checks encryption and password policies before
 * activation. Each method uses the context and admin component set at construction, and no other
 * state is kept between calls. Management types are matched as strings with case ignored, so a
 * null type matches no named branch.
 */
package com.garrobex.ema.service.platform;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import certs.KnoxCredentialStore;
import app.config.ActivationException;
import app.config.ActivityLauncher;
import app.config.ResourceProvider;
import app.config.KnoxLicenseException;

import com.garrobex.ema.service.platform.afw.activation.AfwActivator;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.SecureCharValue;

import notifications.Notifier;

import password.PasswordPolicy2;
import policy.PolicyException;

import provisioning.ProvisioningException;

import java.io.File;
import java.util.Map;

import vpnapi.VpnManager;

import m0.KnoxSupport;


import n0.KnoxLicenseManager;

import logging.ReportLogger;

public class PlatformActivation {
	private static final ReportLogger logger = ReportLogger.getInstance();
	private final Context context;
	private final ComponentName adminComponent;

	/**
	 * Package-private, so only code in this package can build one; the two values are kept for
	 * every later call.
	 */
	PlatformActivation(Context context, ComponentName who) {
		this.context = context;
		this.adminComponent = who;
	}

	/**
	 * AFW_WORK_SPACE_ONLY gets the knoxvpn container manager, which takes no API level. Every
	 * other type, including null, gets the vpn variant built with the current Knox API level.
	 */
	VpnManager createVpnManager(ApplicationManager applicationManager, Notifier notifier,
			CredentialStore credentialStore, String managementType, ResourceProvider resourceProvider,
			ActivityLauncher activityLauncher) {
		// The credential store passed in must be a KnoxCredentialStore, or this cast throws
		// ClassCastException.
		KnoxCredentialStore knoxCredentialStore = (KnoxCredentialStore) credentialStore;
		VpnManager vpnManager;
		if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
			vpnManager = new knoxvpn.ContainerVpnManager(applicationManager, notifier, knoxCredentialStore, context, adminComponent,
					resourceProvider, activityLauncher);
		} else {
			int knoxApiLevel = KnoxSupport.getKnoxApiLevel();
			vpnManager = new vpn.ContainerVpnManager(knoxApiLevel, applicationManager, notifier, knoxCredentialStore, context,
					adminComponent, resourceProvider, activityLauncher);
		}
		return vpnManager;
	}

	/**
	 * Only premium key types do anything here. A null value is only logged, and a KnoxLicenseException
	 * from the license manager is logged and swallowed, so activation continues either way.
	 */
	void applyKnoxLicenseKey(KnoxLicenseKeyType licenseKeyType, SecureCharValue knoxServerValue) {
		if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
			try {
				if (knoxServerValue != null) {
					KnoxLicenseManager manager = new KnoxLicenseManager(context, adminComponent);
					manager.deactivateKlm(new String(knoxServerValue.getUtf8Bytes()));
				} else {
					logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Secret KPE premium entry not found");
				}
			} catch (KnoxLicenseException e) {
				logger.logException(e);
			}
		}
	}

	void removeDeviceAdmin() {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			// A SecurityException is logged and not rethrown, so the caller gets no signal that
			// removal failed.
			devicePolicyManager.removeActiveAdmin(adminComponent);
		} catch (SecurityException e) {
			logger.logException(e);
		}
	}

	/**
	 * Returns true when a creation call was made and false when none was. ProvisioningException
	 * and ActivationException from the activator reach the caller unchanged.
	 */
	@SuppressLint("NewApi")
	boolean createAfwContainer(CredentialStore credentialStore, String managementType, String nonce,
			String personalGoodDeviceId, String googleUserId, String readOnlyToken, boolean androidForWorkProfileAccountMigrate,
			boolean profileKeepAccountMigrated, boolean wipeProfileAfterActivation, boolean isCommonCriteria, String keystoreSecretKey, String truststoreSecretKey,
			Bundle profileExtrasIntent, ActivityLauncher activityLauncher) throws ProvisioningException, ActivationException {
		logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Create AFW container");
		AfwActivator afwActivator = new AfwActivator(context, credentialStore, adminComponent,
				activityLauncher);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
			// When the client package is already profile owner, this branch makes no call and
			// falls through to the "already exists" log below.
			if (!dpm.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
				logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Create work profile");
				// Unlike the full-control profile call, this one passes true for the flag and no
				// keystore or truststore secrets.
				afwActivator.createWorkProfile(nonce, personalGoodDeviceId, googleUserId,
						readOnlyToken, androidForWorkProfileAccountMigrate, profileExtrasIntent, profileKeepAccountMigrated,
						wipeProfileAfterActivation, true, isCommonCriteria,  null, null );
				return true;
			}
		} else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
			if (!dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
				logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Create device owner");
				afwActivator.createDeviceOwner(nonce, personalGoodDeviceId, googleUserId,
						readOnlyToken, androidForWorkProfileAccountMigrate, profileExtrasIntent, profileKeepAccountMigrated,
						wipeProfileAfterActivation, isCommonCriteria);
				return true;
			}
			// An existing device owner returns false straight away and skips the "already exists"
			// log.
			return false;
		} else if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
			// Full control works in two stages: a call made before this app is device owner
			// creates the device owner. A call made once it is device owner adds the work profile
			// with the keystore and truststore secrets. Either way the result is true.
			if (dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
				logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Create work profile");
				afwActivator.createWorkProfile(nonce, personalGoodDeviceId, googleUserId,
						readOnlyToken, androidForWorkProfileAccountMigrate, profileExtrasIntent,
						profileKeepAccountMigrated, wipeProfileAfterActivation, false, isCommonCriteria,  keystoreSecretKey, truststoreSecretKey);
			} else {
				logger.log(ReportLogger.infoLevel, PlatformActivation.class, "Create device owner");
				afwActivator.createDeviceOwner(nonce, personalGoodDeviceId, googleUserId,
						readOnlyToken, androidForWorkProfileAccountMigrate, profileExtrasIntent,
						profileKeepAccountMigrated, wipeProfileAfterActivation, isCommonCriteria);

			}
			return true;
		}
		// Reached for unknown or null types and for a privacy-mode profile that already exists.
		logger.log(ReportLogger.infoLevel, PlatformActivation.class, "AFW container already exists");
		return false;
	}

    @SuppressLint("NewApi")
    boolean createAfwContainerDefault(CredentialStore credentialStore, String managementType, String nonce,
                                      String personalGoodDeviceId, String googleUserId, String readOnlyToken, boolean androidForWorkProfileAccountMigrate,
                                      boolean profileKeepAccountMigrated, boolean wipeProfileAfterActivation, boolean isCommonCriteria, Bundle profileExtrasIntent, ActivityLauncher activityLauncher) throws ProvisioningException, ActivationException {
		// The secrets are null here, and only the full-control work-profile path uses them, so the
		// two methods differ only there.
		return createAfwContainer(credentialStore, managementType, nonce, personalGoodDeviceId, googleUserId, readOnlyToken,
				androidForWorkProfileAccountMigrate, profileKeepAccountMigrated, wipeProfileAfterActivation, isCommonCriteria, null, null, profileExtrasIntent, activityLauncher);
	}

	boolean isKnoxKeyValid(String knoxKey) {
		return ManagementModes.isKnoxSpaceOrPrivacyKey(knoxKey) && KnoxSupport.isVersionAtLeast14();
	}

	/**
	 * A path that is not a directory returns false before list() is called.
	 */
	boolean isNonEmptyDirectory(File filesDir) {
		return filesDir.isDirectory() && filesDir.list().length != 0;
	}

	boolean isKnoxSpaceSupported(String managementType) {
		return (ManagementModes.isKnoxSpace(managementType) && m0.KnoxCapabilities.isPremiumSupported());
	}

	/**
	 * Knox MDM has no container of its own, so its PIM works on the Knox workspace when the device
	 * supports Knox.
	 */
	boolean usesKnoxWorkspacePim(String managementType) {
		return ("MDM_CONTROLS_KNOX".equalsIgnoreCase(managementType) && m0.KnoxCapabilities.isPremiumSupported());
	}

	void checkActivationPolicies(PasswordPolicy2 passwordPolicy, Map<String, String> act, String managementType,
			boolean enforceActivationPolicies) throws PolicyException {
		// Order matters here. prepare loads the activation map first, then encryption status and
		// existing administrators are checked. Policies are enforced and committed only after both
		// checks pass, so a thrown PolicyException leaves this method with nothing committed.
		passwordPolicy.prepare(act, null);
		int status = passwordPolicy.getStorageEncryptionStatus(act);
		// Only statuses 1, 2 and 3 fail. Going by their messages, they stand for an unencrypted SD
		// card, an unencrypted device, and both. Any other status continues.
		switch (status) {
		case 1:
			throw new PolicyException(ErrorCode.ERROR_POLICY_EXTERNAL_STORAGE_ENCRYPTION,
					"Your device cannot be activated at this time. Please encrypt an SD card and try again.");
		case 2:
			throw new PolicyException(ErrorCode.ERROR_POLICY_INTERNAL_STORAGE_ENCRYPTION,
					"Activation failed. Device has to be encrypted to meet activation requirements.");
		case 3:
			throw new PolicyException(ErrorCode.ERROR_POLICY_TOTAL_STORAGE_ENCRYPTION,
					"Your device cannot be activated at this time. Please encrypt the device and an SD card and try again.");
		}

		if (passwordPolicy.hasRequiredPolicies(act)) {
			throw new PolicyException(ErrorCode.ERROR_ACTIVATION_DEVICE_ADMIN,
					"Activation failed. Any device administrators on the device has to be deactivated.");
		}
		// Policies are enforced unless the type is KNOX_WORK_SPACE_ONLY and the flag is false. For
		// example, KNOX_WORK_SPACE_ONLY with false skips enforcement, while a null type is
		// enforced because equalsIgnoreCase(null) is false.
		if (enforceActivationPolicies || !"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
			passwordPolicy.enforcePolicies(act);
			passwordPolicy.commitPolicies();
		}
	}
}
