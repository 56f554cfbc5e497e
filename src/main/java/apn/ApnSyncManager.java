/*
 * Reconciles stored APN profiles with a policy's profile list and pushes the differences to the
 * device's APN service. The entry point is applyProfiles. An empty or missing policy turns APN
 * override off and removes every stored APN. Otherwise it first removes stored profiles whose
 * names are absent from the policy, then adds profiles that have no stored signature and updates
 * those that changed or are not applied. Each step writes applied flags and APN ids back to Db and
 * folds its outcome into one boolean result. On legacy full-control setups below Android R the
 * service is a lazily built ApnServiceProxy; otherwise it is the platform manager's.
 */
package apn;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.ApnProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.apn.ApnDTO;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.GenericProfiles;

import misabex.MisaBexApplier;

import features.ProfileConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.config.ApnService;

import logging.ReportLogger;

import app.device2.DeviceInfo;

public class ApnSyncManager {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final MisaBexApplier misaBexApplier;
    private final PlatformManager platformManager;
    private final DeviceAdminServiceBinder adminService;

    /**
     * Created on first use by getApnManager and reused after that.
     */
    private ApnServiceProxy apnServiceProxy = null;

    public ApnSyncManager(Db db, MisaBexApplier misaBexApplier, PlatformManager platformManager, DeviceAdminServiceBinder adminService) {
        this.db = db;
        this.misaBexApplier = misaBexApplier;
        this.platformManager = platformManager;
        this.adminService = adminService;
    }

    /**
     * Collects the APN ids, asks the service to remove them, then drops each returned id from both
     * Db and the list passed in, so the caller's list is mutated. Whatever remains counts as
     * failed. For example, ids 4 and 7 with a reply of [4] leave profile 7, which is logged, and
     * the method returns false.
     */
    private boolean removeProfiles(List<ApnProfile> profiles) {
        if (profiles.isEmpty()) {
            return true;
        }

        List<Integer> removed = new ArrayList<>();
        for (ApnProfile profile : profiles) {
            removed.add(profile.getApnId());
        }

        List<Integer> failed = getPersonalApnService().removeApns(removed);
        for (Integer deleteId : failed) {
            removeApnProfile(profiles, deleteId);
        }

        if (!profiles.isEmpty()) {
            for (ApnProfile profile : profiles) {
                logger.log(ReportLogger.errorLevel, ApnSyncManager.class, "Failed to remove APN " + profile.getProfileName() + " with id " + profile.getApnId());
            }
            return false;
        }

        return true;
    }

    /**
     * Only the first profile with a matching id is deleted; an id that matches nothing is ignored.
     */
    private void removeApnProfile(List<ApnProfile> profiles, int id) {
        for (Iterator<ApnProfile> iterator = profiles.iterator(); iterator.hasNext(); ) {
            ApnProfile profile = iterator.next();
            if (profile.getApnId() == id) {
                db.deleteProfile(profile);
                iterator.remove();
                logger.log(ReportLogger.infoLevel, ApnSyncManager.class, "Successfully removed APN " + profile.getProfileName() + " with id " + profile.getApnId());
                break;
            }
        }
    }

    /**
     * Success requires the reply to name every submitted profile and every named profile to report
     * true. Each named profile's applied flag is saved either way, so a failed update is retried
     * on the next sync because it is no longer marked applied.
     */
    private boolean updateApnProfiles(List<ApnDTO> dtos) {
        if (dtos.isEmpty()) {
            logger.log(ReportLogger.debugLevel, ApnSyncManager.class, "No APN profiles to update");
            return true;
        }

        Bundle restoreBundle = getPersonalApnService().buildApnRestoreBundle(dtos);
        Set<String> restoreSet = restoreBundle.keySet();
        // For example, three DTOs answered by a bundle with two true entries still yield false,
        // because the sizes differ.
        boolean success = restoreSet.size() == dtos.size();

        for (String name : restoreSet) {
            ApnProfile apnProfile = (ApnProfile) db.findProfile(name, DbEnum.APN);
            if (restoreBundle.getBoolean(name, false)) {
                apnProfile.setApplied(true);
                db.saveProfile(apnProfile);
                success &= true;
                logger.log(ReportLogger.infoLevel, ApnSyncManager.class, "Successfully updated APN " + name);
            } else {
                apnProfile.setApplied(false);
                db.saveProfile(apnProfile);
                success = false;
                logger.log(ReportLogger.errorLevel, ApnSyncManager.class, "Failed to apply APN profile " + name);
            }
        }

        return success;
    }

    private ApnServiceProxy getApnManager() {
        if (apnServiceProxy == null) {
            apnServiceProxy = new ApnServiceProxy(adminService);
        }
        return apnServiceProxy;
    }

    private ApnService getPersonalApnService() {
        // The service is chosen again on every call, so a change in activation type or
        // personal-service availability takes effect immediately.
        return isLegacyAfwFullControl() ? getApnManager() : platformManager.getApnService();
    }

    private boolean isLegacyAfwFullControl() {
        // Requires all three conditions: a case-insensitive full-control activation type, an SDK
        // level below R, and an available personal service.
        return "AFW_FULL_CONTROL".equalsIgnoreCase(db.getActivationType()) && DeviceInfo.getSdkVersion() < Build.VERSION_CODES.R && platformManager.isPersonalServiceAvailable();
    }

