/*
 * Keeps a software-update restrictions profile in the database and applies it to the device by one
 * of two paths: a firmware-targeting path keyed by device model and carrier code, or a native path
 * that sets a maintenance window and freeze periods taken from per-model OS rules.
 * onRestrictionsReceived replaces or deletes the stored profile and then calls applyRestrictions,
 * which reads the profile back from the database; reapplyRestrictions and the result callback also
 * work from that stored profile. On either path, calls go to the bound service under full-control
 * ownership when the personal service is available on API level Q or lower, and to the platform's
 * device update manager otherwise. The stored result status links a firmware request to its later
 * result broadcast, and the four public handler methods all lock this instance so those steps do
 * not interleave.
 */
package firmware;

import com.garrobex.emalib.util.Version;
import app.device2.DeviceInfo;
import app.device2.GeneralException;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.SrRestrictionsProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.SRRestrictions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ReportLogger;

/**
 * This class is responsible for handling SR restrictions for firmware updates
 *
 */
public class FirmwareRestrictionsHandler implements firmware.FirmwareHandler {

    /**
     * Supplies the stored restrictions profile, the direct-boot data and the ownership mode;
     * profiles are read back from it on each call rather than cached in this handler.
     */
    private final Db db;
    private final PlatformManager platformManager;
    /**
     * Schedules the device info poll that follows firmware-path changes and reported results.
     */
    private final JobScheduler jobScheduler;
    /**
     * Bound service used for personal-space update calls and for publishing forwarded result state
     * in the result callback.
     */
    private final DeviceAdminServiceBinder connection;
    private static final ReportLogger logger = ReportLogger.getInstance();

    public FirmwareRestrictionsHandler(Db database, PlatformManager theManager, JobScheduler scheduler, DeviceAdminServiceBinder connection) {
        db = database;
        platformManager = theManager;
        jobScheduler = scheduler;
        this.connection = connection;
    }

    /**
     * Picks the OS rule for this device in up to three passes of widening scope: rules naming
     * manufacturer-model, then rules naming only the manufacturer, then rules named All, where a
     * later pass runs only if the earlier ones matched nothing. Within a pass an exact OS version
     * wins at once; otherwise the highest rule version below the device version is kept. Example:
     * a device on OS 11 with model rules for 9 and 10 gets the rule for 10.
     */
    private OsRule findOsRule(SrRestrictionsProfile profile) {

        // Default returned when nothing matches: rule 0 with window -1 to -1, the same values used
        // elsewhere in this class to clear native restrictions.
        OsRule foundOsRule = new OsRule();
        foundOsRule.setRule(0);
        foundOsRule.setMaintainWindowStart(-1);
        foundOsRule.setMaintainWindowEnd(-1);

        String deviceModelName;
        String deviceName = DeviceInfo.getModel();
        String deviceManufacturer = DeviceInfo.getManufacturer();
        // Model-specific rules are keyed as manufacturer, a hyphen, then model, and compared
        // ignoring case.
        deviceModelName = deviceManufacturer + "-" + deviceName;
        Version currentDeviceOsVersion = new Version(DeviceInfo.getRelease());
        // Cleared by any exact or lower-version match; it gates the later passes and the log at
        // the end. A pass sets foundOsVersion only when it also clears this flag, so each later
        // pass starts with foundOsVersion still null.
        boolean noMatchOrFound = true;
        Version foundOsVersion = null;

        // Each pass parses the stored JSON again; a parse error gives an empty list, so the pass
        // matches nothing.
        for (OsRule rule : parseOsRules(profile)) {
            if (!deviceModelName.equalsIgnoreCase(rule.getDeviceModelName())) {
                continue;
            }

            Version osVersion = new Version(rule.getOsVersion());
            int compare = currentDeviceOsVersion.compareTo(osVersion);
            // Rule versions newer than the device version (compare below 0) are never chosen.
            if (compare == 0) {
                foundOsRule = rule;
                noMatchOrFound = false;
                break;
            } else if (compare > 0 && (foundOsVersion == null || foundOsVersion.compareTo(osVersion) < 0)) {
                noMatchOrFound = false;
                foundOsVersion = osVersion;
                foundOsRule = rule;
            }
        }

        if (noMatchOrFound) {
            for (OsRule rule : parseOsRules(profile)) {
                if (!deviceManufacturer.equalsIgnoreCase(rule.getDeviceModelName())) {
                    continue;
                }

                Version osVersion = new Version(rule.getOsVersion());
                int compare = currentDeviceOsVersion.compareTo(osVersion);
                if (compare == 0) {
                    foundOsRule = rule;
                    noMatchOrFound = false;
                    break;
                } else if (compare > 0 && (foundOsVersion == null || foundOsVersion.compareTo(osVersion) < 0)) {
                    noMatchOrFound = false;
                    foundOsVersion = osVersion;
                    foundOsRule = rule;
                }
            }
        }

        if (noMatchOrFound) {
            for (OsRule rule : parseOsRules(profile)) {
                if (!rule.getDeviceModelName().equalsIgnoreCase("All")) {
                    continue;
                }
                Version osVersion = new Version(rule.getOsVersion());
                int compare = currentDeviceOsVersion.compareTo(osVersion);
                if (compare == 0) {
                    foundOsRule = rule;
                    noMatchOrFound = false;
                    break;
                } else if (compare > 0 && (foundOsVersion == null || foundOsVersion.compareTo(osVersion) < 0)) {
                    noMatchOrFound = false;
                    foundOsVersion = osVersion;
                    foundOsRule = rule;
                }
            }
        }

        if (noMatchOrFound) {
            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class, "No matching SrRestrictions rule found for this device.");
        }

