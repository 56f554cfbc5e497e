/*
 * Turns device compliance settings into a report. loadConfigItems keeps only whitelisted keys:
 * eleven compliance keys, each with optional .warn, .warn.action, .warn.timestamp or .reason
 * variants. A compliance key whose value is "true" marks that check as failed. isCompliant asks
 * whether any check failed, and getComplianceReportItems builds one ComplianceReportItem per
 * compliance key present, reading its action, reformatted timestamp and reasons from the suffixed
 * keys. The static tables are built once and shared by every instance, while per-device state
 * lives only in the parameters map.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import logging.ReportLogger;

public class BreachProfile extends Profile {
    private static final ReportLogger logger = ReportLogger.getInstance();

    public static final String NOTIFICATION_MESSAGE = "enforcement.notification.message";
    private static final String COMPROMISED_KEY = "metadata.enforcement.compromised";
    private static final String MANDATORY_MISSING_KEY = "metadata.enforcement.application.mandatory.missing";
    private static final String MANDATORY_OBSOLETE_KEY = "metadata.enforcement.application.mandatory.obsolete";
    private static final String OPTIONAL_OBSOLETE_KEY = "metadata.enforcement.application.optional.obsolete";
    private static final String UNKNOWN_PRESENT_KEY = "metadata.enforcement.application.unknown.present";
    private static final String BLACKLIST_INSTALLED_KEY = "metadata.enforcement.application.blacklist.installed";
    private static final String HW_RESTRICTED_VERSION_INSTALLED_KEY = "metadata.enforcement.restricted.hwversion.installed";
    private static final String OS_RESTRICTED_VERSION_INSTALLED_KEY = "metadata.enforcement.restricted.osversion.installed";
    private static final String SECURITY_OBSOLETE_VERSION_INSTALLED_KEY = "metadata.enforcement.required.security.patch.level.missing";
    private static final String SAFETYNET_ATTESTATION_FAILED_KEY = "metadata.enforcement.google.safetynet.device.attestation.failed";
    private static final String UES_THREAT_DETECTED_KEY = "metadata.enforcement.ues.threat.detected";

    private static final String WARN_SUFFIX = ".warn";
    private static final String WARN_ACTION_SUFFIX = ".warn.action";
    private static final String WARN_TIMESTAMP_SUFFIX = ".warn.timestamp";
    private static final String WARN_REASON_SUFFIX = ".reason";

    /**
     * Maps each compliance key to its report type; HashMap iteration order is unspecified, so
     * report items and the whitelist follow no fixed order.
     */
    private static final Map<String, BreachType> KNOWN_COMPLIANCE_KEYS;
    private static final List<String> KNOWN_COMPLIANCE_SUFFIX;
    /**
     * Whitelist for loadConfigItems: each of the 11 keys alone plus with each of the 4 suffixes
     * gives 55 entries, e.g. COMPROMISED_KEY + ".warn.action".
     */
    private static final List<String> KNOWN_COMPLIANCE_KEY_AND_SUFFIX;

    private static final String ZULU_TIME_CODE = "+0000";

    static {
        KNOWN_COMPLIANCE_KEYS = new HashMap<>();
        KNOWN_COMPLIANCE_SUFFIX = new ArrayList<>();
        KNOWN_COMPLIANCE_KEY_AND_SUFFIX = new ArrayList<>();

        KNOWN_COMPLIANCE_SUFFIX.add(WARN_SUFFIX);
        KNOWN_COMPLIANCE_SUFFIX.add(WARN_ACTION_SUFFIX);
        KNOWN_COMPLIANCE_SUFFIX.add(WARN_TIMESTAMP_SUFFIX);
        KNOWN_COMPLIANCE_SUFFIX.add(WARN_REASON_SUFFIX);

        KNOWN_COMPLIANCE_KEYS.put(COMPROMISED_KEY, BreachType.COMPROMISED);
        KNOWN_COMPLIANCE_KEYS.put(MANDATORY_MISSING_KEY, BreachType.MANDATORY_MISSING);
        KNOWN_COMPLIANCE_KEYS.put(MANDATORY_OBSOLETE_KEY, BreachType.MANDATORY_OBSOLETE);
        KNOWN_COMPLIANCE_KEYS.put(OPTIONAL_OBSOLETE_KEY, BreachType.OPTIONAL_OBSOLETE);
        KNOWN_COMPLIANCE_KEYS.put(UNKNOWN_PRESENT_KEY, BreachType.UNKNOWN_PRESENT);
        KNOWN_COMPLIANCE_KEYS.put(BLACKLIST_INSTALLED_KEY, BreachType.BLACKLIST_INSTALLED);
        KNOWN_COMPLIANCE_KEYS.put(HW_RESTRICTED_VERSION_INSTALLED_KEY, BreachType.HARDWARE_RESTRICTED);
        KNOWN_COMPLIANCE_KEYS.put(OS_RESTRICTED_VERSION_INSTALLED_KEY, BreachType.OS_RESTRICTED);
        KNOWN_COMPLIANCE_KEYS.put(SECURITY_OBSOLETE_VERSION_INSTALLED_KEY, BreachType.SECURITY_SOFTWARE_OBSOLETE);
        KNOWN_COMPLIANCE_KEYS.put(SAFETYNET_ATTESTATION_FAILED_KEY, BreachType.SAFETYNET_ATTESTATION_FAILED);
        KNOWN_COMPLIANCE_KEYS.put(UES_THREAT_DETECTED_KEY, BreachType.UES_THREAT_DETECTED);

        // Must run after both tables are filled, since it appends every suffix to every key;
        // anything registered later would be missing from the whitelist and dropped by
        // loadConfigItems.
        for (Map.Entry<String, BreachType> compliance : KNOWN_COMPLIANCE_KEYS.entrySet()) {
            KNOWN_COMPLIANCE_KEY_AND_SUFFIX.add(compliance.getKey());
            for (String suffix : KNOWN_COMPLIANCE_SUFFIX) {
                KNOWN_COMPLIANCE_KEY_AND_SUFFIX.add(compliance.getKey() + suffix);
            }
        }
    }

    public BreachProfile(int id, String name, String signature, Map<String, String> params) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = params;
    }

    public BreachProfile(String name) {
        super(name, DbEnum.DEVICE_BREACH);
    }

    /**
     * Returns the .warn.action value only when .warn is "true"; otherwise null even if an action
     * is stored.
     */
    private String getBreachAction(String complianceKey){
        String breachAction = null;
        if(isWarn(complianceKey)){
            breachAction = parameters.get(complianceKey+WARN_ACTION_SUFFIX);
        }
        return breachAction;
    }

    /**
     * Gated on getBreachAction, so a timestamp is reported only for warned checks that have an
     * action.
     */
    private String getBreachDate(String complianceKey){
        String breachDate = null;
        if(getBreachAction(complianceKey)!=null){
            breachDate = parameters.get(complianceKey+WARN_TIMESTAMP_SUFFIX);
            try {
                // New formatters are created on each call, so no SimpleDateFormat state, which is
                // not thread-safe, is shared between calls.
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
                DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

                // the 'Z' pattern letter does not accept a literal "Z", so turn it into an explicit offset
                String europeanDatePattern = breachDate.replace("Z",ZULU_TIME_CODE);
                // A value ending in Z gets "+0000", is parsed as UTC by df1, then printed by df2
                // without the T or offset in the device's default time zone, so the hour can
                // shift.
                breachDate = df2.format(df1.parse(europeanDatePattern));
            } catch (Exception e) {
                // A missing timestamp (NullPointerException from replace) or unparseable text ends
                // here, and breachDate still holds the raw stored value, or null.
                logger.logException(e);
            }
        }
        return breachDate;
    }

    /**
     * Splits on ";" without trimming, e.g. "a;b" gives [a, b]; the list is fixed-size, and null
     * rather than empty is returned when no .reason entry exists.
     */
    private List<String> getBreachReasons(String complianceKey){
        String ems = parameters.get(complianceKey+WARN_REASON_SUFFIX);
        if(ems!=null){
            String[] emsSplit = ems.split(";");
            return Arrays.asList(emsSplit);
        }
        return null;
    }

    private BreachType getBreachType(String complianceKey){
        return KNOWN_COMPLIANCE_KEYS.get(complianceKey);
    }

    /**
     * The local isCompliant holds whether the key is "true", meaning failed; the item receives its
     * negation, so the item's compliant flag is true whenever the stored value is anything but
     * "true".
     */
    private ComplianceReportItem getComplianceReportItem(String complianceKey){
        BreachType breachType = getBreachType(complianceKey);
        boolean isCompliant = isCompromised(complianceKey);
        String breachAction = getBreachAction(complianceKey);
        String breachDate = getBreachDate(complianceKey);
        List<String> breachReasons = getBreachReasons(complianceKey);
        boolean showWorkApps = getShowWorkApps(complianceKey);
        return new ComplianceReportItem(breachType, !isCompliant, breachAction, breachDate, breachReasons, showWorkApps);
    }
    /**
     * Only the mandatory-missing check can ask to show work apps, and only while it is failing.
     */
    private boolean getShowWorkApps(String complianceKey){
        return MANDATORY_MISSING_KEY.equals(complianceKey) && isCompromised(complianceKey);
    }
    /**
     * Presence alone counts, so a key stored as "false" still produces a report item, marked
     * compliant.
     */
    private boolean isBreached(String complianceKey){
        return parameters.get(complianceKey) != null;
    }
    private boolean isCompromised(String complianceKey){
        return Boolean.parseBoolean(parameters.get(complianceKey));
    }
    private boolean isWarn(String complianceKey){
        return Boolean.parseBoolean(parameters.get(complianceKey+WARN_SUFFIX));
    }

    /**
     * Iterates only the known keys, so other map entries, including suffixed ones, never produce
     * items of their own.
     */
    public List<ComplianceReportItem> getComplianceReportItems(){
        List<ComplianceReportItem> complianceReportItems = new ArrayList<>();
        for (Map.Entry<String, BreachType> compliance : KNOWN_COMPLIANCE_KEYS.entrySet()) {
            if(isBreached(compliance.getKey())){
                complianceReportItems.add(getComplianceReportItem(compliance.getKey()));
            }
        }
        return complianceReportItems;
    }
    /**
     * Returns false at the first known key whose value is "true", and true when none is, including
     * for an empty map; warn settings do not affect the result.
     */
    public boolean isCompliant(){
        boolean compliant = true;
        for (Map.Entry<String, BreachType> compliance : KNOWN_COMPLIANCE_KEYS.entrySet()) {
            if(compliant && !isCompromised(compliance.getKey())) continue;
            compliant = false;
            break;
        }
        return compliant;
    }

    /**
     * Starts by calling clearParams, then skips items with an empty id or value and drops ids
     * outside the whitelist; a repeated id keeps its last value because put overwrites.
     */
    @Override
    public void loadConfigItems(List<ConfigItem> configItems){
        clearParams();
        for (ConfigItem item : configItems) {
            String complianceKey = item.getItemId();
            String value = BDMIUtils.getItemValueString(item);
            if (TextUtils.isEmpty(complianceKey) || TextUtils.isEmpty(value)) {
                continue;
            }
            if(KNOWN_COMPLIANCE_KEY_AND_SUFFIX.contains(complianceKey)){
                parameters.put(complianceKey, value);
            }
        }
    }

    /**
     * One constant per compliance key, linked through KNOWN_COMPLIANCE_KEYS; adding a check needs
     * both a constant and a map entry.
     */
    public enum BreachType{
        COMPROMISED,
        MANDATORY_MISSING,
        MANDATORY_OBSOLETE,
        OPTIONAL_OBSOLETE,
        UNKNOWN_PRESENT,
        BLACKLIST_INSTALLED,
        HARDWARE_RESTRICTED,
        OS_RESTRICTED,
        SECURITY_SOFTWARE_OBSOLETE,
        SAFETYNET_ATTESTATION_FAILED,
        UES_THREAT_DETECTED
    }

    /**
     * Immutable result of one check from getComplianceReportItem: breachAction and breachDate are
     * null unless the check is warned with an action, and breachReasons is null when no reasons
     * are stored.
     */
    public static class ComplianceReportItem{
        private final BreachType breachType;
        private final boolean compliant;
        private final String breachAction;
        private final String breachDate;
        private final List<String> breachReasons;
        private final boolean showWorkApps;

        public ComplianceReportItem(BreachType breachType, boolean compliant, String breachAction, String breachDate, List<String> breachReasons, boolean showWorkApps){
            this.breachType = breachType;
            this.compliant = compliant;
            this.breachAction = breachAction;
            this.breachDate = breachDate;
            this.breachReasons = breachReasons;
            this.showWorkApps = showWorkApps;
        }

        public boolean isCompliant() {
            return compliant;
        }

        public boolean isShowWorkApps() {
            return showWorkApps;
        }

        public BreachType getBreachType() {
            return breachType;
        }

        public List<String> getBreachReasons() {
            return breachReasons;
        }

        public String getBreachDate() {
            return breachDate;
        }

        public String getBreachAction() {
            return breachAction;
        }
    }
}