    /**
     * Names are compared with exact String equality. Every stored profile whose name the policy
     * lacks goes to removeProfiles.
     */
    private boolean removeProfilesNotInPolicy(List<GenericProfile> policyProfiles) {
        List<String> policyProfileNames = new ArrayList<>();
        for (GenericProfile policyProfile : policyProfiles) {
            policyProfileNames.add(policyProfile.getName());
        }

        List<Profile> localProfiles = db.getProfiles(DbEnum.APN);

        List<ApnProfile> unmanaged = new ArrayList<>();
        for (Profile localProfile : localProfiles) {
            ApnProfile profile = (ApnProfile) localProfile;
            if (!policyProfileNames.contains(profile.getProfileName())) {
                unmanaged.add(profile);
            }
        }

        return removeProfiles(unmanaged);
    }

    /**
     * The reply maps each profile name to its new APN id, with -1 or a missing value meaning
     * failure. A failed profile is deleted from Db rather than marked unapplied, and a short reply
     * makes the whole call fail.
     */
    private boolean applyApnProfiles(List<ApnDTO> dtos) {
        if (dtos.isEmpty()) {
            logger.log(ReportLogger.debugLevel, ApnSyncManager.class, "No new APN profiles to apply");
            return true;
        }

        Bundle addBundle = getPersonalApnService().addApns(dtos);
        Set<String> addSet = addBundle.keySet();
        boolean success = addSet.size() == dtos.size();
        boolean resetAll = false;

        for (String name : addSet) {
            ApnProfile apnProfile = (ApnProfile) db.findProfile(name, DbEnum.APN);
            int apnId = addBundle.getInt(name, -1);
            if (apnId != -1) {
                apnProfile.setApplied(true);
                apnProfile.setApnId(apnId);
                db.saveProfile(apnProfile);
                success &= true;
                resetAll = true;
                logger.log(ReportLogger.infoLevel, ApnSyncManager.class, "Successfully applied APN " + name + " with id " + apnId);
            } else {
                db.deleteProfile(apnProfile);
                success = false;
                logger.log(ReportLogger.errorLevel, ApnSyncManager.class, "Failed to apply APN profile " + name);
            }
        }

        // Override is switched on only if at least one add succeeded and MisaBexApplier asks for
        // it; a run in which every add fails leaves the setting as it was.
        if (resetAll && misaBexApplier.shouldOverrideApns()) {
            getPersonalApnService().setOverrideApnsEnabled(true);
        }

        return success;
    }

    /**
     * Sorts each policy profile into one of three cases. A null stored signature means the profile
     * is new and gets added. A matching signature on an applied profile is skipped. Anything else
     * becomes an update carrying the existing APN id.
     */
    private boolean applyPolicyProfiles(List<GenericProfile> policyProfiles) {
        List<ApnDTO> apnsToAdd = new ArrayList<>();
        List<ApnDTO> apnsToUpdate = new ArrayList<>();

        for (GenericProfile policyProfile : policyProfiles) {
            ApnProfile localProfile = (ApnProfile) db.loadProfile(policyProfile.getName(), DbEnum.APN);

            String localSignature = localProfile.getSignature();
            String policySignature = policyProfile.getSignature();

            if (localSignature == null) {
                //Profiles without a stored signature are applied as new profiles.
                localProfile.loadConfigItems(policyProfile.getProperties().getItem());
                localProfile.setSignature(policySignature);
                db.saveProfile(localProfile);
                apnsToAdd.add(ProfileConverter.toApnDto(localProfile));
            } else if (TextUtils.equals(localSignature, policySignature) && localProfile.isApplied()) {
                logger.log(ReportLogger.debugLevel, ApnSyncManager.class, "APN profile " + localProfile.getProfileName() + " has not changed");
                //Nothing has changed and the policy is already applied, skip the profile.
                continue;
            } else {
                // The id is read before the config reload and written back afterwards, so the
                // update keeps targeting the same device APN whatever loadConfigItems does to the
                // profile.
                int apnId = localProfile.getApnId();

                //This is an update to an existing profile, reload config and mark it as not applied
                localProfile.loadConfigItems(policyProfile.getProperties().getItem());
                localProfile.setApnId(apnId);
                localProfile.setApplied(false);
                localProfile.setSignature(policySignature);
                db.saveProfile(localProfile);
                ApnDTO dto = ProfileConverter.toApnDto(localProfile);
                // The update DTO carries the existing APN id in its sort order field.
                dto.setSortOrder(apnId);
                apnsToUpdate.add(dto);
            }
        }

        // The compound assignment always evaluates the right side, so updates run even when adds
        // fail.
        boolean success = applyApnProfiles(apnsToAdd);
        success &= updateApnProfiles(apnsToUpdate);

        return success;
    }

    public boolean applyProfiles(GenericProfiles profiles) {
        boolean success;
        if (profiles == null || profiles.getProfiles() == null || profiles.getProfiles().getProfile().isEmpty()) {
            // Override is turned off before the stored APNs are removed.
            getPersonalApnService().setOverrideApnsEnabled(false);
            success = removeProfiles(db.getProfiles(DbEnum.APN));
        } else {
            List<GenericProfile> genericProfiles = profiles.getProfiles().getProfile();
            // Removal runs first, and the policy is still applied when removal fails, because &=
            // evaluates both sides.
            success = removeProfilesNotInPolicy(genericProfiles);
            success &= applyPolicyProfiles(genericProfiles);
        }
        return success;
    }

    /**
     * On full-control activations at Android R or later, drops the stored APN records from Db
     * without contacting any APN service. This is the same cutoff at which isLegacyAfwFullControl
     * stops selecting the proxy.
     */
    public void clearApnProfilesOnUpgrade() {
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(db.getActivationType()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (db.getProfiles(DbEnum.APN).size() > 0) {
                db.clearProfiles(DbEnum.APN);
                logger.log(ReportLogger.infoLevel, ApnSyncManager.class, "APN profile(s) deleted for os upgrade");
            }
        }
    }
}
