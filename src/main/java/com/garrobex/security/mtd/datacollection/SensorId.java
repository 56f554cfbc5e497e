package com.garrobex.security.mtd.datacollection;

import java.util.HashMap;

/**
 * Enumeration of the known data collection sensors
 */
public enum SensorId {
    /**
     * Analytics Identity sensor
     */
    ANALYTICS_IDENTITY(1),
    /**
     * Battery sensor
     */
    BATTERY_SENSOR(2),
    /**
     * Applications sensor
     */
    APPLICATIONS_SENSOR(3),
    /**
     * Malicious applications sensor
     */
    MALICIOUS_APPLICATIONS_SENSOR(4),
    /**
     * Documents sensor
     */
    DOCUMENTS_SENSOR(5),
    /**
     * Files sensor
     */
    FILES_SENSOR(6),
    /**
     * System properties sensor
     */
    SYSTEM_PROPERTIES_SENSOR(7),
    /**
     * Logs sensor
     */
    LOGS_SENSOR(8),
    /**
     * Process data sensor
     */
    PROC_DATA_SENSOR(9),
    /**
     * Libraries sensor
     */
    LIBRARIES_SENSOR(10),
    /**
     * Threads sensor
     */
    THREADS_SENSOR(11),
    /**
     * Networking sensor
     */
    NETWORKING_SENSOR(12),
    /**
     * Trusted signing identities sensor
     */
    TRUSTED_SIGNING_IDENTITIES_SENSOR(13),
    /**
     * Device attestation sensor
     */
    DEVICE_ATTESTATION_SENSOR(14),
    /**
     * SE Linux Status sensor
     */
    SE_LINUX_STATUS_SENSOR(15),
    /**
     * USB storage sensor
     */
    USB_STORAGE_SENSOR(16),
    /**
     * Google Play services validity sensor
     */
    GOOGLE_PLAY_SERVICES_VALIDITY_SENSOR(17),
    /**
     * Device admin validity sensor
     */
    DEVICE_ADMIN_VALIDITY_SENSOR(18),
    /**
     * StrongBox availability sensor
     */
    STRONG_BOX_AVAILABILITY_SENSOR(19),
    /**
     * Dynamics Integrity sensor
     */
    DYNAMICS_INTEGRITY_SENSOR(20),
    /**
     * Key Chain Store sensor
     */
    KEY_CHAIN_STORE_SENSOR(21),
    /**
     * BIDE Status Sensor
     */
    BIDE_STATUS_SENSOR(22),
    /**
     * Boot Uptime Sensor
     */
    BOOT_UPTIME_SENSOR(23),
    /**
     * Runtime Integrity Sensor
     */
    RUNTIME_INTEGRITY_SENSOR(24),
    /**
     * CA Certificates Sensor
     */
    CA_CERTIFICATES_SENSOR(25);
    /**
     * HashMap to hold sensor IDs mapped to their enum constants
     */
    private static HashMap sensorsById;
    /**
     * SensorId
     */
    private final int id;

    /**
     * Returns the SensorId with the given numeric id, or null if there is none.
     */
    static SensorId fromId(int id) {
        // The int is autoboxed to an Integer key. An id that no constant carries, such as 0, gives
        // null.
        return (SensorId) sensorsById.get(id);
    }

    /**
     * Sensor Id is the identifier assigned for each Sensor.
     *
     * @param id Sensor Id
     */
    SensorId(int id) {
        this.id = id;
    }

    static {
        // Enum constants are built before this block runs, so values() already holds all of them.
        // Ids must be unique, because a duplicate id would replace the earlier constant in the
        // map.
        sensorsById = new HashMap();
        SensorId[] sensorIds = values();
        for (SensorId sensorId: sensorIds) {
            // Example: key 7 maps to SYSTEM_PROPERTIES_SENSOR.
            sensorsById.put(sensorId.id, sensorId);
        }
    }

    /**
     * Returns Sensor Id
     *
     * @return Sensor Id.
     */
    final int getId() {
        return this.id;
    }
}
