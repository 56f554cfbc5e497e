package knoxpolicies;

import app.device2.ConfigUtils;

import com.garrobex.emalib.util.StringCrypto;

import app.policy.PolicyEnforcer;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.BrowserPolicyWrapper;
import app.knox.policy.DateTimePolicyWrapper;
import app.knox.policy.EmailPolicyWrapper;
import app.knox.policy.LockscreenOverlayWrapper;
import app.knox.policy.MultiUserManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

/**
 * Helps policy providers to list policy keys and to apply restriction policies.
 */
public class PolicyKeys {
  /**
   * Shared logger instance; every failure below is logged here as well as returned.
   */
  private final ReportLogger logger = ReportLogger.getInstance();

  /**
   * Gets the list of restriction, browser, lock screen and biometric policy keys.
   * Biometric policy keys are included only when the device supports them.
   * @return the list of policy keys.
   * @param enforcer the policy enforcer to find out supported biometric types.
   * @param passwordPolicy an object that allows to control password and biometrics policies.
   */
  List<String> listAuthenticationKeys(PolicyEnforcer enforcer, PasswordPolicyWrapper passwordPolicy) {
    // Keys keep insertion order; the biometric keys are appended last and only when supported.
    List<String> list = new ArrayList<>();
    list.add("allow.account.addition");
    list.add("allow.audio.record");
    list.add("allow.backup");
    list.add("set.camera.state");
    list.add("allow.google.accounts.auto.sync");
    list.add("allow.google.crash.report");
    list.add("enable.android.market");
    list.add("set.microphone.state");
    list.add("set.screen.capture");
    list.add("allow.settings.changes");
    list.add("allow.s.voice");
    list.add("allow.video.record");
    list.add("set.auto.fill.setting");
    list.add("set.cookies.setting");
    list.add("set.javascript.setting");
    list.add("set.popups.setting");
    list.add("set.miscpolicy.changelockscreenstring");
    list.add("display.lockscreen.message");
    // Face and Iris support comes from the enforcer, fingerprint support straight from the
    // supported-authentication map.
    if (enforcer.isBiometricAvailable(passwordPolicy, "Face")) {
      list.add("set.facial.authentication.enabled");
    }
    if (enforcer.isBiometricAvailable(passwordPolicy, "Iris")) {
      list.add("set.iris.authentication.enabled");
    }
    // A null map counts as no fingerprint support, so the biometric key is left out instead of
    // throwing.
    Map<Integer, String> authMap = passwordPolicy.getSupportedBiometricAuthentications2();
    if (authMap != null && authMap.containsValue("Fingerprint")) {
      list.add("set.biometric.authentication.enabled");
    }
    return list;
  }

  /**
   * Applies a policy to enable or disable Google account auto sync.
   * @param policy the restriction policy wrapper to use.
   */
  public boolean setAccountAutoSync(RestrictionPolicyAdapter policy, boolean isAllowed) {
    // Unlike the other setters, this calls the wrapper without comparing with the current value
    // first.
    boolean result = true;
    if (!policy.allowGoogleAccountsAutoSync(isAllowed)) {
      result = false;
      logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set allow Google account auto sync " + isAllowed);
    }
    return result;
  }

  /**
   * Gets the list of all supported password management policies.
   * @return the list containing key strings for all supported password management policies.
   */
  List<String> listPasswordKeys() {
    List<String> list = new ArrayList<>();
    list.add("set.password.expiry");
    list.add("set.password.history");
    list.add("set.password.length");
    list.add("set.password.lock.delay");
    list.add("set.maximum.character.sequence.length");
    list.add("set.maximum.failed.passwords.for.device.disable");
    list.add("set.maximum.numeric.sequence.length");
    list.add("set.min.password.complex.chars");
    list.add("set.password.minimum.lower.case");
    list.add("set.password.minimum.upper.case");
    list.add("password.quality");
    list.add("set.password.visibility.enabled");
    return list;
  }

