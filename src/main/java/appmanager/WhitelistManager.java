/*
 * Reads and edits app control lists through the ApplicationPolicyWrapper passed to the
 * constructor. isWhitelisted and getAdminAppEntries read the whitelists and blacklists.
 * matchesPattern treats list entries as case-insensitive regular expressions. disableApp,
 * warnIfNotInstalled and updateRestrictedList change app state or the blacklist. applyPayloads
 * combines these, checking each collected app against the block, restrict and allow lists in that
 * order.
 */
package appmanager;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.samsung.android.knox.application.AppControlInfo;

import app.knox.policy.ApplicationPolicyWrapper;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhitelistManager {

    private final ApplicationPolicyWrapper policy;
    private final Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    public WhitelistManager(Context context, ApplicationPolicyWrapper policy) {
        this.context = context;
        this.policy = policy;
    }

    /**
     * Scans every whitelist entry of every admin and compares names exactly, ignoring only case,
     * unlike matchesPattern. The first hit ends the search.
     */
    private boolean isWhitelisted(String packageName) {
        List<AppControlInfo> allWLs = policy.getAppPackageNamesAllWhiteLists2();
        for (AppControlInfo info: allWLs) {
            for (String whitelisted: info.entries) {
                if (packageName.equalsIgnoreCase(whitelisted)) {
                    logger.log(ReportLogger.debugLevel, WhitelistManager.class,
                            packageName + " is already the whitelisted");
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matchesPattern(String packageName, List<String> patterns) {
        // A null or empty pattern list matches nothing. Each pattern must match the whole
        // lower-cased name through String.matches: "com.facebook.*" matches "com.Facebook.Katana",
        // but "com.facebook" does not match "com.facebook.katana". A malformed pattern throws
        // PatternSyntaxException.
        if (patterns != null && !patterns.isEmpty()) {
            for (String pattern: patterns) {
                if (packageName.toLowerCase(Locale.ENGLISH).matches(pattern.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getAdminAppEntries(ApplicationPolicyWrapper appPolicy) {
        List<String> entries = new ArrayList<>();
        // Returns the entries of the first blacklist whose admin package equals this context's
        // package, ignoring case. When there is no such list, or the policy returns null or an
        // empty list, a new empty ArrayList is returned.
        List<AppControlInfo> adminInfos = appPolicy.getAppPackageNamesAllBlackLists2();
        if (adminInfos != null && !adminInfos.isEmpty()) {
            for (AppControlInfo info : adminInfos) {
                if (info.adminPackageName.compareToIgnoreCase(context.getPackageName()) == 0) {
                    entries = info.entries;
                    break;
                }
            }
        }
        return entries;
    }

    public void warnIfNotInstalled(String packageName) {
        // This enables the package: null or empty names are skipped, and a false result from
        // setEnableApplication is treated as not installed and only logged at debug level.
        if (!TextUtils.isEmpty(packageName) && !policy.setEnableApplication(packageName)) {
            logger.log(ReportLogger.debugLevel, WhitelistManager.class,
                    packageName + " is not currently installed on the device");
        }
    }

    public void applyPayloads(List<String> blockList, List<String> allowList, List<String> restrictList,
                              List<ApplicationManager.AppPayloadInfo> payload) {
        // Nothing happens when both the block list and the allow list are empty, even if
        // restrictList is not.
        if (!blockList.isEmpty() || !allowList.isEmpty()) {
            for (ApplicationManager.AppPayloadInfo payloadInfo : payload) {
                try {
                    if (false) {
                        throw (ApplicationException) null;
                    }
                    String appName = payloadInfo.appName;
                    // The block list wins, and disabling still honours the whitelist. Otherwise,
                    // apps matching restrictList, which may be null, are left alone, and apps
                    // matching allowList are enabled. For example, with block ["com.a.*"] and
                    // allow [".*"], "com.a.x" is disabled and "com.b.y" is enabled.
                    if (matchesPattern(appName, blockList)) {
                        disableApp(appName, false);
                    } else if (!matchesPattern(appName, restrictList)) {
                        if (matchesPattern(appName, allowList)) {
                            warnIfNotInstalled(appName);
                        }
                    }
                } catch (ApplicationException exception) {
                    logger.logException(exception);
                }
            }
        }
    }

    /**
     * Disable application if it is installed on the device.
     * Does nothing if the application has not been installed
     * @param packageName Package name of the app
     * @param ignorePolicy If `false` - checks if the application is whitelisted
     */
    public void disableApp(String packageName, boolean ignorePolicy) {
        if (!TextUtils.isEmpty(packageName)) {
            // Unless ignorePolicy is true, an exact whitelist match prevents disabling. A false
            // result from setDisableApplication is logged as not installed.
            if (ignorePolicy || !isWhitelisted(packageName)) {
                if (policy.setDisableApplication(packageName)) {
                    return;
                }
                logger.log(ReportLogger.warningLevel, WhitelistManager.class,
                        packageName + " is not currently installed on the device");
            }
            else {
                logger.log(ReportLogger.debugLevel, WhitelistManager.class,
                        "Ignore to disable " + packageName + " as it is whitelisted");
            }
        }
    }

    /**
     * Removes blocked entry from the list first and then adds entries to the restricted list
     * @param entriesToAdd A list of packages to add
     * @param entriesToRemove A list of package names that need to be removed from the blacklist
     * @throws ApplicationException if an entry can't be removed or added
     */
    public void updateRestrictedList(List<String> entriesToAdd, List<String> entriesToRemove)
            throws ApplicationException {
        if (!entriesToRemove.isEmpty() || !entriesToAdd.isEmpty()) {
            if (!entriesToRemove.isEmpty()) {
                // Every removal runs before any addition. The first failure throws, and changes
                // made before it stay in place.
                for (String toRemove : entriesToRemove) {
                    if (!policy.removeAppPackageNameFromBlackList(toRemove)) {
                        throw new ApplicationException("Couldn't remove " + toRemove + " from the restricted applications list",
                                new String[] { toRemove });
                    }
                }
            }
            if (!entriesToAdd.isEmpty()) {
                for (String toAdd : entriesToAdd) {
                    // Entries are stored in lower case, so "Com.Example" is added as
                    // "com.example".
                    if (!policy.addAppPackageNameToBlackList(toAdd.toLowerCase(Locale.ENGLISH))) {
                        throw new ApplicationException("Couldn't add " + toAdd + " to the restricted applications list",
                                new String[] { toAdd });
                    }
                    logger.log(ReportLogger.infoLevel, WhitelistManager.class,
                            toAdd + " has been added to the restricted applications list");
                }
            }
        }
    }
}
