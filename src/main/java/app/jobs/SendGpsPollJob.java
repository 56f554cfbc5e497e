package app.jobs;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.GeoLocationProfile;

import geolocation.LocationService;

/**
 * Sends the collected location history to the server, at the check-in interval of the location
 * policy.
 */
public class SendGpsPollJob extends PollJob {

    private final Db db;
    private final LocationService locationService;

    public SendGpsPollJob(Db db, LocationService locationService, CompletionHandler completionHandler,
                          JobPriority priority) {
        super(JobType.SEND_GPS_POLL, completionHandler, priority);
        this.db = db;
        this.locationService = locationService;
    }

    @Override
    protected boolean shouldContinue() {
        // Without a location policy there is nothing to send and no check-in interval: polling ends.
        if (db.getProfile(DbEnum.GEOLOCATION_PROFILE) == null) {
            return false;
        }
        locationService.sendLocationHistory();
        return true;
    }

    @Override
    protected long getPollIntervalMillis() {
        final GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        return profile.getCheckinInterval();
    }

    @Override
    protected String getJobName() {
        return "SendGpsPollJob";
    }
}
