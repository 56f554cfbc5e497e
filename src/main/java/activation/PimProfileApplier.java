/*
 * Applies PIM configuration groups from the management server to the device. Each group is sorted
 * by its "email.type" item: IMAP/POP groups are stored as EmailProfile records. Other groups are
 * reconciled against the first stored ActiveSync profile and pushed to the device through the
 * PimManager that PlatformManager returns for the device token. The Db holds the shared state, and
 * ActiveSync profiles are saved before platform calls so later callbacks (storeAccountId,
 * handleKnoxAddResult) can find them by "email.address". A declined permission becomes a
 * permission request plus a PimException, which the public entry points catch and log.
 */
package activation;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.text.TextUtils;

import app.config.PermissionDeclinedException;

import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EmailProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.common.pim.PimManager;
import com.garrobex.ema.service.platform.common.pim.PimType;
import com.garrobex.emalib.util.ActivationKeyUtils;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.EMA_PROTOCOL_TYPE;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.ConfigGroup;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.PIMProfiles;

import app.credentials.CertificateSetListener;

import permissions.PermissionRequester;

import features.ProfileConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.AuditLogger;
import logging.ReportLogger;

/**
 * Handles processing and applying of PIM profile data.
 *
 * ActiveSync and POP/IMAP emails are the responsibility of this class.
 */
public class PimProfileApplier implements CertificateSetListener {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Every profile this class reads or writes lives here; lookups by "email.address" tie the
     * asynchronous add results back to the records saved during apply.
     */
    private final Db database;
    private final JobScheduler jobScheduler;
    private final PermissionRequester permissionRequester;
    private final PlatformManager platformManager;

    public PimProfileApplier(Db database,
                      JobScheduler jobScheduler,
                      PermissionRequester permissionRequester,
                      PlatformManager platformManager) {

        this.database = database;
        this.jobScheduler = jobScheduler;
        this.permissionRequester = permissionRequester;
        this.platformManager = platformManager;
    }

    /**
     * Makes sure the group carries a non-empty "sync.period" item, defaulting it to "3". An
     * existing empty item is overwritten in place. Because of the break, only the first matching
     * item is examined. Example: an item with value "" becomes "3", period becomes "3", and
     * nothing is appended.
     */
    private void ensureSyncPeriodItem(ConfigGroup cg) {
        ItemList items = cg.getItems();
        String period = "";
        for (ConfigItem item : items.getItem()) {
            if (item.getItemId().equals("sync.period")) {
                period = BDMIUtils.getItemValueString(item);
                if (TextUtils.isEmpty(period)) {
                    BDMIUtils.setItemValue(item, "3");
                    period = "3";
                }
                break;
            }
        }
        // Period can still be empty here only when no "sync.period" item was found, because an
        // empty one was already set to "3". So a new item is appended exactly when the item is
        // absent.
        if (TextUtils.isEmpty(period)) {
            ConfigItem item = BDMIUtils.createConfigItem("sync.period",
                    "3");
            items.getItem().add(item);
        }
    }

    /**
     * Adds "accountType" with value "0" only when no such item exists; an existing item is kept
     * whatever its value. This runs before the group is compared with the stored parameters, so
     * the default takes part in that comparison.
     */
    private void ensureAccountTypeItem(ConfigGroup cg) {
        List<ConfigItem> configItems = cg.getItems().getItem();

        boolean hasType = false;
        for (ConfigItem item : configItems) {
            if (item.getItemId().equals("accountType")) {
                hasType = true;
            }
        }

        if (!hasType) {
            ConfigItem typeItem = BDMIUtils.createConfigItem("accountType", "0");
            configItems.add(typeItem);
        }
    }

