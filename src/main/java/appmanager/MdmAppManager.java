/*
 * Extends ContainerAppManager with special handling for market apps that both
 * manager.isAppPresent(…, true) and the inherited isAppPresent(…, false) report. For those apps,
 * applyPolicy only enables the package and uninstallApp blocks and disables it; all other apps
 * fall through to the superclass. updateBlacklist merges a fixed default list with the given
 * packages and pushes the result to manager as both blacklist and app rules, then whitelists two
 * packages on the personal side. initialize blacklists notifications for mdmPackage.
 */
package appmanager;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.config.ActivityLauncher;
import app.config.AppResources;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MdmAppManager extends ContainerAppManager {

    /**
     * Package whose notifications initialize blacklists.
     */
    private final String mdmPackage;

    /**
     * Fixed entries merged into every list that updateBlacklist sends through manager. Some, such
     * as "com.facebook.*", are wildcard patterns rather than single packages.
     */
    private static final List<String> defaultWhitelist = Arrays.asList(
            "com.google.android.gm",
            "com.android.email",
            "com.samsung.android.email.sync",
            "com.samsung.android.email.ui",
            "com.samsung.android.email.composer",
            "com.samsung.android.email.widget",
            "com.google.android.apps.inbox",
            "com.yahoo.mobile.client.android.mail",
            "com.microsoft.office.outlook",
            "ru.mail.mailapp",
            "com.google.android.apps.messaging",
            "com.whatsapp",
            "com.yahoo.mobile.client.android.im",
            "com.google.android.calendar",
            "com.google.android.talk",
            "com.google.android.apps.docs",
            "com.dropbox.android",
            "com.box.android",
            "com.instagram.android",
            "com.google.android.apps.photos",
            "com.pinterest",
            "com.facebook.*",
            "com.twitter.android",
            "com.linkedin.android",
            "com.snapchat.android",
            "com.path",
            "com.nextdoor",
            "com.google.android.apps.plus");

    public MdmAppManager(Context vpnContext, ComponentName admin, CredentialStore credentialStore, AppResources appResources,
                         ActivityLauncher activityLauncher, int currentPolicyVersion, String mdmPackage)
            throws ApplicationException {
        super(vpnContext, admin, credentialStore, appResources, activityLauncher, currentPolicyVersion);
        this.mdmPackage = mdmPackage;
    }

    /**
     * Returns a new mutable list on each call, so callers can append without touching the shared
     * constant. Passing through the HashSet drops duplicates and leaves the order unspecified.
     */
    private List<String> copyDefaultWhitelist() {
        Set<String> whitelist = new HashSet<>();
        whitelist.addAll(defaultWhitelist);
        return new ArrayList<>(whitelist);
    }

    @Override
    public void applyPolicy(final ApplicationEntry appInfo) throws ApplicationException {
        final String packageName = appInfo.getApplicationId();
        // When both presence checks pass, enabling the existing package replaces the install.
        if (appInfo.isMarketApplication() && manager.isAppPresent(packageName, true)
                && isAppPresent(packageName, false)) {
            getAppPolicy().setEnableApplication(packageName);
        } else {
            super.applyPolicy(appInfo);
        }
    }

    @Override
    public void uninstallApp(ApplicationEntry appInfo, boolean isAdmin) throws ApplicationException {
        final String packageName = appInfo.getApplicationId();
        // Blocking and disabling replace removal here, so the package stays installed.
        if (appInfo.isMarketApplication() && manager.isAppPresent(packageName, true)
                && isAppPresent(packageName, false)) {
            ApplicationPolicyWrapper appPolicy = getAppPolicy();
            appPolicy.blockPackage(packageName);
            appPolicy.setDisableApplication(packageName);
        } else {
            super.uninstallApp(appInfo, isAdmin);
        }
    }

    @Override
    public void updateBlacklist(List<String> appBlackList, boolean blacklistAll) throws ApplicationException {
        // The superclass applies appBlackList first. The merged list then goes to manager with
        // blacklistAll set to false.
        super.updateBlacklist(appBlackList, blacklistAll);

        List<String> defaultAppBlackList = copyDefaultWhitelist();

        // Duplicates between the defaults and appBlackList are kept, since only the defaults were
        // deduplicated.
        defaultAppBlackList.addAll(appBlackList);

        manager.updateBlacklist(defaultAppBlackList, false);

        // A fresh DeviceManagerWrapper, policy wrapper and WhitelistManager are built from context
        // instead of reusing manager's. This local variable shadows the field, so the call below
        // uses this.manager to reach the field.
        DeviceManagerWrapper manager = new DeviceManagerWrapper(this.context);
        ApplicationPolicyWrapper appPolicy = new ApplicationPolicyWrapper(manager.getApplicationPolicy());
        WhitelistManager restrictions = new WhitelistManager(this.context, appPolicy);
        List<String> adminAppEntries = restrictions.getAdminAppEntries(appPolicy);
        // The merged list is the block list, this app's current blacklist entries are the allow
        // list, and the restrict list is null.
        this.manager.updateAppRules(defaultAppBlackList, adminAppEntries, null);

        // These two packages are whitelisted on the personal side after both list updates.
        whitelistOnPersonalSide("com.samsung.sdm.sdmviewer");
        whitelistOnPersonalSide("com.android.vending");
    }

    @Override
    public void initialize() {
        try {
            // Errors are logged at warning level, so initialize never throws.
            blacklistNotifications(mdmPackage);
        } catch (final ApplicationException exception) {
            logger.logError(ReportLogger.warningLevel, MdmAppManager.class,
                    "Error blacklisting MDM client notifications", exception);
        }
    }
}
