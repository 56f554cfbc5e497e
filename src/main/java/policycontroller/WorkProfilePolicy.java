/*
 * Policy controller that applies settings directly through devicePolicyManager rather than a
 * parent-profile instance. It combines the base policyBridge, a PolicyApplier helper, and its own
 * device toggles and private DNS handling. applyPolicy runs these three stages in that order,
 * merges their ErrorLists and passes the result to MisaBexHelper. getPolicyKeys gathers keys from
 * the same three sources, and getPolicyValues reports the live APN override and global private DNS
 * state alongside bridge and helper values. Intent-filter registration and applyRestrictions do
 * nothing here.
 */
package policycontroller;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import app.device2.ConfigUtils;

import com.garrobex.emalib.util.WipeMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import password.MisaBexHelper;
import policy.PolicyException;
import password.ErrorList;

import app.config.ActivityLauncher;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;

import logging.ReportLogger;

public class WorkProfilePolicy extends BasePolicyController {
    private final PolicyApplier policyHelper;

    public WorkProfilePolicy(Context context, ComponentName component, DeviceRestrictions policySource,
                             ActivityLauncher activityLauncher, PreferredActivityManager preferredActivityManager) throws PolicyException {
        super(context, component, activityLauncher, preferredActivityManager);
        // PolicyApplier receives the inherited managers and licenseKeyType plus the
        // DeviceRestrictions source, so it is built only after super() has set those fields.
        policyHelper = new PolicyApplier(devicePolicyManager, userManager, licenseKeyType, context, component, preferredActivityManager, policySource);
    }

    @Override
    public void registerIntentFilter(IntentFilter filter, int role) {
    }

    @Override
    @SuppressLint("NewApi")
    public Map<String, Object> getPolicyValues() {
        Map<String, Object> values = policyBridge.buildPolicyMap(false, devicePolicyManager);
        Map<String, Object> backupExtras = policyHelper.buildRestrictionMap();
        // Helper values are added last, so on a key clash they replace these three live readings
        // from devicePolicyManager.
        values.put("force.override.apn", devicePolicyManager.isOverrideApnEnabled(componentName));
        values.put("allow.configure.private.dns.opportunistic", devicePolicyManager.getGlobalPrivateDnsMode(componentName));
        values.put("allow.configure.private.dns.host", devicePolicyManager.getGlobalPrivateDnsHost(componentName));
        if (backupExtras != null) {
            values.putAll(backupExtras);
        }
        return values;
    }

    @Override
    public void applyPolicy(Map<String, String> policyMap, List<String> restrictions) throws PolicyException, password.PasswordPolicyException {
        ErrorList result = policyBridge.applyPolicies(policyMap, false);
        // Errors from the bridge, the helper and the local applyPolicies stage are merged into one
        // list before MisaBexHelper receives it.
        result.merge(policyHelper.applyAfwPolicies(policyMap));
        result.merge(applyPolicies(policyMap));
        MisaBexHelper.applyMisaBex(context, result);
    }

    @Override
    protected WipeMessageType getMessageType(boolean alreadyForMultiIdm) {
        // Every wipe from this controller uses the reset message, whatever alreadyForMultiIdm
        // holds.
        return WipeMessageType.MESSAGE_WITH_RESET;
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> workspaceConfig) {
        List<String> policyKeys = new ArrayList<>();
        policyKeys.addAll(policyBridge.getPolicyKeys(workspaceConfig, false));
        policyKeys.addAll(policyHelper.getPolicyKeys(workspaceConfig));
        policyKeys.addAll(buildRestrictionKeys(workspaceConfig));
        return policyKeys;
    }

    @Override
    public void applyPolicyState(Map<String, String> currentConfig, Map<String, String> archivedConfig) {
        if (archivedConfig != null) {
            // Before the base class runs, copies the archived preferred activity into
            // currentConfig, in place, under a ".current" key. A missing archived key stores null.
            currentConfig.put("persistent.preferred.activity.current", archivedConfig.get("persistent.preferred.activity"));
        }
        super.applyPolicyState(currentConfig, archivedConfig);
    }

    @Override
    public void applyRestrictions(Map<String, String> policyMap, List<String> restrictions) {
        // not supported
    }