        return foundOsRule;
    }

    /**
     * Sends a firmware target and its bundle; callers pass null for both when unregistering an
     * earlier request. The service route uses the same ownership, service and API-level test as
     * applyNativeRestrictions.
     */
    private void applyFotaRestrictions(String firmware, Bundle bundle) {
        if (isFullControl() && platformManager.isPersonalServiceAvailable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            applyFotaViaService(firmware, bundle);
        } else {
            platformManager.getDeviceUpdateManager().applyVendorUpdatePolicy(firmware, bundle);
        }
    }

    /**
     * Returns the target firmware of the first rule whose model equals the platform device model
     * and whose carrier code equals carrierCode, both ignoring case. Returns null when no rule
     * matches, and an empty string when the matching rule had no target; applyRestrictions handles
     * these two cases differently.
     */
    private String findFirmwareForCarrier(SrRestrictionsProfile profile, String carrierCode) {
        String firmware = null;
        String device = platformManager.getDeviceInfo().getDeviceModel();
        List<FirmwareRule> firmwareRules = parseFirmwareRules(profile);

        for (FirmwareRule rule : firmwareRules) {
            if (rule.getDeviceModelName().equalsIgnoreCase(device) && rule.getCscCode().equalsIgnoreCase(carrierCode)) {
                firmware = rule.getTargetFirmware();
                break;
            }
        }

        return firmware;
    }

    /**
     * Turns a start date and a length in days into start and end month and day, using a calendar
     * set to the current year so month lengths come from that year. Months are 1-based here and
     * 0-based in Calendar, hence the -1 and +1. Example: start December 20 with duration 15 gives
     * an end of January 3.
     */
    @SuppressLint("NewApi")
    private FreezePeriodsDTO buildFreezePeriod(int startMonth, int startDay, int duration) {
        Calendar today = Calendar.getInstance();
        today.setTime(Date.from(Instant.now()));
        today.set(Calendar.MONTH, startMonth - 1);
        today.set(Calendar.DAY_OF_MONTH, startDay);
        // The start day is the first day of the period, so the end lies duration - 1 days later.
        today.add(Calendar.DATE, duration - 1);
        FreezePeriodsDTO freezePeriodsDTO = new FreezePeriodsDTO();
        freezePeriodsDTO.setEndDay(today.get(Calendar.DAY_OF_MONTH));
        freezePeriodsDTO.setEndMonth(today.get(Calendar.MONTH) + 1);
        freezePeriodsDTO.setStartDay(startDay);
        freezePeriodsDTO.setStartMonth(startMonth);

        return freezePeriodsDTO;
    }

    /**
     * 0 is the only success code; isFailureStatus lists the codes counted as failure.
     */
    private boolean isSuccessStatus(int efotaResult) {
        return efotaResult == 0;
    }

    /**
     * Codes 1, 2 and 4 count as failure. Other non-zero codes fall in neither group, so the result
     * callback does not store them and logUnregisterResult logs nothing for them.
     */
    private boolean isFailureStatus(int efotaResult) {
        return efotaResult == 1
                || efotaResult == 2
                || efotaResult == 4;
    }

    private void logUnregisterResult(int efotaResult) {
        if (isSuccessStatus(efotaResult)) {
            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                    "Successfully unregistered previously registered EFOTA profile");
        } else if (isFailureStatus(efotaResult)) {
            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                    "Failed to unregister previously registered EFOTA profile");
        }
    }

    /**
     * Sends the native window and freeze periods to the bound service. A non-zero
     * PersonalResultCode in the reply, or a RemoteException, becomes a GeneralException with the
     * same error code, so callers see one failure type. A reply without that key reads as 0 and
     * counts as success.
     */
    private void applyNativeViaService(int maintainWindowRule, int maintainWindowStart, int maintainWindowEnd, List<FreezePeriodsDTO> freezePeriodDTOs) {
        try {
            Bundle resultBundle = connection.getService().setRestrictionsWindow(maintainWindowRule,
                    maintainWindowStart,
                    maintainWindowEnd,
                    freezePeriodDTOs);
            int result = resultBundle.getInt("PersonalResultCode");
            if (result != 0) {
                logger.log(ReportLogger.errorLevel, FirmwareRestrictionsHandler.class,
                        "Failed to set srRestrictions to personal space, so we failed to apply the SrRestrictions");
                throw new GeneralException(com.garrobex.emalib.util.ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
                        "Failed to set srRestrictions to personal space");
            }
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, FirmwareRestrictionsHandler.class, "Service interface fails to bind");
            throw new GeneralException(com.garrobex.emalib.util.ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
                    "Failed to set srRestrictions to personal space");
        }
    }

    /**
     * Ownership is read from the stored direct-boot management type on every call.
     */
    private boolean isFullControl() {
        String ownershipMode = db.getDirectBootManagementType();
        return "AFW_FULL_CONTROL".equals(ownershipMode);
    }

    /**
     * Callers clear native restrictions by passing rule 0, window -1 to -1 and an empty freeze
     * list, which matches the default from findOsRule.
     */
    private void applyNativeRestrictions(int maintainWindowRule, int maintainWindowStart,
                                         int maintainWindowEnd, List<FreezePeriodsDTO> freezePeriodDTOs) {
        if (isFullControl() && platformManager.isPersonalServiceAvailable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            applyNativeViaService(maintainWindowRule, maintainWindowStart,
                    maintainWindowEnd, freezePeriodDTOs);
        } else {
            platformManager.getDeviceUpdateManager().applyUpdatePolicy(maintainWindowRule, maintainWindowStart,
                    maintainWindowEnd, freezePeriodDTOs);

        }
    }

    /**
     * Handles the reply the same way as applyNativeViaService, but for firmware-targeting
     * requests.
     */
    private void applyFotaViaService(String firmware, Bundle bundle) {
        try {
            Bundle resultBundle = connection.getService().setRestrictions(firmware, bundle);
            int result = resultBundle.getInt("PersonalResultCode");
            if (result != 0) {
                logger.log(ReportLogger.errorLevel, FirmwareRestrictionsHandler.class,
                        "Failed to set srRestrictions to personal space, so we failed to apply the SrRestrictions");
                throw new GeneralException(com.garrobex.emalib.util.ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
                        "Failed to set srRestrictions to personal space");
            }
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, FirmwareRestrictionsHandler.class, "Service interface fails to bind");
            throw new GeneralException(com.garrobex.emalib.util.ErrorCode.ERROR_APPLY_SR_RESTRICTION_CONFIG,
                    "Failed to set srRestrictions to personal space");
        }
    }

    /**
     * Called when EFOTA result is reported.
     */
    public void onEfotaResult(Intent intent) throws RemoteException {
        // Uses the same lock as the other handler methods so the stored result status is not read
        // and written by two calls at once.
        synchronized (this) {
            int result;
            // When this process is device owner under full control, the result is not handled
            // here. The intent extras are copied into a bundle tagged with the result job type and
            // published through the service; because the tag is put first, a same-named key in the
            // extras would replace it.
            if (isFullControl() && platformManager.isDeviceOwner()) {
                Bundle originalBundle = intent.getExtras();
                Bundle extrasBundle = new Bundle();
                extrasBundle.putString("com.brarovia.mobilefusion.client.actions.device_owner_event", JobType.UPDATE_FOTA_VERSION_RESULT_JOB.toString());
                extrasBundle.putAll(originalBundle);
                connection.getService().publishState(extrasBundle);

            } else {
                // Under full control without device owner, the status is read from a nested extras
                // bundle; otherwise it is a top-level extra. A missing status reads as 0, the
                // success code.
                if (isFullControl() && !platformManager.isDeviceOwner()) {
                    result = intent.getBundleExtra("com.brarovia.mobilefusion.client.actions.device_owner_event.extras").
                            getInt("com.samsung.android.knox.intent.extra.UPDATE_FOTA_VERSION_STATUS", 0);
                } else {
                    result = intent.getIntExtra("com.samsung.android.knox.intent.extra.UPDATE_FOTA_VERSION_STATUS", 0);
                }
                logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                        "Received EFOTA request result status: " + result);

                SrRestrictionsProfile profile = (SrRestrictionsProfile) db.getProfile(DbEnum.SR_RESTRICTIONS);
                if (profile == null) {
                    logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                            "No SR restrictions profile found on the device");
                    return;
                }

                // -2 is the status applyRestrictions stores when no firmware rule matches. A
                // result then only reports the unregister request and is not stored, so the status
                // stays -2. Otherwise only success or failure codes replace the stored status and
                // trigger the poll.
                if (profile.getKnoxResultStatus() == -2) {
                    logUnregisterResult(result);
                    jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
                } else if (isSuccessStatus(result) || isFailureStatus(result)) {
                    profile.setKnoxResultStatus(result);
                    db.saveProfile(profile);

                    jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
                }
            }
        }
    }

    /**
     * Stores received SR restrictions, or removes the existing profile when none are assigned.
     */
    public void onRestrictionsReceived(SRRestrictions restrictions) throws JSONException {
        synchronized (this) {
            SrRestrictionsProfile existingProfile = (SrRestrictionsProfile) db.getProfile(DbEnum.SR_RESTRICTIONS);
            DirectBootProfile directBootData = (DirectBootProfile) db.getProfileOfType(DbEnum.DIRECT_BOOT_DATA);
            String ownershipMode = db.getDirectBootManagementType();

            // Removal case: a profile is stored but none is assigned now. Without a license,
            // native restrictions are always cleared. With a license, a profile in native mode has
            // its native restrictions cleared, a firmware-mode profile with status -2 has nothing
            // withdrawn, and any other firmware-mode profile has its firmware request withdrawn; a
            // device info poll follows in each licensed case.
            if (restrictions == null && existingProfile != null) {
                logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                        "SR restrictions profile is unassigned and needs to be removed from device.");
                boolean removeNativeSrRestrictions = true;

                if (directBootData.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
                    if (existingProfile.getKnoxResultStatus() == -2 ||
                            existingProfile.getAfwApplyToSamsung()) {
                        removeNativeSrRestrictions = existingProfile.getAfwApplyToSamsung();
                    } else {
                        logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                                "Unregistering existing SR restrictions profile");
                        applyFotaRestrictions(null, null);
                        removeNativeSrRestrictions = false;
                    }

                    jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
                }

                if (removeNativeSrRestrictions) {
                    logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                            "Unregistering existing native SR restrictions profile");
                    applyNativeRestrictions(0, -1, -1, Collections.emptyList());
                }

                // The profile is deleted only after the device-side removal, so if an apply call
                // throws GeneralException the profile stays stored.
                db.deleteProfile(existingProfile);
            } else {
                // Carries a success status (0) from the replaced profile into the new one; any
                // other earlier status starts again at -1.
                int elmStatus = -1;
                JSONArray deviceFirmwareRules, deviceOSRules, freezePeriods;
                if (existingProfile != null) {
                    logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                            "New SR restrictions profile is received, removing existing profile");

                    if (existingProfile.getKnoxResultStatus() == 0) {
                        elmStatus = existingProfile.getKnoxResultStatus();
                    }

                    // The old object remains readable after deletion, so its native-mode flag can
                    // be compared with the new profile below.
                    db.deleteProfile(existingProfile);
                }

                // restrictions is null here only when no profile was stored, and then nothing is
                // saved or applied.
                if (restrictions != null) {
                    ItemList itemList = restrictions.getRestrictions();
                    List<ConfigItem> items = itemList.getItem();
                    SrRestrictionsProfile newProfile = (SrRestrictionsProfile) db.getProfileOfType(DbEnum.SR_RESTRICTIONS);
                    newProfile.loadConfigItems(items);

                    // The rule lists are stored as JSON text and parsed again by
                    // parseFirmwareRules, parseOsRules and parseFreezePeriods when restrictions
                    // are applied.
                    deviceFirmwareRules = buildJsonArray(items, "deviceFirmwareRules");
                    deviceOSRules = buildJsonArray(items, "deviceOSRules");
                    newProfile.setKnoxDeviceFirmwareRules(deviceFirmwareRules.toString());
                    newProfile.setAfwDeviceOSRules(deviceOSRules.toString());
                    newProfile.setKnoxResultStatus(elmStatus);

                    freezePeriods = buildJsonArray(items, "freezePeriods");
                    newProfile.setFreezePeriods(freezePeriods.toString());

                    // Only the text true, ignoring case, turns the native-mode flag on, and the
                    // flag is kept only in the ownership modes accepted by
                    // isAfwFullControlOrPrivacy; it is forced to false otherwise.
                    ConfigItem configItem = BDMIUtils.findItemListItem("afwApplyToSamsung", itemList);
                    String afwApplyToSamsung = "";
                    if (configItem != null) {
                        afwApplyToSamsung = BDMIUtils.getItemValueString(configItem);
                    }
                    if (com.garrobex.emalib.util.ManagementModes.isAfwFullControlOrPrivacy(ownershipMode)) {
                        newProfile.setAfwApplyToSamsung(Boolean.parseBoolean(afwApplyToSamsung));
                    } else {
                        newProfile.setAfwApplyToSamsung(false);
                    }

                    // Saved before the switch below and before applyRestrictions, which reads the
                    // profile back from the database.
                    db.saveProfile(newProfile);

                    // When the apply-to-Samsung setting changes, remove the restrictions of the previous kind
                    if (existingProfile != null && directBootData.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
                        boolean existingProfileAfwSamsung = existingProfile.getAfwApplyToSamsung();
                        boolean currentProfileApplyToSamsung = newProfile.getAfwApplyToSamsung();

                        // A switch to firmware mode clears the native restrictions, and a switch
                        // to native mode withdraws the firmware request; with no switch, nothing
                        // is cleared here before the new profile is applied.
                        if (existingProfileAfwSamsung && !currentProfileApplyToSamsung) {
                            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                                    "Removing existing native SR restrictions");
                            applyNativeRestrictions(0, -1, -1, Collections.emptyList());
                        } else if (!existingProfileAfwSamsung && currentProfileApplyToSamsung) {
                            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                                    "Removing existing FOTA SR restrictions");
                            applyFotaRestrictions(null, null);
                        }
                    }
                    // false means the call is not triggered by a SIM change, so the carrier-code
                    // shortcut in applyRestrictions is skipped and the profile is applied in full.
                    applyRestrictions(false);
                }
            }
        }
    }

    /**
     * Turns each nested item list named listName into one JSON object that maps item ids to their
     * values as strings, in list order. Example: two freezePeriods lists give an array of two
     * objects, each holding the startMonth, startDay and duration keys that parseFreezePeriods
     * reads.
     */
    protected JSONArray buildJsonArray(List<ConfigItem> items, String listName) throws JSONException {
        JSONArray array = new JSONArray();
        List<ItemList> itemLists = BDMIUtils.getItemLists(listName, items);

        for (ItemList itemList : itemLists) {
            JSONObject subObject = new JSONObject();
            List<ConfigItem> configItems = itemList.getItem();

            for (ConfigItem configItem : configItems) {
                subObject.put(configItem.getItemId(), BDMIUtils.getItemValueString(configItem));
            }

            array.put(subObject);
        }

        return array;
    }

    @SuppressLint("NewApi")
    protected List<FreezePeriodsDTO> parseFreezePeriods(SrRestrictionsProfile profile) {
        List<FreezePeriodsDTO> result = new ArrayList<>();

        String freezePeriods = profile.getFreezePeriods();
        if (freezePeriods != null) {
            try {
                JSONArray jsonArray = new JSONArray(freezePeriods);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    FreezePeriodsDTO freezePeriodsDTO = buildFreezePeriod(jsonObject.getInt("startMonth"), jsonObject.getInt("startDay"), jsonObject.getInt("duration"));
                    result.add(freezePeriodsDTO);
                }
            } catch (JSONException e) {
                logger.logException(e);
                result = Collections.emptyList();
            }
        }

        return result;
    }

    /**
     * All five keys are required, so one incomplete rule empties the whole list, and findOsRule
     * then returns its default.
     */
    protected List<OsRule> parseOsRules(SrRestrictionsProfile profile) {
        List<OsRule> osRules = new ArrayList<>();

        String afwDeviceOsRules = profile.getAfwDeviceOsRules();
        try {
            JSONArray jsonArray = new JSONArray(afwDeviceOsRules);
            for (int i = 0; i < jsonArray.length(); i++) {
                OsRule osRule = new OsRule();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                osRule.setDeviceModelName(jsonObject.getString("deviceModelName"));
                osRule.setOsVersion(jsonObject.getString("OSVersion"));
                osRule.setRule(jsonObject.getInt("Rule"));
                osRule.setMaintainWindowStart(jsonObject.getInt("maintainWindowStart"));
                osRule.setMaintainWindowEnd(jsonObject.getInt("maintainWindowEnd"));

                osRules.add(osRule);
            }
        } catch (JSONException e) {
            logger.logException(e);
            osRules = Collections.emptyList();
        }
        return osRules;
    }

    /**
     * Reapplies only the native path, and only when no license is present; licensed profiles are
     * left unchanged by this method.
     */
    public synchronized void reapplyRestrictions() {
        SrRestrictionsProfile profile = (SrRestrictionsProfile) db.getProfile(DbEnum.SR_RESTRICTIONS);

        if (profile == null) {
            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                    "No SR restrictions profiles in the database. Nothing to update");
            return;
        }

        DirectBootProfile directBootData = (DirectBootProfile) db.getProfileOfType(DbEnum.DIRECT_BOOT_DATA);

        if (directBootData.getKnoxLicenseType() == KnoxLicenseKeyType.none) {
            OsRule foundOsRule = findOsRule(profile);
            applyNativeRestrictions(foundOsRule.getRule(), foundOsRule.getMaintainWindowStart(),
                    foundOsRule.getMaintainWindowEnd(), parseFreezePeriods(profile));
        }
    }

    /**
     * Model and carrier code are required. A missing target firmware becomes an empty string
     * instead of an error, and applyRestrictions then sends the request without a named firmware.
     */
    protected List<FirmwareRule> parseFirmwareRules(SrRestrictionsProfile profile) {
        List<FirmwareRule> foundFirmwareRules = new ArrayList<>();
        String knoxDeviceFirmwareRules = profile.getKnoxDeviceFirmwareRules();
        try {
            JSONArray jsonArray = new JSONArray(knoxDeviceFirmwareRules);
            for (int i = 0; i < jsonArray.length(); i++) {
                FirmwareRule firmwareRule = new FirmwareRule();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                firmwareRule.setDeviceModelName(jsonObject.getString("deviceModelName"));
                firmwareRule.setCscCode(jsonObject.getString("cscCode"));
                firmwareRule.setTargetFirmware(jsonObject.optString("targetFirmwareString", ""));

                foundFirmwareRules.add(firmwareRule);
            }
        } catch (JSONException e) {
            logger.logException(e);
            foundFirmwareRules = Collections.emptyList();
        }

        return foundFirmwareRules;
    }

    /**
     * Applies the stored SR restrictions profile to the device.
     */
    public synchronized void applyRestrictions(boolean isSimCardStateReady) {

        SrRestrictionsProfile srRestrictionsProfile = (SrRestrictionsProfile) db.getProfile(DbEnum.SR_RESTRICTIONS);

        if (srRestrictionsProfile == null) {
            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                    "No SR restrictions profiles in the database. Nothing to apply");
            return;
        }

        DirectBootProfile directBootData = (DirectBootProfile) db.getProfileOfType(DbEnum.DIRECT_BOOT_DATA);

        if (directBootData.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
            // The sales code from device info serves as the carrier code matched against the
            // firmware rules.
            String carrierCode = platformManager.getDeviceInfo().getSalesCode();

            if (isSimCardStateReady && srRestrictionsProfile.getKnoxCurrentCarrierCode().equals(carrierCode)) {
                logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                        "SIM is changed but carrier code is not changed. Nothing to apply");
            } else {
                if (!srRestrictionsProfile.getAfwApplyToSamsung()) {
                    // Stored before the lookup and saved by either branch below, so a later SIM
                    // change can be compared with it.
                    srRestrictionsProfile.setKnoxCurrentCarrierCode(carrierCode);
                    String foundFirmware = findFirmwareForCarrier(srRestrictionsProfile, carrierCode);

                    if (foundFirmware != null) {
                        // Reset to -1 before the request; the result callback later replaces it
                        // with the reported success or failure code.
                        srRestrictionsProfile.setKnoxResultStatus(-1);
                        db.saveProfile(srRestrictionsProfile);

                        // The three profile ids are joined with slashes; for example, ids a, b and
                        // c give a/b/c.
                        String corpId = srRestrictionsProfile.getKnoxMdmId() + "/" + srRestrictionsProfile.getKnoxCustomerId() + "/" + srRestrictionsProfile.getKnoxGroupId();
                        Bundle bundle = new Bundle();
                        bundle.putString("update_fota_corpid", corpId);

                        if (!TextUtils.isEmpty(foundFirmware)) {
                            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                                    "Applying SR restrictions for firmware " + foundFirmware);
                            applyFotaRestrictions(foundFirmware, bundle);
                        } else {
                            logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                                    "Applying SR restrictions for scheduled force update");
                            applyFotaRestrictions(null, bundle);
                        }

                    } else {
                        // No rule matches this model and carrier. Status 0 means an earlier
                        // request succeeded, so that request is withdrawn. -2 is stored in either
                        // case, so the result callback treats the next result as an unregister
                        // report and schedules the poll itself.
                        boolean performUnregister = srRestrictionsProfile.getKnoxResultStatus() == 0;
                        srRestrictionsProfile.setKnoxResultStatus(-2);
                        db.saveProfile(srRestrictionsProfile);

                        if (performUnregister) {
                            applyFotaRestrictions(null, null);
                        } else {
                            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
                        }
                    }
                } else {
                    logger.log(ReportLogger.infoLevel, FirmwareRestrictionsHandler.class,
                            "Applying native SR restrictions");
                    // In native mode the OS rule and freeze periods set the update window, and the
                    // carrier code is not stored.
                    OsRule foundOsRule = findOsRule(srRestrictionsProfile);
                    applyNativeRestrictions(foundOsRule.getRule(), foundOsRule.getMaintainWindowStart(),
                            foundOsRule.getMaintainWindowEnd(), parseFreezePeriods(srRestrictionsProfile));
                }
            }
        } else {
            if (isSimCardStateReady) {
                logger.log(ReportLogger.debugLevel, FirmwareRestrictionsHandler.class,
                        "No need to reapply SRrestrictions for non-KNOX activations when SIM changed");
            } else {
                OsRule foundOsRule = findOsRule(srRestrictionsProfile);
                applyNativeRestrictions(foundOsRule.getRule(), foundOsRule.getMaintainWindowStart(),
                        foundOsRule.getMaintainWindowEnd(), parseFreezePeriods(srRestrictionsProfile));
            }
        }
    }
}
