/*
 * Handles the platform broadcast for a newly created managed profile. It logs the user handle from
 * the intent extras when present, then records in Features that the profile was created.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import features.Features;
import util.PlatformCompat;
import logging.ReportLogger;

/**
 * This class is responsible to handle profile created broadcast
 * from the platform.
 */
public class ManagedProfileAddedJob extends Job {

    private static final ReportLogger log = ReportLogger.getInstance();

    private final Intent intent;

    public ManagedProfileAddedJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(handler, priority);

        this.intent = intent;
    }

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        log.log(ReportLogger.infoLevel, ManagedProfileAddedJob.class, "AFW Managed profile created");

        Bundle extras = intent.getExtras();

        if(extras != null) {
            final UserHandle value;
            // On API 33 (TIRAMISU) and later the type-checked getParcelable is used. Older
            // releases go through PlatformCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = extras.getParcelable(Intent.EXTRA_USER, UserHandle.class);
            } else {
                value = PlatformCompat.getParcelable(extras, Intent.EXTRA_USER);
            }
            log.log(ReportLogger.infoLevel, ManagedProfileAddedJob.class, "AFW received extra - USER value: " + value);
        }

        // This flag is set even when the intent has no extras, because the user handle is only
        // used for logging.
        Features.setAfwProfileCreated(true);
    }

    @Override
    protected String getJobName() {
        return "ManagedProfileAddedJob";
    }
}
