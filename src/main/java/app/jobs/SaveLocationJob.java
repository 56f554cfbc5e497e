package app.jobs;

import android.content.Intent;
import android.location.Location;
import android.os.Build;

import app.ServiceContainer;
import state.ActivationState;
import util.PlatformCompat;
import logging.ReportLogger;

/**
 * This class is responsible to save location geo-point and clear locations when the location provider is disabled
 */
public class SaveLocationJob extends Job {

    /**
     * Intent carrying the location extras.
     */
    private final Intent intent;

    public SaveLocationJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(handler, priority);

        this.intent = intent;
    }

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade() && (getActivationStatus2().equals(ActivationState.ACTIVATED));
    }

    @Override
    protected void execute() {

        // The two extras are handled independently. One intent can save a location and also clear
        // stored locations.
        if (intent.hasExtra("location") ) {
            logger.log(ReportLogger.infoLevel, SaveLocationJob.class, "New history geo-point has been received");

            final Location location;
            // API 33 (TIRAMISU) and later use the type-checked getParcelableExtra. Earlier
            // releases go through CompatUtils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                location = intent.getParcelableExtra("location", Location.class);
            } else {
                location = PlatformCompat.getParcelableExtra(intent, "location");
            }

            // A "location" extra that is present but yields null is logged and skipped.
            if (location == null) {
                logger.log(ReportLogger.infoLevel, SaveLocationJob.class, "Location is NULL and will be ignored");
            } else {
                String provider = location.getProvider();

                logger.log(ReportLogger.infoLevel, SaveLocationJob.class, "Location provider: " + provider);

                ServiceContainer.getInstance().getLocationTracker().saveLocationPoint(location);
            }
        }

        if (intent.hasExtra("providerEnabled")) {
            if (null != intent.getExtras()) {
                // Bundle.getBoolean returns false when the value is not a boolean, which then
                // counts as disabled.
                Boolean isLocationCaptured = intent.getExtras().getBoolean("providerEnabled");
                // The UNAVAILABLE point is saved only when the provider is reported disabled. A true
                // value leaves the stored locations as they are.
                if (Boolean.FALSE.equals(isLocationCaptured)) {
                    ServiceContainer.getInstance().getLocationTracker().saveUnavailablePoint();
                }
            }
        }
    }

    @Override
    protected String getJobName() {
        return "SaveLocationJob";
    }
}
