/*
 * Marks the device as activated once personal enrollment completes. The job stores ACTIVATED in
 * the direct-boot profile, sets the activated flag on ActivationChecker, then runs
 * OsVersionUpdater against the same database. It can run whenever no failed upgrade is reported,
 * and it yields an empty result bundle.
 */
package enrollment;

import app.ServiceContainer;


import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Bundle;

import app.device2.ActivationChecker;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import state.ActivationState;

import app.upgrade.OsVersionUpdater;

public class CompletePersonalEnrollmentJob extends ResultJob {

    public CompletePersonalEnrollmentJob(Intent intent, Job.CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);
    }

    @Override
    protected boolean canRun() {
        // Records the activated state, so it cannot wait for it.
        return !hasFailedUpgrade();
    }

    @Override protected Bundle computeResult() {
        final Db db = ServiceContainer.getInstance().getDb();
        // The cast assumes the profile stored under DIRECT_BOOT_DATA is a DirectBootProfile; any
        // other type throws ClassCastException before any state is written.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBootProfile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBootProfile);
        ActivationChecker activationPrefs = ActivationChecker.getInstance();
        activationPrefs.setActivated(true);
        // The OS version update starts only after both activation records are written.
        new OsVersionUpdater(db).update();
        // An empty bundle, so the result carries no data beyond the job having finished.
        return new Bundle();
    }

    @Override protected String getJobName() {
        return CompletePersonalEnrollmentJob.class.getSimpleName();
    }
}