    @Override
    public void applyItPolicies(Map<String, String> configurations) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "Setting personal ITPolicies for AFW");
        policyBridge.applyPasswordPolicies(configurations, devicePolicyManager);
    }

    ErrorList applyPolicies(Map<String, String> policyMap) {
        ErrorList result = new ErrorList();
        // Defaults for absent keys: factory reset not disallowed and backup false, while the
        // system windows, error dialogs and ambient display flags default to true. Only the
        // private DNS step adds entries to the returned ErrorList.
        policyHelper.setFactoryResetDisallowed(ConfigUtils.getBooleanOrDefault(policyMap, "disallow.factory.reset", false));
        policyHelper.setWindowCreationDisabled(ConfigUtils.getBooleanOrDefault(policyMap, "allow.system.windows", true));
        policyHelper.applyStayAwakePolicy(policyMap);
        policyHelper.setBackupServiceEnabled(ConfigUtils.getBooleanOrDefault(policyMap, "allow.device.backup", false));
        policyHelper.setSystemErrorDialogsDisabled(ConfigUtils.getBooleanOrDefault(policyMap, "allow.system.error.dialogs", true));
        policyHelper.setAmbientDisplayDisallowed(ConfigUtils.getBooleanOrDefault(policyMap, "allow.ambient.display", true));
        policyHelper.applyCallLoggingPolicy(policyMap);
        policyHelper.applySmsLoggingPolicy(policyMap);
        policyHelper.applyBrightnessPolicy(policyMap);
        result.merge(applyPrivateDns(policyMap));
        return result;
    }

    private List<String> buildRestrictionKeys(Map<String, String> config) {
        List<String> restrictionKeys = new ArrayList<>();
        restrictionKeys.add("allow.device.backup");
        restrictionKeys.add("allow.system.windows");
        restrictionKeys.add("disallow.factory.reset");
        restrictionKeys.add("awake.plug-in.ac");
        restrictionKeys.add("awake.plug-in.usb");
        restrictionKeys.add("awake.plug-in.wireless");
        restrictionKeys.add("enable.phone.call.logging");
        restrictionKeys.add("enable.phone.call.logging.zed");
        restrictionKeys.add("enable.sms.mms.logging");
        restrictionKeys.add("enable.sms.mms.logging.zed");
        restrictionKeys.add("allow.ambient.display");
        restrictionKeys.add("allow.configure.screen.timeout");
        restrictionKeys.add("allow.configure.screen.timeout.value");
        restrictionKeys.add("allow.system.error.dialogs");
        restrictionKeys.add("allow.configure.screen.brightness");
        restrictionKeys.add("allow.configure.screen.brightness.value");
        restrictionKeys.add("allow.configure.screen.brightness.adaptive");
        restrictionKeys.add("force.override.apn");
        // Private DNS keys depend on the config. An allow.configure.private.dns value of 0 adds
        // the opportunistic key, and an opportunistic value that is also 0 adds the host key. For
        // example, 0 and 0 add both keys, 0 and 1 add only the opportunistic key, and a missing
        // first key adds neither, since both values default to 1.
        if (ConfigUtils.getIntOrDefault(config, "allow.configure.private.dns", 1) == 0) {
            restrictionKeys.add("allow.configure.private.dns.opportunistic");
            if (ConfigUtils.getIntOrDefault(config, "allow.configure.private.dns.opportunistic", 1) == 0) {
                restrictionKeys.add("allow.configure.private.dns.host");
            }
        }
        return restrictionKeys;
    }

    private ErrorList applyPrivateDns(Map<String, String> policyMap) {
        // Nothing changes unless allow.configure.private.dns is 0. Both int keys default to 1 when
        // absent.
        boolean n_allow_private_dns = ConfigUtils.getIntOrPut(policyMap, "allow.configure.private.dns", 1) == 0;
        boolean n_allow_opp_dns = ConfigUtils.getIntOrPut(policyMap, "allow.configure.private.dns.opportunistic", 1) == 1;
        String n_private_dns_host = ConfigUtils.getStringOrDefault(policyMap, "allow.configure.private.dns.host", null);

        if (n_allow_private_dns) {
            int current_private_dns_mode = devicePolicyManager.getGlobalPrivateDnsMode(componentName);
            String current_private_dns_host = devicePolicyManager.getGlobalPrivateDnsHost(componentName);

            // switch to opportunistic mode only when it is not already active
            if (n_allow_opp_dns && current_private_dns_mode != DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC) {
                // A nonzero result from the setter returns at once with an ErrorList naming the
                // opportunistic key.
                if (0 != devicePolicyManager.setGlobalPrivateDnsModeOpportunistic(componentName)) {
                    return new ErrorList(false, "allow.configure.private.dns.opportunistic");
                }
            }

            // Any opportunistic value other than 1 selects specified-host mode, but only for a
            // non-blank host that differs, ignoring case, from the current host. For example, an
            // opportunistic value of 0 with a blank host sets nothing.
            if (!n_allow_opp_dns && StringUtils.isNotBlank(n_private_dns_host) && !n_private_dns_host.equalsIgnoreCase(current_private_dns_host)) {
                if (0 != devicePolicyManager.setGlobalPrivateDnsModeSpecifiedHost(componentName, n_private_dns_host)) {
                    return new ErrorList(false, "allow.configure.private.dns.host");
                }
            }
        }

        // Reached when private DNS is left unmanaged, the requested mode or host is already in
        // place, or the chosen setter returned 0.
        return new ErrorList();
    }

}
