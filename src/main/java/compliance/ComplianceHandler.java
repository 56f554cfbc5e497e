/*
 * Keeps the device's active set of compliance rules, evaluates them, carries out the strictest
 * enforcement action, and builds the compliance report shown to the user. applyRules rebuilds the
 * rule set from a received payload with one processRule call per supported type and then runs
 * checkCompliance. onComplianceInfoChanged stores new threat data for detection rules and reruns
 * checkCompliance when something changed. getComplianceReport and isDeviceCompliant read back the
 * result. Per-rule state lives in the Db as COMPLIANCE_RULE_DATA profiles keyed by the names from
 * getRuleDataName, while the combined outcome is kept in the compliant field; applyRules,
 * checkCompliance and hasUntrustAction synchronize on this instance.
 */
package compliance;

import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import app.gd.ActivationApi;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.BreachProfile;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem.ThreatType;
import com.garrobex.emalib.util.ComplianceInfo;
import com.garrobex.emalib.util.ComplianceNetworkInfo;
import com.garrobex.emalib.util.CompliancePackageInfo;
import com.garrobex.emalib.util.ComplianceWifiInfo;
import com.brarovia.mdm.v1.dto.ComplianceRule;
import com.brarovia.mdm.v1.dto.ComplianceRules;

import tracking.ContactTracker;

import appmanager.ApplicationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.ReportLogger;

import notifications.NotificationHelper;

import org.apache.commons.lang.StringUtils;

/** API for compliance poller. */
public class ComplianceHandler {
    /**
     * Single logger shared by all instances; reportStatus writes its debug summaries here.
     */
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    /**
     * Contact tracker handed only to the out-of-contact rule that getEnforcer builds.
     */
    private final ContactTracker resettable;
    private final NotificationHelper notifications;
    /**
     * Holds the active rule list: applyRules clears and refills it, and checkCompliance, report
     * building and the poll interval all iterate it.
     */
    private final ComplianceRuleProvider complianceChecks;
    private final ActivationApi activationApi;
    /**
     * Performs the device-level actions (wipe, unmanage, untrust, trust) that checkCompliance
     * picks.
     */
    private final EnforcementActions complianceEnforcer;
    private final ApplicationStateManager applicationRules;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final DeviceAdminServiceBinder service;
    /**
     * Restricted-apps rule, applied in applyRules separately from the seven rule types and
     * consulted by hideBlacklistedApp.
     */
    private final AppRestrictionRule appBlacklist;
    /**
     * Combined result of the last checkCompliance run. It starts true, so a handler that has not
     * evaluated anything yet is treated as compliant, and it is written only inside
     * checkCompliance under the instance lock.
     */
    private boolean compliant;

    public ComplianceHandler(final Db db, ContactTracker resettable, ApplicationStateManager applicationRules, final PlatformManager platformManager,
                             final MDMInterfaceFactory mdmFactory, final NotificationHelper notifications, final ComplianceRuleProvider complianceRuleProvider,
                             final DeviceAdminServiceBinder service, final ActivationApi activationApi, final AppRestrictionRule appBlacklist,
                             final EnforcementActions complianceEnforcer) {
        this.db = db;
        this.resettable = resettable;
        this.notifications = notifications;
        this.applicationRules = applicationRules;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
        this.complianceChecks = complianceRuleProvider;
        this.service = service;
        this.activationApi = activationApi;
        this.complianceEnforcer = complianceEnforcer;
        this.compliant = true;
        // complianceChecks must already be assigned here, because reportStatus iterates its rules
        // and calls checkApplicationsChanged on each.
        reportStatus("ComplianceHandler is created", null);
        this.appBlacklist = appBlacklist;
    }

    /**
     * Turns a stored comma-separated list of package names into display labels for report details.
     * Each name is looked up through the application manager, and if the lookup throws, the raw
     * package name is kept, so the output has one entry per stored entry. Example: stored
     * "a.b,c.d" where only a.b resolves to "Mail" gives ["Mail", "c.d"]. A missing profile or
     * empty data yields a single empty string rather than an empty list.
     */
    private List<String> getRuleDataList(final String ruleName) {
        ComplianceRuleProfile ruleData = (ComplianceRuleProfile) this.db.findProfile(ruleName, DbEnum.COMPLIANCE_RULE_DATA);
        if (ruleData != null && !TextUtils.isEmpty(ruleData.getRuleData())) {
            List<String> applicationNames = new ArrayList<>();
            for (String nextApplicationPackageName : ruleData.getRuleData().split(",")) {
                try {
                    String appName = platformManager.getApplicationManager().getAppLabel(nextApplicationPackageName);
                    applicationNames.add(appName);
                } catch (Exception ignored) {
                    applicationNames.add(nextApplicationPackageName);
                }
            }
            return applicationNames;
        }

        return Collections.singletonList("");
    }