    /**
     * Reports a changed certificate only when the management key is valid, the license type is not
     * none, an old profile exists and the certificate strings differ. TextUtils.equals treats two
     * nulls as equal. The result is passed to applyChanges.
     */
    private boolean hasCertificateChanged(ActiveSyncProfile oldProfile, ActiveSyncProfile profile) {
        DirectBootProfile directBootProfile = (DirectBootProfile)
                database.getProfile(DbEnum.DIRECT_BOOT_DATA);

        String activationKey = database.getDirectBootManagementType();

        KnoxLicenseKeyType type = directBootProfile.getKnoxLicenseType();

        return ActivationKeyUtils.isValid(activationKey)
                && type != KnoxLicenseKeyType.none
                && oldProfile != null
                && !TextUtils.equals(oldProfile.getCert(), profile.getCert());
    }

    /**
     * Removes every ActiveSync profile when the incoming list holds no ActiveSync group, that is,
     * when it is empty or every group is IMAP/POP. Example: [IMAP, POP] removes them, while [IMAP,
     * ActiveSync] keeps them. Passing true makes a permission denial request the permission
     * instead of only logging it.
     */
    private void removeStaleActiveSyncProfiles(List<ConfigGroup> profiles) {
        boolean removeActiveSyncProfile = true;

        if (!profiles.isEmpty()) {
            for (ConfigGroup profile : profiles) {
                if (!isImapOrPopGroup(profile)) {
                    removeActiveSyncProfile = false;
                    break;
                }
            }
        }

        if (removeActiveSyncProfile) {
            removeActiveSyncProfiles(true);
        }
    }

    /**
     * Needs no platform call: the sync period is defaulted, then the EmailProfile keyed by group
     * ID is loaded or created. Its name, signature and items are overwritten from the group before
     * it is saved.
     */
    private void applyEmailGroup(ConfigGroup cg) {
        ensureSyncPeriodItem(cg);
        String name = cg.getGroupId();
        String signature = cg.getSignature();
        EmailProfile emailProfile = (EmailProfile) database.getOrCreateProfile(name, DbEnum.EMAIL);
        emailProfile.setProfileName(name);
        emailProfile.setSignature(signature);
        emailProfile.loadConfigItems(cg.getItems().getItem());
        database.saveProfile(emailProfile);
        logger.log(ReportLogger.infoLevel, PimProfileApplier.class, "Email profile successfully persisted.");

        String msg = "Email profile" + name + " is applied";
        AuditLogger.getInstance().onFlagCleared(5, true, msg);
    }

    /**
     * The comparison uses only items with a non-empty ID and value, because getGroupParams drops
     * the rest.
     */
    private boolean paramsMatchProfile(ConfigGroup profile, ActiveSyncProfile activeSync) {
        return activeSync.isProfileParamsEquals(getGroupParams(profile));
    }

    /**
     * A missing or empty "email.type" means ActiveSync. "IMAP" and "POP" match case-insensitively.
     * Any other value stays UNKNOWN and also returns false, so such groups take the ActiveSync
     * path. Example: "imap" gives true and "EAS" gives false.
     */
    private boolean isImapOrPopGroup(ConfigGroup profile) {
        EMA_PROTOCOL_TYPE protocol = EMA_PROTOCOL_TYPE.UNKNOWN;

        Map<String, String> paramMap = getGroupParams(profile);
        String type = paramMap.get("email.type");
        if (type == null) {
            protocol = EMA_PROTOCOL_TYPE.ACTIVE_SYNC;
        } else if (type.equalsIgnoreCase("IMAP")) {
            protocol = EMA_PROTOCOL_TYPE.IMAP;
        } else if (type.equalsIgnoreCase("POP")) {
            protocol = EMA_PROTOCOL_TYPE.POP3;
        }

        return protocol == EMA_PROTOCOL_TYPE.IMAP || protocol == EMA_PROTOCOL_TYPE.POP3;
    }

