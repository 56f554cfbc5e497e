/*
 * Builds a DeviceStatus record of runtime device state, such as storage, battery, encryption,
 * Wi-Fi, network, integrity-check result, password tokens, policy names, license, update and
 * workspace state, and reports it when its serialized form differs from the cached one.
 * reportIfChanged calls buildStatus, which creates a new status object and runs the helper methods
 * in a fixed order, each appending items to the shared status field, then compares the JSON with
 * the device-info cache. An attestation blob set through withAttestationBlob goes into the next
 * build only and is then cleared. addManagementState also writes the database and a global flag as
 * side effects.
 */
package deviceinfo;

import android.text.TextUtils;
import android.util.Base64;

import app.ServiceContainer;
import app.device.DeviceInfo;
import app.device2.ConfigUtils;
import app.device2.NetworkException;
import app.config.PermissionDeclinedException;
import app.config.PersonalSideActionException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.persistence.SrRestrictionsProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mdm.v1.dto.DeviceStatus;

import activation.PasswordTokenHandler;

import geolocation.LocationService;

import misabex.MisaBexApplier;

import wifi.WifiManagerApi;

import integrity.IntegrityCheck;

import policy.PolicyException;

import state.GlobalFlag;

import logging.ReportLogger;

import java.util.List;
import java.util.Locale;

public class DeviceStatusReporter extends ConfigItemBuilder implements DeviceReporter
{
  /**
   * Reported as a string for the geolocation stat item; getActivationState maps the location
   * tracker's accept state onto these values.
   */
  enum ActivationState
  {
    ACTIVE,
    DISABLED,
    REJECTED,
    UNKNOWN
  }

  private final ReportLogger logger = ReportLogger.getInstance();
  private final InfoType infoType = InfoType.DEVICE_STATUS;
  private final DeviceInfo deviceInfo;
  private final Db database;

  /**
   * Set by withAttestationBlob and cleared by buildStatus after being added once.
   */
  private String attestationBlob;
  /**
   * Replaced at the start of each buildStatus; the helper methods append to it, so they rely on
   * buildStatus having created it first.
   */
  private DeviceStatus status;

  public DeviceStatusReporter(final Db database)
  {
    this.deviceInfo = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo();
    this.database = database;
  }

  private void addNetworkInfo()
  {
    // A default-constructed object is kept if the lookup throws, so the checks below read its
    // defaults instead of failing.
    DeviceInfo.SubscriptionInfo2 subInfo = new DeviceInfo.SubscriptionInfo2();

    try
    {
      subInfo = deviceInfo.getSubscriptionInfo();
    } catch (PermissionDeclinedException e)
    {
      logger.logException(e);
      // The permission is requested again and the report goes on with the default subscription
      // values.
      ServiceContainer.getInstance().getPermissionRequester().requestPermission(e.getPermission(), e.isPermanentlyDenied());
    }

    String networkName = null;

    if (!TextUtils.isEmpty(subInfo.operatorName))
    {
      // The current network name is not reported for CDMA networks
      if (DeviceInfo.NetworkType.NETWORK_TYPE_CDMA != subInfo.networkType)
      {
        networkName = subInfo.networkCurrent;
      }

      // Roaming is reported only when an operator name is known.
      addItem(status, buildBooleanItem("device.isNetworkRoaming", subInfo.isNetworkRoaming));
    }

    // networkName is still null here when the operator name is empty or the network is CDMA.
    addItemIfPresent(status, "device.network.current", networkName, true);
    addItem(status, buildBooleanItem("device.password.state", deviceInfo.isKeyguardSecure()));
  }