    /**
     * Derives the poll interval as the shortest check interval among active rules, capped at 15
     * minutes, then converts it to seconds. Example: rules with 30 and 5 minutes give 5, so 300
     * seconds. With no rules the default stays and the result is 900.
     */
    private double getPollIntervalSeconds() {
        double intervalMinutes = 15;

        for (final ComplianceEnforcer next : complianceChecks.getRules()) {
            double localInterval = next.getCheckIntervalMinutes();
            if (localInterval < intervalMinutes) {
                intervalMinutes = localInterval;
            }
        }
        return intervalMinutes * 60;
    }

    private boolean isCompliantState() {
        return compliant;
    }

    /**
     * Converts stored breach entries into UI report items, one per entry and in the same order.
     * The blocking flag is true only when the entry asks to show work apps, app blocking is off,
     * the device is not in an AFW full-control or privacy mode lacking both a Google account and
     * an AFW domain type, and the mode is not Android management.
     */
    private List<ComplianceReportItem> buildBreachReportItems(final List<BreachProfile.ComplianceReportItem> neededReportItems) {
        final List<ComplianceReportItem> complianceReportItemList = new ArrayList<>();
        boolean appsBlocked = platformManager.getApplicationManager().isBlockingEnabled();
        String managementMode = db.getManagementMode();
        EnrolProfile enrolData = (EnrolProfile) db.getFirstProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootData = (DirectBootProfile) db.getFirstProfile(DbEnum.DIRECT_BOOT_DATA);

        // The enrol and direct-boot profiles are read only when the mode check passes, since &&
        // stops at the first false operand.
        boolean skipAllowPersonal = com.garrobex.emalib.util.ManagementModes.isAfwFullControlOrPrivacy(managementMode) &&
                        TextUtils.isEmpty(enrolData.getUserGoogleId()) &&
                        TextUtils.isEmpty(directBootData.getAfwDomainType());

        boolean isAndroidManagement = com.garrobex.emalib.util.ManagementModes.isAndroidManagement(managementMode);
        boolean allow;

        for (final BreachProfile.ComplianceReportItem neededReportItem : neededReportItems) {
            // Only isShowWorkApps varies per entry; the other three terms are fixed for the whole
            // call.
            allow = neededReportItem.isShowWorkApps() && !appsBlocked && !skipAllowPersonal && !isAndroidManagement;

            // toReportItemType throws for a breach type it does not map, which aborts the whole
            // report build.
            final ThreatType type = toReportItemType(neededReportItem.getBreachType());
            complianceReportItemList.add(ComplianceReportItem.builder()
                    .setThreatType(type)
                    .setResolvable(neededReportItem.isCompliant())
                    .setDescription(neededReportItem.getBreachAction())
                    .setSummary(neededReportItem.getBreachDate())
                    .setDetails(neededReportItem.getBreachReasons())
                    .setBlocking(allow)
                    .build());
        }

        return complianceReportItemList;
    }

    /**
     * Returns the SSID to store as rule data, with null mapped to an empty string so
     * updateRuleData always compares and saves a non-null value.
     */
    private String describeWifiInfo(final ComplianceWifiInfo complianceInfo) {

        String ssid = complianceInfo.getSsid();

        return ssid == null || ssid.isEmpty() ?
                "" :
                ssid;
    }

    /**
     * Same null-to-empty mapping as for wifi, applied to the network address stored for MITM
     * detection.
     */
    private String describeNetworkInfo(final ComplianceNetworkInfo complianceInfo) {
        String address = complianceInfo.getAddress();
        return address == null || address.isEmpty() ?
                "" :
                address;
    }

    /**
     * Installs one rule type from a received payload and returns a status/message pair. When a
     * rule with a matching name (ignoring case) is present, a fresh enforcer from getEnforcer
     * evaluates it. That enforcer joins the active list only when the status is 0. The evaluator's
     * pair is returned as is, so a status of 1 from evaluateRule reaches applyRules. Only the
     * first matching rule in the payload is used. A null payload is treated as containing no
     * rules.
     */
    private Pair<Integer, String> processRule(final ComplianceRules complianceRules, final String ruleType) {
        if (complianceRules != null) {
            for (ComplianceRule rule : complianceRules.getComplianceRule()) {
                if (ruleType.equalsIgnoreCase(rule.getName())) {
                    // ruleType is always one of the seven names passed by applyRules, so
                    // getEnforcer does not reach its default case here.
                    ComplianceEnforcer complianceRule = getEnforcer(ruleType);

                    Pair<Integer, String> result = complianceRule.evaluateRule(rule);
                    if (result.first == 0) {
                        logger.log(ReportLogger.infoLevel, ComplianceHandler.class, "Newly received " + ruleType + " compliance rule was validated and activated");
                        complianceChecks.addRule(complianceRule);
                    }
                    return result;
                }
            }
        }

        // new profile does not contain the rule type: use the default password rule, or delete the
        // stored rule data profile if one exists.
        int status = 0;
        String message;
        // Password is the only type with a fallback: outside Android management, a default
        // password rule is installed and made active. Every other absent type, and Password under
        // Android management, loses its stored rule data profile if one exists. That also drops
        // its report item, because hasRuleSignature then returns false.
        if (ruleType.equals("Password") && !isAndroidManagement()) {
            PasswordComplianceHandler passwordHandler = new PasswordComplianceHandler(mdmFactory, db, notifications, platformManager, service);
            passwordHandler.setDefaultRule();
            complianceChecks.addRule(passwordHandler);
            logger.log(ReportLogger.infoLevel, ComplianceHandler.class, "Newly received compliance profile does not contain Password rule and default will be used");
            message = "using default password compliance rule";
        } else {
            ComplianceRuleProfile complianceRuleData = (ComplianceRuleProfile) db.findProfile(getRuleDataName(ruleType), DbEnum.COMPLIANCE_RULE_DATA);
            logger.log(ReportLogger.infoLevel, ComplianceHandler.class, "Newly received compliance profile does not contain " + ruleType + " and this rule will be disabled");
            message = (complianceRuleData == null) ?
                    "no " + ruleType + " compliance rule received" : // no profile found
                    "no " + ruleType + " compliance rule received and disable current rule"; // delete old profile
            if (complianceRuleData != null)
                this.db.deleteProfile(complianceRuleData);
        }
        // The fallback path always reports status 0, so a missing rule never asks applyRules for
        // status 1.
        return Pair.create(status, message);
    }

