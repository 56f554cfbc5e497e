/*
 * onCreate picks the provisioning action and the consent and wipe flags from the "management_type"
 * extra. It registers a broadcast receiver when a profile is requested and builds the admin-extras
 * bundle that the provisioned admin receives. The outcome can come back through onActivityResult
 * with request code 1, or through the profile-provisioned broadcast. onDestroy unregisters the
 * receiver when one was registered. Subclasses can change the admin extras in customizeBundle
 * before the launch.
 */
package com.garrobex.ema.service.platform.afw.activation;

import provisioning.ExtrasUtils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import java.util.Set;
import java.util.UUID;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * Starts the platform provisioning flow for the requested AFW management type. The outcome goes to
 * AfwActivator.onCreationResult, and the activity then finishes.
 */
public class AfwActivationActivity extends Activity {

	/**
	 * Registered only on the profile paths; it reports success as soon as the broadcast arrives,
	 * without waiting for the activity result.
	 */
	private final class ProvisionedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equalsIgnoreCase(intent.getAction())) {
				AfwActivator.onCreationResult(true);
				finish();
			}
		}

	}

	private final ReportLogger logger = ReportLogger.getInstance();
	private ProvisionedReceiver provisionedReceiver;

	/**
	 * Called just before the bundle is attached to the intent; it is empty here, so the default
	 * bundle is sent as built.
	 */
	protected void customizeBundle(PersistableBundle adminExtras) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean accountAdded = false;
		// Only request code 1, the code onCreate uses, can report success; any other code reports
		// failure.
		if (1 == requestCode) {
			logger.log(ReportLogger.infoLevel, getClass(), resultCode == RESULT_OK ? "Provisioning done."
					: "Provisioning failed");
			accountAdded = resultCode == RESULT_OK;
		} else {
			logger.log(ReportLogger.warningLevel, getClass(), "Invalid requestCode");
		}
		AfwActivator.onCreationResult(accountAdded);
		finish();
	}

	@SuppressLint({"NewApi","deprecation"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogHelper.initGoodSdk(getApplicationContext(), this);

		ComponentName adminComponentName = new ComponentName(this, ClientDeviceAdminReceiver.class);
		boolean skipUserConsent;
		boolean wipeDataAfterProfileActivation;
		// Defaults to true; only the profile paths replace it with the caller's account_migrated
		// extra, which becomes false when there are no extras.
		boolean keepExistingAccount = true;
		Bundle extras = getIntent().getExtras();
		String managementType = getIntent().getStringExtra("management_type");
		// Defaults to device-owner provisioning; only the profile paths switch it to
		// managed-profile provisioning.
		String action = DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE;
		String affiliationId = null;
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		// AFW work profile user privacy
		if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
			keepExistingAccount = extras != null && extras.getBoolean("account_migrated", false);
			skipUserConsent = false;
			wipeDataAfterProfileActivation = true;
			IntentFilter profileFilter = new IntentFilter(
					DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED);
			provisionedReceiver = new ProvisionedReceiver();
			registerReceiver(provisionedReceiver, profileFilter);
			action = DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE;
		} else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
			// AFW device owner
			skipUserConsent = false;
			wipeDataAfterProfileActivation = false;
		} else if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
			// AFW full control
			if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
				// AFW work profile
				skipUserConsent = true;
				wipeDataAfterProfileActivation = true;
				keepExistingAccount = extras != null && extras.getBoolean("account_migrated", false);
				IntentFilter profileFilter = new IntentFilter(
						DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED);
				provisionedReceiver = new ProvisionedReceiver();
				registerReceiver(provisionedReceiver, profileFilter);
				action = DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE;
			} else {
				wipeDataAfterProfileActivation = false;
				skipUserConsent = false;
			}
		} else {
			// unknown android for work management type
			skipUserConsent = false;
			wipeDataAfterProfileActivation = false;
			action = null;
		}
		Intent intent = new Intent(action);
		// A fresh random affiliation id is added to the device owner's set and later put in the
		// admin extras. This lets the new profile owner set the same id and become affiliated with
		// the device.
		if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
			if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
                affiliationId = UUID.randomUUID().toString();
				Set<String> affiliationIds = devicePolicyManager.getAffiliationIds(adminComponentName);
				affiliationIds.add(affiliationId);
                devicePolicyManager.setAffiliationIds(adminComponentName, affiliationIds);

			}
		}
		intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponentName);
		intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, skipUserConsent);
        String managedAccount = getIntent().getStringExtra("ManagedAccountToMigrate");
        // A missing or empty account name adds no migration extras. In full control, the platform
        // is also told not to keep the migrated account in the original user.
        if (!TextUtils.isEmpty(managedAccount)) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, new Account(managedAccount, "com.google"));
			if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
				intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_KEEP_ACCOUNT_ON_MIGRATION, false);
			}
        }
		PersistableBundle adminExtras = new PersistableBundle();
		// migrate_database carries the wipe flag, and dual_space is true only for full control.
		adminExtras.putBoolean("migrate_database", wipeDataAfterProfileActivation);
		adminExtras.putBoolean("account_migrated", keepExistingAccount);
		adminExtras.putBoolean("dual_space", "AFW_FULL_CONTROL".equalsIgnoreCase(managementType));
		if (extras != null) {
			// All caller extras are copied in first, then selected keys are written again with
			// explicit types; LT becomes -1 when it is absent.
			adminExtras.putAll(ExtrasUtils.toBundle(extras));
			adminExtras.putString("NONCE", extras.getString("NONCE"));
			adminExtras.putString("personalGoodDeviceId", extras.getString("personalGoodDeviceId"));
			adminExtras.putBoolean("isCommonCriteria", extras.getBoolean("isCommonCriteria"));
			adminExtras.putBoolean("isSynchronousAuthLaunch", extras.getBoolean("isSynchronousAuthLaunch"));
			adminExtras.putBoolean("shouldSendCsrFromPO", extras.getBoolean("shouldSendCsrFromPO"));
			adminExtras.putLong("LT", extras.getLong("LT", -1));
			if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType) ||
					"AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
				adminExtras.putBoolean("isDebugLoggingModeActive", logger.isDebugEnabled());
			}
			if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
				// Only a device owner in full control passes the affiliation id, plus the keystore
				// and truststore strings when they are non-empty.
				if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
					adminExtras.putString("affiliation_id", affiliationId);
					String keyStore = extras.getString("client.keystore");
					if (!TextUtils.isEmpty(keyStore)) {
						adminExtras.putString("client.keystore", keyStore);
					}
					String trustStore = extras.getString("client.truststore");
					if (!TextUtils.isEmpty(trustStore)) {
						adminExtras.putString("client.truststore", trustStore);
					}
				}
			}

		}
		customizeBundle(adminExtras);
		intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);

		logger.log(ReportLogger.debugLevel, getClass(), "Starting activity with action: " + action);
		// The result comes back to onActivityResult under this request code.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver exists only on the profile paths, so this null check limits unregistering
		// to those.
		if (provisionedReceiver != null) {
			unregisterReceiver(provisionedReceiver);
		}
	}
}
