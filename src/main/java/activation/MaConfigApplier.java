/*
 * Applies a management configuration object to two persisted profiles and starts follow-up work
 * when some values change. applyConfig first replaces the management server URL list in the direct
 * boot profile and saves it. It then loads the config-data and direct boot profiles and walks the
 * property items by id, writing poll intervals, device-info thresholds, URLs and flags while
 * tracking the smallest positive poll rate for the cycle period. The feedback, personal inventory
 * and app config helpers compare incoming with stored values and act only on a change. Both
 * profiles are saved and audited at the end.
 */
package activation;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.MAConfig;
import com.brarovia.mdm.v1.dto.ServiceEndPointInfo;
import com.brarovia.mdm.v1.dto.StringList;

import java.util.ArrayList;
import java.util.List;

import logging.AuditLogger;

public class MaConfigApplier {

    private final Db db;

    private final JobScheduler jobScheduler;

    private final PlatformManager platformManager;

    public MaConfigApplier(Db db, JobScheduler jobScheduler, PlatformManager platformManager) {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.platformManager = platformManager;
    }

    /**
     * Leaves the stored slow interval untouched when the value is missing or not positive; a
     * non-numeric string makes Long.parseLong throw NumberFormatException, which leaves
     * applyConfig before it saves the two profiles.
     */
    private void applyCommandPollIntervalSlow(DirectBootProfile prof, ConfigItem item) {
        String longStr = BDMIUtils.getItemValueString(item);
        if (longStr != null) {
            long pollRate = Long.parseLong(longStr);
            if (pollRate > 0) {
                prof.setCommandPollIntervalSlowSeconds(pollRate);
            }
        }
    }

    /**
     * Uses the URL pool only when it holds at least one entry; a null config, missing endpoint
     * info or empty pool passes null to the profile, replacing the list stored before. The profile
     * is loaded, changed and saved here on its own, before applyConfig loads it again.
     */
    private void applyManagementUrls(MAConfig maConfig) {
        List<String> managementServerUrls = null;
        if (maConfig != null) {
            ServiceEndPointInfo endPointInfo = maConfig.getEndPointInfo();
            if (endPointInfo != null) {
                StringList list = endPointInfo.getManagementURLPool();
                if (list != null && list.getItem() != null && list.getItem().size() > 0) {
                    managementServerUrls = list.getItem();
                }
            }
        }
        DirectBootProfile prof = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        prof.setManagementServerUrls(managementServerUrls);
        db.saveProfile(prof);
    }

    /**
     * A missing item counts as "true", so feedback stays on unless the config says otherwise.
     * Boolean.parseBoolean treats anything but a case-insensitive "true", null included, as false.
     * Example: stored true with the item absent gives no poll; stored true with item "no" stores
     * "no", reads as false and schedules the feedback poll.
     */
    private void applyAppConfigStateFeedbackEnabled(MaConfigDataProfile prof, List<ConfigItem> itemList) {

        ConfigItem configItem = findConfigItem(itemList, "device.app.config.state.feedback.enabled");
        String enabledItemValue = "true";
        if (configItem != null) {
            enabledItemValue = BDMIUtils.getItemValueString(configItem);
        }

        boolean skipSchedule = prof.isAppConfigStateFeedbackEnabled() == Boolean.parseBoolean(enabledItemValue);
        prof.setAppConfigStateFeedbackEnabled(enabledItemValue);

        if (!skipSchedule) {
            jobScheduler.schedulePoll(JobType.SEND_APP_FEEDBACK_POLL);
        }
    }

    /**
     * Stores the raw value every time but tells the platform app config helper only when the
     * parsed flag differs from the stored one; e.g. stored false and incoming "TRUE" enables
     * sending, while a repeated "true" does nothing.
     */
    private void applySendAppConfigViaPlay(MaConfigDataProfile prof, ConfigItem configItem) {

        String enabledItemValue = BDMIUtils.getItemValueString(configItem);

        boolean skipSaveAppConfig = prof.getSendAppConfigViaPlay() == Boolean.parseBoolean(enabledItemValue);
        prof.setSendAppConfigViaPlay(enabledItemValue);

        //Only set the value if there is new EMMA Policy AfW value.
        if (!skipSaveAppConfig) {
            platformManager.getAppConfigHelper().setSendAppConfigEnabled(Boolean.parseBoolean(enabledItemValue));
        }
    }

