/*
 * Builds and caches the list of compliance enforcers the client evaluates. Each rule is added only
 * when its stored compliance rule profile exists with a non-empty signature. The password rule is
 * the exception: without a profile it falls back to a default rule, except in ANDROID_MANAGEMENT
 * mode. getRules builds the list lazily and rebuilds it once normal mode finishes, because the
 * password rule is only included then; rulesLoaded records that this complete build has happened.
 * createRules builds a separate list without touching the cached one, while addRule and clearRules
 * edit the cached list directly.
 */
package compliance;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import app.upgrade.EmaServiceInitializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import tracking.ContactTracker;

import logging.ReportLogger;

/**
 * Keeps a list of all compliance rules that the client is required to observe.
 */
public class ComplianceRuleProvider {

    private final Db db;
    private final ContactTracker resetManager;
    // set once the rules have been loaded in normal mode
    private boolean rulesLoaded = false;
    private final EmaServiceInitializer initializer;
    private final NotificationHelper notifications;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final DeviceAdminServiceBinder adminService;
    /**
     * Null until the first getRules or addRule call. loadRules replaces it with a new list, so any
     * rule added through addRule before a reload is dropped.
     */
    private List<ComplianceEnforcer> rules;
    private final ReportLogger logger = ReportLogger.getInstance();

    public ComplianceRuleProvider(final Db db, ContactTracker resetManager, final EmaServiceInitializer initializer,
                                  final NotificationHelper notifications, final PlatformManager platformManager,
                                  final MDMInterfaceFactory mdmFactory, final DeviceAdminServiceBinder adminService) {
        this.db = db;
        this.resetManager = resetManager;
        this.initializer = initializer;
        this.notifications = notifications;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
        this.adminService = adminService;
    }

    /**
     * Adds the malware rule only when its profile is stored with a non-empty signature; a missing
     * profile or an empty signature leaves the list unchanged.
     */
    private void addMalwareRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile)db.getProfile("malwareComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding malware compliance rule to rule storage");
            ruleStorage.add(new MalwareComplianceRule(mdmFactory, db, notifications, platformManager));
        }
    }

    /**
     * Same signature check as addMalwareRule, keyed on the insecure wifi profile.
     */
    private void addInsecureWifiRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile)db.getProfile("mtdinsecurewifidetectedComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding insecure wifi compliance rule to rule storage");
            ruleStorage.add(new InsecureWifiRule(mdmFactory, db, notifications, platformManager));
        }
    }

    /**
     * Same check keyed on the MITM profile; the log text calls it the insecure network rule.
     */
    private void addMitmRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile)db.getProfile("mitmdetectionComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding insecure network compliance rule to rule storage");
            ruleStorage.add(new MitmDetectionRule(mdmFactory, db, notifications, platformManager));
        }
    }

    /**
     * Rebuilds the cached list from scratch in a fixed order: out of contact, password (only after
     * normal mode), malware, system malware, sideload, MITM, insecure wifi. If normal mode is not
     * done, rulesLoaded stays false, so the next getRules after normal mode rebuilds the list,
     * this time with the password rule.
     */
    private void loadRules() {
        logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Reading compliance rules");
        rules = new ArrayList<ComplianceEnforcer>();
        addOutOfContactRule(rules);

        // the password rule is only loaded once normal mode is done
        if (initializer.isNormalModeDone()) {
            addPasswordRule(rules);
            rulesLoaded = true;
        }

        addMalwareRule(rules);
        addSystemMalwareRule(rules);
        addSideloadRule(rules);
        addMitmRule(rules);
        addInsecureWifiRule(rules);
    }

    /**
     * Same signature check, keyed on the system malware profile.
     */
    private void addSystemMalwareRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile("systemMalwareComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding system malware compliance rule to rule storage");
            ruleStorage.add(new SystemMalwareComplianceRule(mdmFactory, db, notifications, platformManager));
        }
    }

    /**
     * Same signature check, keyed on the sideload profile.
     */
    private void addSideloadRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile("sideloadComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding sideload compliance rule to rule storage");
            ruleStorage.add(new SideloadComplianceRule(mdmFactory, db, notifications, platformManager));
        }
    }

    /**
     * The handler is built before the profile is checked. With a stored signature it is added as
     * configured. Without one, it is skipped entirely in ANDROID_MANAGEMENT mode (compared
     * ignoring case); in any other mode it gets setDefaultRule and is added, so outside that mode
     * a password rule is always present after this runs.
     */
    private void addPasswordRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile)db.getProfile("passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        final PasswordComplianceHandler pwdRules = new PasswordComplianceHandler(mdmFactory, db, notifications, platformManager, adminService);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding password rule");
        } else {
            if ("ANDROID_MANAGEMENT".equalsIgnoreCase(db.getManagementMode())) {
                return;
            }
            pwdRules.setDefaultRule();
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding default password rule");
        }
        ruleStorage.add(pwdRules);
    }

    /**
     * Unlike the other rules, this one also receives the contact tracker, and it gets only the
     * platform's resource provider instead of the whole platform manager.
     */
    private void addOutOfContactRule(List<ComplianceEnforcer> ruleStorage) {
        final ComplianceRuleProfile profile = (ComplianceRuleProfile)db.getProfile("outOfContactComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        if ((profile != null) && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.debugLevel, ComplianceRuleProvider.class, "Adding out of contact rule");
            ruleStorage.add(new OutOfContactComplianceRule(resetManager, mdmFactory, db, notifications, platformManager.getResourceProvider()));
        }
    }

    /**
     * Builds a new list with the out of contact, password, malware and system malware rules.
     *
     * @return List of compliance enforcers
     */
    protected List<ComplianceEnforcer> createRules() {
        // Returns a fresh list and leaves the cached rules and rulesLoaded untouched; the password
        // rule is added here whether or not normal mode is done.
        final List<ComplianceEnforcer> returnRules = new ArrayList<ComplianceEnforcer>();
        addOutOfContactRule(returnRules);
        addPasswordRule(returnRules);
        addMalwareRule(returnRules);
        addSystemMalwareRule(returnRules);
        return returnRules;
    }

    /**
     * Example: a first call before normal mode builds the list without the password rule. A later
     * call after normal mode sees rulesLoaded false and rebuilds. Every call after that returns
     * the same list. A list first created by addRule is non-null, so it is kept until normal mode
     * is done.
     */
    public List<ComplianceEnforcer> getRules() {
        // if rules haven't been loaded in normal mode yet, load them once normal mode is done
        if (rules == null || (initializer.isNormalModeDone() && !rulesLoaded)) {
            loadRules();
        }
        return rules;
    }

    /**
     * Empties the list but keeps it non-null, so getRules does not rebuild it unless normal mode
     * has finished since the last full load; until then the result stays empty.
     */
    public void clearRules() {
        if (rules != null) {
            rules.clear();
        }
    }

    /**
     * Creates the list on first use, so a rule can be added before getRules is called; duplicates
     * are not checked.
     */
    public void addRule(ComplianceEnforcer rule) {
        if (rules == null) {
            rules = new ArrayList<ComplianceEnforcer>();
        }

        rules.add(rule);
    }
}