    /**
     * Re-adds the account on the device when it is missing; a null email address counts as
     * missing. Nothing happens when the platform type is UNSUPPORTED. For PimType.KNOX with a
     * pending account, the add is skipped unless attemptToReapply forces it. Example: pending with
     * false does nothing, while pending with true calls addAccount.
     */
    private void ensureActiveSyncAccountExists(ActiveSyncProfile profile, boolean attemptToReapply) throws PimException, PermissionDeclinedException {
        PimManager pimHelper = platformManager.getPimHelper(getDeviceToken());

        String accountEmail = profile.getEmailAddress();

        boolean accountExists = (accountEmail != null)
                ? pimHelper.accountExists(accountEmail)
                : false;

        PimType type = pimHelper.getType();

        boolean pendingPIM = (PimType.KNOX == type) && profile.isPIMAccountPending();

        if (!accountExists && PimType.UNSUPPORTED != type) {
            if (attemptToReapply || !pendingPIM) {
                logger.log(ReportLogger.infoLevel, PimProfileApplier.class, "ActiveSync account not found for profile " + profile.getProfileName());
                pimHelper.addAccount(ProfileConverter.toActiveSyncDto(profile), getAppRestrictionMap(), false);
            }
        }
    }

    /**
     * Has four outcomes against the first stored ActiveSync profile. A different email address or
     * the forced-apply flag removes the device account and the record, then creates anew. The same
     * address with equal parameters but a new group ID only renames and updates the signature. The
     * same address with changed parameters reloads the items and pushes them through applyChanges.
     * The same address, parameters and name change nothing.
     */
    private void applyActiveSyncGroup(ConfigGroup cg) throws PimException {
        ensureAccountTypeItem(cg);
        boolean createNew = false;
        ActiveSyncProfile existingActiveSyncProfile = (ActiveSyncProfile) database.getFirstProfile(DbEnum.ACTIVE_SYNC);

        if (existingActiveSyncProfile != null) {
            // Snapshot taken before any edits. It supplies the forced-apply flag and serves as the
            // "before" state handed to applyChanges.
            ActiveSyncProfile oldProfile = new ActiveSyncProfile(existingActiveSyncProfile);

            if (!emailAddressMatches(cg, existingActiveSyncProfile) || oldProfile.getApplyProfileForcibly()) {
                // With attemptRemoval true, a permission denial throws PimException here. The
                // record is then not deleted, no new profile is created, and applyPimProfiles logs
                // the exception.
                removeActiveSyncAccount(existingActiveSyncProfile, true);
                database.deleteProfile(existingActiveSyncProfile);
                createNew = true;
            } else {
                // email address matches; same profile now update it
                ActiveSyncProfile storedProfile = (ActiveSyncProfile) database.getFirstProfile(DbEnum.ACTIVE_SYNC);
                boolean paramsMatch = paramsMatchProfile(cg, existingActiveSyncProfile);
                if (paramsMatch && !cg.getGroupId().equals(existingActiveSyncProfile.getProfileName())) {
                    // Parameters are unchanged but the name differs:
                    // update just the name and the signature
                    storedProfile.setProfileName(cg.getGroupId());
                    storedProfile.setSignature(cg.getSignature());
                    database.saveProfile(storedProfile);
                } else if (!paramsMatch) {
                    //reapply profile
                    storedProfile.setProfileName(cg.getGroupId());
                    storedProfile.setSignature(cg.getSignature());
                    storedProfile.loadConfigItems(cg.getItems().getItem());
                    // Keeps the device account ID of the existing record on the reloaded profile.
                    copyAccountId(existingActiveSyncProfile, storedProfile);
                    database.saveProfile(storedProfile);
                    updateActiveSyncAccount(oldProfile, storedProfile);
                }
            }
        } else {
            createNew = true;
        }

        if (createNew) {
            // In the create path, existingActiveSyncProfile may be the record just deleted, so its
            // account ID carries over; when it is null, copyAccountId does nothing. The profile is
            // saved before addAccount so the record exists when the add result arrives.
            ActiveSyncProfile newActiveSyncProfile = (ActiveSyncProfile) database.getOrCreateProfile(cg.getGroupId(), DbEnum.ACTIVE_SYNC);
            newActiveSyncProfile.setSignature(cg.getSignature());
            newActiveSyncProfile.loadConfigItems(cg.getItems().getItem());
            copyAccountId(existingActiveSyncProfile, newActiveSyncProfile);
            database.saveProfile(newActiveSyncProfile);
            syncActiveSyncAccount(newActiveSyncProfile);
            // Reached only when addAccount returned normally, because a permission denial inside
            // syncActiveSyncAccount throws.
            database.saveProfile(newActiveSyncProfile);

            String msg = "ActiveSync profile" +newActiveSyncProfile.getProfileId() + " is applied";
            AuditLogger.getInstance().onFlagCleared(5, true, msg);
        }
    }

