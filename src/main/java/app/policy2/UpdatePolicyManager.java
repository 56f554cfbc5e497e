/*
 * Applies OS system-update policies through DevicePolicyManager for the given admin component.
 * applyUpdatePolicy first sets the update mode and install window, then applies freeze periods.
 * That order matters because freeze periods are attached to whatever policy is stored on the
 * device after the first step, and they are skipped when none is stored. Mode changes are skipped
 * when the stored policy already matches, so an unchanged request does not rewrite it. Vendor
 * policies are a no-op here and are handled by a subclass.
 */
package app.policy2;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import updates.UpdatePolicyHandler;

import logging.ReportLogger;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

public class UpdatePolicyManager implements UpdatePolicyHandler {
    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final DevicePolicyManager devicePolicyManager;
    protected final ComponentName componentName;

    public UpdatePolicyManager(Context context, ComponentName componentName) {
        this.componentName = componentName;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * @param policyType Policy type from EMM policy
     * @param windowStart Start for maintenance window, in minutes past midnight
     * @param windowEnd End for maintenance window, in minutes past midnight
     */
    private void applySystemUpdatePolicy(int policyType, int windowStart, int windowEnd) {
        //check the existing policy stored in DevicePolicyManager
        SystemUpdatePolicy policy = devicePolicyManager.getSystemUpdatePolicy();
        // -1 stands for "no stored policy". It differs from every SystemUpdatePolicy type
        // constant, so a missing policy never matches a requested type.
        int currentPolicyType = policy != null ? policy.getPolicyType() : -1;

        // Mode 2 maps to a postpone policy whatever the window values are.
        if (policyType == 2) {
            if (currentPolicyType == SystemUpdatePolicy.TYPE_POSTPONE) {
                logger.log(ReportLogger.infoLevel, getClass(), "Current policy matches, not setting again. CurrentPolicyType = " + currentPolicyType);
                return;
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Creating update policy. PolicyType = " + SystemUpdatePolicy.TYPE_POSTPONE);
            policy = SystemUpdatePolicy.createPostponeInstallPolicy();
        } else if (policyType == 1 && (windowStart == -1 || windowEnd == -1)) {
            if (currentPolicyType == SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC) {
                logger.log(ReportLogger.infoLevel, getClass(), "Current policy matches, not setting again. CurrentPolicyType = " + currentPolicyType);
                return;
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Creating update policy. PolicyType = " + SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC);
            policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
        } else if (policyType == 1) {
            // The type check runs first, so policy is non-null when its window getters are read.
            // The stored window is kept only if both bounds match: stored [60,120) with a request
            // of (1, 60, 180) creates a new window.
            if (currentPolicyType == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED && policy.getInstallWindowStart() == windowStart && policy.getInstallWindowEnd() == windowEnd) {
                logger.log(ReportLogger.infoLevel, getClass(), "Current policy matches, not setting again. CurrentPolicyType = " + currentPolicyType + "; [" + windowStart + "," + windowEnd + ")");
                return;
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Creating update policy. PolicyType = " + SystemUpdatePolicy.TYPE_INSTALL_WINDOWED + "; [" + windowStart + "," + windowEnd + ")");
            policy = SystemUpdatePolicy.createWindowedInstallPolicy(windowStart, windowEnd);
        } else {
            //policyType was "uninitialized" we will not modify current policy on device
            if (currentPolicyType == -1) {
                // Nothing is stored and nothing usable is requested, so the device is left
                // untouched.
                return;
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Clearing update policy");
            // Passing null to setSystemUpdatePolicy removes the stored policy.
            policy = null;
        }
        // Reached only when a new or null policy was chosen, because each matching case returned
        // above.
        devicePolicyManager.setSystemUpdatePolicy(componentName, policy);
    }

    @Override
    public void applyVendorUpdatePolicy(String policyType, Bundle parameters) {
        //intentionally left blank. This action is handled by RestrictedUpdatePolicyManager
    }

    @Override
    public void applyUpdatePolicy(int updateMode, int updateWindowStart, int updateWindowEnd, List<FreezePeriodsDTO> freezePeriods) {
        applySystemUpdatePolicy(updateMode, updateWindowStart, updateWindowEnd);
        applyFreezePeriods(freezePeriods);
    }

    @SuppressLint("NewApi")
    private void applyFreezePeriods(List<FreezePeriodsDTO> osFreezePeriods) {
        // Re-reads the stored policy so freeze periods attach to the one just set. If the mode
        // step cleared it, or none exists, the freeze periods are not applied.
        SystemUpdatePolicy policy = devicePolicyManager.getSystemUpdatePolicy();
        if (osFreezePeriods != null && policy != null) {
            try {
                StringBuilder sb = new StringBuilder();
                List<FreezePeriod> freezePeriods = new ArrayList<FreezePeriod>();
                for (FreezePeriodsDTO freezePeriodDTO : osFreezePeriods) {
                    // An invalid month or day makes MonthDay.of throw DateTimeException, which is
                    // not caught here and propagates to the caller.
                    freezePeriods.add(new FreezePeriod(
                            MonthDay.of(freezePeriodDTO.getStartMonth(), freezePeriodDTO.getStartDay()),
                            MonthDay.of(freezePeriodDTO.getEndMonth(), freezePeriodDTO.getEndDay())));
                    sb.append(freezePeriodDTO).append(", ");
                }
               // setFreezePeriods throws ValidationFailedException when the periods fail its
               // validation. In that case the device keeps the policy set by
               // applySystemUpdatePolicy.
               policy = policy.setFreezePeriods(freezePeriods);
               devicePolicyManager.setSystemUpdatePolicy(componentName, policy);
               logger.log(ReportLogger.infoLevel, getClass(), "Applied OS update freeze periods: " + sb);
            } catch (SystemUpdatePolicy.ValidationFailedException e) {
                logger.logException(ReportLogger.errorLevel, getClass(), "Failed to apply freeze periods to system update policy", e);
            }
        }
    }
}
