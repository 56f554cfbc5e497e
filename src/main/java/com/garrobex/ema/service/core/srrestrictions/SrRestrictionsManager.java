package com.garrobex.ema.service.core.srrestrictions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.jobs.JobScheduler;
import app.jobs.JobType;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.SrRestrictionsProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ManagementModes;
import app.device2.DeviceInfo;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.RestrictionException;
import com.garrobex.emalib.util.Version;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.SRRestrictions;

import logging.ReportLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and applies Samsung system software update (SR) restrictions, either through EFOTA firmware
 * rules or through the native OS update rules and freeze periods.
 */
public class SrRestrictionsManager
{

  private final static ReportLogger logger = ReportLogger.getInstance();

  private final Db database;
  private final PlatformManager platformManager;
  private final JobScheduler jobScheduler;
  private final DeviceAdminServiceBinder serviceConnection;

  public SrRestrictionsManager(
    Db database,
    PlatformManager platformManager,
    JobScheduler jobScheduler,
    DeviceAdminServiceBinder serviceConnection)
  {
    this.database = database;
    this.platformManager = platformManager;
    this.jobScheduler = jobScheduler;
    this.serviceConnection = serviceConnection;
  }

  /**
   * Handles SR restrictions configuration updates.
   * @param bdmiRestrictions BDMI xml containing SR restriction configuration.
   * @throws JSONException If there's any error parsing the BDMI XML.
   */
  public synchronized void handleRestrictionsUpdate(SRRestrictions bdmiRestrictions) throws JSONException
  {

    SrRestrictionsProfile oldProfile = (SrRestrictionsProfile) database.getProfile(DbEnum.SR_RESTRICTIONS);
    DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
    String afwDeviceMode = database.getDeviceMode();

    if ((bdmiRestrictions == null) && (oldProfile != null))
    {
      logger.log(ReportLogger.INFO, getClass(), "SR restrictions profile is unassigned and needs to be removed from device.");
      // Without a Knox license this stays true, so native restrictions are always cleared on
      // removal.
      boolean targetApplyToSamsung = true;

      if (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none)
      {
        /**
         * An empty EFOTA profile is only sent when the current profile is registered through EFOTA,
         * i.e. it is not already unregistered and not applied natively.
         */
        if ((oldProfile.getKnoxResultStatus() == -2) || oldProfile.getAfwApplyToSamsung())
        {
          // Native restrictions are cleared below only if the profile was applied natively. A -2
          // profile has nothing registered through EFOTA.
          targetApplyToSamsung = oldProfile.getAfwApplyToSamsung();
        } else
        {
          //send an empty profile to unregister
          logger.log(ReportLogger.INFO, getClass(), "Unregistering existing SR restrictions profile");
          applyFirmwareRestrictions(null, null);
          targetApplyToSamsung = false;
        }
        jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
      }
      if (targetApplyToSamsung)
      {
        logger.log(ReportLogger.INFO, getClass(), "Unregistering existing native SR restrictions profile");
        // Rule 0 with a -1 window and no freeze periods matches the default that
        // findMatchingOsRule returns when no rule matches.
        applyNativeRestrictions(0, -1, -1, Collections.emptyList());
      }
      // The profile is deleted last, so a RestrictionException from either apply call leaves the
      // old profile stored.
      database.deleteProfile(oldProfile);
      return;
    }
    // Only a registered status (0) carries over to the new profile. This lets applyRestrictions
    // still unregister EFOTA when the new profile has no matching firmware rule.
    int oldApplyStatus = -1;
    if (oldProfile != null)
    {
      logger.log(ReportLogger.INFO, getClass(), "New SR restrictions profile is received, removing existing profile");
      if (oldProfile.getKnoxResultStatus() == 0)
      {
        // keep the registered status of the previous profile
        oldApplyStatus = 0;
      }
      database.deleteProfile(oldProfile);
    }
    if (bdmiRestrictions != null)
    {

      ItemList itemList = bdmiRestrictions.getRestrictions();
      List<ConfigItem> configItems = itemList.getItem();

      SrRestrictionsProfile profile = (SrRestrictionsProfile) database.getProfileByType(DbEnum.SR_RESTRICTIONS);
      profile.loadConfigItems(configItems);

      JSONArray firmwareRules = buildRuleArray(configItems, "deviceFirmwareRules");
      JSONArray osRules = buildRuleArray(configItems, "deviceOSRules");

      profile.setKnoxDeviceFirmwareRules(firmwareRules.toString());
      profile.setAfwDeviceOSRules(osRules.toString());
      profile.setKnoxResultStatus(oldApplyStatus);

      JSONArray freezePeriods = buildRuleArray(configItems, "freezePeriods");
      profile.setFreezePeriods(freezePeriods.toString());

      String applyToSamsung = "";
      ConfigItem applyToSamsungItem = BDMIUtils.findItemListItem("afwApplyToSamsung", itemList);
      if (applyToSamsungItem != null)
      {
        applyToSamsung = BDMIUtils.getItemValueString(applyToSamsungItem);
      }
      // The apply-to-Samsung flag is honored only for Samsung carrier device modes. A missing item
      // parses as false.
      if (ManagementModes.isAfwFullControlOrPrivacy(afwDeviceMode))
      {
        profile.setAfwApplyToSamsung(Boolean.parseBoolean(applyToSamsung));
      } else
      {
        profile.setAfwApplyToSamsung(false);
      }

      // The profile must be saved before applyRestrictions(false), which reads it back from the
      // database.
      database.saveProfile(profile);
      // When the mode flips between EFOTA and native, the mechanism no longer used is cleared
      // before the new profile is applied. This happens only with a Knox license.
      if ((oldProfile != null) && (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none))
      {
        boolean previousApplyToSamsung = oldProfile.getAfwApplyToSamsung();
        boolean currentApplyToSamsung = profile.getAfwApplyToSamsung();
        //nullify the old settings if different
        if (previousApplyToSamsung && !currentApplyToSamsung)
        {
          logger.log(ReportLogger.INFO, getClass(), "Removing existing native SR restrictions");
          applyNativeRestrictions(0, -1, -1, Collections.emptyList());

        } else if (!previousApplyToSamsung && currentApplyToSamsung)
        {
          logger.log(ReportLogger.INFO, getClass(), "Removing existing FOTA SR restrictions");
          applyFirmwareRestrictions(null, null);
        }
      }
      applyRestrictions(false);
    }
  }