    /**
     * Pushes the old and new profile versions to the device. On a permission denial, the new
     * profile is flagged to be applied forcibly so the next applyActiveSyncGroup takes the
     * remove-and-recreate path. It is then saved, and handlePermissionDenied throws.
     */
    private void updateActiveSyncAccount(ActiveSyncProfile oldProfile,
                                         ActiveSyncProfile newProfile) throws PimException {
        try {
            platformManager.getPimHelper(getDeviceToken()).applyChanges(
                    ProfileConverter.toActiveSyncDto(oldProfile),
                    ProfileConverter.toActiveSyncDto(newProfile),
                    getAppRestrictionMap(),
                    hasCertificateChanged(oldProfile, newProfile));
        } catch (PermissionDeclinedException pre) {
            newProfile.setApplyProfileForcibly(true);
            database.saveProfile(newProfile);
            handlePermissionDenied(pre);
        }
    }

    /**
     * A null stored address never matches, which forces recreation. A missing group address
     * against a non-null stored one also fails.
     */
    private boolean emailAddressMatches(ConfigGroup profile, ActiveSyncProfile activeSyncProfile) {
        Map<String, String> paramMap = getGroupParams(profile);
        String storedEmailAddress = activeSyncProfile.getEmailAddress();
        String parametrizedEmailAddress = paramMap.get("email.address");
        return (storedEmailAddress != null) ? storedEmailAddress.equals(parametrizedEmailAddress) : false;
    }

