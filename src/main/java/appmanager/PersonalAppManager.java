/*
 * The container side is reached through super and the personal side through the inherited manager.
 * getBlacklist reads the personal blacklist through manager's own policy and restrictions.
 * restrictPersonalApplications uses that list to put a global ".*" entry back after the personal
 * blacklist is rebuilt.
 */
package appmanager;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import app.knox.policy.ApplicationPolicyWrapper;
import app.config.ActivityLauncher;
import app.config.AppResources;
import logging.ReportLogger;

import java.util.List;

/**
 * Each change is applied through the superclass first, then repeated on the personal side through
 * manager.
 */
public class PersonalAppManager extends ContainerAppManager {

    public PersonalAppManager(Context vpnContext, ComponentName admin, CredentialStore credentialStore, AppResources appResources, ActivityLauncher activityLauncher, int currentPolicyVersion)
            throws ApplicationException {
        super(vpnContext, admin, credentialStore, appResources, activityLauncher, currentPolicyVersion);
    }

    private List<String> getBlacklist() {
        // Returns the blacklist entries owned by this app's package on the personal policy, or an
        // empty list.
        ApplicationPolicyWrapper appPolicy = manager.getPolicy();
        return manager.getRestrictions().getAdminAppEntries(appPolicy);
    }

    @Override
    public void disableRestrictedApp(String packageName) {
        super.disableRestrictedApp(packageName);
        manager.disableRestrictedApp(packageName);
    }

    @Override
    public void removeApp(String packageName) {
        super.removeApp(packageName);
        manager.removeApp(packageName);
    }

    @Override
    public void updateAppRules(List<String> blockList, List<String> allowList, List<String> restrictList) {
        // Only the personal side gets restrictList; the container side gets null.
        super.updateAppRules(blockList, allowList, null);
        manager.updateAppRules(blockList, allowList, restrictList);
    }

    @Override
    public void restrictPersonalApplications(List<String> appBlackList, boolean blacklistAll) throws ApplicationException {
        // The container blacklist is replaced through the superclass's updateBlacklist, not
        // through an override in this class.
        super.updateBlacklist(appBlackList, blacklistAll);

        boolean isGlobalBlacklist = false;
        // The list is read before manager.updateBlacklist, which removes every current entry, ".*"
        // included. The flag records the global entry so it can be added back.
        List<String> personalBlacklist = getBlacklist();
        if (personalBlacklist.contains(".*")) {
            isGlobalBlacklist = true;
            personalBlacklist.remove(".*");
        }
        // When blacklistAll is false, the personal side is left unchanged and only a log line is
        // written.
        if (blacklistAll) {
            manager.updateBlacklist(appBlackList, blacklistAll);
            if (isGlobalBlacklist) {
                ApplicationPolicyWrapper appPolicy = manager.getPolicy();
                // For example, with the personal list ["a", ".*"], manager.updateBlacklist removes
                // both entries and adds appBlackList, then ".*" is added again here. A failure
                // throws.
                if (!appPolicy.addAppPackageNameToBlackList(".*")) {
                    throw new ApplicationException("Failed to blacklist (personal space): .*", new String[] {});
                }
            }
            logger.log(ReportLogger.infoLevel, PersonalAppManager.class,
                    "Successfully blacklisted apps on the personal side.");
        }
        else {
            logger.log(ReportLogger.infoLevel, PersonalAppManager.class,
                    "No need to blacklist apps on the personal side.");
        }
    }
}
