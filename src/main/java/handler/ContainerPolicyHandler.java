/*
 * Reads and writes security policy for one Knox container. The constructor picks a
 * KnoxContainerManager from the connection state and wraps each policy object it hands out, so
 * every getter and setter here acts on that same container. Reads go through
 * getContainerPasswordPolicies and getContainerRestrictions into getAllPolicies, and through
 * getMoveFilesPolicies; each returns a key-to-value map keyed like the lists from getPolicyKeys
 * and getMoveFilesKeys. Writes arrive as string maps: applyContainerPolicies runs
 * applyPasswordPolicies and then applyPolicies, while applyMoveFilesPolicies and
 * applyKeyguardTrustAgents run on their own. Each apply step pairs a setter's boolean result with
 * its key in an ErrorList passed to MisaBexHelper.applyMisaBex, and several steps remove keys from
 * the caller's map in place.
 */
package handler;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.device2.ConfigUtils;
import app.device2.TimeUnits;

import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import container.ContainerConnection;
import app.config.ActivityLauncher;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.BasePasswordPolicyWrapper;
import app.knox.policy.BrowserPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.ContainerConfigurationPolicyWrapper;
import app.knox.policy.ContainerPolicyAdapter;
import app.knox.policy.EmailPolicyWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import password.ErrorList;
import password.MisaBexHelper;
import policy.PolicyException;
import m0.KnoxSupport;
import appmanager.WhitelistManager;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Inherits logger, context, policyMapper, featurePolicy, revocationCheckPackages and helpers such
 * as recordPolicy, logUnsupported and the password getters and setters that take a wrapper
 * argument from BasePolicyHandler. The two revocation methods override base versions so that they
 * act on the container's certificate policy.
 */