    /**
     * Builds an ID-to-value map, skipping items whose ID or value is empty; for duplicate IDs, the
     * last value wins.
     */
    private Map<String, String> getGroupParams(ConfigGroup profile) {
        Map<String, String> result = new HashMap<>();
        for (ConfigItem confItem : profile.getItems().getItem()) {
            String key = confItem.getItemId();
            String value = BDMIUtils.getItemValueString(confItem);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Uses the same forced-apply handling as updateActiveSyncAccount: the flag is set and saved
     * before the permission is requested and PimException is thrown.
     */
    private void syncActiveSyncAccount(ActiveSyncProfile profile) throws PimException {
        try {
            platformManager.getPimHelper(getDeviceToken()).addAccount(ProfileConverter.toActiveSyncDto(profile), getAppRestrictionMap(), false);
        } catch (PermissionDeclinedException e) {
            profile.setApplyProfileForcibly(true);
            database.saveProfile(profile);
            handlePermissionDenied(e);
        }
    }

    /**
     * With attemptRemoval true, a denial requests the permission and throws PimException. With
     * false, it only logs a warning and returns, so callers go on to delete the record.
     */
    private void removeActiveSyncAccount(ActiveSyncProfile profile, boolean attemptRemoval) throws PimException {
        try {
            platformManager.getPimHelper(getDeviceToken())
                    .removeAccount(ProfileConverter.toActiveSyncDto(profile), getAppRestrictionMap());
        } catch (PermissionDeclinedException pde) {
            if (attemptRemoval) {
                handlePermissionDenied(pde);
            } else {
                logger.log(ReportLogger.warningLevel, PimProfileApplier.class, "Skipping missed permission: " + pde.getPermission());
            }
        }
    }

    /**
     * Maps each app profile name to its restriction flag; for duplicate names, the last profile
     * wins.
     */
    private Map<String, Boolean> getAppRestrictionMap() {
        Map<String, Boolean> map = new HashMap<>();

        for (ApplicationProfile profile : (List<ApplicationProfile>) database.getProfiles(DbEnum.APP)) {
            map.put(profile.getProfileName(), profile.getHasAppRestrictions());
        }

        return map;
    }

    /**
     * Stores the ID as a String; a null source or null ID leaves the destination unchanged.
     */
    private void copyAccountId(ActiveSyncProfile sourceProfile, ActiveSyncProfile destinationProfile) {
        if (sourceProfile != null && sourceProfile.getAccountId() != null) {
            destinationProfile.setAccountId(String.valueOf(sourceProfile.getAccountId()));
        }
    }

    /**
     * Logs the permission error, requests the missing permission and throws a
     * {@link PimException}.
     *
     * @param pde
     * @throws PimException
     */
    private void handlePermissionDenied(PermissionDeclinedException pde) throws PimException {
        logger.logException(pde);
        permissionRequester.requestPermission(pde.getPermission(), pde.isPermanentlyDenied());
        throw new PimException("Unable to apply PIM config. Permission not granted: " + pde.getPermission());
    }

    /**
     * Deletes each stored email profile whose name is not among the incoming group IDs, and drops
     * its ConfigSignatureType.EMAIL entry. ActiveSync group IDs count as well, so an email profile
     * named like an ActiveSync group is kept. This runs after applying, so profiles just saved are
     * matched.
     */
    private void removeEmailProfilesNotIn(List<ConfigGroup> profiles) {
        List<String> activeProfiles = new ArrayList<>();
        for (ConfigGroup profile : profiles) {
            activeProfiles.add(profile.getGroupId());
        }

        for (Profile p : database.getProfiles(DbEnum.EMAIL)) {
            String profileId = p.getProfileName();
            if (!activeProfiles.contains(profileId)) {
                database.deleteProfile(p);
                ConfigSignatureType.EMAIL.remove(profileId);

                String msg = "Email profile" + profileId + " is removed";
                AuditLogger.getInstance().onFlagCleared(5, true, msg);
            }
        }
    }

    /**
     * Strips hyphens from the stored token, e.g. "ab-12-cd" becomes "ab12cd". Returns null when
     * getDirectBootManagementType returns null. Every platform call fetches its PimManager with
     * this value.
     */
    public String getDeviceToken() {
        DirectBootProfile device = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);

        String activationKey = database.getDirectBootManagementType();

        return (activationKey != null)
                ? device.getToken().replace("-", "")
                : null;
    }

    /**
     * Each record is deleted only after its account removal returns. A PimException for one
     * profile is logged, the record is left in place and the loop moves to the next.
     */
    public void removeActiveSyncProfiles(boolean onServiceStart) {
        for (Profile profile : database.getProfiles(DbEnum.ACTIVE_SYNC)) {
            try {
                removeActiveSyncAccount((ActiveSyncProfile) profile, onServiceStart);
                database.deleteProfile(profile);

                String msg = "ActiveSync profile" + profile.getProfileId() + " is removed";
                AuditLogger.getInstance().onFlagCleared(5, true, msg);
            } catch (PimException e) {
                logger.logException(e);
            }
        }
    }

    /**
     * Re-adds the first ActiveSync account when the changed package equals the hard-coded email
     * provider package and the license type is not none. This also requires the management key to
     * be valid or the account to be pending.
     */
    public void onEmailPackageChanged(String packageName) throws PimException {
        DirectBootProfile device = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);

        String activationKey = database.getDirectBootManagementType();

        KnoxLicenseKeyType type = device.getKnoxLicenseType();

        if (TextUtils.equals("com.samsung.android.email.provider", packageName) &&
                type != KnoxLicenseKeyType.none) {
            ActiveSyncProfile profile = (ActiveSyncProfile) database.getFirstProfile(DbEnum.ACTIVE_SYNC);
            if (profile != null &&
                    (ActivationKeyUtils.isValid(activationKey) || profile.isPIMAccountPending())) {
                syncActiveSyncAccount(profile);
            }
        }
    }

