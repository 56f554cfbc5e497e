package deviceinfo;

import android.text.TextUtils;

import common.DecodeException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.StringCrypto;

import logging.ReportLogger;

/**
 * Device info cache storing the last value of each device info type.
 * This is used to determine whether device info has changed and needs to be sent to the server.
 */
public class DeviceInfoCache {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final Db database;

    public DeviceInfoCache(Db dbIn) {
        database = dbIn;
    }

    private String decodeValue(String value) {
        try {
            return StringCrypto.decode(value);
        } catch (DecodeException e) {
            logger.log(ReportLogger.warningLevel,DeviceInfoCache.class, e.getMessage(), e);
        }

        return value;
    }

    /**
     * Checks if cached value matches the value provided
     * @param deviceInfo instance of {@link DeviceReporter} to compare
     * @param base64EncodedValue value to be checked
     * @return true if value matches cached value, false otherwise
     */
    public synchronized boolean matchesCachedValue(final DeviceReporter deviceInfo, final String base64EncodedValue) {

        if (TextUtils.isEmpty(base64EncodedValue)) {
            return false;
        }

        EnrolProfile profile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);

        if (profile == null) {
            return false;
        }

        String cachedValue = null;

        switch (deviceInfo.getInfoType()) {
            case HARDWARE_INFO:
                cachedValue = profile.getHardwareInfoCacheValue();
                break;

            case SOFTWARE_INFO:
                cachedValue = profile.getSoftwareInfoCacheValue();
                break;

            case DEVICE_STATUS:
                cachedValue = profile.getDeviceStatusCacheValue();
                break;

            case APPLICATION_INFO:
                cachedValue = profile.getApplicationInfoCacheValue();
                break;

            case DEVICE_CAPABILITIES:
                cachedValue = profile.getDeviceCapabilitiesCacheValue();
                break;

            case NOTIFICATION_REGISTRATION:
                cachedValue = profile.getNotificationRegistrationCacheValue();
                break;

            default:
                logger.log(ReportLogger.warningLevel,DeviceInfoCache.class, "Invalid deviceInfo type encountered");
        }

        boolean matchFound = decodeValue(base64EncodedValue).equals(cachedValue);

        return matchFound;
    }

    /**
     * Clears all the device info cache values from the enrol profile
     */
    public synchronized void clearCache() {
        EnrolProfile profile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);

        if (profile == null) {
            return;
        }

        boolean profileUpdated = false;
        profileUpdated |= profile.removeApplicationInfoCacheValue();
        profileUpdated |= profile.removeDeviceCapabilitiesCacheValue();
        profileUpdated |= profile.removeDeviceStatusCacheValue();
        profileUpdated |= profile.removeNotificationRegistrationCacheValue();
        profileUpdated |= profile.removeSoftwareInfoCacheValue();
        profileUpdated |= profile.removeHardwareInfoCacheValue();

        if (profileUpdated) {
            database.saveProfile(profile);
        }
    }


    /**
     * Adds the device info value to the cache
     * @param deviceInfo instance of {@link DeviceReporter} to add to the cache
     * @param infoValue device info value to put to cache
     */
    public synchronized void storeCachedValue(final DeviceReporter deviceInfo, final String infoValue) {

        if (TextUtils.isEmpty(infoValue)) {
            throw new IllegalArgumentException("Empty info value to be added to cache");
        }

        String infoDecoded = decodeValue(infoValue);

        EnrolProfile profile = (EnrolProfile) database.loadProfileOrCreate(DbEnum.ENROL_DATA);

        switch (deviceInfo.getInfoType()) {
            case HARDWARE_INFO:
                profile.setHardwareInfoCacheValue(infoDecoded);
                break;

            case SOFTWARE_INFO:
                profile.setSoftwareInfoCacheValue(infoDecoded);
                break;

            case DEVICE_STATUS:
                profile.setDeviceStatusCacheValue(infoDecoded);
                break;

            case APPLICATION_INFO:
                profile.setApplicationInfoCacheValue(infoDecoded);
                break;

            case DEVICE_CAPABILITIES:
                profile.setDeviceCapabilitiesCacheValue(infoDecoded);
                break;

            case NOTIFICATION_REGISTRATION:
                profile.setNotificationRegistrationCacheValue(infoDecoded);
                break;

            default:
                logger.log(ReportLogger.warningLevel,DeviceInfoCache.class, "Invalid deviceInfo type encountered");
        }

        database.saveProfile(profile);
    }
}
