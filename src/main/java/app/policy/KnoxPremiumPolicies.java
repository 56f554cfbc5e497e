/*
 * Reads and applies Knox container policies for moving files and for calendar and notification
 * data sync, acting only below SDK 33 and only when a container exists. The constructor wraps the
 * device and Knox managers into a PolicyEnforcer. When KnoxSupport reports a container id above 0,
 * it also builds a ContainerPolicyAdapter for that container; otherwise containerPolicy stays
 * null. buildLegacyDefaults supplies fallback settings and getStatus reports current container
 * values. applyOwnerPolicies resolves each setting from the given map or the current state, hands
 * it to the enforcer and collects failures in an ErrorList keyed by setting name.
 */
package app.policy;

import android.content.Context;
import android.os.Build;

import app.device2.ConfigUtils;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.ContainerPolicyAdapter;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;

import com.samsung.android.knox.container.KnoxContainerManager;

import password.ErrorList;
import m0.KnoxSupport;
import logging.ReportLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class KnoxPremiumPolicies {
    private final ReportLogger logger;
    private final PolicyEnforcer policyEnforcer;
    /**
     * Null when no container was found. Every reader either checks for null first or is reached
     * only through applyOwnerPolicies after that check.
     */
    private final ContainerPolicyAdapter containerPolicy;

    public KnoxPremiumPolicies(final Context context) {
        this.logger = ReportLogger.getInstance();

        // AfW Knox Premium Profile Owner policies
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(context);
        // interface for phone restriction policies
        PhoneRestrictionPolicyWrapper phonePolicyWrapper =
                new PhoneRestrictionPolicyWrapper(deviceManagerWrapper
                        .getPhoneRestrictionPolicy());
        // interface used for wifi related management policies
        WifiPolicyAdapter wifiPolicyAdapter =
                new WifiPolicyAdapter(deviceManagerWrapper
                        .getWifiPolicy());
        // interface to manage restrictions policies
        RestrictionPolicyAdapter restrictionPolicyAdapter =
                new RestrictionPolicyAdapter(deviceManagerWrapper
                        .getRestrictionPolicy2());
        // interface to manage application policies
        ApplicationPolicyWrapper applicationPolicyWrapper =
                new ApplicationPolicyWrapper(deviceManagerWrapper
                        .getApplicationPolicy());
        // interface to manage certificate policies
        KnoxManagerWrapper knoxManagerWrapper =
                new KnoxManagerWrapper(context);
        CertificatePolicyWrapper certificatePolicyWrapper =
                new CertificatePolicyWrapper(knoxManagerWrapper
                        .getCertificatePolicy());


        policyEnforcer = new PolicyEnforcer(
                phonePolicyWrapper,
                wifiPolicyAdapter,
                restrictionPolicyAdapter,
                applicationPolicyWrapper,
                certificatePolicyWrapper
        );

        // The container id doubles as the presence test: 0 or a negative value leaves the adapter
        // null. getStatus then returns an empty map and applyOwnerPolicies applies nothing.
        int knoxLevel = KnoxSupport.getFirstContainerId();
        if (knoxLevel > 0) {
            KnoxContainerManager containerManager = knoxManagerWrapper
                    .getKnoxContainerManager(knoxLevel);
            // interface for container policies
            this.containerPolicy = new ContainerPolicyAdapter(
                    containerManager.getRCPPolicy()
            );
        } else {
            this.containerPolicy = null;
        }
    }

    /**
     * Reads containerPolicy without a null check. These readers serve only as suppliers inside
     * buildContainerDataSyncPolicies, which runs after applyOwnerPolicies has confirmed the
     * adapter exists.
     */
    private Boolean isNotificationSanitizeAllowed() {
        return containerPolicy.getAllowChangeDataSyncPolicy("Notifications", "knox-sanitize-data");
    }

    private Boolean calendarExportAllowed() {
        return containerPolicy.getAllowChangeDataSyncPolicy("Calendar", "knox-export-data");
    }

    private Boolean calendarImportAllowed() {
        return containerPolicy.getAllowChangeDataSyncPolicy("Calendar", "knox-import-data");
    }

    /**
     * Returns an insertion-ordered map of fallback values, empty on SDK 33 and above. Below that,
     * both file-move settings default to false. The three sync sub-settings default to false only
     * when ConfigUtils.getBooleanOrDefault reports the master sync key as true; otherwise the
     * master key itself defaults to false. Example: master "true" yields five entries, master
     * absent yields three.
     */
    public Map<String, String> buildLegacyDefaults(Map<String, String> currentValues) {
        Map<String, String> defaultValues = new LinkedHashMap<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            defaultValues.put(
                    "onesdk.allow.move.files.to.owner.container",
                    "false");
            defaultValues.put(
                    "onesdk.allow.move.files.to.container",
                    "false");
            if (ConfigUtils.getBooleanOrDefault(currentValues,
                    "onesdk.set.allow.change.data.sync.policy.container", false)) {
                defaultValues.put("onesdk.set.allow.change.data.sync.policy.calendar.import.data.container", "false");
                defaultValues.put("onesdk.set.allow.change.data.sync.policy.calendar.export.data.container", "false");
                defaultValues.put("onesdk.set.allow.change.data.sync.policy.notifications.sanitize.data.container", "false");
            } else {
                defaultValues.put("onesdk.set.allow.change.data.sync.policy.container", "false");
            }
        }
        return defaultValues;
    }

    public Map<String, Object> getStatus() {
        Map<String, Object> values = new HashMap<>();

        // Both conditions must hold, so on SDK 33 and above, or with no container, the returned
        // map is empty. HashMap keeps no key order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && containerPolicy != null) {
            // policies supported only for supported SDK < 33
            values.put(
                    "onesdk.allow.move.files.to.owner.container",
                    containerPolicy.isMoveFilesToOwnerAllowed());
            values.put(
                    "onesdk.allow.move.files.to.container",
                    containerPolicy.isMoveFilesToContainerAllowed());
            values.put(
                    "onesdk.set.allow.change.data.sync.policy.notifications.sanitize.data.container",
                    containerPolicy.getAllowChangeDataSyncPolicy("Notifications",
                            "knox-sanitize-data"));
            values.put(
                    "onesdk.set.allow.change.data.sync.policy.calendar.export.data.container",
                    containerPolicy.getAllowChangeDataSyncPolicy("Calendar", "knox-export-data"));
            values.put(
                    "onesdk.set.allow.change.data.sync.policy.calendar.import.data.container",
                    containerPolicy.getAllowChangeDataSyncPolicy("Calendar", "knox-import-data"));
        }
        return values;
    }

    /**
     * Runs only when the master sync key is present. Boolean.parseBoolean accepts "true" in any
     * case, so "TRUE" enables sync while "yes", null or empty disables it. With sync disabled, all
     * three sub-policies are applied as false. With it enabled, each is resolved through
     * ConfigUtils.getBooleanOrSupply from currentValues, with the container's current value as
     * supplier and false as default.
     */
    private ErrorList buildContainerDataSyncPolicies(final Map<String, String> currentValues) {
        ErrorList localErrors = new ErrorList();
        // container policies.
        if (currentValues.containsKey("onesdk.set.allow.change.data.sync.policy.container")) {
            boolean dataSync = Boolean.parseBoolean(currentValues.get(
                    "onesdk.set.allow.change.data.sync.policy.container"));
            boolean sanitizeNotifications = false;
            boolean exportCalendar = false;
            boolean importCalendar = false;
            if (dataSync) {
                sanitizeNotifications = ConfigUtils.getBooleanOrSupply(currentValues,
                        "onesdk.set.allow.change.data.sync.policy.notifications.sanitize.data.container",
                        this::isNotificationSanitizeAllowed,
                        false);
                exportCalendar = ConfigUtils.getBooleanOrSupply(currentValues,
                        "onesdk.set.allow.change.data.sync.policy.calendar.export.data.container",
                        this::calendarExportAllowed,
                        false);
                importCalendar = ConfigUtils.getBooleanOrSupply(currentValues,
                        "onesdk.set.allow.change.data.sync.policy.calendar.import.data.container",
                        this::calendarImportAllowed,
                        false);
            }
            // All three are applied even when dataSync is false. Each result goes into the
            // ErrorList under its own key, so one failure does not hide the others.
            localErrors.addError(policyEnforcer.applyDataSyncPolicy(containerPolicy,
                            "Notifications", "knox-sanitize-data", sanitizeNotifications),
                    "onesdk.set.allow.change.data.sync.policy.notifications.sanitize.data.container");
            localErrors.addError(policyEnforcer.applyDataSyncPolicy(containerPolicy,
                            "Calendar", "knox-export-data", exportCalendar),
                    "onesdk.set.allow.change.data.sync.policy.calendar.export.data.container");
            localErrors.addError(policyEnforcer.applyDataSyncPolicy(containerPolicy,
                            "Calendar", "knox-import-data", importCalendar),
                    "onesdk.set.allow.change.data.sync.policy.calendar.import.data.container");
        }
        return localErrors;
    }

    /**
     * Logs, then applies the two file-move settings followed by the data sync group, but only
     * below SDK 33 with a container. Otherwise nothing is added to the returned ErrorList.
     */
    public ErrorList applyOwnerPolicies(final Map<String, String> currentValues) {
        ErrorList localErrors = new ErrorList();

        logger.log(ReportLogger.infoLevel, KnoxPremiumPolicies.class,
                "Setting AfW Knox Premium Profile Owner " +
                        "policies");
        // policies supported only for supported SDK < 33
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && containerPolicy != null) {
            boolean allowMoveToOwner = ConfigUtils.getBooleanOrSupply(currentValues,
                    "onesdk.allow.move.files.to.owner.container",
                    containerPolicy::isMoveFilesToOwnerAllowed,
                    false);
            localErrors.addError(policyEnforcer.allowFileMoveToOwner(containerPolicy,
                            allowMoveToOwner),
                    "onesdk.allow.move.files.to.owner.container");

            boolean allowMoveToContainer = ConfigUtils.getBooleanOrSupply(currentValues,
                    "onesdk.allow.move.files.to.container",
                    containerPolicy::isMoveFilesToContainerAllowed,
                    false);
            localErrors.addError(policyEnforcer.setMoveFilesToContainerAllowed(containerPolicy,
                            allowMoveToContainer),
                    "onesdk.allow.move.files.to.container");

            // build container data sync policies
            localErrors.merge(buildContainerDataSyncPolicies(currentValues));
        }

        return localErrors;
    }
}