  private void addManagementState()
  {
    boolean isManaged;
    int response;
    MiscDataProfile miscDataProfile = (MiscDataProfile)
        database.loadProfile(DbEnum.MISC_DATA);

    // The same stored value feeds both the check list and the decoded flag below.
    String rootCheckRequired = miscDataProfile.getFullRootCheckRequired();

    List<IntegrityCheck> checkStepList = ServiceContainer.getInstance().getSecurityChecker().getChecks(rootCheckRequired);
    // The expected size is "false".length() * 2 + 2, that is 5 * 2 + 2 = 12; a null list or any
    // other size gives response 3 without running a check.
    if (checkStepList == null || checkStepList.size() != Boolean.FALSE.toString().length() * 2 + 2)
    {
      response = 3;
    }
    else {
      response = 0;
      // Checks run in list order and the first positive result becomes the response. A check with
      // shift 0, mask 0, or mask >> shift other than 31 gets result 2 whatever check() returned;
      // for example mask 0x3E0 with shift 5 gives 31 and keeps its own result, but shift 4 gives
      // 62 and becomes 2.
      for (IntegrityCheck checkStep : checkStepList) {
        int result = checkStep.check();
        int step = checkStep.getShift();
        int mask = checkStep.getMask();
        if ((step == 0) || (mask == 0) || (mask>>step != 31 )){
          result = 2;
        }
        if (result > 0) {
          response = result;
          break;
        }
      }
    }

    // True exactly when the response is nonzero, meaning a check returned a positive result or the
    // list had the wrong size.
    isManaged = (response != 0);

    // if the full check flag is set, turn it off
    if (Boolean.parseBoolean(decodeString(rootCheckRequired))) {
      // The profile is saved only when the decoded flag parses as true; any other value leaves it
      // untouched.
      miscDataProfile.setFullRootCheckRequired(false);
      database.saveProfile(miscDataProfile);
    }

    // The same boolean goes under the decoded key and under "device.management.enabled", and is
    // also published through GlobalFlag.
    addItem(status, buildBooleanItem(decodeString("ZVaNLNbBb1cVLNYRlX0nk2p2yXvmlW2G"), isManaged));
    addItem(status, buildBooleanItem("device.management.enabled", isManaged));
    GlobalFlag.set(isManaged);
    if (isManaged)
    {
      logger.log(ReportLogger.infoLevel, DeviceStatusReporter.class ,"Check: " + response);
      // The response code items are added only for a nonzero response, again under both a decoded
      // key and a plain one.
      addItem(status, buildIntItem(decodeString("ZVaNLNbBb1cVLNYRLJYNb==gvXlnlX0nk2p2yXvmlW2G"), response));
      addItem(status, buildIntItem("device.management.state.response", response));
    }
  }

  private void addSamsungEfotaInfo() {

    KnoxLicenseKeyType licenseKeyType = ((DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA)).getKnoxLicenseType();
    final String mgtType = database.getManagementType();

    // EFOTA items are added for Knox-managed, Knox dual or workspace modes, or for the two AFW
    // modes when the Knox license type is not none; every other mode adds nothing.
    if (ManagementModes.isKnoxManaged(mgtType) ||
            ManagementModes.isKnoxDualOrWorkSpace(mgtType) ||
            (("AFW_WORK_SPACE_ONLY".equals(mgtType)) && (licenseKeyType != KnoxLicenseKeyType.none)) ||
            (("AFW_FULL_CONTROL".equals(mgtType)) && (licenseKeyType != KnoxLicenseKeyType.none))  ) {

      SrRestrictionsProfile srProfile = (SrRestrictionsProfile) database.getProfile(DbEnum.SR_RESTRICTIONS);

      // With a restrictions profile present and AFW restrictions not applied to Samsung, the
      // stored group ID and status are sent; otherwise an empty group ID and status -1 are sent.
      if ((srProfile!= null) && (!srProfile.getAfwApplyToSamsung())) {
        addItemIfNotEmpty(status, "device.samsung.efota.groupId", srProfile.getKnoxGroupId());
        addItem(status, buildIntItem("device.samsung.efota.registration.status", srProfile.getKnoxResultStatus()));
      }else {
        addItemIfPresent(status, "device.samsung.efota.groupId", "", true);
        addItem(status, buildIntItem("device.samsung.efota.registration.status", -1));
      }

    }
  }

