/*
 * Holds one location fix (provider kind, time, time-zone offset, position, altitude, speed,
 * bearing and accuracy) and converts it among an Android Location, a JSON string and back.
 * fromLocation and toLocation map the provider to the strings "GPS", "AGPS" or "UNAVAILABLE" and
 * back, and both use -1 to mark a speed or bearing the fix lacks. toJson and fromJson share the
 * same key names, with bearing stored under "direction", and each logs a JSONException through
 * ReportLogger.
 */
package com.garrobex.ema.service.persistence;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;

import android.location.Location;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import logging.ReportLogger;

/**
 * Geopoint entity representation
 */
@SuppressWarnings("unused")
public class Geopoint {

    private Double longitude;
    private Double latitude;

    /**
     * In meters
     */
    private Double altitude;

    /**
     * In meters per second, or -1 if unavailable
     */
    private Float speed;

    /**
     * In degrees, or -1 if unavailable
     */
    private Float bearing;

    /**
     * In meters
     */
    private Float accuracy;

    /**
     * One of "GPS", "AGPS" or "UNAVAILABLE" when built by fromLocation; fromJson stores whatever
     * string the JSON holds, and toLocation treats any value other than the first two as passive.
     */
    private String type;
    /**
     * Copied unchanged from the caller or the JSON; no code here reads or interprets it.
     */
    private String tzOffset;
    /**
     * Fix time taken from Location.getTime, in milliseconds since the epoch, and handed back to
     * Location.setTime by toLocation.
     */
    private Long gpsTime;

    public Geopoint() {
    }

    /**
     * Only the GPS and network providers are recognised; any other provider, such as passive or
     * fused, becomes "UNAVAILABLE", so toLocation rebuilds it as a passive fix.
     */
    private static String typeOf(final Location location) {
        String provider = location.getProvider();
        if (GPS_PROVIDER.equals(provider)) {
            return "GPS";
        } else if (NETWORK_PROVIDER.equals(provider)) {
            return "AGPS";
        } else {
            return "UNAVAILABLE";
        }
    }

    /**
     * Returns null for a null location. Example: a network fix with speed 3.5 and no bearing gives
     * type "AGPS", speed 3.5f and bearing -1f.
     */
    public static Geopoint fromLocation(final Location location, final String tzOffset) {
        if (location == null) {
            return null;
        }

        Geopoint geopoint = new Geopoint();
        geopoint.setType(typeOf(location));
        geopoint.setGpsTime(location.getTime());
        geopoint.setTzOffset(tzOffset);
        geopoint.setLatitude(location.getLatitude());
        geopoint.setLongitude(location.getLongitude());
        geopoint.setAltitude(location.getAltitude());
        geopoint.setSpeed(location.hasSpeed() ? location.getSpeed() : -1f);
        geopoint.setBearing(location.hasBearing() ? location.getBearing() : -1f);
        geopoint.setAccuracy(location.getAccuracy());

        return geopoint;
    }

    /**
     * Returns null for a null or empty string. It also logs and returns null when the text is not
     * a JSON object or when any of the nine keys is missing or cannot be read as the required
     * type.
     */
    public static Geopoint fromJson(final String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            Geopoint geopoint = new Geopoint();
            JSONObject jsonObject = new JSONObject(json);
            geopoint.setType(jsonObject.getString("type"));
            geopoint.setGpsTime(jsonObject.getLong("gpstime"));
            geopoint.setTzOffset(jsonObject.getString("tzoffset"));
            geopoint.setLatitude(jsonObject.getDouble("latitude"));
            geopoint.setLongitude(jsonObject.getDouble("longitude"));
            geopoint.setAltitude(jsonObject.getDouble("altitude"));
            geopoint.setSpeed((float) jsonObject.getDouble("speed"));
            geopoint.setBearing((float) jsonObject.getDouble("direction"));
            geopoint.setAccuracy((float) jsonObject.getDouble("accuracy"));
            return geopoint;
        } catch (JSONException e) {
            ReportLogger.getInstance().logException(e);
            return null;
        }
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setTzOffset(String tzOffset) {
        this.tzOffset = tzOffset;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Key names mirror the ones fromJson reads. On a JSONException it logs and returns an empty
     * string, which fromJson in turn maps to null.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", getType());
            jsonObject.put("gpstime", getGpsTime());
            jsonObject.put("tzoffset", getTzOffset());
            jsonObject.put("latitude", getLatitude());
            jsonObject.put("longitude", getLongitude());
            jsonObject.put("altitude", getAltitude());
            jsonObject.put("speed", getSpeed());
            jsonObject.put("direction", getBearing());
            jsonObject.put("accuracy", getAccuracy());
            return jsonObject.toString();
        } catch (JSONException e) {
            ReportLogger.getInstance().logException(e);
            return "";
        }
    }

    public Long getGpsTime() {
        return gpsTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Float getBearing() {
        return bearing;
    }

    public String getTzOffset() {
        return tzOffset;
    }

    public String getType() {
        return type;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Float getSpeed() {
        return speed;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setGpsTime(Long gpstime) {
        this.gpsTime = gpstime;
    }

    public void setBearing(Float direction) {
        this.bearing = direction;
    }

    /**
     * Reverses fromLocation: "AGPS" becomes the network provider, and anything other than "GPS"
     * becomes passive. Speed and bearing equal to -1 are left unset, so a stored bearing of -1f
     * yields a Location whose hasBearing is false.
     */
    public Location toLocation() {
        Location location;
        if ("GPS".equals(getType())) {
            location = new Location(GPS_PROVIDER);
        } else if ("AGPS".equals(getType())) {
            location = new Location(NETWORK_PROVIDER);
        } else {
            location = new Location(PASSIVE_PROVIDER);
        }

        location.setTime(getGpsTime());
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        location.setAltitude(getAltitude());

        if (getSpeed() != -1) {
            location.setSpeed(getSpeed());
        }

        if (getBearing() != -1) {
            location.setBearing(getBearing());
        }

        location.setAccuracy(getAccuracy());

        return location;
    }
}