    /**
     * A rule with no stored data profile counts as compliant; otherwise the profile's own flag
     * decides.
     */
    private synchronized boolean isRuleCompliant(String ruleName) {
        ComplianceRuleProfile data = (ComplianceRuleProfile) db.findProfile(getRuleDataName(ruleName), DbEnum.COMPLIANCE_RULE_DATA);
        return data == null || data.isCompliant();
    }

    /**
     * Builds the string to store as rule data from a threat notification, chosen by name: package
     * lists for the malware and sideload types, the SSID for wifi, and the address for MITM
     * detection. The casts rely on the notification subclass matching its name. Any other name
     * yields an empty string.
     */
    private String getRuleDataValue(final ComplianceInfo complianceInfo) {

        switch (complianceInfo.getName()) {
            case "mtd.safewifi":
                ComplianceWifiInfo complianceWifiInfo = (ComplianceWifiInfo) complianceInfo;
                return describeWifiInfo(complianceWifiInfo);
            case "mtd.antimalware":
            case "mtd.antimalware.systemapps":
            case "mtd.sideload":
                CompliancePackageInfo malInfo = (CompliancePackageInfo) complianceInfo;
                return joinPackageNames(malInfo);
            case "mtd.mitmdetection":
                ComplianceNetworkInfo complianceNetworkInfo = (ComplianceNetworkInfo) complianceInfo;
                return describeNetworkInfo(complianceNetworkInfo);
        }
        return "";
    }

    /**
     * A rule takes part in reporting and in onComplianceInfoChanged only when its data profile
     * carries a non-empty signature.
     */
    private synchronized boolean hasRuleSignature(String ruleName) {
        ComplianceRuleProfile data = (ComplianceRuleProfile) db.findProfile(getRuleDataName(ruleName), DbEnum.COMPLIANCE_RULE_DATA);
        return data != null && StringUtils.isNotEmpty(data.getSignature());
    }

    /**
     * The signature check also guarantees that the rule data profile exists, which updateRuleData
     * needs because it reads that profile directly.
     */
    private boolean isSameType(String ruleType, String stateType) {
        return ruleType.equalsIgnoreCase(stateType) && hasRuleSignature(ruleType);
    }

    /**
     * Stores new threat data for a rule and reports whether it differed. Stored and new values are
     * compared ignoring case, so "A.B" against "a.b" counts as unchanged and returns false without
     * a save. Callers pass the same profile name that getRuleDataName gives for the type checked
     * in isSameType, so the profile found here is the one whose signature was just confirmed.
     */
    private boolean updateRuleData(String dataName, final ComplianceInfo complianceInfo) {
        final ComplianceRuleProfile complianceRuleData = (ComplianceRuleProfile) this.db.findProfile(dataName, DbEnum.COMPLIANCE_RULE_DATA);

        String existingData = complianceRuleData.getRuleData();
        if (existingData != null && existingData.equalsIgnoreCase(getRuleDataValue(complianceInfo))) {
            return false;
        } else {
            complianceRuleData.setRuleData(getRuleDataValue(complianceInfo));
            this.db.saveProfile(complianceRuleData);
            return true;
        }
    }