  private void buildStatus()
  {
    status = new DeviceStatus();

    // The attestation blob is reported once, then cleared.
    if (!TextUtils.isEmpty(attestationBlob))
    {
      addItemIfNotEmpty(status, "device.attestation.safetynet.blob", attestationBlob);
      attestationBlob = null;
    }

    MaConfigDataProfile maConfigDataProfile = (MaConfigDataProfile) database.loadProfile(DbEnum.MACONFIG_DATA);
    // Thresholds from the MA config are handed to getStorageInfo together.
    long threshRam = maConfigDataProfile.getDeviceInfoThresholdRamFree();
    long threshIntStorage = maConfigDataProfile.getDeviceInfoThresholdStorageInternalFree();
    long threshCardStorage = maConfigDataProfile.getDeviceInfoThresholdStorageCardFree();
    DeviceInfo.StorageInfo info = deviceInfo.getStorageInfo(threshRam, threshIntStorage, threshCardStorage);
    // The StorageInfo fields must be numeric strings; Float.parseFloat throws on null or
    // non-numeric text, and the exception leaves buildStatus so nothing is reported.
    addItem(status, buildFloatItem("device.storage.memcard.free", Float.parseFloat(info.memcardFree)));
    addItem(status, buildFloatItem("device.storage.memcard.size", Float.parseFloat(info.memcardSize)));
    addItem(status, buildFloatItem("device.ram.free", Float.parseFloat(info.ramFree)));
    addItem(status, buildFloatItem("device.appfreedataspace", Float.parseFloat(info.appFreeDataSpace)));

    int threshBattery = maConfigDataProfile.getDeviceInfoThresholdBatteryLevel();

    float batteryLevel = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo()
        .batteryLevelPercent(threshBattery);

    addItem(status, buildFloatItem("device.batterylevel", batteryLevel));

    // A failed encryption query is only logged and the item is left out.
    try
    {
      addItem(status, buildBooleanItem("storage.internal.encryption",
          ServiceContainer.getInstance().getPlatformManager().getPolicyManager().isEncryptionActive()));
    } catch (PolicyException e)
    {
      logger.log(ReportLogger.warningLevel, DeviceStatusReporter.class,
          "Cannot get internal storage encryption status");
    }

    addItem(status, buildBooleanItem("device.storage.memcard.inserted", info.memcardInserted));

    addItem(status, buildStringItem("device.stat.geolocation", getActivationState().toString()));

    addItem(status, buildBooleanItem("device.roaming", deviceInfo.isNetworkRoaming()));

    WifiManagerApi wifiManager = ServiceContainer.getInstance().getPlatformManager().getWifiManager();

    // The SSID and IP items are added only while Wi-Fi is enabled.
    if (wifiManager.isWifiEnabled())
    {
      addItemIfNotEmpty(status, "device.wifi.ssid",
          ConfigUtils.stripQuotes(wifiManager.getConnectionInfo().getSSID()));

      int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

      // Zero means no address. The int holds the lowest byte first, so 0x0100A8C0 formats as
      // 192.168.0.1.
      if (0 != ipAddress)
      {
        String formattedIpAddress = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
            (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        addItemIfNotEmpty(status, "device.wifi.ip", formattedIpAddress);
      }
    }

    addManagementState();

    ServerCapabilitiesProfile scProfile = (ServerCapabilitiesProfile)
        database.getProfile(DbEnum.SERVER_CAPABILITIES);

    // Tokens are sent only when the server has declared support for password token storage.
    if (scProfile.isPasswordTokenStorageSupported())
    {
      logger.log(ReportLogger.debugLevel, DeviceStatusReporter.class, "Server supports password token storage");
      try
      {
        PasswordTokenHandler tokenHandler = ServiceContainer.getInstance().getAuthHelper();

        // Each token is sent only if it exists, needs no migration and is non-null, encoded as
        // URL-safe Base64.
        if (tokenHandler.hasPersonalDeviceToken() && !tokenHandler.needsDeviceTokenMigration()
            && tokenHandler.getDeviceToken() != null)
        {
          logger.log(ReportLogger.debugLevel, DeviceStatusReporter.class, "Sending device token to server");

          String deviceTokenString = Base64.encodeToString(tokenHandler.getDeviceToken(), Base64.URL_SAFE);

          addItem(status, buildStringItem("device.password.token", deviceTokenString));
        }

        if (tokenHandler.hasWorkspaceToken() && !tokenHandler.needsWorkspaceTokenMigration()
            && tokenHandler.getWorkspaceToken() != null)
        {
          logger.log(ReportLogger.debugLevel, DeviceStatusReporter.class, "Sending workspace token to server");

          String wsTokenString = Base64.encodeToString(tokenHandler.getWorkspaceToken(), Base64.URL_SAFE);

          addItem(status, buildStringItem("workspace.password.token", wsTokenString));
        }

      } catch (PolicyException | PersonalSideActionException e)
      {
        logger.log(ReportLogger.errorLevel, DeviceStatusReporter.class, "Exception checking device password token status", e);
      }
    }

    addItem(status, buildBooleanItem("device.common.criteria.enabled",
        ServiceContainer.getInstance().getPlatformManager().isCommonCriteriaMode()));

    addNetworkInfo();

    addMisaBexName();

    addKnoxLicenseInfo();

    addSamsungEfotaInfo();

    addSystemUpdateInfo();

    addMisaBexOverride();

    addWorkspaceStatus();
  }

  private void addSystemUpdateInfo()
  {
    // A null result adds no update items.
    DeviceInfo.SystemUpdateInfo updateInfo = deviceInfo.getPendingSystemUpdate();
    if (null != updateInfo)
    {
      addItem(status, buildBooleanItem("device.system.update.pending", updateInfo.pending));
      addItem(status, buildIntItem("device.system.update.pending.security.state", updateInfo.securityState));
      addItem(status, buildLongItem("device.system.update.pending.received.time", updateInfo.receivedTime));
    }
  }

  /**
   * If an override IT policy is assigned, delivers the device.override.misabex boolean item
   * with a value of true, plus the device.override.misabex.id string item with the ID of that policy.
   */
  private void addMisaBexOverride()
  {
    MisaBexApplier misaBexApplier = ServiceContainer.getInstance().getPolicyApplier();
    String overrideMisaBexId = misaBexApplier.getOverrideMisaBexId();
    // An empty but non-null ID still adds the true boolean item.
    if (null != overrideMisaBexId)
    {
      addItem(status, BDMIUtils.createConfigItem("device.override.misabex", true));
      addItemIfNotEmpty(status, "device.override.misabex.id", overrideMisaBexId);
    }
  }

  private void addKnoxLicenseInfo()
  {
    DirectBootProfile directBootProfile = (DirectBootProfile)
            database.getProfile(DbEnum.DIRECT_BOOT_DATA);
    // The license usage item needs a direct boot profile whose activation status equals ACTIVATED.
    if (directBootProfile != null && directBootProfile.getActivationStatus().equals(state.ActivationState.ACTIVATED)) {
      KnoxLicenseKeyType licenseKeyType = directBootProfile.getKnoxLicenseType();

      addItemIfNotEmpty(status, "knox.license.key.usage", licenseKeyType.getStringValue
              ());
    }
  }

  private void addMisaBexName()
  {
    MisaBexApplier misaBexApplier = ServiceContainer.getInstance().getPolicyApplier();
    if (misaBexApplier.hasMisaBex())
    {
      addItemIfNotEmpty(status, "device.misabex.name", misaBexApplier.getMisaBexName());
    }
  }

  private void addWorkspaceStatus()
  {
    // Only AFW modes report workspace state; a non-empty state string marks the workspace as
    // disabled and is sent as the reason.
    if (ManagementModes.isAfwManaged(database.getManagementType()))
    {
      String disabledReason = ServiceContainer.getInstance().getWorkspaceManager().getWorkspaceStateString();

      if (!disabledReason.isEmpty())
      {
        addItem(status, buildBooleanItem("device.workspace.disabled", true));
        addItem(status, buildStringItem("device.workspace.disabled.reason", disabledReason));
      }
      else
      {
        addItem(status, buildBooleanItem("device.workspace.disabled", false));
      }
    }
  }

  private ActivationState getActivationState()
  {
    LocationService collector = ServiceContainer.getInstance().getLocationTracker();

    // ACCEPTED splits on whether location is usable; any state other than the three listed gives
    // UNKNOWN.
    switch (collector.getAcceptState())
    {
      case ACCEPTED:
        return collector.isLocationUsable() ? ActivationState.ACTIVE : ActivationState.DISABLED;
      case DECLINED:
        return ActivationState.REJECTED;
      case DISABLED:
        return ActivationState.DISABLED;
      default:
        break;
    }

    return ActivationState.UNKNOWN;
  }

  @Override
  public boolean reportIfChanged(final MDMInterface mdmi) throws NetworkException, BdmiException
  {
    boolean sent = false;

    // The blob is cleared during the build whether or not the status is then sent.
    buildStatus();

    String json = valueToString(status);

    if (!TextUtils.isEmpty(json) && !ServiceContainer.getInstance().getDeviceInfoCache().matchesCachedValue(this, json))
    {
      sent = true;
      logger.log(ReportLogger.debugLevel, DeviceStatusReporter.class, "Status device info has changed");
      MDMInterface mdmInterface = null != mdmi ? mdmi : ServiceContainer.getInstance()
          .getMdmFactory().getInterface();
      mdmInterface.reportDeviceStatus(status);

      // The cache is written only after reportDeviceStatus returns, so a failed send is retried on
      // the next call.
      ServiceContainer.getInstance().getDeviceInfoCache().storeCachedValue(this, json);
    }

    return sent;
  }

  /**
   * Fluent setter that returns this, so it can be chained onto the constructor as ReporterFactory
   * does.
   */
  public DeviceStatusReporter withAttestationBlob(final String attestationBlob)
  {
    this.attestationBlob = attestationBlob;
    return this;
  }

  @Override
  public InfoType getInfoType()
  {
    return infoType;
  }
}
