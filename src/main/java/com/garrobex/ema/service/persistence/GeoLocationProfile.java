/*
 * Holds location reporting settings for the GEOLOCATION_PROFILE type as strings in the parameters
 * map. loadConfigItems copies incoming config items into that map under their item ids, and the
 * typed getters then parse the entries whose ids match the keys below. The check-in interval is
 * stored in seconds but exposed in milliseconds. The user's consent is kept as an AcceptState
 * name.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;

import java.util.List;
import java.util.Map;

import logging.ReportLogger;

public class GeoLocationProfile extends Profile {

    /**
     * Five minutes in milliseconds, used when no interval is stored.
     */
    private static final int DEFAULT_CHECKIN_TIME_MS = 300000;

    public enum AcceptState { UNKNOWN, ACCEPTED, DECLINED, DISABLED};

    private final static String USE_NETWORK_PROVIDER_KEY = "cellgps.fallback";
    private final static String HISTORY_KEY = "history.enabled";
    private final static String CHECKIN_DISTANCE_M_KEY = "checkinDistance";
    private final static String CHECKIN_INTERVAL_SEC_KEY = "checkinInterval";
    /**
     * Holds an AcceptState name such as "ACCEPTED", written by setUserAccept.
     */
    private final static String IS_USER_ACCEPT_KEY="isUserAccept";
    private final static int MS_PER_SECOND = 1000;

    private final static ReportLogger logger = ReportLogger.getInstance();

    /** Constructor: Initializes a Geolocation profile */
    public GeoLocationProfile(int id, String profileVersion, String desc, Map<String, String> params) {
        super(profileVersion, DbEnum.GEOLOCATION_PROFILE);
        this.id = id;
        this.signature = desc;
        this.parameters = params;
    }

    /**
     * Constructor: Creates a new GeoLocation profile with a given version.
     *
     * @param profileVersion
     *            , needed for creating a new GeoLocation profile
     */
    public GeoLocationProfile(String profileVersion) {
        super(profileVersion, DbEnum.GEOLOCATION_PROFILE);
    }

    /**
     * Returns 0 when the distance is unset or empty; non-numeric text throws
     * NumberFormatException.
     */
    public int getCheckinDistance() {
        String ret = parameters.get(CHECKIN_DISTANCE_M_KEY);
        if (!TextUtils.isEmpty(ret)) {
            return Integer.parseInt(ret);
        }
        return 0;
    }

    /** time between updates, in milliseconds */
    public int getCheckinInterval() {
        // A stored "60" returns 60000. Because setMinTime stores millis / 1000, writing 1500 ms
        // reads back as 1000 ms.
        int ret = DEFAULT_CHECKIN_TIME_MS;
        String iTime = parameters.get(CHECKIN_INTERVAL_SEC_KEY);
        if (!TextUtils.isEmpty(iTime)) {
            ret = Integer.parseInt(iTime) * MS_PER_SECOND; // convert the stored seconds to milliseconds
        }
        return ret;
    }

    public boolean isHistoryEnabled() {
        String history = parameters.get(HISTORY_KEY);
        // Boolean.parseBoolean(null) is false, so a missing entry means history is off.
        return Boolean.parseBoolean(history);
    }

    public boolean isUseNetwork() {
        String net_provide_key = parameters.get(USE_NETWORK_PROVIDER_KEY);
        return Boolean.parseBoolean(net_provide_key);
    }


    /**
     * Defaults to UNKNOWN when the key is absent; a stored string that is not an exact AcceptState
     * name makes valueOf throw IllegalArgumentException.
     */
    public AcceptState isUserAccept() {
        String isUserAccept = AcceptState.UNKNOWN.name();
        if(parameters.containsKey(IS_USER_ACCEPT_KEY)){
            isUserAccept = parameters.get(IS_USER_ACCEPT_KEY);
        }

        return AcceptState.valueOf(isUserAccept);
    }

    public void setHistoryEnabled(boolean on) {
        parameters.put(HISTORY_KEY, String.valueOf(on));
    }

    public void setMinDistance(int distance) {
        parameters.put(CHECKIN_DISTANCE_M_KEY, String.valueOf(distance));
    }

    /** Specify how frequently to update the location check in */
    public void setMinTime(long millis) {
        // Convert milliseconds to the seconds that are stored.
        parameters.put(CHECKIN_INTERVAL_SEC_KEY, String.valueOf(millis / 1000));
    }

    public void setUserNetworkProvider(boolean on) {
        parameters.put(USE_NETWORK_PROVIDER_KEY, String.valueOf(on));
    }

    public void setUserAccept(AcceptState acceptState) {
        parameters.put(IS_USER_ACCEPT_KEY, acceptState.name());
    }


    /**
     * Entries are added to the existing map without clearing it, so earlier values stay unless an
     * item with the same id replaces them.
     */
    @Override
    public void loadConfigItems(List<ConfigItem> configItems) {
        logger.log(ReportLogger.infoLevel, getClass(), "Location profile values:");

        String key;
        String value;

        for (ConfigItem configItem : configItems) {
            key = configItem.getItemId();
            value = BDMIUtils.getItemValueString(configItem);
            // Items with an empty id or value are skipped, which leaves any previously stored
            // value for that id untouched.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            parameters.put(key, value);
            // Each accepted pair is logged at info level after the "Location profile values:"
            // header.
            logger.log(ReportLogger.infoLevel, getClass(), key + " : " + value);
        }
    }


}