  /**
   * Gets the list of policies that manage device settings.
   * @param dateAndTime the wrapper object that allows to control Date and Time related device settings.
   * @param userManager the wrapper object that allows to create or remove user profiles.
   * @return list of all policies to control user device settings of the managed device.
   */
  List<String> listDeviceKeys(DateTimePolicyWrapper dateAndTime, MultiUserManagerWrapper userManager) {
    List<String> list = new ArrayList<>();
    list.add("allow.androidbeam");
    list.add("allow.bluetooth");
    list.add("set.bluetooth.tethering");
    list.add("set.cellular.data");
    list.add("set.date.time.change.enabled");
    list.add("allow.developer.mode");
    list.add("set.emergency.call.only");
    list.add("allow.factory.reset");
    list.add("allow.fast.encryption");
    list.add("allow.firmware.recovery");
    list.add("allow.incoming.mms");
    list.add("allow.incoming.sms");
    list.add("set.mock.location");
    list.add("set.usb.media.player.availability");
    list.add("set.enable.nfc");
    list.add("set.allow.non.market.apps");
    list.add("allow.ota.upgrade");
    list.add("allow.outgoing.mms");
    list.add("allow.outgoing.sms");
    list.add("allow.rcs.features");
    list.add("set.roaming.data");
    list.add("set.roaming.push");
    list.add("set.roaming.sync");
    list.add("set.roaming.voice.calls");
    list.add("set.sd.card.state");
    list.add("set.tethering");
    list.add("set.usb.debugging.enabled");
    list.add("allow.usb.host.storage");
    list.add("set.usb.tethering");
    list.add("allow.user.deactivate");
    list.add("allow.vpn");
    list.add("allow.wifi");
    list.add("set.allow.user.wifi.policy.changes");
    list.add("allow.wifidirect");
    list.add("set.wifi.tethering");
    list.add("allow.addition.wifi.network");
    list.add("blocked.wifi.networks");
    // These keys are the same strings that listAuthenticationKeys passes as biometric type names.
    list.add("Fingerprint");
    list.add("Iris");
    list.add("allow.bluetooth.a2dp");
    list.add("allow.bluetooth.avrcp");
    list.add("allow.bluetooth.hfp");
    list.add("allow.bluetooth.hsp");
    list.add("allow.bluetooth.pbap");
    list.add("allow.bluetooth.spp");
    list.add("set.require.device.encryption");
    list.add("set.require.storage.card.encryption");
    // These two keys depend on the current device state, so the list can differ between calls on
    // the same device.
    if (dateAndTime.isAutomaticTimeEnabled()) {
      list.add("set.automatic.time");
    }
    if (userManager.multipleUsersAllowed()) {
      list.add("allow.multiple.users");
    }
    list.add("set.sms_mms.signature");
    return list;
  }

