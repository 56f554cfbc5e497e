package com.garrobex.ema.service.platform.common.pim;

import java.util.Map;

import app.config.PermissionDeclinedException;

/**
 * PimHandler configures PIM settings.
 */
public interface PimHandler {

    /**
     * CryptoMode describes EMAil setting like Signing or encrypting outgoing emails.
     */
    enum CryptoMode {
        /**
         * Use getValue() for the numeric code rather than ordinal().
         */
        ENCRYPTING(0),
        SIGNING(1);

        final int value;

        CryptoMode(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }


    /**
     * Implementations may ignore these values; the default in AbstractPimHandler does nothing.
     */
    void configureRetry(long period, boolean shouldRetry);


    /**
     * Applies the changes between the old and the new settings.
     *
     * @param oldSettings      old PIM settings
     * @param newSettings      new PIM settings
     * @param settingsToUpdate Map with fields to be updated
     */
    void applyChanges(PimSettings oldSettings, PimSettings newSettings, Map<String, Boolean> settingsToUpdate, boolean onUpdate) throws PimException;

    /**
     * Configures apps the way they have been described in the configuration.
     *
     * @param settings            PIM settings
     * @param settingsToUpdate    Map with fields to be updated
     */
    void applySettings(PimSettings settings, Map<String, Boolean> settingsToUpdate, boolean isLegacyKnoxHandler) throws PimException;

    String getDeviceId() throws PimException;

    AccountType getType();

    void scheduleSync(PimSettings settings, long syncTime);

    /**
     * Checks the new settings before they are applied.
     */
    void validateChanges(PimSettings newSettings, Map<String, Boolean> settingsToUpdate) throws PimException;

    boolean isSupported(String packageName) throws PermissionDeclinedException;
}
