package com.solmetro.gd.config;

/**
 * Application configuration of the GD runtime, held by ServiceRegistry.
 */
public interface AppConfig {
    /**
     * Clears the geo information kept from the last SRA response.
     */
    void resetGeoInfo();

    /**
     * Keeps the geo information of an SRA response.
     */
    void setGeoInfo(org.json.JSONObject geoInfo);
}
