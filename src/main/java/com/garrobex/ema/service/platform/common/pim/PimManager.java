package com.garrobex.ema.service.platform.common.pim;

import java.util.Map;

import app.config.PermissionDeclinedException;
import app.config.PermissionRequester;

/**
 * Creates, changes and removes the e-mail (ActiveSync) account of a PIM profile on the stack that
 * manages PIM on this device (see {@link PimType}).
 */
public abstract class PimManager {

    /**
     * The requester is accepted but not stored; subclasses keep it where they ask for permissions.
     */
    public PimManager(final PermissionRequester permissionRequester) {
    }

    public abstract boolean accountExists(String accountEmail) throws PermissionDeclinedException;

    /**
     * Creates the account, or updates it when it exists.
     *
     * @param settings         PIM settings
     * @param appRestrictions  app restrictions to apply with the account
     * @param replace          the whole configuration is applied again, not only the changed fields
     */
    public abstract void addAccount(PimSettings settings, Map<String, Boolean> appRestrictions, boolean replace)
            throws PimException, PermissionDeclinedException;

    public abstract void removeAccount(PimSettings settings, Map<String, Boolean> appRestrictions)
            throws PimException, PermissionDeclinedException;

    public abstract String getDeviceId() throws PimException;

    public abstract PimType getType();

    /**
     * The old settings are not used: the new ones are applied to the account, in full when the
     * certificate changed.
     */
    public void applyChanges(PimSettings oldSettings, PimSettings newSettings, Map<String, Boolean> appRestrictions,
            boolean certificateChanged) throws PimException, PermissionDeclinedException {
        addAccount(newSettings, appRestrictions, certificateChanged);
    }

    /**
     * Stacks that apply no S/MIME certificates to the account leave this as it is.
     */
    public void applySmimeCertificates(PimSettings settings, long accountId) {
    }

    /**
     * Stacks that do not retry the account sync leave this as it is.
     */
    public void configureRetry(long accountId, boolean retryEnabled) {
    }
}
