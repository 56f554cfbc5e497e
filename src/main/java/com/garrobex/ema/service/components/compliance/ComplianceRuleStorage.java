/*
 * Builds and caches the list of compliance enforcers from rule profiles stored in the database
 * under COMPLIANCE_RULE_DATA. Each add method looks up one profile by key and appends its rule
 * only when the profile exists with a non-empty signature. The password rule is the exception: it
 * is always appended, and it falls back to a default rule when no signed profile exists. getRules
 * loads the list lazily and loads it a second time once ruleSource reports normal mode done,
 * because only then is the password rule included. clearRules and addRule edit the cached list
 * directly, while createDefaultRules builds a separate list and leaves the cache untouched.
 */
package com.garrobex.ema.service.components.compliance;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import app.upgrade.EmaServiceInitializer;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import compliance.ComplianceEnforcer;
import compliance.InsecureWifiRule;
import compliance.MalwareComplianceRule;
import compliance.MitmDetectionRule;
import compliance.OutOfContactComplianceRule;
import compliance.PasswordComplianceHandler;
import compliance.SideloadComplianceRule;
import compliance.SystemMalwareComplianceRule;
import notifications.NotificationHelper;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import tracking.ContactTracker;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Creates and stores the compliance rules whose profiles are
 * present in the database.
 */
public class ComplianceRuleStorage {
    private ReportLogger logger = ReportLogger.getInstance();

    /**
     * Cached rule list; it stays null until getRules or addRule first creates it, and loadRules
     * replaces it with a new list on every load.
     */
    private List<ComplianceEnforcer> rules;

    private final Db db;
    /**
     * Passed only to the out-of-contact rule.
     */
    private final ContactTracker ruleFactory;
    private final EmaServiceInitializer ruleSource;
    /**
     * Passed to every rule this class constructs.
     */
    private final NotificationHelper configSource;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmInterfaceFactory;
    /**
     * Passed only to the password rule.
     */
    private final DeviceAdminServiceBinder settings;

    /**
     * Set only when a load included the password rule; getRules uses it to trigger one more load
     * after normal mode finishes.
     */
    private boolean rulesLoaded = false;

    public ComplianceRuleStorage(Db db, ContactTracker ruleFactory, EmaServiceInitializer ruleSource, NotificationHelper configSource,
                               PlatformManager platformManager, MDMInterfaceFactory mdmInterfaceFactory, DeviceAdminServiceBinder settings) {
        this.db = db;
        this.ruleFactory = ruleFactory;
        this.ruleSource = ruleSource;
        this.configSource = configSource;
        this.platformManager = platformManager;
        this.mdmInterfaceFactory = mdmInterfaceFactory;
        this.settings = settings;
    }

    private void loadRules() {
        logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Reading compliance rules");

        // Builds a fresh list, so rules added earlier through addRule are dropped on reload.
        rules = new ArrayList<ComplianceEnforcer>();

        // Rules are appended in a fixed order: out of contact, password, malware, system malware,
        // sideload, insecure network, then insecure wifi.
        addOutOfContactRule(rules);

        // password rule
        if (ruleSource.isNormalModeDone()) {
            addPasswordRule(rules);
            rulesLoaded = true;
        }

        addMalwareRule(rules);
        addSystemMalwareRule(rules);
        addSideloadRule(rules);
        addInsecureNetworkRule(rules);
        addInsecureWifiRule(rules);

    }

    protected List<ComplianceEnforcer> createDefaultRules() {
        // This local list shadows the field, so the cached rules and rulesLoaded are not changed.
        List<ComplianceEnforcer> rules = new ArrayList<>();

        addOutOfContactRule(rules);

        // Added regardless of normal mode, unlike in loadRules; sideload and both network rules
        // are not part of this default set.
        addPasswordRule(rules);

        addMalwareRule(rules);

        addSystemMalwareRule(rules);

        return rules;
    }

    /**
     * Returns the active compliance rules, loading them first if needed.
     *
     * @return the active compliance rules
     */
    public List<ComplianceEnforcer> getRules() {

        // Example: the first call before normal mode loads the list without a password rule. A
        // call after normal mode sees that rulesLoaded is still false and reloads with the
        // password rule. Later calls return the cached list. After clearRules, the list is empty
        // but non-null, so it is not reloaded once rulesLoaded is true.
        if (rules == null || (ruleSource.isNormalModeDone() && !rulesLoaded)) {
            loadRules();
        }

        return rules;
    }

    private void addOutOfContactRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "outOfContactComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        // StringUtils.isEmpty treats both a null and an empty signature as missing, so the rule is
        // skipped in either case.
        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding out of contact rule");
            rules.add(new OutOfContactComplianceRule(ruleFactory, mdmInterfaceFactory, db, configSource, platformManager.getResourceProvider()));
        }
    }

    private void addPasswordRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        // Constructed before the profile check, so both branches below add it.
        PasswordComplianceHandler rule = new PasswordComplianceHandler(mdmInterfaceFactory, db, configSource, platformManager, settings);
        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding password rule");
        } else {
            // fallback to default profile
            rule.setDefaultRule();
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding default password rule");
        }

        rules.add(rule);
    }

    private void addMalwareRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "malwareComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding malware compliance rule to rule storage");

            MalwareComplianceRule rule = new MalwareComplianceRule(mdmInterfaceFactory, db, configSource, platformManager);

            rules.add(rule);
        }
    }

    private void addSystemMalwareRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "systemMalwareComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding system malware compliance rule to rule storage");

            SystemMalwareComplianceRule rule = new SystemMalwareComplianceRule(mdmInterfaceFactory, db, configSource, platformManager);

            rules.add(rule);
        }
    }

    private void addSideloadRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "sideloadComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding sideload compliance rule to rule storage");

            SideloadComplianceRule rule = new SideloadComplianceRule(mdmInterfaceFactory, db, configSource, platformManager);

            rules.add(rule);
        }
    }

    private void addInsecureNetworkRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "mitmdetectionComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding insecure network compliance rule to rule storage");

            MitmDetectionRule rule = new MitmDetectionRule(mdmInterfaceFactory, db, configSource, platformManager);

            rules.add(rule);
        }
    }

    private void addInsecureWifiRule(List<ComplianceEnforcer> rules) {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(
                "mtdinsecurewifidetectedComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            logger.log(ReportLogger.INFO, ComplianceRuleStorage.class, "Adding insecure wifi compliance rule to rule storage");

            InsecureWifiRule rule = new InsecureWifiRule(mdmInterfaceFactory, db, configSource, platformManager);

            rules.add(rule);
        }
    }

    /**
     * Remove all currently loaded rules.
     */
    public void clearRules() {
        // Guards the case where no load or addRule has created the list yet; the emptied list
        // stays non-null afterwards.
        if (rules != null) {
            rules.clear();
        }
    }

    /**
     * Manually add a rule
     *
     * @param r The rule to add.
     */
    public void addRule(ComplianceEnforcer r) {
        // Lets a rule be added before the first load. However, a load that runs after normal mode
        // completes replaces this list.
        if (rules == null) {
            rules = new ArrayList<ComplianceEnforcer>();
        }

        rules.add(r);
    }
}