    /**
     * Maps stored breach types one-to-one onto UI threat types, except attestation failure, whose
     * UI type depends on the direct-boot profile.
     */
    private ThreatType toReportItemType(BreachProfile.BreachType breachType) {
        ThreatType type;
        switch (breachType) {
            case COMPROMISED:
                type = ThreatType.COMPROMISED;
                break;
            case MANDATORY_MISSING:
                type = ThreatType.MANDATORY_MISSING;
                break;
            case MANDATORY_OBSOLETE:
                type = ThreatType.MANDATORY_OBSOLETE;
                break;
            case OPTIONAL_OBSOLETE:
                type = ThreatType.OPTIONAL_OBSOLETE;
                break;
            case UNKNOWN_PRESENT:
                type = ThreatType.UNKNOWN_PRESENT;
                break;
            case BLACKLIST_INSTALLED:
                type = ThreatType.BLACKLIST_INSTALLED;
                break;
            case HARDWARE_RESTRICTED:
                type = ThreatType.HARDWARE_RESTRICTED;
                break;
            case OS_RESTRICTED:
                type = ThreatType.OS_RESTRICTED;
                break;
            case SECURITY_SOFTWARE_OBSOLETE:
                type = ThreatType.SECURITY_SOFTWARE_OBSOLETE;
                break;
            case SAFETYNET_ATTESTATION_FAILED:
                // When the SafetyNet-triggered flag is set, the failure is reported as SafetyNet;
                // a missing profile or an unset flag reports it as Play Integrity.
                DirectBootProfile directBootData = (DirectBootProfile) db.getFirstProfile(DbEnum.DIRECT_BOOT_DATA);
                type = (directBootData != null && directBootData.getSafetyNetAttestationTriggered()) ?
                        ThreatType.SAFETY_NET_ATTESTATION_FAILED :
                        ThreatType.PLAY_INTEGRITY_ATTESTATION_FAILED;
                break;
            case UES_THREAT_DETECTED:
                type = ThreatType.UES_THREAT_DETECTED;
                break;
            // Any breach type not listed here throws, so a new breach type needs a case before it
            // can appear in a report.
            default:
                throw new IllegalArgumentException("Unsupported compliance type " + breachType);
        }
        return type;
    }

    /**
     * Besides logging, this walks every active rule and calls checkApplicationsChanged. Each call,
     * from the constructor, from the start and end of checkCompliance, and from the poll timeout
     * query, therefore runs that check on every rule as a side effect.
     */
    private void reportStatus(final String text, final String details) {
        StringBuilder buf = new StringBuilder();
        try {
            if (!TextUtils.isEmpty(text)) {
                buf.append(text).append("\r\n");
            }

            for (final ComplianceEnforcer next : complianceChecks.getRules()) {
                next.checkApplicationsChanged();
            }

            if (!TextUtils.isEmpty(details)) {
                buf.append("\r\n").append(details);
            }

        } catch (Exception e) {
            // An exception from a rule's check is caught and folded into the log text instead of
            // reaching the caller.
            buf.append("Exception happened during status reporting in compliance manager -> [ ").append(e.getMessage()).append(" ]");
        }
        logger.log(ReportLogger.debugLevel, ComplianceHandler.class, buf.toString());
    }

    /**
     * The mode checks in this class compare the stored management mode string ignoring case.
     */
    private boolean isAndroidManagement() {
        return "ANDROID_MANAGEMENT".equalsIgnoreCase(this.db.getManagementMode());
    }

    /**
     * Returns the non-compliant rule whose next action has the highest numerical value. The
     * comparison is strictly greater and starts from NOTHING, so ties keep the earlier rule, and a
     * rule whose next action ranks no higher than NOTHING is never chosen. Returns null when every
     * rule is compliant or none ranks above NOTHING.
     */
    private ComplianceEnforcer findStrictestEnforcer() {
        EnforcementAction action = EnforcementAction.NOTHING;
        ComplianceEnforcer theOne = null;
        for (final ComplianceEnforcer next : this.complianceChecks.getRules()) {
            if (next.getComplianceState() != ComplianceState.COMPLIANT) {
                final EnforcementAction candidate = next.getNextAction();
                if (candidate.getNumericalValue() > action.getNumericalValue()) {
                    action = candidate;
                    theOne = next;
                }
            }
        }
        return theOne;
    }

