package knoxpolicies;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import app.device2.ConfigUtils;

import password.ErrorList;

import app.knox.policy.RestrictionPolicyAdapter;

import java.util.Map;

import logging.AuditLogger;
import logging.ReportLogger;

/**
 * Applies policies that control device settings through the restriction policy.
 */
public class DeviceSettingsPolicy {
  /**
   * Every method reads or writes through this adapter; most read the current value first and write
   * only when it differs.
   */
  private final RestrictionPolicyAdapter restrictions;
  private final ReportLogger logger = ReportLogger.getInstance();

  public DeviceSettingsPolicy(RestrictionPolicyAdapter restrictionPolicy) {
    this.restrictions = restrictionPolicy;
  }

  /**
   *  Sets the policy that allows or disallows to deploy OS upgrades.
   *  @param isAllowed {@code true} if deploying OS upgrades should be allowed.
   *  @return {@code true} if the policy setter reported success.
   */
  boolean setOtaUpgrade(boolean isAllowed) {
    // The flag is reported on both paths: false before any Throwable from the setter is rethrown,
    // otherwise the setter's own result.
    boolean result;
    try {
      result = restrictions.allowOTAUpgrade(isAllowed);
    } catch (Throwable e) {
      logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allow OTA upgrade to " + isAllowed);
      AuditLogger.getInstance().onFlagCleared(5, false, "Setting policy for OTA upgrade to " + isAllowed);
      throw e;
    }
    if (!result) {
      logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allow OTA upgrade to " + isAllowed);
    }
    AuditLogger.getInstance().onFlagCleared(5, result, "Setting policy for OTA upgrade to " + isAllowed);
    return result;
  }

  /**
   * Restores the setting of the Device Setting policy to the 'isAllowed' value.
   * @param isAllowed <code>true</code> if the setting has to allow to change settings.
   */
  void restoreDeviceSettingsPolicy(boolean isAllowed) {
    // The setter's result is ignored; nothing is logged if the change fails.
    if (restrictions.isSettingsChangesAllowed() != isAllowed) {
      logger.log(ReportLogger.infoLevel, DeviceSettingsPolicy.class, "Restoring changing device settings it policy - now: "
              + (isAllowed ? "allowed" : "disallowed"));
      restrictions.allowSettingsChanges(isAllowed);
    }

  }