    /**
     * Treats a null input or null profile list as empty, which removes every ActiveSync profile
     * and every email profile. Order matters: stale ActiveSync removal runs first, then each group
     * is applied with its own PimException catch so one failure does not stop the rest, then email
     * cleanup.
     */
    public void applyPimProfiles(PIMProfiles pimProfiles) {
        List<ConfigGroup> profiles = new ArrayList<>();
        if (pimProfiles != null && pimProfiles.getProfile() != null) {
            profiles.addAll(pimProfiles.getProfile());
        }
        removeStaleActiveSyncProfiles(profiles);

        for (ConfigGroup profile : profiles) {
            try {
                if (isImapOrPopGroup(profile)) {
                    applyEmailGroup(profile);
                } else {
                    applyActiveSyncGroup(profile);
                }
            } catch (PimException pimError) {
                logger.logException(pimError);
            }
        }
        removeEmailProfilesNotIn(profiles);
    }

    /**
     * Negative IDs are ignored. The profile is found by its "email.address" parameter, and nothing
     * happens when none matches.
     */
    public void storeAccountId(String emailAddress, long accountId) {
        if (accountId >= 0) {
            ActiveSyncProfile profile = (ActiveSyncProfile) database.findProfileByParam("email.address",
                    emailAddress,
                    DbEnum.ACTIVE_SYNC);
            if (profile != null) {
                profile.setAccountId(String.valueOf(accountId));
                database.saveProfile(profile);
            }
        }
    }

    /**
     * Any exception ends the loop, so later profiles are not checked in this call. A permission
     * denial is handled here directly, requesting the permission without throwing.
     */
    public void reapplyAllActiveSyncAccounts(boolean attemptReapply) {
        try {
            for (Profile p : database.getProfiles(DbEnum.ACTIVE_SYNC)) {
                ensureActiveSyncAccountExists((ActiveSyncProfile) p, attemptReapply);
            }
        } catch (PermissionDeclinedException e) {
            logger.logException(e);
            permissionRequester.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        } catch (PimException e) {
            logger.logException(e);
        }
    }

    /**
     * Handles the asynchronous add result. An errorCode above 0 deletes the matching record; 0 or
     * below counts as success. On success, the account ID is stored (negative IDs are ignored).
     * For a non-negative ID and a known profile, S/MIME certificates are applied when enabled,
     * retry is configured with the user-edit flag, and a DEVICE_INFO_POLL is scheduled.
     */
    public void handleKnoxAddResult(int errorCode, long accountId, String emailAddress) throws PimException {
        logger.log(ReportLogger.infoLevel, PimProfileApplier.class, "Processing add result intent from KNOX for email " +
                emailAddress + "; accountId = " + accountId);

        ActiveSyncProfile profile = (ActiveSyncProfile) database.findProfileByParam(
                "email.address",
                emailAddress,
                DbEnum.ACTIVE_SYNC);

        if (errorCode > 0) {
            logger.log(ReportLogger.errorLevel, PimProfileApplier.class, "KNOX reported error adding account status: " + errorCode);
            if (profile != null) {
                database.deleteProfile(profile);
            }
        } else {
            storeAccountId(emailAddress, accountId);
            if (accountId > -1 && profile != null) {
                PimManager pimHelper = platformManager.getPimHelper(getDeviceToken());
                if (profile.getEnableSMIME()) {
                    logger.log(ReportLogger.infoLevel, PimProfileApplier.class, "Applying S/MIME certificate(s) for email " + emailAddress);
                    pimHelper.applySmimeCertificates(ProfileConverter.toActiveSyncDto(profile), accountId);
                }

                pimHelper.configureRetry(accountId, profile.isUserAllowedToEditSettings());

                jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
            }
        }
    }

    /**
     * Re-adds each ActiveSync account whose certificate alias is in the changed set. The first
     * PimException ends the loop, skipping the remaining profiles.
     */
    @Override
    public void onCertificatesChanged(Set<String> changedCerts) {
        // Reapply only those ActiveSync profiles that are affected by certificate changes
        try {
            List<Profile> activeSyncProfiles = database.getProfiles(DbEnum.ACTIVE_SYNC);
            for (Profile p : activeSyncProfiles) {
                final ActiveSyncProfile activeSyncProfile = (ActiveSyncProfile) p;

                if (changedCerts.contains(activeSyncProfile.getCert())) {
                    syncActiveSyncAccount(activeSyncProfile);
                }
            }
        } catch (PimException e) {
            logger.logException(e);
        }
    }
}
