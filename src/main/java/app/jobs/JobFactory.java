/*
 * Static helpers that build JobRequest objects for a few job types, attaching a "package:" URI
 * when the job concerns a single package.
 */
package app.jobs;

import android.net.Uri;

public final class JobFactory {
    public static JobRequest createKnoxLicenseUpgradeJob() {
        return new JobRequest(JobType.UPGRADE_KNOX_LICENSES_TO_KPE_JOB);
    }

    public static JobRequest createReapplyMisaBexJob() {
        return new JobRequest(JobType.REAPPLY_IT_POLICY_JOB);
    }

    public static JobRequest createPackageReplacedJob(String packageName) {
        JobRequest jobRequest = new JobRequest(JobType.PACKAGE_REPLACED_JOB);
        // Builds an opaque URI whose scheme-specific part is the package name, so
        // "com.example.app" gives "package:com.example.app", the form PackageRemovedJob parses
        // back. A null name becomes "package:null".
        jobRequest.setUri(Uri.parse("package:"+packageName));
        return jobRequest;
    }

    public static JobRequest createPackageRemovedJob(String packageName) {
        JobRequest jobRequest = new JobRequest(JobType.PACKAGE_REMOVED_JOB);
        jobRequest.setUri(Uri.parse("package:"+packageName));
        return jobRequest;
    }

    public static JobRequest createPackageAddedJob(String packageName) {
        JobRequest jobRequest = new JobRequest(JobType.PACKAGE_ADDED_JOB);
        jobRequest.setUri(Uri.parse("package:"+packageName));
        return jobRequest;
    }

    public static JobRequest createCommandPollJob() {
        return new JobRequest(JobType.COMMAND_POLL);
    }
}