  /**
   * Allows or disallows installing applications from unofficial sources.
   * @param isAllowed <code>true</code> if installing applications from unofficial sources should be allowed.
   * @return <code>true</code> if a policy setter reported success.
   */
  boolean setNonMarketApps(boolean isAllowed) {
    boolean result = true;
    if (restrictions.isNonMarketAppAllowed() != isAllowed) {
      result = restrictions.setAllowNonMarketApps(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allow non market apps to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Checks whether or not the device supports NFC.
   * @param context the context to use.
   * @return <code>true</code> if the system reports NFC is available.
   */
  boolean isNfcAvailable(Context context) {
    // getSystemService may return null when the service is absent; a null manager and a null
    // adapter both mean unavailable.
    final NfcManager manager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
    final NfcAdapter adapter = (manager != null) ? manager.getDefaultAdapter() : null;
    return (adapter != null);
  }

  /**
   * Allows or disallows WiFi Direct.
   * @param isAllowed <code>true</code> if WiFi Direct functionality should be allowed.
   * @return <code>true</code> if a policy setter reported success.
   */
  boolean setWifiDirect(boolean isAllowed) {
    boolean result = true;
    if (restrictions.isWifiDirectAllowed() != isAllowed) {
      result = restrictions.allowWifiDirect(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allow wifi direct to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Allows or disallows using Mock location mode.
   * @param isAllowed <code>true</code> if Mock location mode should be allowed.
   * @return <code>true</code> if a policy setter reported success.
   */
  boolean setMockLocation(boolean isAllowed) {
    boolean result = true;
    // With developer mode off, mock location is forced off whatever isAllowed says; for example,
    // isAllowed true still calls setMockLocation(false). That failure is logged only at info
    // level.
    if (!restrictions.isDeveloperModeAllowed()) {
      result = restrictions.setMockLocation(false);
      if (!result) {
        logger.log(ReportLogger.infoLevel, DeviceSettingsPolicy.class, "Failed to disable mock location mode");
      }
    } else {
      result = restrictions.setMockLocation(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set mock location mode allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Enables and disables the firmware recovery policy.
   */
  boolean setFirmwareRecovery(boolean isAllowed) {
    boolean result;
    // Always calls the setter, even when the value already matches.
    result = restrictions.allowFirmwareRecovery(isAllowed);
    if (!result) {
      logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allowFirmwareRecovery to " + isAllowed);
    }
    return result;
  }

  /**
   * Applies the policy that allows or disallows wireless LAN.
   * @param isAllowed <code>true</code> to allow to use WiFi.
   * @return <code>false</code> if an error occurred.
   */
  boolean setWifi(boolean isAllowed) {
    boolean result = true;
    if (restrictions.isWiFiEnabled() != isAllowed) {
      result = restrictions.allowWiFi(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set wifi allowed to " + isAllowed);
      }
    }
    return result;
  }

  /**
   * Sets the policy for USB debugging. USB debugging is disabled while developer mode is disabled.
   * @param allowed <code>true</code> if USB debugging is allowed.
   * @return <code>true</code> if the policy has been applied successfully.
   */
  boolean setUsbDebugging(boolean allowed) {
    boolean result = true;
    // Same rule as mock location: with developer mode off, USB debugging is always set to false.
    if (!restrictions.isDeveloperModeAllowed()) {
      result = restrictions.setUsbDebuggingEnabled(false);
      if (!result) {
        logger.log(ReportLogger.infoLevel, DeviceSettingsPolicy.class, "Failed to disable USB debugging mode");
      }
    } else {
      result = restrictions.setUsbDebuggingEnabled(allowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set USB debugging mode allowed to " + allowed);
      }
    }
    return result;
  }

  /**
   * Disables or enables allowance to perform a fast encryption.
   * @param isAllowed <code>true</code> if encryption should be allowed.
   * @return <code>true</code> if the setting was permitted.
   */
  boolean setFastEncryption(boolean isAllowed) {
    // No current-value check; the setter runs on every call.
    boolean result = restrictions.allowFastEncryption(isAllowed);
    if (!result) {
      logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allow fast encryption to " + isAllowed);
    }
    return result;
  }

  /**
   * Applies the policy that allows or disallows to reset the phone to its factory state.
   * @param isAllowed <code>true</code> if resetting the phone to it's factory state is allowed.
   * @return <code>true</code> if the setting was successful or if the setting didn't have to be changed.
   */
  boolean setFactoryReset(boolean isAllowed) {
    boolean result = true;
    if (restrictions.isFactoryResetAllowed() != isAllowed) {
      result = restrictions.allowFactoryReset(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set allowFactoryReset to " + isAllowed);
      }
    }
    return result;
  }


  /**
   * Applies tethering options.
   * @param policies the key value map that contain policy settings.
   *                 The bluetooth, USB and WiFi tethering policies are removed
   *                 from this map when tethering is disallowed.
   * @return the result of the applied tethering policies.
   */
  ErrorList applyTethering(final Map<String, String> policies) {
    ErrorList results = new ErrorList();
    // Missing keys default to true. For example, an empty map allows tethering and then sets
    // Bluetooth, USB and WiFi tethering to true.
    boolean allowTethering = ConfigUtils.getBooleanOrDefault(policies, "set.tethering", true);
    boolean allowBluetooth = ConfigUtils.getBooleanOrDefault(policies, "set.bluetooth.tethering", true);
    boolean allowUsb = ConfigUtils.getBooleanOrDefault(policies, "set.usb.tethering", true);
    boolean allowWifi = ConfigUtils.getBooleanOrDefault(policies, "set.wifi.tethering", true);
    // Tethering must be set first; the other tethering policies depend on it.
    boolean applied = restrictions.setTethering(allowTethering);
    results.addError(applied, "set.tethering");
    // If the main tethering call fails, the sub-policies are neither set nor removed, and the map
    // keeps their keys.
    if (applied) {
      if (allowTethering) {
        results.addError(restrictions.setBluetoothTethering(allowBluetooth), "set.bluetooth.tethering");
        results.addError(restrictions.setUsbTethering(allowUsb), "set.usb.tethering");
        results.addError(restrictions.setWifiTethering(allowWifi), "set.wifi.tethering");
      } else {
        // The other tethering policies are dropped while tethering is disallowed.
        policies.remove("set.bluetooth.tethering");
        policies.remove("set.usb.tethering");
        policies.remove("set.wifi.tethering");
      }
    } else {
      logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set tethering allowed to " + allowTethering);
    }
    return results;
  }

  /**
   * Allows to change device settings from the user interface.
   * @return the value of the policy before.
   */
  boolean allowDeviceSettingsChange() {
    // Returns the previous value, which restoreDeviceSettingsPolicy can take to put the setting
    // back; the setter's result here is ignored.
    boolean result = restrictions.isSettingsChangesAllowed();
    if (!result) {
      logger.log(ReportLogger.infoLevel, DeviceSettingsPolicy.class, "Allowing to to change device settings");
      restrictions.allowSettingsChanges(true);
    }
    return result;
  }

  /**
   * Allows or disallows developer mode using.
   * @param isAllowed <code>true</code> if developer mode should be allowed.
   * @return <code>true</code> if a policy setter reported success.
   */
  boolean setDeveloperMode(boolean isAllowed) {
    boolean result = true;
    // When the value already matches, this only logs at debug level and returns true.
    if (isAllowed != restrictions.isDeveloperModeAllowed()) {
      result = restrictions.allowDeveloperMode(isAllowed);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set developer mode allowed to " + isAllowed);
      }
    } else {
      logger.log(ReportLogger.debugLevel, DeviceSettingsPolicy.class, "No change was detected for Developer mode. " + isAllowed);
    }
    return result;
  }

  /**
   * Enables or disables Bluetooth operation.
   * @param isEnabled <code>true</code> if Bluetooth operation should be enabled.
   * @return <code>true</code> if the setting didn't have to be changed or the policy setter reported success.
   */
  boolean setBluetooth(boolean isEnabled) {
    boolean result = true;
    if (restrictions.isBluetoothEnabled() != isEnabled) {
      result = restrictions.allowBluetooth(isEnabled);
      if (!result) {
        logger.log(ReportLogger.warningLevel, DeviceSettingsPolicy.class, "Failed to set bluetooth allowed to " + isEnabled);
      }
    }
    return result;
  }
}