    /**
     * Applies the personal app inventory report setting. A missing value is stored as "false";
     * a changed value schedules a device info poll.
     *
     * @param prof           the profile to apply personal inventory report change.
     * @param deviceInfoItem the device info item from MaConfig
     */
    private void applyDeviceInfoPersonalInventoryReport(MaConfigDataProfile prof, ConfigItem deviceInfoItem) {

        String incomingPersonalAppInventoryEnabled = BDMIUtils.getItemValueString(deviceInfoItem);
        Boolean currentAppInventoryEnabled = prof.getDeviceInfoAppPersonalInventoryReport();

        // With no stored value, a poll is skipped only if the incoming value is also missing.
        // Example: stored null with incoming "true" schedules a poll; stored true with incoming
        // null parses as false, differs, schedules a poll and stores "false" below.
        boolean skipSchedule = (currentAppInventoryEnabled == null)
                ? incomingPersonalAppInventoryEnabled == null
                : (prof.getDeviceInfoAppPersonalInventoryReport() == Boolean.parseBoolean(incomingPersonalAppInventoryEnabled));

        if (incomingPersonalAppInventoryEnabled == null) {
            incomingPersonalAppInventoryEnabled = Boolean.FALSE.toString();
        }

        prof.setDeviceInfoAppPersonalInventoryReport(incomingPersonalAppInventoryEnabled);

        if (!skipSchedule) {
            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
        }
    }

    /**
     * Returns an empty list when the config or its properties are missing, otherwise the
     * properties' own item list, so callers can loop without checking the config for null.
     */
    private List<ConfigItem> getConfigItems(MAConfig maConfig) {
        List<ConfigItem> itemList = new ArrayList<>();
        if (maConfig != null) {
            ItemList props = maConfig.getProperties();
            if (null != props) {
                itemList = props.getItem();
            }
        }
        return itemList;
    }

    /**
     * Linear search returning the first item whose id equals itemId exactly, or null; every item
     * needs a non-null id because equals is called on it.
     */
    private ConfigItem findConfigItem(List<ConfigItem> itemList, String itemId) {

        for (ConfigItem configItem : itemList) {
            if (configItem.getItemId().equals(itemId)) {
                return configItem;
            }
        }
        return null;
    }