public class
ContainerPolicyHandler
extends
BasePolicyHandler
{
	/**
	 * Chosen once in the constructor from the connection state. Every wrapper field below is built
	 * from this one manager's policy objects.
	 */
	private final KnoxContainerManager knoxContainerManager;
	private final ContainerConfigurationPolicyWrapper containerConfigPolicyWrapper;
	private final EmailPolicyWrapper emailPolicyWrapper;
	private final ContainerPolicyAdapter containerPolicyAdapter;
	private final RestrictionPolicyAdapter restrictionPolicyAdapter;
	/**
	 * Wraps the Knox PasswordPolicy. It serves complex-character counts, expiry, history,
	 * visibility, character sequence and change lengths, and biometric settings.
	 */
	private final PasswordPolicyWrapper passwordComplexityWrapper;
	/**
	 * Wraps the base password policy. It serves quality, length, lower and upper case counts, lock
	 * time, the wipe threshold and keyguard features, each call scoped to adminComponent. The
	 * quality read from here decides whether setMinimumPasswordLength, setMinimumLowerCase and
	 * setMinimumUpperCase write anything.
	 */
	private final BasePasswordPolicyWrapper passwordPolicyWrapper;
	private final BrowserPolicyWrapper browserPolicyWrapper;
	private final ApplicationPolicyWrapper applicationPolicyWrapper;
	private final CertificatePolicyWrapper certificatePolicyWrapper;
	/**
	 * Admin component passed to every per-admin password call. It is the same component that is
	 * handed to the base constructor.
	 */
	private final ComponentName adminComponent;

	public ContainerPolicyHandler(
		Context context, 
		ComponentName component, 
		ContainerConnection con,
		String str, 
		ActivityLauncher activityController) throws PolicyException 
	{
		super(
			context, 
			component, 
			str, 
			activityController);

		// The manager is picked by con.getState(), so the handler is bound to whichever container
		// that state names. All nine wrappers come from this single manager, so reads and writes
		// through different wrappers always target the same container.
		knoxContainerManager = KnoxManagerWrapper.wrapInstance(context).getKnoxContainerManager(con.getState());
		// The base password policy is wrapped first. The raw policy objects fetched next are held
		// only in locals, and the handler reaches them only through the wrappers built from them.
		passwordPolicyWrapper = new BasePasswordPolicyWrapper(knoxContainerManager.getBasePasswordPolicy());
		EmailPolicy emailPolicy = knoxContainerManager.getEmailPolicy();
		PasswordPolicy passwordPolicy = knoxContainerManager.getPasswordPolicy();
		RestrictionPolicy restrictionPolicy = knoxContainerManager.getRestrictionPolicy();
		ContainerConfigurationPolicy containerConfigurationPolicy = knoxContainerManager.getContainerConfigurationPolicy();
		RCPPolicy rCPPolicy = knoxContainerManager.getRCPPolicy();
		BrowserPolicy browserPolicy = knoxContainerManager.getBrowserPolicy();
		ApplicationPolicy applicationPolicy = knoxContainerManager.getApplicationPolicy();
		CertificatePolicy certificatePolicy = knoxContainerManager.getCertificatePolicy();
		certificatePolicyWrapper = new CertificatePolicyWrapper(certificatePolicy);
		// Kept for the per-admin password calls. Those calls read and write settings owned by this
		// admin component.
		adminComponent = component;
		applicationPolicyWrapper = new ApplicationPolicyWrapper(applicationPolicy);
		browserPolicyWrapper = new BrowserPolicyWrapper(browserPolicy);
		containerConfigPolicyWrapper = new ContainerConfigurationPolicyWrapper(containerConfigurationPolicy);
		emailPolicyWrapper = new EmailPolicyWrapper(emailPolicy);
		passwordComplexityWrapper = new PasswordPolicyWrapper(passwordPolicy);
		containerPolicyAdapter = new ContainerPolicyAdapter(rCPPolicy);
		restrictionPolicyAdapter = new RestrictionPolicyAdapter(restrictionPolicy);
	}

	/**
	 * Negative counts are rejected with a warning and false. A non-negative count is written only
	 * when the container's current quality is complex (393216); otherwise nothing is changed and
	 * true is still returned. For example, value 2 under alphanumeric quality 327680 is accepted
	 * but never applied, so the quality must already be set when this runs.
	 */
	private boolean setMinimumLowerCase(int value) {
		boolean valid = true;
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid container minimum lower case value: " + value);
			valid = false;
		} else if (passwordPolicyWrapper.getPasswordQuality2(adminComponent) == 393216) {
			// only applied for complex password quality
			passwordPolicyWrapper.setPasswordMinimumLowerCase(adminComponent, value);
		}
		return valid;
	}

	/**
	 * Negative lengths fail before any read. The quality is read back from the container, so this
	 * must run after setPasswordQuality. Only the five listed qualities accept a length; for any
	 * other quality value the length is skipped and true is still returned. For example, 8 under
	 * 393216 is written, while 8 under a quality outside the list is dropped.
	 */
	private boolean setMinimumPasswordLength(int value) {
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid minimum password length: " + value);
			return false;
		}
		int passwordQuality = passwordPolicyWrapper.getPasswordQuality2(adminComponent);
		// numeric, alphabetic, alphanumeric, numeric complex or complex quality
		if (passwordQuality == 131072 ||
				passwordQuality == 262144 ||
				passwordQuality == 327680 ||
				passwordQuality == 196608 ||
				passwordQuality == 393216) {
			passwordPolicyWrapper.setPasswordMinimumLength(adminComponent, value);
		}
		return true;
	}

	/**
	 * Hashtable rejects null keys and values, so a getter that yields null throws inside the try.
	 * The catch only logs, and the map returned holds whichever entries were put before the
	 * failure. The five data-sync entries are read only below API level 33, matching the gate in
	 * applyPolicies.
	 */
	private Map<String,Object> getContainerRestrictions() {
		Map<String, Object> hashtable;
		logger.log(ReportLogger.infoLevel, ContainerPolicyHandler.class, "Getting Knox premium container restrictions policies");
		hashtable = new Hashtable<>();
		try {
			hashtable.put("enable.android.market.container", applicationPolicyWrapper.getApplicationStateEnabled("com.android.vending"));
			hashtable.put("allow.account.addition.container", this.emailPolicyWrapper.isAccountAdditionAllowed());
			hashtable.put("allow.google.accounts.auto.sync.container", this.restrictionPolicyAdapter.isGoogleAccountsAutoSyncAllowed());
			hashtable.put("allow.google.crash.report.container", this.restrictionPolicyAdapter.isGoogleCrashReportAllowed());
			hashtable.put("set.popups.setting.container", this.browserPolicyWrapper.getPopupsSetting());
			hashtable.put("set.cookies.setting.container", this.browserPolicyWrapper.getCookiesSetting());
			hashtable.put("set.auto.fill.setting.container", this.browserPolicyWrapper.getAutoFillSetting());
			hashtable.put("set.javascript.setting.container", this.browserPolicyWrapper.getJavaScriptSetting2());
			hashtable.put("allow.video.record.container", this.restrictionPolicyAdapter.isVideoRecordAllowed());
			hashtable.put("set.screen.capture.container", this.restrictionPolicyAdapter.isScreenCaptureEnabled());
			hashtable.put("set.microphone.state.container", this.restrictionPolicyAdapter.isMicrophoneEnabled());
			hashtable.put("set.camera.state.container", this.restrictionPolicyAdapter.isCameraEnabled());
			hashtable.put("allow.audio.record.container", this.restrictionPolicyAdapter.isAudioRecordAllowed());
			hashtable.put("allow.settings.changes.container", this.restrictionPolicyAdapter.isSettingsChangesAllowed());
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				hashtable.put("set.allow.change.data.sync.policy.notifications.sanitize.data.container", this.containerPolicyAdapter.getAllowChangeDataSyncPolicy("Notifications", "knox-sanitize-data"));
				hashtable.put("set.allow.change.data.sync.policy.calendar.export.data.container", this.containerPolicyAdapter.getAllowChangeDataSyncPolicy("Calendar", "knox-export-data"));
				hashtable.put("set.allow.change.data.sync.policy.calendar.import.data.container", this.containerPolicyAdapter.getAllowChangeDataSyncPolicy("Calendar", "knox-import-data"));
				hashtable.put("set.allow.change.data.sync.policy.contacts.export.data.container", this.containerPolicyAdapter.getAllowChangeDataSyncPolicy("Contacts", "knox-export-data"));
				hashtable.put("set.allow.change.data.sync.policy.contacts.import.data.container", this.containerPolicyAdapter.getAllowChangeDataSyncPolicy("Contacts", "knox-import-data"));
			}
			hashtable.put("set.use.secure.keypad.container", this.containerConfigPolicyWrapper.isSecureKeypadEnabled());
			hashtable.put("allow.share.list.container", this.restrictionPolicyAdapter.isShareListAllowed());
			hashtable.put("enforce.multifactor.authentication.container", this.containerConfigPolicyWrapper.isMultifactorAuthenticationEnabled());
			// The argument 1 is queried for the biometric key and 2 for the iris key. The same
			// wrapper method serves both, and only this argument differs.
			hashtable.put("set.biometric.authentication.enabled.container", this.passwordComplexityWrapper.isBiometricAuthenticationEnabled(1));
			hashtable.put("set.iris.authentication.enabled.container", this.passwordComplexityWrapper.isBiometricAuthenticationEnabled(2));
			hashtable.put("allow.bluetooth.container", this.containerConfigPolicyWrapper.isBluetoothEnabled2());
			hashtable.put("set.enable.nfc.container", this.containerConfigPolicyWrapper.isNfcEnabled());
			hashtable.put("allow.apps.usb.access.container", this.containerConfigPolicyWrapper.isUsbAccessEnabled());
			hashtable.put("allow.bluetooth.container.share.contact.pbap", this.containerConfigPolicyWrapper.isContactSharingEnabled());
		} catch (Exception exception) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Error when getting Container restriction policies." + exception);
		}
		return hashtable;
	}

	/**
	 * Returns null only when passwordPolicyWrapper is null, a case that getAllPolicies checks for.
	 * An exception from any getter is logged, and the partly filled map is returned. Quality is
	 * stored as the key string from getPasswordQualityKey rather than the raw number.
	 */
	private Map<String,Object> getContainerPasswordPolicies() {
		Map<String, Object> hashtable;
		logger.log(ReportLogger.infoLevel, ContainerPolicyHandler.class, "Getting Knox premium container password policies");
		hashtable = new Hashtable<>();
		try {
			if (passwordPolicyWrapper == null) {
				logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Not able to get Container password quality and password restrictions. Reason: MDM version is lower then 5.0.");
				return null;
			}
			hashtable.put("password.quality.container", getPasswordQualityKey(passwordPolicyWrapper.getPasswordQuality2(adminComponent)));
			hashtable.put("set.password.length.container", passwordPolicyWrapper.getPasswordMinimumLength(adminComponent));
			hashtable.put("set.password.minimum.lower.case.container", passwordPolicyWrapper.getPasswordMinimumLowerCase2(adminComponent));
			hashtable.put("set.password.minimum.upper.case.container", passwordPolicyWrapper.getPasswordMinimumUpperCase2(adminComponent));
			hashtable.put("set.min.password.complex.chars.container", passwordComplexityWrapper.getMinPasswordComplexChars(adminComponent));
			// The wrapper's lock time is converted with TimeUnits.millisToSeconds, giving the same
			// unit that applyPasswordPolicies reads from the map and converts back in
			// setMaxLockTime.
			hashtable.put("set.password.inactivity.lock.delay.container", TimeUnits.millisToSeconds(passwordPolicyWrapper.getMaximumTimeToLock(adminComponent)));
			hashtable.put("set.password.expiry.container", getPasswordExpiry(passwordComplexityWrapper));
			hashtable.put("set.maximum.failed.passwords.for.device.disable.container", passwordPolicyWrapper.getMaximumFailedPasswordsForWipe(adminComponent));
			hashtable.put("set.password.history.container", getPasswordHistory(passwordComplexityWrapper));
			hashtable.put("set.password.visibility.enabled.container", getFingerprintState(passwordComplexityWrapper));
			hashtable.put("set.maximum.character.sequence.length.container", passwordComplexityWrapper.getMaximumCharacterSequenceLength());
			hashtable.put("set.mimimum.character.change.length.container", passwordComplexityWrapper.getMinimumCharacterChangeLength());
		} catch (Exception exception) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Error when getting Container password policies." + exception);
		}
		return hashtable;
	}

	/**
	 * Used when the incoming map has no quality key. Length and lock time are set to 0 on the
	 * container, and the map is rewritten so those two keys read "0". The other password keys are
	 * removed from the caller's map. setMinimumPasswordLength(0) only writes if the current
	 * quality is one of its five values, while setMaxLockTime(0) always writes.
	 */
	private void resetPasswordPolicies(Map<String, String> hashMap) {
		setMinimumPasswordLength(0);
		setMaxLockTime(0);
		hashMap.put("set.password.length.container", Integer.toString(0));
		hashMap.put("set.password.inactivity.lock.delay.container", Integer.toString(0));
		hashMap.remove("set.password.minimum.lower.case.container");
		hashMap.remove("set.password.minimum.upper.case.container");
		hashMap.remove("set.min.password.complex.chars.container");
		hashMap.remove("set.password.expiry.container");
		hashMap.remove("set.password.history.container");
		hashMap.remove("set.maximum.failed.passwords.for.device.disable.container");
		hashMap.remove("set.password.visibility.enabled.container");
		hashMap.remove("set.maximum.character.sequence.length.container");
		hashMap.remove("set.mimimum.character.change.length.container");
	}

	/**
	 * Negative values fail with a warning. Otherwise the wrapper's own boolean result is returned,
	 * so a refused write is reported as an error by the caller.
	 */
	private boolean setMaxCharSequenceLength(int value) {
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid container minimum complex chars: " + value);
			return false;
		}
		return passwordComplexityWrapper.setMaximumCharacterSequenceLength(value);
	}

	/**
	 * Negative counts fail. A non-negative count is written unconditionally, and true is returned
	 * without checking the wrapper's outcome.
	 */
	private boolean setMaxFailedPasswordsForWipe(int value) {
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid maximum failed passwords for wipe: " + value);
			return false;
		}
		passwordPolicyWrapper.setMaximumFailedPasswordsForWipe(adminComponent, value);
		return true;
	}

	/**
	 * Takes seconds, the unit stored in the map, and hands milliseconds to the wrapper through
	 * TimeUnits.secondsToMillis; for example, 60 becomes 60000. Negative values fail before any
	 * write. 0 is accepted, and it is the value resetPasswordPolicies writes.
	 */
	private boolean setMaxLockTime(long value) {
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid container maximum lock time: " + value);
			return false;
		}
		passwordPolicyWrapper.setMaximumTimeToLock(adminComponent, TimeUnits.secondsToMillis(value));
		return true;
	}

	/**
	 * Same rules as setMinimumLowerCase, but for upper case letters. The write happens only under
	 * complex quality, and true is returned when that gate skips the write.
	 */
	private boolean setMinimumUpperCase(int value) {
		boolean valid = true;
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid container minimum upper case value: " + value);
			valid = false;
		} else if (passwordPolicyWrapper.getPasswordQuality2(adminComponent) == 393216) {
			// only applied for complex password quality
			passwordPolicyWrapper.setPasswordMinimumUpperCase(adminComponent, value);
		}
		return valid;
	}

	/**
	 * Builds a WhitelistManager over the application policy and takes the admin app entry
	 * patterns. It drops the ".*" entry so the catch-all takes no part in the check. It then
	 * returns, in input order, only the packages for which matchesPattern is false against the
	 * remaining patterns. For example, with patterns {".*", p} where p matches one of 17 inputs,
	 * 16 are returned.
	 */
	private String[] filterNonExcludedApps(String[] toExclude) {
		WhitelistManager packagePolicyChecker = new WhitelistManager(context, applicationPolicyWrapper);
		List<String> whiteListPatterns = packagePolicyChecker.getAdminAppEntries(applicationPolicyWrapper);
		whiteListPatterns.remove(".*");
		List<String> asList = new ArrayList<String>();
		for (String str : toExclude) {
			if (!packagePolicyChecker.matchesPattern(str, whiteListPatterns)) {
				asList.add(str);
			}
		}
		return asList.toArray(new String[asList.size()]);
	}

	/**
	 * Returns true without writing when the container already has the requested state. Otherwise
	 * it returns the setter's result and logs a warning on failure.
	 */
	private boolean setContactSharing(boolean flag) {
		if (flag == containerConfigPolicyWrapper.isContactSharingEnabled()) {
			logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Contact sharing is already " + flag);
			return true;
		}
		if (!containerConfigPolicyWrapper.setContactSharingEnabled(flag)) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set contact sharing enabled to " + flag);
			return false;
		}
		return true;
	}

	/**
	 * Compares with the current expiry from getPasswordExpiry and writes through setPasswordExpiry
	 * only when the values differ. An equal value returns true with no write. Callers pass 0 as
	 * the default when the key is absent.
	 */
	private boolean setPasswordExpiration(int value) {
		if (value != getPasswordExpiry(passwordComplexityWrapper).intValue()) {
			logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Set password expiration timeout to " + value);
			return setPasswordExpiry(passwordComplexityWrapper, value);
		}
		return true;
	}

	/**
	 * Negative counts fail. The write happens only when the value differs from the current one,
	 * and true is returned either way because the setter's outcome is not checked.
	 */
	private boolean setMinComplexChars(int value) {
		if (value < 0) {
			logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Invalid container minimum complex chars: " + value);
			return false;
		}
		if (passwordComplexityWrapper.getMinPasswordComplexChars(adminComponent) != value) {
			passwordComplexityWrapper.setMinPasswordComplexChars(adminComponent, value);
		}
		return true;
	}

	/**
	 * Returns the adapter's result directly and logs a warning when the share list setting is
	 * refused.
	 */
	protected boolean setShareListAllowed(boolean flag) {
		if (!this.restrictionPolicyAdapter.allowShareList(flag)) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set share list to" + flag);
			return false;
		}
		return true;
	}

	/**
	 * Stores the key through recordPolicy and reports success, so applyPolicies never records an
	 * error for this key. The container setting itself is not touched.
	 */
	protected boolean applySettingsChangesPolicy(Map<String, String> map) {
		recordPolicy(map, "allow.settings.changes.container");
		this.logger.log(ReportLogger.infoLevel, ContainerPolicyHandler.class, "Allow setting changes policy in KNOX Workspace is not supported on MDM v.5.3 and higher");
		return true;
	}

	/**
	 * Merges password policies and restrictions into one Hashtable. The password part is skipped
	 * when its getter returns null. Restrictions are added second, so a shared key would take
	 * their value, though the two key sets shown here do not overlap.
	 */
	public Map<String,Object> getAllPolicies() {
		Map<String, Object> hashMap = new Hashtable<String, Object>();
		if (getContainerPasswordPolicies() != null) {
			hashMap.putAll(getContainerPasswordPolicies());
		}
		hashMap.putAll(getContainerRestrictions());
		return hashMap;
	}

	/**
	 * Each setter's boolean is paired with its key in the ErrorList. The results of
	 * setGoogleAppsEnabled and setFingerprintEnabled are not collected; both always return true.
	 * Missing keys fall back to the defaults written inline. These are mostly true, but false for
	 * audio recording, data sync, secure keypad, multifactor, certificate validation, revocation,
	 * OCSP and contact sharing, and "" for the external storage list. str is used only by
	 * setCertificateValidation.
	 */
	public void applyPolicies(Map<String, String> hashMap, String str) throws PolicyException {
		ErrorList errorCollector = new ErrorList();
		setGoogleAppsEnabled(ConfigUtils.getBooleanOrDefault(hashMap, "enable.android.market.container", true));
		errorCollector.addError(this.policyMapper.setAccountAddition(this.emailPolicyWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "allow.account.addition.container", true)), "allow.account.addition.container");
		errorCollector.addError(this.policyMapper.setAccountAutoSync(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.google.accounts.auto.sync.container", true)), "allow.google.accounts.auto.sync.container");
		errorCollector.addError(this.featurePolicy.setGoogleCrashReportAllowed(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.google.crash.report.container", true)), "allow.google.crash.report.container");
		errorCollector.addError(this.policyMapper.setBrowserPopups(this.browserPolicyWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.popups.setting.container", true)), "set.popups.setting.container");
		errorCollector.addError(this.policyMapper.setBrowserCookies(this.browserPolicyWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.cookies.setting.container", true)), "set.cookies.setting.container");
		errorCollector.addError(this.policyMapper.setBrowserAutoFill(this.browserPolicyWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.auto.fill.setting.container", true)), "set.auto.fill.setting.container");
		errorCollector.addError(this.policyMapper.setBrowserJavaScript(this.browserPolicyWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.javascript.setting.container", true)), "set.javascript.setting.container");
		errorCollector.addError(this.policyMapper.setVideoRecord(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.video.record.container", true)), "allow.video.record.container");
		errorCollector.addError(this.policyMapper.setScreenCapture(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "set.screen.capture.container", true)), "set.screen.capture.container");
		errorCollector.addError(this.policyMapper.setMicrophoneState(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "set.microphone.state.container", true)), "set.microphone.state.container");
		errorCollector.addError(featurePolicy.setCameraAllowed(ConfigUtils.getBooleanOrDefault(hashMap, "set.camera.state.container", true)), "set.camera.state.container");
		errorCollector.addError(this.policyMapper.setAudioRecord(this.restrictionPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.audio.record.container", false)), "allow.audio.record.container");
		errorCollector.addError(applySettingsChangesPolicy(hashMap), "allow.settings.changes.container");
		// Data sync changes are applied only below API level 33, the same gate used when reading
		// them in getContainerRestrictions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			errorCollector.addError(featurePolicy.applyDataSyncPolicy(this.containerPolicyAdapter, "Notifications", "knox-sanitize-data", ConfigUtils.getBooleanOrDefault(hashMap, "set.allow.change.data.sync.policy.notifications.sanitize.data.container", false)), "set.allow.change.data.sync.policy.notifications.sanitize.data.container");
			errorCollector.addError(featurePolicy.applyDataSyncPolicy(this.containerPolicyAdapter, "Calendar", "knox-export-data", ConfigUtils.getBooleanOrDefault(hashMap, "set.allow.change.data.sync.policy.calendar.export.data.container", false)), "set.allow.change.data.sync.policy.calendar.export.data.container");
			errorCollector.addError(featurePolicy.applyDataSyncPolicy(this.containerPolicyAdapter, "Calendar", "knox-import-data", ConfigUtils.getBooleanOrDefault(hashMap, "set.allow.change.data.sync.policy.calendar.import.data.container", false)), "set.allow.change.data.sync.policy.calendar.import.data.container");
			errorCollector.addError(featurePolicy.applyDataSyncPolicy(this.containerPolicyAdapter, "Contacts", "knox-export-data", ConfigUtils.getBooleanOrDefault(hashMap, "set.allow.change.data.sync.policy.contacts.export.data.container", false)), "set.allow.change.data.sync.policy.contacts.export.data.container");
			errorCollector.addError(featurePolicy.applyDataSyncPolicy(this.containerPolicyAdapter, "Contacts", "knox-import-data", ConfigUtils.getBooleanOrDefault(hashMap, "set.allow.change.data.sync.policy.contacts.import.data.container", false)), "set.allow.change.data.sync.policy.contacts.import.data.container");
		}
		errorCollector.addError(setSecureKeypad(ConfigUtils.getBooleanOrDefault(hashMap, "set.use.secure.keypad.container", false)), "set.use.secure.keypad.container");
		errorCollector.addError(setShareListAllowed(ConfigUtils.getBooleanOrDefault(hashMap, "allow.share.list.container", true)), "allow.share.list.container");
		// The result is not checked. setFingerprintEnabled acts only when fingerprint is among the
		// supported biometrics.
		setFingerprintEnabled(ConfigUtils.getBooleanOrDefault(hashMap, "enforce.multifactor.authentication.container", false));
		errorCollector.addError(setBiometricAuthentication(this.passwordComplexityWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.biometric.authentication.enabled.container", true)), "set.biometric.authentication.enabled.container");
		errorCollector.addError(setIrisAuthentication(this.passwordComplexityWrapper, ConfigUtils.getBooleanOrDefault(hashMap, "set.iris.authentication.enabled.container", true)), "set.iris.authentication.enabled.container");
		errorCollector.addError(setBluetoothEnabled(ConfigUtils.getBooleanOrDefault(hashMap, "allow.bluetooth.container", true)), "allow.bluetooth.container");
		errorCollector.addError(setNfcEnabled(ConfigUtils.getBooleanOrDefault(hashMap, "set.enable.nfc.container", true)), "set.enable.nfc.container");
		errorCollector.addError(setUsbAccessEnabled(ConfigUtils.getBooleanOrDefault(hashMap, "allow.apps.usb.access.container", true)), "allow.apps.usb.access.container");
		// str decides whether certificate validation is applied or only recorded through
		// recordPolicy.
		errorCollector.addError(setCertificateValidation(str, hashMap, ConfigUtils.getBooleanOrDefault(hashMap, "enable.certificate.validation", false)), "enable.certificate.validation");
		errorCollector.addError(featurePolicy.setExternalStorageWhitelist(this.containerConfigPolicyWrapper, ConfigUtils.getStringOrDefault(hashMap, "allow.external.storage.access.apps.list.container", "")), "allow.external.storage.access.apps.list.container");
		// Both revocation calls loop over the inherited revocationCheckPackages list and stop at
		// the first package that fails.
		errorCollector.addError(setRevocationChecks(this.revocationCheckPackages, ConfigUtils.getBooleanOrDefault(hashMap, "enable.revocation.check.container", false)), "enable.revocation.check.container");
		errorCollector.addError(setRevocationCheckList(this.revocationCheckPackages, ConfigUtils.getBooleanOrDefault(hashMap, "enable.ocsp.check.container", false)), "enable.ocsp.check.container");
		errorCollector.addError(setContactSharing(ConfigUtils.getBooleanOrDefault(hashMap, "allow.bluetooth.container.share.contact.pbap", false)), "allow.bluetooth.container.share.contact.pbap");
		// Runs after both revocation calls, so the OCSP value has already been passed to
		// setRevocationCheckList. When revocation checking is off, only the OCSP key is removed
		// from the caller's map.
		if (!ConfigUtils.getBooleanOrDefault(hashMap, "enable.revocation.check.container", false)) {
			hashMap.remove("enable.ocsp.check.container");
		}
		// Every collected error, from the application policy through contact sharing, reaches
		// MisaBexHelper in this single call.
		MisaBexHelper.applyMisaBex(this.context, errorCollector);
	}

	/**
	 * Password policies are applied before the others. Both methods receive and may change the
	 * same map, and str is passed on for certificate validation.
	 */
	public void applyContainerPolicies(Map<String, String> stringStringMap, String str) throws PolicyException {
		logger.log(ReportLogger.infoLevel, ContainerPolicyHandler.class, "Setting Knox container ITPolicies");
		applyPasswordPolicies(stringStringMap);
		applyPolicies(stringStringMap, str);
	}

	/**
	 * With a quality key, the quality is written first, because the length and the lower and upper
	 * case setters read it back to decide whether to write. Without a quality key, the password
	 * settings are reset instead and no errors are collected.
	 */
	public void applyPasswordPolicies(Map<String, String> map) throws PolicyException {
		if (passwordPolicyWrapper == null) {
			logUnsupported("Not able to set Container password quality and password restrictions. Reason: MDM version is lower then 5.0.");
		}
		ErrorList errorCollector;
		logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Start processing of container password policies");
		String str = map.get("password.quality.container");
		if (str != null) {
			errorCollector = new ErrorList();
			// KnoxSupport.getPasswordQuality turns the quality string into the value written. The
			// later setters read the quality from the container, not from str.
			passwordPolicyWrapper.setPasswordQuality(adminComponent, KnoxSupport.getPasswordQuality(str));
			// Length, lock delay, minimum changed characters and visibility are applied for every
			// quality string, before the quality-specific branch.
			errorCollector.addError(setMinimumPasswordLength(ConfigUtils.getIntOrPut(map, "set.password.length.container", 0)), "set.password.length.container");
			errorCollector.addError(setMaxLockTime(ConfigUtils.getLongOrDefault(map, "set.password.inactivity.lock.delay.container", 0)), "set.password.inactivity.lock.delay.container");
			errorCollector.addError(this.featurePolicy.setMinimumChangedCharacters(this.passwordComplexityWrapper, ConfigUtils.getIntOrPut(map, "set.mimimum.character.change.length.container", 0)), "set.mimimum.character.change.length.container");
			errorCollector.addError(setPasswordVisibility(passwordComplexityWrapper, ConfigUtils.getBooleanOrDefault(map, "set.password.visibility.enabled.container", true)), "set.password.visibility.enabled.container");
			int qualityType;
			// Maps the quality string to a branch number. Any string other than the four listed
			// gives -1 and takes the default branch.
			switch (str) {
				case "Alphanumeric":
					qualityType = 0;
					break;
				case "Numeric":
					qualityType = 1;
					break;
				case "Alphabetic":
					qualityType = 2;
					break;
				case "NumericComplex":
					qualityType = 3;
					break;
				default:
					qualityType = -1;
					break;
			}
			// Each branch applies the settings that branch handles and removes from the caller's
			// map the keys it does not apply. Branches 0 and 2 do the same work: expiry, wipe
			// count, history and sequence length, with the lower case, upper case and
			// complex-character keys removed.
			switch (qualityType) {
				case 0:
					errorCollector.addError(setPasswordExpiration(ConfigUtils.getIntOrPut(map, "set.password.expiry.container", 0)), "set.password.expiry.container");
					errorCollector.addError(setMaxFailedPasswordsForWipe(ConfigUtils.getIntOrPut(map, "set.maximum.failed.passwords.for.device.disable.container", 0)), "set.maximum.failed.passwords.for.device.disable.container");
					errorCollector.addError(setPasswordHistory(passwordComplexityWrapper, ConfigUtils.getIntOrPut(map, "set.password.history.container", 0)), "set.password.history.container");
					errorCollector.addError(setMaxCharSequenceLength(ConfigUtils.getIntOrPut(map, "set.maximum.character.sequence.length.container", 0)), "set.maximum.character.sequence.length.container");
					map.remove("set.password.minimum.lower.case.container");
					map.remove("set.password.minimum.upper.case.container");
					map.remove("set.min.password.complex.chars.container");
					break;
				// Numeric applies expiry, wipe count and history. It removes the sequence length
				// key as well as the three character-count keys.
				case 1:
					errorCollector.addError(setPasswordExpiration(ConfigUtils.getIntOrPut(map, "set.password.expiry.container", 0)), "set.password.expiry.container");
					errorCollector.addError(setMaxFailedPasswordsForWipe(ConfigUtils.getIntOrPut(map, "set.maximum.failed.passwords.for.device.disable.container", 0)), "set.maximum.failed.passwords.for.device.disable.container");
					errorCollector.addError(setPasswordHistory(passwordComplexityWrapper, ConfigUtils.getIntOrPut(map, "set.password.history.container", 0)), "set.password.history.container");
					map.remove("set.password.minimum.lower.case.container");
					map.remove("set.password.minimum.upper.case.container");
					map.remove("set.min.password.complex.chars.container");
					map.remove("set.maximum.character.sequence.length.container");
					break;
				case 2:
					errorCollector.addError(setPasswordExpiration(ConfigUtils.getIntOrPut(map, "set.password.expiry.container", 0)), "set.password.expiry.container");
					errorCollector.addError(setMaxFailedPasswordsForWipe(ConfigUtils.getIntOrPut(map, "set.maximum.failed.passwords.for.device.disable.container", 0)), "set.maximum.failed.passwords.for.device.disable.container");
					errorCollector.addError(setPasswordHistory(passwordComplexityWrapper, ConfigUtils.getIntOrPut(map, "set.password.history.container", 0)), "set.password.history.container");
					errorCollector.addError(setMaxCharSequenceLength(ConfigUtils.getIntOrPut(map, "set.maximum.character.sequence.length.container", 0)), "set.maximum.character.sequence.length.container");
					map.remove("set.password.minimum.lower.case.container");
					map.remove("set.password.minimum.upper.case.container");
					map.remove("set.min.password.complex.chars.container");
					break;
				// NumericComplex applies none of the quality-specific settings and removes all
				// seven of their keys.
				case 3:
					map.remove("set.password.expiry.container");
					map.remove("set.maximum.failed.passwords.for.device.disable.container");
					map.remove("set.password.history.container");
					map.remove("set.maximum.character.sequence.length.container");
					map.remove("set.password.minimum.lower.case.container");
					map.remove("set.password.minimum.upper.case.container");
					map.remove("set.min.password.complex.chars.container");
					break;
				// Any other quality string applies all seven. The lower and upper case counts only
				// take effect when the container quality read back is complex.
				default:
					errorCollector.addError(setPasswordExpiration(ConfigUtils.getIntOrPut(map, "set.password.expiry.container", 0)), "set.password.expiry.container");
					errorCollector.addError(setMinComplexChars(ConfigUtils.getIntOrPut(map, "set.min.password.complex.chars.container", 0)), "set.min.password.complex.chars.container");
					errorCollector.addError(setMinimumLowerCase(ConfigUtils.getIntOrPut(map, "set.password.minimum.lower.case.container", 0)), "set.password.minimum.lower.case.container");
					errorCollector.addError(setMinimumUpperCase(ConfigUtils.getIntOrPut(map, "set.password.minimum.upper.case.container", 0)), "set.password.minimum.upper.case.container");
					errorCollector.addError(setMaxCharSequenceLength(ConfigUtils.getIntOrPut(map, "set.maximum.character.sequence.length.container", 0)), "set.maximum.character.sequence.length.container");
					errorCollector.addError(setMaxFailedPasswordsForWipe(ConfigUtils.getIntOrPut(map, "set.maximum.failed.passwords.for.device.disable.container", 0)), "set.maximum.failed.passwords.for.device.disable.container");
					errorCollector.addError(setPasswordHistory(passwordComplexityWrapper, ConfigUtils.getIntOrPut(map, "set.password.history.container", 0)), "set.password.history.container");
					break;
			}
			// Reached only when a quality key was present. The reset path passes nothing to
			// MisaBexHelper.
			MisaBexHelper.applyMisaBex(this.context, errorCollector);
		} else {
			// The reset path writes 0 for length and lock time and rewrites the map as described
			// in resetPasswordPolicies.
			resetPasswordPolicies(map);
		}
		logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "End processing of container password policies");
	}

	/**
	 * Enables or disables the bluetooth application first; a failure there is logged but does not
	 * affect the result. The returned value depends only on the container bluetooth state: true if
	 * it already matches the flag, otherwise the result of enableBluetooth.
	 */
	protected boolean setBluetoothEnabled(boolean flag) {
		boolean setDisableApplication;
		if (flag) {
			this.logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Enabling com.sec.knox.bluetooth application");
			setDisableApplication = applicationPolicyWrapper.setEnableApplication("com.sec.knox.bluetooth");
		} else {
			this.logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Disabling com.sec.knox.bluetooth application");
			setDisableApplication = applicationPolicyWrapper.setDisableApplication("com.sec.knox.bluetooth");
		}
		if (!setDisableApplication) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to " + (flag ? "enable " : "disable ") + "com.sec.knox.bluetooth" + " application");
		}
		if (this.containerConfigPolicyWrapper.isBluetoothEnabled2() == flag) {
			this.logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Bluetooth is already enabled");
			return true;
		} else if (!this.containerConfigPolicyWrapper.enableBluetooth(flag, null)) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set bluetooth enabled to: " + flag);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For the "KNOX_USER_PRIVACY" type, the key is only recorded and true is returned. Every other
	 * value of str, including null, goes to featurePolicy.setCertificateValidationEnabled.
	 */
	protected boolean setCertificateValidation(String str, Map<String, String> map, boolean flag) {
		if (!"KNOX_USER_PRIVACY".equals(str)) {
			return this.featurePolicy.setCertificateValidationEnabled(flag);
		}
		recordPolicy(map, "enable.certificate.validation");
		return true;
	}

	/**
	 * Skips the write when NFC already matches the flag. Otherwise it returns the result of
	 * enableNfc, which is called with null as its second argument.
	 */
	protected boolean setNfcEnabled(boolean flag) {
		if (this.containerConfigPolicyWrapper.isNfcEnabled() == flag) {
			this.logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "NFC is already enabled");
			return true;
		} else if (!this.containerConfigPolicyWrapper.enableNfc(flag, null)) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set NFC enabled to: " + flag);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Follows the same pattern as setNfcEnabled, but for app USB access.
	 */
	protected boolean setUsbAccessEnabled(boolean flag) {
		if (this.containerConfigPolicyWrapper.isUsbAccessEnabled() == flag) {
			this.logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "USB access is already " + (flag ? "enabled" : "disabled"));
			return true;
		} else if (!this.containerConfigPolicyWrapper.enableUsbAccess(flag, null)) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set USB access enabled to: " + flag);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A missing key defaults to true, which passes 16 as the keyguard disabled-features value;
	 * false passes 0. Nothing is returned or collected for this write.
	 */
	@SuppressLint("InlinedApi")
	public void applyKeyguardTrustAgents(Map<String, String> hashMap) {
		boolean disableTrustAgents = ConfigUtils.getBooleanOrDefault(hashMap, "keyguard.disable.trust.agents.container", true);
		logger.log(ReportLogger.debugLevel, ContainerPolicyHandler.class, "Disable keyguard trust agent: " + disableTrustAgents);
		if (disableTrustAgents) {
			this.passwordPolicyWrapper.setKeyguardDisabledFeatures(this.adminComponent, 16);
		} else {
			this.passwordPolicyWrapper.setKeyguardDisabledFeatures(this.adminComponent, 0);
		}
	}

	/**
	 * Applies the same flag to each package in order. It returns false at the first package whose
	 * revocation check cannot be set, leaving later packages untouched. An empty list returns
	 * true.
	 */
	@Override
	protected boolean setRevocationChecks(List<String> list, boolean flag) {
		for (String str : list) {
			if (!this.certificatePolicyWrapper.setRevocationCheck(str, flag)) {
				this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set revocation check on the container for " + str);
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean setRevocationCheckList(List<String> list, boolean flag) {
		for (String str : list) {
			if (!this.certificatePolicyWrapper.enableOcspCheck(str, flag)) {
				this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set Revocation Check for " + str);
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses a HashMap, which accepts null values. No exception is caught here, unlike in the other
	 * two getters.
	 */
	public Map<String,Object> getMoveFilesPolicies() {
		logger.log(ReportLogger.infoLevel, ContainerPolicyHandler.class, "Getting Knox premium container move files restrictions policies");
		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("allow.move.files.to.owner.container", this.containerPolicyAdapter.isMoveFilesToOwnerAllowed());
		hashMap.put("allow.move.files.to.container", this.containerPolicyAdapter.isMoveFilesToContainerAllowed());
		return hashMap;
	}

	/**
	 * Enforces multifactor authentication only when the supported biometric map contains the value
	 * "Fingerprint". A null map, or one without that value, leaves the setting unchanged. Always
	 * returns true.
	 */
	protected boolean setFingerprintEnabled(boolean flag) {
		Map<Integer, String> supportedFingerPrintList = this.passwordComplexityWrapper.getSupportedBiometricAuthentications2();
		if (supportedFingerPrintList != null && supportedFingerPrintList.containsValue("Fingerprint")) {
			this.containerConfigPolicyWrapper.enforceMultifactorAuthentication(flag);
		}
		return true;
	}

	/**
	 * A true flag allows the listed packages, except those matching the whitelist, and calls
	 * unblockApp on every entry. A false flag disallows all of them and blocks
	 * "com.android.vending". Always returns true.
	 */
	protected boolean setGoogleAppsEnabled(boolean flag) {
		// Seventeen package names. The unblock loop below is bounded by the literal 17, so adding
		// or removing a name here requires changing that bound too.
		String[] strArr = new String[]{"com.android.chrome", "com.android.vending", "com.android.browser.provider", "com.google.android.gm", "com.google.android.gms", "com.google.android.gsf", "com.google.android.gsf.login", "com.google.android.apps.maps", "com.google.android.setupwizard", "com.google.android.feedback", "com.google.android.street", "com.google.android.backuptransport", "com.google.android.configupdater", "com.google.android.syncadapters.contacts", "com.google.android.syncadapters.calendar", "com.google.android.tts", "com.google.android.partnersetup"};
		if (flag) {
			this.applicationPolicyWrapper.setAppPackagesAllowed(filterNonExcludedApps(strArr), true);
			for (int i = 0; i < 17; i++) {
				this.containerConfigPolicyWrapper.unblockApp(strArr[i]);
			}
		} else {
			this.applicationPolicyWrapper.setAppPackagesAllowed(strArr, false);
			this.containerConfigPolicyWrapper.blockApp("com.android.vending");
		}
		return true;
	}

	/**
	 * Both settings default to false when the key is absent. Errors are collected and passed to
	 * MisaBexHelper.applyMisaBex, as in the other apply methods.
	 */
	public void applyMoveFilesPolicies(Map<String, String> hashMap) throws PolicyException {
		ErrorList errorCollector = new ErrorList();
		errorCollector.addError(this.featurePolicy.allowFileMoveToOwner(this.containerPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.move.files.to.owner.container", false)), "allow.move.files.to.owner.container");
		errorCollector.addError(this.featurePolicy.setMoveFilesToContainerAllowed(this.containerPolicyAdapter, ConfigUtils.getBooleanOrDefault(hashMap, "allow.move.files.to.container", false)), "allow.move.files.to.container");
		MisaBexHelper.applyMisaBex(this.context, errorCollector);
	}

	/**
	 * Names the two keys read by applyMoveFilesPolicies and returned by getMoveFilesPolicies.
	 */
	public List<String> getMoveFilesKeys() {
		List<String> arrayList = new ArrayList<String>();
		arrayList.add("allow.move.files.to.container");
		arrayList.add("allow.move.files.to.owner.container");
		return arrayList;
	}

	/**
	 * Lists each key read by applyPolicies and applyPasswordPolicies, 44 in all. The move-files
	 * keys and the keyguard trust agent key are left out because their own methods handle them.
	 */
	public List<String> getPolicyKeys() {
		List<String> arrayList = new ArrayList<String>();
		arrayList.add("allow.account.addition.container");
		arrayList.add("allow.audio.record.container");
		arrayList.add("set.camera.state.container");
		arrayList.add("set.allow.change.data.sync.policy.calendar.export.data.container");
		arrayList.add("set.allow.change.data.sync.policy.contacts.export.data.container");
		arrayList.add("allow.external.storage.access.apps.list.container");
		arrayList.add("set.biometric.authentication.enabled.container");
		arrayList.add("allow.google.accounts.auto.sync.container");
		arrayList.add("allow.google.crash.report.container");
		arrayList.add("enable.android.market.container");
		arrayList.add("set.allow.change.data.sync.policy.calendar.import.data.container");
		arrayList.add("set.allow.change.data.sync.policy.contacts.import.data.container");
		arrayList.add("set.iris.authentication.enabled.container");
		arrayList.add("set.microphone.state.container");
		arrayList.add("enable.ocsp.check.container");
		arrayList.add("enable.revocation.check.container");
		arrayList.add("set.allow.change.data.sync.policy.notifications.sanitize.data.container");
		arrayList.add("set.screen.capture.container");
		arrayList.add("allow.settings.changes.container");
		arrayList.add("allow.share.list.container");
		arrayList.add("allow.video.record.container");
		arrayList.add("set.auto.fill.setting.container");
		arrayList.add("set.cookies.setting.container");
		arrayList.add("set.javascript.setting.container");
		arrayList.add("set.popups.setting.container");
		arrayList.add("enable.certificate.validation");
		arrayList.add("enforce.multifactor.authentication.container");
		arrayList.add("set.password.expiry.container");
		arrayList.add("set.password.history.container");
		arrayList.add("set.password.length.container");
		arrayList.add("set.maximum.character.sequence.length.container");
		arrayList.add("set.maximum.failed.passwords.for.device.disable.container");
		arrayList.add("set.password.inactivity.lock.delay.container");
		arrayList.add("set.mimimum.character.change.length.container");
		arrayList.add("set.min.password.complex.chars.container");
		arrayList.add("set.password.minimum.lower.case.container");
		arrayList.add("set.password.minimum.upper.case.container");
		arrayList.add("password.quality.container");
		arrayList.add("set.password.visibility.enabled.container");
		arrayList.add("set.use.secure.keypad.container");
		arrayList.add("allow.bluetooth.container");
		arrayList.add("set.enable.nfc.container");
		arrayList.add("allow.bluetooth.container.share.contact.pbap");
		arrayList.add("allow.apps.usb.access.container");
		return arrayList;
	}

	/**
	 * Returns the setter's result unchanged and logs a warning on failure. A refused write then
	 * appears as an error in applyPolicies.
	 */
	protected boolean setSecureKeypad(boolean flag) {
		boolean useSecureKeypad = this.containerConfigPolicyWrapper.setUseSecureKeypad(flag);
		if (!useSecureKeypad) {
			this.logger.log(ReportLogger.warningLevel, ContainerPolicyHandler.class, "Failed to set secure keypad to" + flag);
		}
		return useSecureKeypad;
	}
}