  /**
   * Applies the policy that allows or disallows to open new windows in a web browser.
   * @param browserPolicy the wrapper object to use.
   * @param allowPopups the value of the policy to set.
   * @return <code>true</code> if the setting was not changed or if the setting has been changed successfully.
   */
  public boolean setBrowserPopups(BrowserPolicyWrapper browserPolicy, boolean allowPopups) {
    // The setter is called only when the value differs; an unchanged value returns true without
    // touching the browser policy. The other setters in this class follow the same pattern.
    boolean result = true;
    if (allowPopups != browserPolicy.getPopupsSetting()) {
      result = browserPolicy.setPopupsSetting(allowPopups);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set browser Popups allowed to " + allowPopups);
      }
    }
    return result;
  }

  /**
   * Applies a policy that controls whether or not browser supports JavaScript.
   * @param browserPolicy the wrapper object to use.
   * @param isAllowed the value of the policy to set.
   * @return <code>true</code> if the operation succeeds.
   */
  public boolean setBrowserJavaScript(BrowserPolicyWrapper browserPolicy, boolean isAllowed) {
    boolean result = true;
    if (isAllowed != browserPolicy.getJavaScriptSetting2()) {
      result = browserPolicy.setJavaScriptSetting(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set browser JavaScript allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Applies a policy that allows or disallows to use camera for video recording.
   * @param restrictionPolicy the wrapper object to use.
   * @param isAllowed the value of the policy to set.
   * @return <code>true</code> if the operation succeeds.
   */
  public boolean setVideoRecord(RestrictionPolicyAdapter restrictionPolicy, boolean isAllowed) {
    boolean result = true;
    // Unchanged values skip the setter and return true; only a failed setter returns false.
    if (restrictionPolicy.isVideoRecordAllowed() != isAllowed) {
      result = restrictionPolicy.allowVideoRecord(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set video record allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the policy for device settings changes.
   */
  boolean setSettingsChanges(RestrictionPolicyAdapter policy, boolean isAllowed) {
    boolean result = true;
    if (policy.isSettingsChangesAllowed() != isAllowed) {
      result = policy.allowSettingsChanges(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set allow settings changes to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the browser policy that allows or disallows cookies.
   */
  public boolean setBrowserCookies(BrowserPolicyWrapper browserPolicy, boolean isAllowed) {
    boolean result = true;
    if (isAllowed != browserPolicy.getCookiesSetting()) {
      result = browserPolicy.setCookiesSetting(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set browser cookies allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the browser policy that allows or disallows auto-fill in web forms.
   */
  public boolean setBrowserAutoFill(BrowserPolicyWrapper browserPolicy, boolean isAllowed) {
    boolean result = true;
    if (isAllowed != browserPolicy.getAutoFillSetting()) {
      result = browserPolicy.setAutoFillSetting(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set browser auto-fill allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the policy for screen content capture.
   * @param policy the wrapper for all restriction settings.
   * @param isAllowed <code>true</code> if screen capture should be allowed.
   * @return <code>true</code> if the setting was successful or if the setting didn't have to be changed.
   */
  public boolean setScreenCapture(RestrictionPolicyAdapter policy, boolean isAllowed) {
    boolean result = true;
    if (policy.isScreenCaptureEnabled() != isAllowed) {
      result = policy.setScreenCapture(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set screen capture allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the policy for microphone usage.
   * @param policy the wrapper for all restriction settings.
   * @param isEnabled <code>true</code> if microphone should be enabled.
   * @return <code>true</code> if microphone state was set successfully. It's also <code>true</code> if the state wasn't changed.
   */
  public boolean setMicrophoneState(RestrictionPolicyAdapter policy, boolean isEnabled) {
    boolean result = true;
    if (policy.isMicrophoneEnabled() != isEnabled) {
      result = policy.setMicrophoneState(isEnabled);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set microphoneState to " + isEnabled);
      }
    }
    return result;
  }

  /**
   * Applies the policy that allows or disallows to record sound by the microphone.
   */
  public boolean setAudioRecord(RestrictionPolicyAdapter policy, boolean isAllowed) {
    boolean result = true;
    if (policy.isAudioRecordAllowed() != isAllowed) {
      result = policy.allowAudioRecord(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set audio record allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the string to display at the lock screen.
   * @param wrapper allows to change the string.
   * @param newPolicies the new policies; the lock screen string is removed from it when no message is displayed.
   * @param isPolicyUpdate <code>true</code> to reset the lock screen string when no message is displayed.
   */
  boolean setLockScreenString(LockscreenOverlayWrapper wrapper, Map<String, String> newPolicies, boolean isPolicyUpdate) {
    boolean result = true;
    // A missing or unparsable display key counts as false and takes the else branch.
    if (ConfigUtils.getBooleanOrDefault(newPolicies, "display.lockscreen.message", false)) {
      // A null string becomes empty, so a missing text sets an empty message; null is passed only
      // by the reset branch below.
      String lockScreenString = StringCrypto.unquoteJsonList(newPolicies.get("set.miscpolicy.changelockscreenstring"));
      if (lockScreenString == null) {
        lockScreenString = "";
      }
      result = wrapper.changeLockScreenString(lockScreenString);
    } else {
      // Without a policy update nothing is sent to the wrapper and the result stays true.
      if (isPolicyUpdate) {
        result = wrapper.changeLockScreenString(null);
        logger.log(ReportLogger.debugLevel, PolicyKeys.class, "Reset the lock screen string");
      }
      // The string key is removed in both cases, so later consumers of the map never see a text
      // while the message display is off.
      newPolicies.remove("set.miscpolicy.changelockscreenstring");
    }
    // One warning covers both the set and the reset failure.
    if (!result) {
      logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to change the lock screen text");
    }
    return result;
  }

  /**
   * Applies a policy to allow or disallow making backups.
   * @param policy the object that allows to change the setting.
   * @param isAllowed <code>true</code> if it is allowed.
   * @return <code>true</code> if the setting was successful or if the setting didn't have to be changed.
   */
  boolean setBackup(RestrictionPolicyAdapter policy, boolean isAllowed) {
    boolean result = true;
    if (policy.isBackupAllowed() != isAllowed) {
      result = policy.setBackup(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set backup to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Applies a policy to allow or disallow account addition.
   * @param policy the object that allows to change the setting.
   * @param isAllowed <code>true</code> if it is allowed.
   * @return <code>true</code> if the setting was successful or if the setting didn't have to be changed.
   */
  public boolean setAccountAddition(EmailPolicyWrapper policy, boolean isAllowed) {
    boolean result = true;
    if (policy.isAccountAdditionAllowed() != isAllowed) {
      result = policy.allowAccountAddition(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, PolicyKeys.class, "Failed to set allow account addition to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Controls the Android Market.
   * @param policy the wrapper object which controls the Market.
   * @param isAllowed <code>true</code> if the Android Market should be allowed to run.
   * @return <code>true</code> always.
   */
  boolean setAndroidMarket(ApplicationPolicyWrapper policy, boolean isAllowed) {
    // The enable and disable results are not checked, so this reports true even when the Market
    // state did not change.
    if (isAllowed) {
      policy.enableAndroidMarket2();
    } else {
      policy.disableAndroidMarket2();
    }
    return true;
  }
}
