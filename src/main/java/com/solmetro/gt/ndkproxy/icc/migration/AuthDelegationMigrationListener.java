package com.solmetro.gt.ndkproxy.icc.migration;

/**
 * Told to start migrating the container once a migration response has been accepted.
 */
public interface AuthDelegationMigrationListener {
    void shouldStartMigration(byte[] authKey, String enrolAddress);
}
