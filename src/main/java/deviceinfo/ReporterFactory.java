/*
 * Creates the DeviceReporter for a given InfoType, giving each reporter the dependencies it needs
 * from those stored at construction. createReporter is the only public entry point;
 * isPlatformActivated is consulted only when a hardware-info collector is built.
 */
package deviceinfo;

import report.DeviceCapabilityReporter;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import activation.PimProfileApplier;
import activation.WifiProfileManager;

import app.device.DeviceInfo;

import permissions.PermissionRequester;

public class ReporterFactory
{
  private final Db database;
  private final DeviceInfo deviceInfo;
  private final DeviceInfoManager deviceInfoSender;
  private final PermissionRequester permissionRequester;
  private final WifiProfileManager wifiProfileManager;
  private final ApplicationStateManager appStateManager;
  private final PimProfileApplier pimProfileApplier;
  /**
   * Given to each DeviceStatusReporter built here; each new reporter includes it in its first
   * build.
   */
  private final String attestationBlob;

  public ReporterFactory(final Db database,
                  final DeviceInfo deviceInfo,
                  final DeviceInfoManager deviceInfoSender,
                  final PermissionRequester permissionRequester,
                  final WifiProfileManager wifiProfileManager,
                  final ApplicationStateManager appStateManager,
                  final PimProfileApplier pimProfileApplier,
                  final String attestationBlob)
  {
    this.database = database;
    this.deviceInfo = deviceInfo;
    this.deviceInfoSender = deviceInfoSender;
    this.permissionRequester = permissionRequester;
    this.wifiProfileManager = wifiProfileManager;
    this.appStateManager = appStateManager;
    this.pimProfileApplier = pimProfileApplier;
    this.attestationBlob = attestationBlob;
  }

  private boolean isPlatformActivated()
  {
    DirectBootProfile directbootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
    // A missing direct boot profile counts as not activated.
    return directbootProfile != null && directbootProfile.isPlatformActivated();
  }

  public DeviceReporter createReporter(final DeviceReporter.InfoType type)
  {
    // Stays null for an InfoType that has no case below, so callers can receive null; a null type
    // makes the switch throw NullPointerException.
    DeviceReporter reporter = null;

    switch (type)
    {
      case APPLICATION_INFO:
        reporter = new ApplicationInfoReporter(appStateManager);
        break;
      case DEVICE_CAPABILITIES:
        reporter = new DeviceCapabilityReporter();
        break;
      case DEVICE_STATUS:
        reporter = new DeviceStatusReporter(database).withAttestationBlob(attestationBlob);
        break;
      case HARDWARE_INFO:
        // The device token and activation state are read once here, when the collector is created.
        reporter = new HardwareInfoCollector(deviceInfo, deviceInfoSender,
            permissionRequester, wifiProfileManager,
            pimProfileApplier.getDeviceToken(), isPlatformActivated());
        break;
      case NOTIFICATION_REGISTRATION:
        reporter = new RegistrationInfoReporter();
        break;
      case SOFTWARE_INFO:
        reporter = new SoftwareInfoReporter();
        break;
    }

    return reporter;
  }
}