    public void applyConfig(MAConfig maConfig) {
        // Runs first and saves the direct boot profile itself, so the load of that profile below
        // comes after that save.
        applyManagementUrls(maConfig);

        MaConfigDataProfile maConfigDataProfile = (MaConfigDataProfile) db.getProfileByType(DbEnum.MACONFIG_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        // The smallest positive polling rate becomes the command poll cycle period.
        int minPollPeriod = Integer.MAX_VALUE;
        List<ConfigItem> configItems = getConfigItems(maConfig);
        if (configItems.size() != 0) { // If there are no items or props, keep these settings unchanged.
            for (ConfigItem configItem : configItems) {
                // The device info rate is both stored and counted toward the cycle minimum;
                // Integer.parseInt throws on non-integer text such as "60.5".
                if (configItem.getItemId().equals("polling.command.deviceinfo")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    int pollRate = Integer.parseInt(valueString);
                    if (pollRate > 0) {
                        directBootProfile.setDeviceInfoPollRate(pollRate);
                        minPollPeriod = Math.min(minPollPeriod, pollRate);
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("polling.command.application")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    int pollRate = Integer.parseInt(valueString);
                    if ((pollRate > 0) && (pollRate < minPollPeriod)) {
                        minPollPeriod = pollRate;
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.deviceinfo.threshold.generic.battery.level")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    int batteryLevel = Integer.parseInt(valueString);
                    if (batteryLevel > 0) {
                        maConfigDataProfile.setDeviceInfoThresholdBatteryLevel(batteryLevel);
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.deviceinfo.threshold.generic.RAM.free")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    // Parsed as a float and then truncated, so "2048.7" stores 2048, while "0.5"
                    // becomes 0 and is skipped.
                    long ramFree = Float.valueOf(valueString).longValue();

                    if (ramFree > 0) {
                        maConfigDataProfile.setDeviceInfoThresholdRamFree(ramFree);
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.deviceinfo.threshold.storage.internal.free")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    long storageIntFree = Float.valueOf(valueString).longValue();

                    if (storageIntFree > 0) {
                        // This threshold is stored as a decimal string, unlike the RAM and memory
                        // card thresholds.
                        maConfigDataProfile.setDeviceInfoThresholdStorageInternalFree(Long.toString(storageIntFree));
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.deviceinfo.threshold.storage.memorycard.free")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    long storageCardFree = Float.valueOf(valueString).longValue();

                    if (storageCardFree > 0) {
                        maConfigDataProfile.setDeviceInfoThresholdStorageCardFree(storageCardFree);
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.poll.interval.fast")) {
                    String valueString = BDMIUtils.getItemValueString(configItem);
                    if (valueString == null) {
                        continue;
                    }
                    long fastPollRate = Long.parseLong(valueString);
                    if (fastPollRate > 0) {
                        directBootProfile.setCommandPollIntervalFastSeconds(fastPollRate);
                    } else {
                        continue;
                    }
                } else if (configItem.getItemId().equals("command.poll.interval.slow")) {
                    applyCommandPollIntervalSlow(directBootProfile, configItem);
                } else if (configItem.getItemId().equals("device.personal.app.collection.enabled")) {

                    applyDeviceInfoPersonalInventoryReport(maConfigDataProfile, configItem);
                } else if (configItem.getItemId().equals("afw.send.app.config.via.play")) {
                    applySendAppConfigViaPlay(maConfigDataProfile, configItem);
                } else if (configItem.getItemId().equals("configuration.comm.url.zed.device.auditlog")) {
                    // The URL and SSAM items are copied exactly as the helper returns them, with
                    // no null or empty check, so a null value reaches the setter too.
                    String itemValue = BDMIUtils.getItemValueString(configItem);
                    maConfigDataProfile.setDeviceAuditLoggingZedUrl(itemValue);
                } else if (configItem.getItemId().equals("configuration.comm.url.zed.securityclaims")) {
                    String itemValue = BDMIUtils.getItemValueString(configItem);
                    maConfigDataProfile.setZedSecurityClaims(itemValue);
                } else if (configItem.getItemId().equals("configuration.comm.url.ssam")) {
                    String itemValue = BDMIUtils.getItemValueString(configItem);
                    maConfigDataProfile.setSSAMUrl(itemValue);
                } else if (configItem.getItemId().equals("ssam.view.enabled")) {
                    String itemValue = BDMIUtils.getItemValueString(configItem);
                    maConfigDataProfile.setSsamEnabled(itemValue);
                }
            }
        }

        // Runs even when the item list is empty, so an absent feedback item is compared as "true"
        // on every apply.
        applyAppConfigStateFeedbackEnabled(maConfigDataProfile, configItems);

        // Integer.MAX_VALUE is the sentinel for no positive rate found, in which case the stored
        // cycle period is kept. Example: a lone application rate of 0 leaves the sentinel and
        // changes nothing.
        if (minPollPeriod != Integer.MAX_VALUE) {
            directBootProfile.setCommandPollCyclePeriodSeconds(minPollPeriod);
        }

        // Both profiles are saved only here, so a number parse that throws above leaves their
        // in-memory changes unsaved, although URL changes, scheduled polls and platform updates
        // have already happened.
        db.saveProfile(maConfigDataProfile);
        db.saveProfile(directBootProfile);

        String mesg = "MaConfig applied to MaConfigProfile:" + maConfigDataProfile.getProfileId() + " and DirectBootProfile:" + directBootProfile.getProfileId();
        AuditLogger.getInstance().onFlagCleared(5, true, mesg);
    }

    /**
     * Reads the stored flag fresh from the database on each call.
     */
    public boolean getSendAppConfigViaPlay2() {
        MaConfigDataProfile profile = (MaConfigDataProfile) db.getProfileByType(DbEnum.MACONFIG_DATA);
        return profile.getSendAppConfigViaPlay();
    }

    public boolean isAppConfigStateFeedbackEnabled2() {
        MaConfigDataProfile profile = (MaConfigDataProfile) db.getProfileByType(DbEnum.MACONFIG_DATA);
        return profile.isAppConfigStateFeedbackEnabled();
    }
}