    /**
     * Picks the password threat type from the side recorded on the stored password rule. WORKSPACE
     * and BOTH get their own types, while null or any other value keeps the device-wide PASSWORD
     * type. buildReportItems calls this only after hasRuleSignature("Password") has confirmed that
     * this profile exists.
     */
    private ThreatType getPasswordViolationType() {
        ThreatType passwordItem = ThreatType.PASSWORD;
        Db db = this.db;
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.findProfile("passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        String side = profile.getComplianceViolationSide();

        if (side != null) {
            if (side.equals(EnforcementScope.WORKSPACE.name())) {
                passwordItem = ThreatType.PASSWORD_WORKSPACE;
            } else if (side.equals(EnforcementScope.BOTH.name())) {
                passwordItem = ThreatType.PASSWORD_DEVICE_AND_WORKSPACE;
            }
        }

        return passwordItem;
    }

    private boolean isAfwUserPrivacy() {
        return "AFW_USER_PRIVACY".equalsIgnoreCase(this.db.getManagementMode());
    }

    /**
     * Creates a new enforcer on every call, so applyRules always installs fresh rule objects. The
     * names accepted here must match those in getRuleDataName and in applyRules; any other name
     * throws IllegalStateException.
     */
    private ComplianceEnforcer getEnforcer(String complianceCheck) {

        ComplianceEnforcer enforcer = null;
        switch (complianceCheck) {
            case "LastContactTime":
                enforcer = new OutOfContactComplianceRule(resettable, mdmFactory, db, notifications, platformManager.getResourceProvider());
                break;
            case "Password":
                enforcer = new PasswordComplianceHandler(mdmFactory, db, notifications, platformManager, service);
                break;
            case "mtd.antimalware":
                enforcer = new MalwareComplianceRule(mdmFactory, db, notifications, platformManager);
                break;
            case "mtd.antimalware.systemapps":
                enforcer = new SystemMalwareComplianceRule(mdmFactory, db, notifications, platformManager);
                break;
            case "mtd.sideload":
                enforcer = new SideloadComplianceRule(mdmFactory, db, notifications, platformManager);
                break;
            case "mtd.mitmdetection":
                enforcer = new MitmDetectionRule(mdmFactory, db, notifications, platformManager);
                break;
            case "mtd.safewifi":
                enforcer = new InsecureWifiRule(mdmFactory, db, notifications, platformManager);
                break;
            default:
                throw new IllegalStateException("Invalid compliance rule type");
        }
        return enforcer;
    }

    /**
     * Maps a rule type to the Db profile name holding its data. This is the key used by
     * hasRuleSignature, isRuleCompliant, processRule and the onComplianceInfoChanged updates.
     */
    private String getRuleDataName(String complianceCheck) {
        switch (complianceCheck) {
            case "LastContactTime":
                return "outOfContactComplianceRule";
            case "Password":
                return "passwordComplianceRule";
            case "mtd.antimalware":
                return "malwareComplianceRule";
            case "mtd.antimalware.systemapps":
                return "systemMalwareComplianceRule";
            case "mtd.sideload":
                return "sideloadComplianceRule";
            case "mtd.mitmdetection":
                return "mitmdetectionComplianceRule";
            case "mtd.safewifi":
                return "mtdinsecurewifidetectedComplianceRule";
            default:
                throw new IllegalStateException("Invalid compliance rule type");

        }
    }

    /**
     * Builds report items for the rules stored in the Db, independent of the breach profile. Each
     * rule contributes only when its data has a signature, and the five threat-detection rules are
     * added only while activationApi reports activation. Resolvable carries the rule's stored
     * compliance flag.
     */
    private List<ComplianceReportItem> buildReportItems() {
        boolean state;
        ThreatType type;
        List<ComplianceReportItem> complianceReportItemList = new ArrayList<>();
        // Out-of-contact and password items have no details, so they share this one-element list
        // holding an empty string.
        List<String> details = Collections.singletonList("");

        // Add report item for out of contact violation
        if (hasRuleSignature("LastContactTime")) {
            complianceReportItemList.add(ComplianceReportItem.builder()
                    .setThreatType(ThreatType.OUT_OF_CONTACT)
                    .setResolvable(isRuleCompliant("LastContactTime"))
                    .setDetails(details)
                    .build());
        }
        // Add report item for password violation
        if (hasRuleSignature("Password")) {
            type = ThreatType.PASSWORD;
            state = isRuleCompliant("Password");
            // Only a failed password rule in AFW full control, AFW user privacy or Knox user
            // privacy is narrowed to the device, workspace or both type.
            if (state == false && (isAfwFullControl() || isAfwUserPrivacy() || isKnoxUserPrivacy()))
                type = getPasswordViolationType();

            complianceReportItemList.add(ComplianceReportItem.builder()
                    .setThreatType(type)
                    .setResolvable(state)
                    .setDetails(details)
                    .build());
        }

        // Add report item for MTD violations
        if (activationApi.isActivated()) {
            // Package-based rules show resolved app labels through getRuleDataList, while the MITM
            // and wifi items below show the stored string unsplit through getRuleDataValues.
            if (hasRuleSignature("mtd.antimalware")) {
                complianceReportItemList.add(ComplianceReportItem.builder()
                        .setThreatType(ThreatType.MALWARE)
                        .setResolvable(isRuleCompliant("mtd.antimalware"))
                        .setDetails(getRuleDataList("malwareComplianceRule"))
                        .build());
            }

            if (hasRuleSignature("mtd.antimalware.systemapps")) {
                complianceReportItemList.add(ComplianceReportItem.builder()
                        .setThreatType(ThreatType.SYSTEM_MALWARE)
                        .setResolvable(isRuleCompliant("mtd.antimalware.systemapps"))
                        .setDetails(getRuleDataList("systemMalwareComplianceRule"))
                        .build());
            }

            if (hasRuleSignature("mtd.sideload")) {
                complianceReportItemList.add(ComplianceReportItem.builder()
                        .setThreatType(ThreatType.SIDELOAD)
                        .setResolvable(isRuleCompliant("mtd.sideload"))
                        .setDetails(getRuleDataList("sideloadComplianceRule"))
                        .build());
            }

            if (hasRuleSignature("mtd.mitmdetection")) {
                complianceReportItemList.add(ComplianceReportItem.builder()
                        .setThreatType(ThreatType.MITMDETECTION)
                        .setResolvable(isRuleCompliant("mtd.mitmdetection"))
                        .setDetails(getRuleDataValues("mitmdetectionComplianceRule"))
                        .build());
            }

            if (hasRuleSignature("mtd.safewifi")) {
                complianceReportItemList.add(ComplianceReportItem.builder()
                        .setThreatType(ThreatType.SAFEWIFI)
                        .setResolvable(isRuleCompliant("mtd.safewifi"))
                        .setDetails(getRuleDataValues("mtdinsecurewifidetectedComplianceRule"))
                        .build());
            }
        }

        return complianceReportItemList;
    }

    private boolean isAfwFullControl() {
        return "AFW_FULL_CONTROL".equalsIgnoreCase(this.db.getManagementMode());
    }

    /**
     * Comma-joins package names for storage; getRuleDataList later splits on the same comma. A
     * null or empty list stores an empty string.
     */
    private String joinPackageNames(final CompliancePackageInfo compliancePackageInfo) {
        List<String> packageNames = compliancePackageInfo.getPackageNames();
        return packageNames == null || packageNames.isEmpty() ?
                "" :
                TextUtils.join(",", packageNames);
    }

    /**
     * Returns the stored value as a single detail entry, or one empty string when there is no
     * profile or no data.
     */
    private List<String> getRuleDataValues(final String name) {
        ComplianceRuleProfile data = (ComplianceRuleProfile) db.findProfile(name, DbEnum.COMPLIANCE_RULE_DATA);
        return Collections.singletonList(data != null && !TextUtils.isEmpty(data.getRuleData()) ? data.getRuleData() : "");
    }

    /**
     * alreadyCompliant is the new result and wasCompliant the previous one. The UI is told only
     * when they differ, and the argument is true when the device has just become non-compliant.
     * Example: previous true and new false calls notifyUiChange(true).
     */
    private void notifyIfChanged(boolean alreadyCompliant, boolean wasCompliant) {
        if (alreadyCompliant != wasCompliant) {
            notifyUiChange(!alreadyCompliant);
        }
    }

    /**
     * Always prompts for attention; the compliance notice is cleared only on a change back to
     * compliant.
     */
    private void notifyUiChange(boolean nowNonCompliant) {
        logger.log(ReportLogger.debugLevel, ComplianceHandler.class, "Notify UI of change in compliance state");
        this.notifications.onAppsRequireAttentionNow();
        if (!nowNonCompliant) {
            this.notifications.clearComplianceNotice();
        }
    }

    private boolean isKnoxUserPrivacy() {
        return "KNOX_USER_PRIVACY".equalsIgnoreCase(this.db.getManagementMode());
    }

    /**
     * Returns true for an empty list; checkCompliance does not call it in that case.
     */
    private boolean allSatisfied(List<ComplianceEnforcer> rules) {
        boolean satisfied = true;
        // every rule is evaluated, even after one fails
        for (final ComplianceEnforcer next : rules) {
            // The non-short-circuit &= is what keeps the loop going; && or an early return would
            // skip the checkCompliance calls of the later rules.
            satisfied &= next.checkCompliance();
        }
        return satisfied;
    }

    /**
     * Combines breach items from the stored DEVICE_BREACH profile with rule items from
     * buildReportItems. The overall flag starts from the last checkCompliance result, and the
     * breach profile's own flag replaces it only when that result is true. Any rule item whose
     * blocking flag is false then forces the flag to false. Breach items are included whenever the
     * profile exists, whatever the starting flag.
     */
    public ComplianceReport getComplianceReport() {
        boolean overallCompliance = isCompliantState();
        List<ComplianceReportItem> reportItems = new ArrayList<>();
        final BreachProfile breachData = (BreachProfile) this.db.getFirstProfile(DbEnum.DEVICE_BREACH);

        if (overallCompliance && breachData != null) {
            overallCompliance = breachData.isCompliant();
            reportItems.addAll(buildBreachReportItems(breachData.getComplianceReportItems()));
        } else if (breachData != null) {
            reportItems.addAll(buildBreachReportItems(breachData.getComplianceReportItems()));
        }

        List<ComplianceReportItem> mtdReportItems = buildReportItems();
        for (ComplianceReportItem item : mtdReportItems) {
            if (!item.isBlocking()) {
                overallCompliance = false;
                break;
            }
        }
        reportItems.addAll(mtdReportItems);
        return new ComplianceReport(
                overallCompliance,
                reportItems);
    }

    /**
     * Holds the instance lock, so it cannot run while applyRules is rebuilding the rule list.
     */
    public synchronized double getPollTimeoutSeconds() {
        double timeout = getPollIntervalSeconds();
        reportStatus("getTimeoutUntilNextPollInSeconds", "calculated timeout=" + ((Double) timeout).toString());
        return timeout;
    }

    /**
     * Handles a threat notification. The name is tested against each detection rule type, and a
     * rule's stored data is updated only when its data profile has a signature. checkCompliance
     * runs once after all updates if at least one stored value changed. A null notification, an
     * unknown name or unchanged data only logs. LastContactTime and Password are not handled here.
     */
    public void onComplianceInfoChanged(final ComplianceInfo complianceInfo) {
        String type = "";
        boolean runCheck = false;
        if (complianceInfo != null) {
            type = complianceInfo.getName();
        }

        if (complianceInfo != null) {
            // The five type names differ from one another, so at most one of these branches can
            // match a given notification.
            if (isSameType("mtd.antimalware", type) && updateRuleData("malwareComplianceRule", complianceInfo)) {
                runCheck = true;
            }

            if (isSameType("mtd.antimalware.systemapps", type) && updateRuleData("systemMalwareComplianceRule", complianceInfo)) {
                runCheck = true;
            }

            if (isSameType("mtd.mitmdetection", type) && updateRuleData("mitmdetectionComplianceRule", complianceInfo)) {
                runCheck = true;
            }

            if (isSameType("mtd.safewifi", type) && updateRuleData("mtdinsecurewifidetectedComplianceRule", complianceInfo)) {
                runCheck = true;
            }

            if (isSameType("mtd.sideload", type) && updateRuleData("sideloadComplianceRule", complianceInfo)) {
                runCheck = true;
            }
        }

        if (runCheck)
            checkCompliance();
        else
            logger.log(ReportLogger.debugLevel, ComplianceHandler.class, "Nothing changed or mtd not enabled, no need to run complianceCheck");
    }

    /**
     * Rebuilds the active rule set from a received payload. The restricted-apps rule is applied
     * first, then the list is cleared, and each of the seven rule types is processed in a fixed
     * order, refilling it. checkCompliance then runs against the new set. The returned status is 1
     * if any step returned 1, otherwise 0, and the message joins every step's message in the same
     * order.
     */
    public synchronized Pair<Integer, String> applyRules(ComplianceRules complianceRules) {

        Pair<Integer, String> resultBlacklist = appBlacklist.applyComplianceRules(complianceRules, this.applicationRules.getGoodAppNames(), service);
        // Because the list is cleared before processing, a rule type whose evaluation returns a
        // non-zero status drops out of the active list instead of keeping its previous enforcer.
        this.complianceChecks.clearRules();

        Pair<Integer, String> resultLastContact = processRule(complianceRules, "LastContactTime");
        Pair<Integer, String> resultPassword = processRule(complianceRules, "Password");
        Pair<Integer, String> resultMalware = processRule(complianceRules, "mtd.antimalware");
        Pair<Integer, String> resultSystemMalware = processRule(complianceRules, "mtd.antimalware.systemapps");
        Pair<Integer, String> resultSideload = processRule(complianceRules, "mtd.sideload");
        Pair<Integer, String> resultInsecureNetwork = processRule(complianceRules, "mtd.mitmdetection");
        Pair<Integer, String> resultInsecureWifi = processRule(complianceRules, "mtd.safewifi");

        boolean resignImpacted = resultBlacklist.first == 1 ||
                resultLastContact.first == 1 ||
                resultPassword.first == 1 ||
                resultMalware.first == 1 ||
                resultSystemMalware.first == 1 ||
                resultSideload.first == 1 ||
                resultInsecureNetwork.first == 1 ||
                resultInsecureWifi.first == 1;

        // Runs under the lock already held by applyRules; the synchronized block in
        // checkCompliance re-enters it.
        checkCompliance();

        String message = "Message from processing of Restricted Apps rule:-> [" + resultBlacklist.second + "]";
        message += " Message from processing of out-of-contact rule:-> [" + resultLastContact.second + "]";
        message += " Message from processing of password rule:-> [" + resultPassword.second + "]";
        message += " Message from processing of malware rule:-> [" + resultMalware.second + "]";
        message += " Message from processing of system malware rule:-> [" + resultSystemMalware.second + "]";
        message += " Message from processing of sideload detection rule:-> [" + resultSideload.second + "]";
        message += " Message from processing of insecure network detection rule:-> [" + resultInsecureNetwork.second + "]";
        message += " Message from processing of insecure wifi detection rule:-> [" + resultInsecureWifi.second + "]";

        return Pair.create(resignImpacted ? 1 : 0, message);
    }

    /**
     * Reads the stored breach verdict when the last rule check passed and a breach profile exists.
     * Otherwise only Android management mode falls back to the rule result, and every other mode
     * reports false. Example: rules compliant with no breach profile gives false in AFW mode and
     * true in Android management.
     */
    public boolean isDeviceCompliant() {
        BreachProfile data = (BreachProfile) this.db.getFirstProfile(DbEnum.DEVICE_BREACH);
        return (isCompliantState() && data != null) ?
                data.isCompliant() :
                this.isAndroidManagement() ? isCompliantState() : false;
    }

    /**
     * Hides or disables an app on the restricted list, depending on the management mode. AFW
     * full-control or privacy modes hide it, and Knox-managed mode disables it, logging any
     * failure. Any other mode, or an app not on the list, does nothing.
     */
    public void hideBlacklistedApp(String appName) {
        synchronized (this) {
            if (com.garrobex.emalib.util.ManagementModes.isAfwFullControlOrPrivacy(this.db.getManagementMode())
                    || com.garrobex.emalib.util.ManagementModes.isKnoxManaged(this.db.getManagementMode())) {
                if (appBlacklist.getRestrictedApps().contains(appName)) {
                    logger.log(ReportLogger.infoLevel, ComplianceHandler.class, "Hiding blacklisted app: " + appName);

                    ApplicationManager appManager = platformManager.getApplicationManager();

                    if (com.garrobex.emalib.util.ManagementModes.isAfwFullControlOrPrivacy(this.db.getManagementMode())) {
                        appManager.setAppHidden(appName, true, true);

                    }
                    else if (com.garrobex.emalib.util.ManagementModes.isKnoxManaged(this.db.getManagementMode()))
                    {
                        try {
                            appManager.disableApp(appName);
                        } catch (ApplicationException e) {
                            logger.logWithThrowable(ReportLogger.errorLevel, ComplianceHandler.class, "Unable to disable application: " + appName, e);
                        }
                    }

                    // On AFW full control at API level Q or lower, when the restriction also
                    // covers the personal side, the app is additionally flagged through the bound
                    // service. A remote failure is logged as a warning and not rethrown.
                    if ("AFW_FULL_CONTROL".equalsIgnoreCase(this.db.getManagementMode()) &&
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                            appBlacklist.isRestrictedOnPersonalSide())
                    {
                        logger.log(ReportLogger.debugLevel, ComplianceHandler.class, "Hiding app on personal side");

                        try {
                            service.getService().setFlag(appName, true);
                        } catch (RemoteException e) {
                            logger.log(ReportLogger.warningLevel, ComplianceHandler.class, "Unable to disable app in personal space");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether any rule has already reached its end action with UNTRUST as its current or
     * post-prompt action. With attemptFixes true it inspects the list from createRules instead of
     * the active list. The first match stops the loop.
     */
    public synchronized boolean hasUntrustAction(boolean attemptFixes) {

        boolean theActionIsUntrust = false;
        List<ComplianceEnforcer> checks = attemptFixes ? complianceChecks.createRules() : complianceChecks.getRules();
        for (final ComplianceEnforcer next : checks) {
            if (next.getComplianceState() == ComplianceState.END_ACTION_TAKEN) {
                final EnforcementAction next_action = next.getCurrentAction();
                if (next_action == EnforcementAction.UNTRUST || next.getPostPromptAction() == EnforcementAction.UNTRUST) {
                    theActionIsUntrust = true;
                    break;
                }
            }
        }
        return theActionIsUntrust;
    }

    /**
     * Evaluates every active rule, records the combined result, and applies the strictest action
     * when the result is non-compliant. Returns false when there are no rules or when a wipe or
     * deactivate was chosen, and true otherwise, including after an untrust.
     */
    public boolean checkCompliance() {
        synchronized (this) {
            reportStatus("checkCompliance begins", null);
            List<ComplianceEnforcer> checks = this.complianceChecks.getRules();
            if (!checks.isEmpty()) {
                // The previous result is captured before compliant is overwritten, so
                // notifyIfChanged can compare the two.
                final boolean wasCompliant = this.compliant;
                final boolean alreadyCompliant = allSatisfied( checks );
                notifyIfChanged(alreadyCompliant, wasCompliant);
                this.compliant = alreadyCompliant;
                if (!alreadyCompliant) {
                    ComplianceEnforcer enforcer = findStrictestEnforcer();

                    // enforcer is null only when no rule ranks above NOTHING, and the NOTHING case
                    // below does not use it.
                    final EnforcementAction action = (enforcer == null) ? EnforcementAction.NOTHING : enforcer.getNextAction();

                    logger.log(ReportLogger.debugLevel, ComplianceHandler.class, "Strictest enforcement action: " + action);

                    switch (action) {
                        // The isActionTaken and markActionTaken pair keeps a repeated check with
                        // the same enforcer from repeating its wipe, deactivate or untrust.
                        case WIPE:
                            if (!enforcer.isActionTaken()) {
                                // The first argument is false only for the out-of-contact rule and
                                // true for every other rule type.
                                this.complianceEnforcer.wipeDevice(!(enforcer instanceof OutOfContactComplianceRule), enforcer.getRuleId());
                                enforcer.markActionTaken();
                            }
                            return false;
                        case DEACTIVATE:
                            if (!enforcer.isActionTaken()) {
                                this.complianceEnforcer.unmanageOutOfCompliance(!(enforcer instanceof OutOfContactComplianceRule), enforcer.getRuleId());
                                enforcer.markActionTaken();
                            }
                            return false;
                        // Untrust breaks out to the end-of-check log and returns true, whereas
                        // wipe and deactivate return false at once and skip that log.
                        case UNTRUST:
                            if (!enforcer.isActionTaken()) {
                                this.complianceEnforcer.untrustDevice();
                                enforcer.markActionTaken();
                            }
                            break;
                        case NOTHING:
                        default:
                            // A non-compliant result with no action above NOTHING still trusts the
                            // device, returning true without the closing status log.
                            this.complianceEnforcer.trustDevice();
                            return true;
                    }
                } else {
                    this.complianceEnforcer.trustDevice();
                }
                reportStatus("checkCompliance ends", null);
                return true;
            } else {
                // An empty rule list leaves compliant unchanged and makes the method return false.
                logger.log(ReportLogger.infoLevel, ComplianceHandler.class, "No compliance rules to check. Disabling compliance poll");
            }
        }
        return false;
    }
}
