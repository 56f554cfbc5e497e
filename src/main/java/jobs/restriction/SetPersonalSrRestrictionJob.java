/*
 * Carries a system update restriction request from intent extras into the device update manager.
 * The constructor copies every value out of the extras once, and computeResult later applies
 * either a vendor update policy or a generic rule-based policy, returning an empty bundle.
 */
package jobs.restriction;

import app.ServiceContainer;

import app.jobs.Job;
import app.jobs.JobPriority;

import util.PlatformCompat;

import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import updates.UpdatePolicyHandler;

import java.util.List;

public class SetPersonalSrRestrictionJob extends ResultJob {

    private final boolean isFota;
    private final Bundle params;
    private final String version;
    private final int rule;
    private final int windowStart;
    private final int windowEnd;
    private final List<FreezePeriodsDTO> freezePeriods;


    public SetPersonalSrRestrictionJob(Intent intent, Job.CompletionHandler callback, JobPriority priority) {
        super(intent, callback, priority);
        Bundle bundle = intent.getExtras();

        // Missing rule and window extras default to -1.
        rule = bundle.getInt("rule", -1);
        windowStart = bundle.getInt("windowStart", -1);
        windowEnd = bundle.getInt("windowEnd", -1);
        version = bundle.getString("version", null);
        // params and version are used only on the vendor path and stay null when absent.
        params = bundle.getBundle("params");
        isFota = bundle.getBoolean("is_fota", false);
        // From API 33 the typed extra getter is used, and older releases go through PlatformCompat.
        // The list is null when the extra is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            freezePeriods = intent.getParcelableArrayListExtra("freezePeriods", FreezePeriodsDTO.class);
        }
        else{
            freezePeriods = PlatformCompat.getParcelableArrayListExtra(intent, "freezePeriods");
        }
    }

    @Override
    protected Bundle computeResult() {
        UpdatePolicyHandler restrictionHandler = ServiceContainer.getInstance().getPlatformManager().getDeviceUpdateManager();
        // is_fota selects the vendor path, where rule, window and freeze periods are ignored; the
        // generic path in turn ignores version and params.
        if (isFota) {
            restrictionHandler.applyVendorUpdatePolicy(version, params);
        } else {
            restrictionHandler.applyUpdatePolicy(rule, windowStart, windowEnd, freezePeriods);
        }

        // The job reports completion with no result values.
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "SetPersonalSrRestrictionJob";
    }

}