  /**
   * Handles the result of an EFOTA request and stores the result status in the SR Restrictions profile.
   * @param responseIntent Intent received as an EFOTA registration response
   * @throws RemoteException if service interface fails to bind
   */
  public synchronized void handleFotaResult(Intent responseIntent) throws RemoteException
  {
    int status;
    // In full control with FOTA enabled, the whole result is forwarded to the remote service as a
    // device-owner event, and the stored profile is left unchanged.
    if (isFullControl() && platformManager.isDeviceOwner())
    {
      Bundle forwardBundle = new Bundle();
      forwardBundle.putString("com.brarovia.mobilefusion.client.actions.device_owner_event", JobType.UPDATE_FOTA_VERSION_RESULT_JOB.toString());
      forwardBundle.putAll(responseIntent.getExtras());

      serviceConnection.getService().publishState(forwardBundle);

      return;

    }
    if (isFullControl() && !platformManager.isDeviceOwner())
    {
      // In full control while the platform is not registered, the status arrives nested inside the
      // device-owner event extras.
      Bundle extras = responseIntent.getBundleExtra("com.brarovia.mobilefusion.client.actions.device_owner_event.extras");
      // A missing status defaults to 0, which counts as success.
      status = extras.getInt("com.samsung.android.knox.intent.extra.UPDATE_FOTA_VERSION_STATUS", 0);

    } else
    {
      status = responseIntent.getIntExtra("com.samsung.android.knox.intent.extra.UPDATE_FOTA_VERSION_STATUS", 0);
    }
    logger.log(ReportLogger.INFO, getClass(), "Received EFOTA request result status: " + status);

    SrRestrictionsProfile profile = (SrRestrictionsProfile) database.getProfile(DbEnum.SR_RESTRICTIONS);

    if (profile == null)
    {
      logger.log(ReportLogger.INFO, getClass(), "No SR restrictions profile found on the device");
      return;
    } else if (profile.getKnoxResultStatus() == -2)
    {
      /* the profile is being unregistered: log the result, do not save it */
      logUnregisterResult(status);
      jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
      return;
    }
    // Statuses other than 0, 1, 2 and 4 are logged but not stored.
    if (isUnregisterSuccess(status) || isUnregisterFailure(status))
    {

      profile.setKnoxResultStatus(status);
      database.saveProfile(profile);
      jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);

    }
  }

  private void logUnregisterResult(int status)
  {
    if (isUnregisterSuccess(status))
    {
      logger.log(ReportLogger.INFO, SrRestrictionsManager.class, "Successfully unregistered previously registered EFOTA profile");

    } else if (isUnregisterFailure(status))
    {
      logger.log(ReportLogger.INFO, SrRestrictionsManager.class, "Failed to unregister previously registered EFOTA profile");
    }
  }


  /**
   * Re-applies the native SR restrictions stored in the database for activations without a Knox license.
   */
  public synchronized void reapplyRestrictions()
  {
    SrRestrictionsProfile profile = (SrRestrictionsProfile) database.getProfile(DbEnum.SR_RESTRICTIONS);
    if (profile == null)
    {
      //profile has been removed from the configuration, there's nothing to do here
      logger.log(ReportLogger.INFO, getClass(), "No SR restrictions profiles in the database. Nothing to update");
      return;
    }
    DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
    // Knox-licensed activations are left unchanged here.
    if (directBootProfile.getKnoxLicenseType() == KnoxLicenseKeyType.none)
    {
      OsRule rule = findMatchingOsRule(profile);
      applyNativeRestrictions(rule.getRule(), rule.getWindowStart(), rule.getWindowEnd(), parseFreezePeriods(profile));
    }
  }
  /**
   * Applies the most recent SR restrictions from the database.
   * @param simChange Whether or not this apply is being initiated as a result of a change to the current SIM
   */
  public synchronized void applyRestrictions(boolean simChange)
  {
    SrRestrictionsProfile profile = (SrRestrictionsProfile) database.getProfile(DbEnum.SR_RESTRICTIONS);
    if (profile == null)
    {
      logger.log(ReportLogger.INFO, getClass(), "No SR restrictions profiles in the database. Nothing to apply");
      return;
    }
    int rule;
    int windowStart;
    int windowEnd;
    List<FreezePeriodsDTO> parsedFreezePeriods;
    DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
    if (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none)
    {
      String carrierCode = platformManager.getDeviceInfo().getDeviceModel();

      // After a SIM change, the profile is registered again only when the carrier code differs
      // from the one stored at the last firmware apply.
      if (simChange && profile.getKnoxCurrentCarrierCode().equals(carrierCode))
      {
        logger.log(ReportLogger.INFO, getClass(), "SIM is changed but carrier code is not changed. Nothing to apply");
        return;
      }
      if (!profile.getAfwApplyToSamsung())
      {
        profile.setKnoxCurrentCarrierCode(carrierCode);
        String firmware = findFirmwareString(profile, carrierCode);

        if (firmware != null)
        {
          // Status -1 is saved before the request so that handleFotaResult stores the answer
          // instead of treating the profile as being unregistered (-2).
          profile.setKnoxResultStatus(-1);
          database.saveProfile(profile);

          // For example, MDM id 12, customer id 34 and group id 5 give "12/34/5".
          String fotaCorpId = profile.getKnoxMdmId() + "/" + profile.getKnoxCustomerId() + "/" + profile.getKnoxGroupId();
          Bundle registerResponse = new Bundle();
          registerResponse.putString("update_fota_corpid", fotaCorpId);

          // An empty string comes from a matching rule without targetFirmwareString and registers
          // with a null firmware. A null from findFirmwareString means no rule matched at all.
          if (!TextUtils.isEmpty(firmware))
          {
            logger.log(ReportLogger.INFO, getClass(), "Applying SR restrictions for firmware " + firmware);
            applyFirmwareRestrictions(firmware, registerResponse);
            return;
          } else
          {
            logger.log(ReportLogger.INFO, getClass(), "Applying SR restrictions for scheduled force update");
            applyFirmwareRestrictions(null, registerResponse);
            return;
          }
        } else
        {
          //no rule found, so we want to unregister
          boolean needsUnregister = (profile.getKnoxResultStatus() == 0);
          profile.setKnoxResultStatus(-2);
          database.saveProfile(profile);

          if (needsUnregister)
          {
            applyFirmwareRestrictions(null, null);
          } else
          {
            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
          }
          return;
        }
      } else
      {
        logger.log(ReportLogger.INFO, getClass(), "Applying native SR restrictions");
        OsRule osRule = findMatchingOsRule(profile);
        rule = osRule.getRule();
        windowStart = osRule.getWindowStart();
        windowEnd = osRule.getWindowEnd();
        parsedFreezePeriods = parseFreezePeriods(profile);
      }
    } else if (simChange)
    {
      logger.log(ReportLogger.DEBUG, getClass(), "No need to reapply SRrestrictions for non-KNOX activations when SIM changed");
      return;
    } else
    {
      OsRule osRule = findMatchingOsRule(profile);
      rule = osRule.getRule();
      windowStart = osRule.getWindowStart();
      windowEnd = osRule.getWindowEnd();
      parsedFreezePeriods = parseFreezePeriods(profile);
    }
    applyNativeRestrictions(rule, windowStart, windowEnd, parsedFreezePeriods);
  }

  /**
   * Parses out SR restrictions for the device's current OS version from the profile
   * @param profile Profile object containing configured SR restrictions
   * @return OsRule object specifying the OS version rules
   */
  private OsRule findMatchingOsRule(SrRestrictionsProfile profile)
  {
    // This default applies when no rule matches: rule 0 with a -1 window, the same values used to
    // clear native restrictions.
    OsRule bestRule = new OsRule();
    bestRule.setRule(0);
    bestRule.setWindowStart(-1);
    bestRule.setWindowEnd(-1);

    String deviceModel = DeviceInfo.getModel();
    String deviceManufacturer = DeviceInfo.getManufacturer();

    Version currentVersion = new Version(DeviceInfo.getRelease());
    String manufacturerAndModel = deviceManufacturer + "-" + deviceModel;

    Version matchedVersion = null;

    boolean bMatched = false;

    // Three tiers are tried in order: "manufacturer-model", the manufacturer alone, then "All".
    // Within a tier, an exact OS version wins at once; otherwise the highest rule version below
    // the current one is used. For example, on OS 11 with rules for 9 and 10, the rule for 10 is
    // chosen, and a rule for 12 never matches. Each tier parses the rules again.
    for (OsRule rule : parseOsRules(profile))
    {
      if (manufacturerAndModel.equalsIgnoreCase(rule.getModel()))
      {
        Version ruleVersion = new Version(rule.getOsVersion());
        if (currentVersion.compareTo(ruleVersion) == 0)
        {
          return rule;
        } else if (currentVersion.compareTo(ruleVersion) > 0)
        {
          if ((matchedVersion == null) || matchedVersion.compareTo(ruleVersion) < 0)
          {
            matchedVersion = ruleVersion;
            bestRule = rule;
            bMatched = true;
          }
        }
      }
    }
    if (bMatched)
      return bestRule;

    //try for all devices with this manufacturer
    for (OsRule rule : parseOsRules(profile))
    {
      if (deviceManufacturer.equalsIgnoreCase(rule.getModel()))
      {
        Version ruleVersion = new Version(rule.getOsVersion());
        if (currentVersion.compareTo(ruleVersion) == 0)
        {
          return rule;
        } else if (currentVersion.compareTo(ruleVersion) > 0)
        {
          if ((matchedVersion == null) || matchedVersion.compareTo(ruleVersion) < 0)
          {
            matchedVersion = ruleVersion;
            bestRule = rule;
            bMatched = true;
          }
        }
      }
    }
    if (bMatched)
      return bestRule;

    //Try for rules that apply to all models
    for (OsRule rule : parseOsRules(profile))
    {
      if (rule.getModel().equalsIgnoreCase(("All")))
      {
        Version ruleVersion = new Version(rule.getOsVersion());
        if (currentVersion.compareTo(ruleVersion) == 0)
        {
          return rule;
        } else if (currentVersion.compareTo(ruleVersion) > 0)
        {
          if ((matchedVersion == null) || matchedVersion.compareTo(ruleVersion) < 0)
          {
            matchedVersion = ruleVersion;
            bestRule = rule;
            bMatched = true;
          }
        }
      }
    }

    if (!bMatched)
    {
      logger.log(ReportLogger.INFO, SrRestrictionsManager.class, "No matching SrRestrictions rule found for this device.");
    }

    return bestRule;
  }

  /**
   * Parses out SR restrictions for firmware updates for the device's current CSC from the profile
   * @param profile Profile object containing configured SR restrictions
   * @return firmware string for the EFOTA request
   */
  private String findFirmwareString(SrRestrictionsProfile profile, String currentCarrierCode)
  {
    // model holds the CSC code. It is compared with the rule's cscCode, and the carrier code with
    // the rule's deviceModelName, both ignoring case. The first matching rule wins.
    String model = platformManager.getDeviceInfo().getSalesCode();

    for (FirmwareRule rule : parseFirmwareRules(profile))
    {
      if (rule.getCscCode().equalsIgnoreCase(model) && rule.getDeviceModelName().equalsIgnoreCase(currentCarrierCode))
      {
        return rule.getTargetFirmwareString();
      }
    }

    return null;
  }

  /**
   * Parses the list of SR Restrictions Freeze Periods based on the profile
   * @param profile Profile object containing configured SR restrictions
   * @return List of configured freeze periods
   */
  @SuppressLint("NewApi")
  protected List<FreezePeriodsDTO> parseFreezePeriods(SrRestrictionsProfile profile)
  {
    List<FreezePeriodsDTO> periods = new ArrayList<>();
    String json = profile.getFreezePeriods();
    // A null string gives an empty list. A parse error in any entry discards all freeze periods,
    // not only the bad one.
    if (json != null)
    {
      try
      {
        JSONArray freezePeriods = new JSONArray(json);

        for (int i = 0; i < freezePeriods.length(); i++)
        {
          JSONObject periodJson = freezePeriods.getJSONObject(i);
          FreezePeriodsDTO period = buildFreezePeriod(
            periodJson.getInt("startMonth"),
            periodJson.getInt("startDay"),
            periodJson.getInt("duration"));
          periods.add(period);
        }
      } catch (JSONException e)
      {
        logger.logException(e);
        periods = Collections.emptyList();
      }

    }
    return periods;
  }

  /**
   * Parsing SR Restrictions for Android OS version rules
   * @param profile Profile object containing configured SR restrictions
   * @return List of OS version rules
   */
  protected List<OsRule> parseOsRules(SrRestrictionsProfile profile)
  {
    List<OsRule> osRules = new ArrayList<>();

    String osRulesSettings = profile.getAfwDeviceOsRules();

    try
    {
      JSONArray srOsRulesArray = new JSONArray(osRulesSettings);
      for (int i = 0; i < srOsRulesArray.length(); ++i)
      {
        OsRule osRule = new OsRule();
        JSONObject osRuleObj = srOsRulesArray.getJSONObject(i);

        osRule.setModel(osRuleObj.getString("deviceModelName"));
        osRule.setOsVersion(osRuleObj.getString("OSVersion"));
        osRule.setRule(osRuleObj.getInt("Rule"));
        osRule.setWindowStart(osRuleObj.getInt("maintainWindowStart"));
        osRule.setWindowEnd(osRuleObj.getInt("maintainWindowEnd"));

        osRules.add(osRule);
      }
    } catch (JSONException e)
    {
      logger.logException(e);
      // One malformed entry empties the whole list, so findMatchingOsRule falls back to its
      // default rule.
      osRules = Collections.emptyList();
    }
    return osRules;
  }

  /**
   * Parsing SR Restrictions for firmware update rules
   * @param profile Profile object containing configured SR restrictions
   * @return List of firmware update rules
   */
  protected List<FirmwareRule> parseFirmwareRules(SrRestrictionsProfile profile)
  {
    List<FirmwareRule> firmwareRules = new ArrayList<>();
    String json = profile.getKnoxDeviceFirmwareRules();
    try
    {
      JSONArray srFriwmareRulesArray = new JSONArray(json);
      for (int i = 0; i < srFriwmareRulesArray.length(); ++i)
      {
        FirmwareRule frRule = new FirmwareRule();
        JSONObject frRuleObj = srFriwmareRulesArray.getJSONObject(i);

        frRule.setDeviceModelName(frRuleObj.getString("deviceModelName"));
        frRule.setCscCode(frRuleObj.getString("cscCode"));
        // A missing target defaults to "", which applyRestrictions sends as a scheduled force
        // update.
        frRule.setTargetFirmwareString(frRuleObj.optString("targetFirmwareString", ""));

        firmwareRules.add(frRule);
      }
    } catch (JSONException e)
    {
      logger.logException(e);
      firmwareRules = Collections.emptyList();
    }
    return firmwareRules;
  }

  /**
   * Restrictions freeze periods objects builder
   * @param startMonth start month of the freeze period, 1..12
   * @param startDay start day of the freeze period
   * @param duration duration of the freeze period in days
   * @return FreezePeriodsDTO object
   */
  @SuppressLint("NewApi")
  private FreezePeriodsDTO buildFreezePeriod(int startMonth, int startDay, int duration)
  {
    Calendar calendar;

    calendar = Calendar.getInstance();

    Date date = Date.from(Instant.now());
    calendar.setTime(date);

    // Calendar resolves the set fields only on the add, so setting MONTH before DAY_OF_MONTH is
    // harmless. A startDay beyond the month's length rolls into the next month for the end date,
    // while the start fields below keep the values as given.
    calendar.set(Calendar.MONTH, startMonth - 1);
    calendar.set(Calendar.DAY_OF_MONTH, startDay);
    // The end date is computed in the current year with a lenient Calendar, so it can roll into
    // the next year. For example, startMonth 12, startDay 20 and duration 15 end on January 3
    // (endMonth 1, endDay 3). A duration of 1 ends on the start day, and a range that covers
    // February depends on whether this year is a leap year.
    calendar.add(Calendar.DATE, duration - 1);


    FreezePeriodsDTO window = new FreezePeriodsDTO();
    window.setEndDay(calendar.get(Calendar.DATE));
    window.setEndMonth(calendar.get(Calendar.MONTH) + 1); // Calendar.MONTH range is 0..11

    window.setStartDay(startDay);
    window.setStartMonth(startMonth);

    return window;
  }

  /**
   * Checks the status received as a result of a successful unregistration
   * @param status Knox status returned from the service
   * @return true if the SR restrictions profile was successfully removed
   */
  private boolean isUnregisterSuccess(int status)
  {
    return status == 0;
  }

  /**
   * Checks the status received as a result of an unsuccessful unregistration
   * @param status Knox status returned from the service
   * @return true if the SR restrictions profile was not successfully removed
   */
  private boolean isUnregisterFailure(int status)
  {
    // Only these three codes count as failure. Any other nonzero code counts as neither success
    // nor failure.
    return (status == 1) ||
           (status == 2) ||
           (status == 4);
  }


  /**
   * Applies the native (non-EFOTA) SR Restrictions, to the personal space in full control mode on
   * Android 10 and lower, otherwise through the platform service.
   *
   * @param rule       Rule matching the device OS version
   * @param windowStart start of the maintenance window
   * @param windowEnd end of the maintenance window
   * @param parsedFreezePeriods list of objects representing the freeze periods for SR Restrictions
   */
  private void applyNativeRestrictions(int rule, int windowStart, int windowEnd, List<FreezePeriodsDTO> parsedFreezePeriods)
  {
    // The personal-space route is used only in full control with native support, on API 29
    // (Android 10) or lower.
    if (isFullControl() && platformManager.isPersonalServiceAvailable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
    {
      applyNativeToPersonalSpace(rule, windowStart, windowEnd, parsedFreezePeriods);
    } else
    {
      platformManager.getDeviceUpdateManager().applyUpdatePolicy(rule, windowStart ,windowEnd, parsedFreezePeriods);
    }
  }

  /**
   * Applies the EFOTA SR Restrictions, to the personal space in full control mode on
   * Android 10 and lower, otherwise through the platform service.
   *
   * @param targetFirmwareStringStr configured String pointing to specific firmware update to apply
   * @param registerResponse Bundle to send as the registration response
   */
  private void applyFirmwareRestrictions(String targetFirmwareStringStr, Bundle registerResponse)
  {
    if (isFullControl() && platformManager.isPersonalServiceAvailable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
    {
      applyFirmwareToPersonalSpace(targetFirmwareStringStr, registerResponse);
    } else
    {
      platformManager.getDeviceUpdateManager().applyVendorUpdatePolicy(targetFirmwareStringStr, registerResponse);
    }
  }

  /**
   * Calling equals on the constant makes a null device mode count as not full control.
   */
  private boolean isFullControl()
  {
    return "AFW_FULL_CONTROL".equals(database.getDeviceMode());
  }

  /**
   * Applies the native SR Restrictions to the personal space through the remote service.
   * Use applyRestrictions(...) or reapplyRestrictions() instead, which determine the
   * correct space(s) to apply to.
   * @param rule Rule matching the device OS version
   * @param windowStart start of the maintenance window
   * @param windowEnd end of the maintenance window
   * @param parsedFreezePeriods list of objects representing the freeze periods for SR Restrictions
   */
  private void applyNativeToPersonalSpace(int rule, int windowStart, int windowEnd, List<FreezePeriodsDTO> parsedFreezePeriods)
  {
    try
    {
      Bundle personalAfterResult = serviceConnection.getService().setRestrictionsWindow(rule, windowStart, windowEnd, parsedFreezePeriods);

      int res = personalAfterResult.getInt("PersonalResultCode");

      // Both a nonzero PersonalResultCode and a failed binding reach the caller as an unchecked
      // RestrictionException.
      if (res != 0)
      {

        logger.log(ReportLogger.WARNING, getClass(), "Failed to set srRestrictions to personal space, so we"
          + " failed to apply the SrRestrictions");

        throw new RestrictionException(ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
          "Failed to set srRestrictions to personal space");
      }
    } catch (RemoteException e)
    {
      logger.log(ReportLogger.WARNING, SrRestrictionsManager.class, "Service interface fails to bind");
      throw new RestrictionException(ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
        "Failed to set srRestrictions to personal space");
    }

  }

  /**
   * Applies the EFOTA SR Restrictions to the personal space through the remote service.
   * Use applyRestrictions(...) instead, which determines the correct space(s) to apply to.
   * @param targetFirmwareString configured String pointing to specific firmware update to apply
   * @param registerResponse Bundle to send as the registration response
   */
  private void applyFirmwareToPersonalSpace(String targetFirmwareString, Bundle registerResponse)
  {
    try
    {
      Bundle personalAfterResult = serviceConnection.getService().setRestrictions(targetFirmwareString, registerResponse);
      int res = personalAfterResult.getInt("PersonalResultCode");

      if (res != 0)
      {

        logger.log(ReportLogger.WARNING, getClass(), "Failed to set srRestrictions to personal space, so we"
          + " failed to apply the SrRestrictions");

        throw new RestrictionException(ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
          "Failed to set srRestrictions to personal space");
      }
    } catch (RemoteException e)
    {
      logger.log(ReportLogger.WARNING, SrRestrictionsManager.class, "Service interface fails to bind");
      throw new RestrictionException(ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
        "Failed to set srRestrictions to personal space");
    }
  }

  /**
   * Will convert one array of config items from BDMI format to JSON format for easier storing in the DB and later retrieval
   * @param configItems config items of the profile
   * @param groupName Parent group of the items we want
   * @return JSONArray containing objects matching the format expected by the platform package
   * @throws JSONException if an object cannot be built
   */
  protected JSONArray buildRuleArray(List<ConfigItem> configItems, String groupName) throws JSONException
  {
    JSONArray result = new JSONArray();
    List<ItemList> itemLists = BDMIUtils.getItemLists(groupName, configItems);
    //each group of configs (OS versions, Firmwares, Freeze Periods) get put into their array index
    for (ItemList list : itemLists)
    {
      // Each ItemList under the group becomes one array element.
      JSONObject object = new JSONObject();
      List<ConfigItem> items = list.getItem();
      //within that group, each key value pair returned is a member of that object
      for (ConfigItem item : items)
      {
        // Every value is stored as a string. The parsers read numbers back with getInt, which
        // org.json parses from numeric strings. A repeated itemId within one group keeps the last
        // value.
        object.put(item.getItemId(), BDMIUtils.getItemValueString(item));
      }
      result.put(object);
    }
    return result;
  }


}
