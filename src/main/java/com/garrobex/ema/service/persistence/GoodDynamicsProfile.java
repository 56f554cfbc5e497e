/*
 * Tracks activation and migration state for the GOOD_DYNAMICS profile type in the parameters map.
 * The activation state is stored as an ActivationStatus name and read back with UNKNOWN as the
 * default. The other entries hold one-way "true" markers, the device id, a migration timestamp and
 * an auth-required flag.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class GoodDynamicsProfile extends Profile {
    private static final String ACTIVATION_STATE = "activationState";
    private static final String AUTH_TOKEN_SENT = "authTokenSent";
    private static final String GOOD_DEVICE_ID = "goodDeviceId";
    private static final String PERSONAL_DEVICE_ID_SENT_ON_SERVER_UPGRADE = "gdPersonalDeviceIdSentOnServerUpgrade";
    private static final String CONTAINER_MIGRATION_PENDING_STATE_TIMESTAMP = "containerMigrationPendingStateTimestamp";
    private static final String GD_AUTH_REQUIRED_FOR_MIGRATION = "gdAuthRequiredForMigration";

    public GoodDynamicsProfile(int id, String profileVersion, String description, Map<String, String> params) {
        super(profileVersion, DbEnum.GOOD_DYNAMICS);
        this.id = id;
        this.signature = description;
        this.parameters = params;
    }

    public GoodDynamicsProfile(String profileVersion) {
        super(profileVersion, DbEnum.GOOD_DYNAMICS);
    }

    /**
     * Names are stored with name() and parsed with valueOf, so renaming a constant makes
     * previously stored values fail to parse.
     */
    public enum ActivationStatus { UNKNOWN, SUCCESSFUL, NOT_ACTIVATED, IN_PROGRESS, FOREGROUND_REQUIRED, WIPED, UNDETERMINED };

    public void setActivationState(ActivationStatus activationState){
        parameters.put(ACTIVATION_STATE, activationState.name());
    }

    /**
     * Missing means UNKNOWN; any stored text that is not an exact constant name makes valueOf
     * throw IllegalArgumentException.
     */
    public ActivationStatus getActivationState(){
        String state = ActivationStatus.UNKNOWN.name();
        if(parameters.containsKey(ACTIVATION_STATE)){
            state = parameters.get(ACTIVATION_STATE);
        }
        return ActivationStatus.valueOf(state);
    }

    /**
     * Sets the marker to "true" only; this class has no method to clear it.
     */
    public void setAuthTokenSent(){
        parameters.put(AUTH_TOKEN_SENT, "true");
    }

    public boolean getAuthTokenSent(){
        if(parameters.containsKey(AUTH_TOKEN_SENT)){
            return Boolean.parseBoolean(parameters.get(AUTH_TOKEN_SENT));
        }
        return false;
    }

    public String getGoodDeviceId() {
        return parameters.get(GOOD_DEVICE_ID);
    }

    public void setGoodDeviceId(String gdDeviceId) {
        parameters.put(GOOD_DEVICE_ID, gdDeviceId);
    }

    /**
     * Like setAuthTokenSent, this writes "true" only; the getter reads a missing entry as false.
     */
    public void setPersonalDeviceIdSentOnServerUpgrade() {
        parameters.put(PERSONAL_DEVICE_ID_SENT_ON_SERVER_UPGRADE, String.valueOf(true));
    }

    public boolean isPersonalDeviceIdSentOnServerUpgrade() {
        return Boolean.parseBoolean(parameters.get(PERSONAL_DEVICE_ID_SENT_ON_SERVER_UPGRADE));
    }

    /**
     * Returns 0 when no timestamp was stored; a stored non-numeric value throws
     * NumberFormatException.
     */
    public long getContainerMigrationPendingStateTimestamp() {
        return parameters.containsKey(CONTAINER_MIGRATION_PENDING_STATE_TIMESTAMP) ?
                Long.parseLong(parameters.get(CONTAINER_MIGRATION_PENDING_STATE_TIMESTAMP)) : 0;
    }

    public void setContainerMigrationPendingStateTimestamp(long migrationPendingStateTimestamp) {
        parameters.put(CONTAINER_MIGRATION_PENDING_STATE_TIMESTAMP, String.valueOf(migrationPendingStateTimestamp));
    }

    public boolean isGDAuthRequiredForMigration() {
        String gdAuthRequiredForMigration = parameters.get(GD_AUTH_REQUIRED_FOR_MIGRATION);
        return null != gdAuthRequiredForMigration && Boolean.parseBoolean(gdAuthRequiredForMigration);
    }

    public void setGDAuthRequiredForMigration(final boolean gdAuthRequiredForMigration) {
        parameters.put(GD_AUTH_REQUIRED_FOR_MIGRATION, Boolean.toString(gdAuthRequiredForMigration));
    }
}
