/*
 * Manages device location for a management policy: it stores the geolocation policy profile and
 * the user's acceptance state, collects location history points, and uploads single locations or
 * stored history to the management server. Policy changes enter through applyPolicy and the
 * acceptance methods, which save the profile and then call refreshCollection to start or cancel
 * periodic collection. Collected fixes reach saveLocationPoint, which filters them before storing
 * them together with a direct-boot snapshot. sendLocationHistory later drains the store in
 * batches. Every provider call goes through getActiveLocationService, which picks the device-admin
 * provider or the regular provider anew on each call, based on the stored management type.
 */
package geolocation;

import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.Manifest;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import errors.LocationUnavailableException;
import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.Geopoint;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.LocationSendException;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.GeoPoint;
import com.brarovia.mdm.v1.dto.GeoPoints;

import notifications.NotificationHelper;

import permissions.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

import app.config.LocationProvider;
import app.config.PermissionDeclinedException;

import location.LocationUtils;
import location.ServiceLocationProvider;

import logging.AuditLogger;
import logging.ReportLogger;

public class LocationService {

    private static final ReportLogger log = ReportLogger.getInstance();

    /**
     * The single store for the profiles, history points and management type that every method
     * reads. Nothing is cached in this class, so each call sees the current stored state.
     */
    private final Db db;
    private final PermissionRequester permissionRequester;
    private final PlatformManager platformManager;
    private final JobScheduler jobScheduler;
    private final LocationProvider locationProvider;
    private final MDMInterfaceFactory mdmFactory;
    private final NotificationHelper notificationHelper;
    /**
     * Location source used instead of locationProvider when isAdminControlled holds. Point reads
     * and deletes also go through it in that mode.
     */
    private final ServiceLocationProvider adminProvider;

    public LocationService(Db db,
                           LocationProvider locationProvider,
                           JobScheduler jobScheduler,
                           PermissionRequester permissionRequester,
                           PlatformManager manager,
                           MDMInterfaceFactory mdmFactory,
                           DeviceAdminServiceBinder adminConnection,
                           NotificationHelper notificationHelper) {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.permissionRequester = permissionRequester;
        this.platformManager = manager;
        this.locationProvider = locationProvider;
        this.notificationHelper = notificationHelper;
        this.mdmFactory = mdmFactory;
        // The admin provider gets its permission requester from the platform manager, not from the
        // injected permissionRequester.
        this.adminProvider = new ServiceLocationProvider(adminConnection, manager.getPermissionRequester());
    }

    public boolean isSharingEnabled() {
        return getActiveLocationService().isLocationEnabled();
    }

    private boolean isNetworkEnabled() {
        return getActiveLocationService().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsEnabled() {
        return getActiveLocationService().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Prefers the GPS fix only when it exists and LocationUtils judges it better than the network
     * fix, otherwise returns the network fix. For example, if GPS returns null and the network
     * returns a fix, the network fix is returned. The result is null when neither provider has a
     * fix. If a permission is declined, the permission is requested and whatever was read before
     * the exception is used.
     */
    private Location getBestLastKnownLocation() {
        Location fine = null;
        Location coarse = null;
        try {
            fine = getActiveLocationService().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            coarse = getActiveLocationService().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (PermissionDeclinedException e) {
            log.logException(e);

            permissionRequester.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }

        return fine != null && LocationUtils.isBetterLocation(fine, coarse) ? fine : coarse;
    }

    public boolean isLocationUsable() {
        // The fine-location permission is required, plus at least one of the GPS or network
        // providers. saveUnavailablePoint uses this check.
        return permissionRequester.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && (isGpsEnabled() || isNetworkEnabled());
    }

    /**
     * Saves the new acceptance state, then updates notifications. In the first branch it also
     * refreshes collection and schedules a device info poll, so the server learns of the change
     * without waiting for the next poll.
     */
    public void updateAcceptance() {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile == null) {
            return;
        }

        if (isSharingEnabled()) {
            profile.setUserAccept(GeoLocationProfile.AcceptState.DISABLED);
            db.saveProfile(profile);
            refreshCollection();
            notificationHelper.onProfilesChanged();
            //location sharing is disabled - force a device info update
            jobScheduler.scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));
        } else {
            profile.setUserAccept(GeoLocationProfile.AcceptState.UNKNOWN);
            db.saveProfile(profile);
            notificationHelper.onProfilesChanged();
            notificationHelper.onLocationNotification();
        }
    }

    /**
     * Does nothing when there is no profile. An UNKNOWN state prompts the user. An ACCEPTED state
     * without fine-location permission re-runs refreshCollection.
     */
    public void checkAcceptance() {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        //if not accepted already notify user for acceptance
        if (profile != null && profile.isUserAccept() == GeoLocationProfile.AcceptState.UNKNOWN) {
            notificationHelper.onLocationNotification();
        } else if (profile != null && GeoLocationProfile.AcceptState.ACCEPTED.equals(profile.isUserAccept())
                && !permissionRequester.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            refreshCollection();
        }
    }

    public Location getCurrentLocation() throws LocationUnavailableException {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile == null) {
            throw new LocationUnavailableException("No location profile stored");
        }

        // GPS is used whenever the provider is on. The network provider also needs the profile's
        // useNetwork flag, so a profile with useNetwork false and GPS off throws here.
        boolean allowGpsProvider = isGpsEnabled();
        boolean allowNetworkProvider = profile.isUseNetwork() && isNetworkEnabled();

        if (!allowGpsProvider && !allowNetworkProvider) {
            throw new LocationUnavailableException("All location providers are disabled, no way to retrieve current location from them");
        }

        Location location = null;
        try {
            location = getActiveLocationService().getLocation(allowGpsProvider, allowNetworkProvider);
        } catch (PermissionDeclinedException e) {
            log.logException(e);

            permissionRequester.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }

        // A declined permission leaves location null, so the caller gets this exception after the
        // permission request has been made.
        if (location == null) {
            throw new LocationUnavailableException("Location cannot be obtained");
        }

        return location;
    }

    /**
     * Sends whichever is better: the passed location or the best last-known fix. A null argument
     * falls back to the last-known fix. The UTC offset is taken at send time, not from when the
     * fix was made.
     */
    public void sendCurrentLocation(Location location) throws NetworkException, LocationSendException, MdmException {
        Location last = getBestLastKnownLocation();
        if (location != null) {
            last = LocationUtils.isBetterLocation(location, last) ? location : last;
        }
        if (last == null) {
            throw new LocationSendException(LocationSendException.ErrorCode.GENERIC_ERROR, "No location to send");
        }
        final Geopoint persistedEntity = Geopoint.fromLocation(last, LocationUtils.getUtcOffset());
        GeoPoint geoPoint = toGeoPoint(persistedEntity);
        mdmFactory.getInterface().reportLocation(geoPoint);
    }

    /**
     * Copies a stored point into the transport type field by field. The stored bearing becomes the
     * transport's direction.
     */
    private GeoPoint toGeoPoint(Geopoint point) {
        GeoPoint geoPoint = new GeoPoint();

        geoPoint.setType(point.getType());
        geoPoint.setGpstime(point.getGpsTime());
        geoPoint.setTzoffset(point.getTzOffset());
        geoPoint.setLatitude(point.getLatitude());
        geoPoint.setLongitude(point.getLongitude());
        geoPoint.setAltitude(point.getAltitude());
        geoPoint.setSpeed(point.getSpeed());
        geoPoint.setDirection(point.getBearing());
        geoPoint.setAccuracy(point.getAccuracy());

        return geoPoint;
    }

    /**
     * The float accuracy is truncated into the integer minimum distance, so 25.7 becomes 25.
     * Accepting also turns history on, which is one of the two conditions refreshCollection checks
     * before starting collection. This method does not call refreshCollection itself.
     */
    public void acceptPolicy(boolean useNewtorkProvider, long minimalTime, float minimalAccuracy) {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfileByType(DbEnum.GEOLOCATION_PROFILE);
        profile.setUserAccept(GeoLocationProfile.AcceptState.ACCEPTED);
        profile.setHistoryEnabled(true);
        profile.setUserNetworkProvider(useNewtorkProvider);
        profile.setMinTime(minimalTime);
        profile.setMinDistance((int) minimalAccuracy);
        db.saveProfile(profile);
    }

    public void refreshIfPermitted() {
        if (permissionRequester.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            refreshCollection();
        }
    }

    /**
     * Records an UNAVAILABLE marker point with the current time and offset, so the history shows
     * when location could not be used. It only runs when isLocationUsable is false.
     */
    public void saveUnavailablePoint() {
        if (!isLocationUsable() ) {
            log.log(ReportLogger.infoLevel, LocationService.class ,"All location services have been disabled. UNAVAILABLE point will be saved now...");
            Geopoint location = new Geopoint();
            location.setType("UNAVAILABLE");
            location.setGpsTime(System.currentTimeMillis());
            location.setTzOffset(LocationUtils.getUtcOffset());
            location.setLongitude(0.0);
            location.setLatitude(0.0);
            location.setAltitude(0.0);
            location.setSpeed((float) -1.0);
            location.setBearing((float) -1.0);
            location.setAccuracy((float) 0.0);
            db.addGeopoint(location);
        }
    }

    public GeoLocationProfile.AcceptState getAcceptState() {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        // A missing profile reads as UNKNOWN.
        return profile != null ? profile.isUserAccept() : GeoLocationProfile.AcceptState.UNKNOWN;
    }

    public void setAcceptance(GeoLocationProfile.AcceptState acceptState) {
        GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile != null) {
            profile.setUserAccept(acceptState);
            db.saveProfile(profile);
            refreshCollection();
        }
    }

    /**
     * Removes the profile, all stored points and the collection request together. When there is no
     * profile, nothing is touched, including the stored points.
     */
    public void clearLocationProfile() {
        Profile profile = db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile != null) {
            db.deleteProfile(profile);
            db.clearGeopoints();
            cancelCollectJob();
        }
    }

    /**
     * Parses each JSON string into a point and deletes the matching points from the database. No
     * points are added.
     */
    public void replacePoints(List<String> pointsAsStrings) {
        List<Geopoint> points = new ArrayList<>();
        for (String s : pointsAsStrings) {
            points.add(Geopoint.fromJson(s));
        }
        db.deleteGeopoints(points);
    }

    /**
     * Serializes the points the database returns for howMuch to JSON strings, in the order the
     * database returns them.
     */
    public ArrayList<String> loadPointStrings(int howMuch) {
        ArrayList<String> result = new ArrayList<>();

        for (Geopoint point : db.getGeopoints(howMuch)) {
            String json = point.toJson();
            result.add(json);
        }

        return result;
    }

    /**
     * With a direct-boot snapshot, the new fix must beat that snapshot or it is ignored. With no
     * snapshot, the better of the new fix and the best last-known fix is kept.
     */
    public void saveLocationPoint(Location location) {
        Location lastKnownLocation= getLastGoodLocation2();

        if (lastKnownLocation == null) {
            //we have no history, just add at least something
            Location bestKnownLocation = getBestLastKnownLocation();
            if (!LocationUtils.isBetterLocation(location, bestKnownLocation)) {
                //best available location is better than the new one - go with it
                location = bestKnownLocation;
            }
        } else if (!LocationUtils.isBetterLocation(location, lastKnownLocation)) {
            //new location is not better - still have better one in history
            log.log(ReportLogger.infoLevel, LocationService.class,
                    "New location history point won't be saved as we already have better location saved");
            return;
        }


        // Android reports accuracy as a radius in meters. The comparison is strict, so 150 is kept
        // and 150.5 is dropped.
        final float accuracy = location.getAccuracy();
        if (accuracy > 150) {
            //skip because quality is too poor
            log.log(ReportLogger.infoLevel, LocationService.class,
                    "Location history point will be dropped because its accuracy exceeds threshold : " + accuracy);
            return;
        }

        // The entity is built after the checks, from the location that passed them.
        final Geopoint persistedEntity =
                Geopoint.fromLocation(location, LocationUtils.getUtcOffset());

        // The snapshot is updated only after the point is stored, so it always describes a point
        // that passed the filters. Later calls compare new fixes against it.
        db.addGeopoint(persistedEntity);
        //save little snapshot for direct boot recovery
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBootProfile.setLastGoodLocation(persistedEntity.toJson());
        db.saveProfile(directBootProfile);
    }

    /**
     * Apply/update the specified policy using the provided profile.
     * @param profile The new geolocation profile, may be null.
     */
    public void applyPolicy(GenericProfile profile){
        // Starts as UNKNOWN for a brand-new policy. When a policy already exists, the previous
        // user state replaces it.
        GeoLocationProfile.AcceptState acceptState = GeoLocationProfile.AcceptState.UNKNOWN;

        GeoLocationProfile oldProfile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);

        // A null profile means the policy was removed: any old profile is deleted, collection is
        // cancelled and the removal is audited. Notifications are hidden even when there was no
        // old profile.
        if (profile == null) {
            if (oldProfile != null) {
                log.log(ReportLogger.debugLevel, LocationService.class,
                        "Delete profile: " + oldProfile.getProfileName());
                db.deleteProfile(oldProfile);

                cancelCollectJob();

                String resultMessage = "Location policy " + oldProfile.getProfileId() + " is removed";
                AuditLogger.getInstance().onFlagCleared(5, true, resultMessage);
            }
            notificationHelper.hideNotifications();
            return;
        }

        if (oldProfile != null) {
            log.log(ReportLogger.debugLevel, LocationService.class, "Update profile");
            //reapplying policy - drop and recreate
            acceptState = oldProfile.isUserAccept();
            // The old profile is deleted before the new one is created. Collection keeps running
            // only if the user had accepted.
            db.deleteProfile(oldProfile);

            if (!GeoLocationProfile.AcceptState.ACCEPTED.equals(acceptState)) {
                cancelCollectJob();
            }
        }

        // The first branch wins, so an AFW-managed device whose policy disallows sharing location
        // (isSharingEnabled reads the no_share_location restriction) becomes DISABLED even if the
        // user had accepted before.
        if (ManagementModes.isAfwManaged(db.getDirectBootManagementType()) && isSharingEnabled()) {
            // Overrides the carried-over state, even ACCEPTED, and stops collection.
            acceptState = GeoLocationProfile.AcceptState.DISABLED;
            cancelCollectJob();
            log.log(ReportLogger.infoLevel, LocationService.class ,"Share location disabled by policy - disabling policy");
        } else if("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getDirectBootManagementType())) {
            // The workspace-only management type gets automatic acceptance without prompting the
            // user.
            acceptState = GeoLocationProfile.AcceptState.ACCEPTED;
        }

        log.log(ReportLogger.debugLevel, LocationService.class,
                "Apply new profile: " + profile.getName() + " with " + acceptState.name() + " state");

        // The new profile carries the policy's config items, the chosen state and the signature,
        // and it is saved before the audit entry is written.
        GeoLocationProfile newProfile = (GeoLocationProfile) db.getOrCreateProfile(profile.getName(), DbEnum.GEOLOCATION_PROFILE);
        newProfile.loadConfigItems(profile.getProperties().getItem());
        newProfile.setUserAccept(acceptState);
        newProfile.setSignature(profile.getSignature());

        db.saveProfile(newProfile);

        String resultMessage = "Location policy " + profile.getName() + " is applied";
        AuditLogger.getInstance().onFlagCleared(5, true, resultMessage);

        // Only a brand-new policy with a state the user still has to decide on shows the prompt.
        // For example, with no old profile and a management type matching neither branch above,
        // the state stays UNKNOWN and the notification is shown. Re-applied policies never prompt
        // here.
        if (oldProfile == null && acceptState != GeoLocationProfile.AcceptState.DISABLED &&
                acceptState != GeoLocationProfile.AcceptState.ACCEPTED) {
            // New policy that is neither disabled nor accepted automatically - ask the user
            log.log(ReportLogger.debugLevel, LocationService.class, "Showing notification for location acceptance");
            notificationHelper.onLocationNotification();
        }

        if (acceptState == GeoLocationProfile.AcceptState.DISABLED) {
            //location sharing is disabled - force a device info update
            jobScheduler.scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));
        }
    }

    /**
     * Uploads only when the policy is accepted and history is enabled.
     */
    public void sendLocationHistory() {
        final GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile != null && GeoLocationProfile.AcceptState.ACCEPTED.equals(profile.isUserAccept()) && profile.isHistoryEnabled()) {
            log.log(ReportLogger.infoLevel, LocationService.class, "Sending list of collected location to the server...");

            // Works in batches of 10. Each successful upload deletes its batch, so the next load
            // returns the next points. With 25 stored points, the batches are 10, 10 and 5, then
            // an empty load ends the loop. On a send failure the loop stops and the unsent batch
            // stays stored for a later call.
            while (true) {
                List<Geopoint> points = loadPoints(10);
                if (points.isEmpty()) {
                    break;
                }

                GeoPoints geoPoints = new GeoPoints();
                for (Geopoint point : points) {
                    GeoPoint geoPoint = toGeoPoint(point);

                    geoPoints.getGeoPoint().add(geoPoint);
                }

                try {
                    mdmFactory.getInterface().reportGeoPoints(geoPoints);

                    sendOrStorePoints(points);
                } catch (LocationSendException | MdmException | NetworkException e) {
                    log.logWithException(ReportLogger.warningLevel, LocationService.class,
                            "Sending location history to server failed", e);
                    break;
                }
            }
        }
    }

    /**
     * Called after acceptance or profile changes. Updates run only while the state is ACCEPTED and
     * history is enabled, and any other combination cancels them. With no profile, nothing
     * happens.
     */
    public void refreshCollection() {
        final GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile != null) {
            if (GeoLocationProfile.AcceptState.ACCEPTED.equals(profile.isUserAccept()) && profile.isHistoryEnabled()) {
                startLocationUpdates();
            } else {
                cancelCollectJob();
            }
        }
    }

    /**
     * The pending intent comes from the same job type startLocationUpdates registers with, so this
     * removal is aimed at that registration.
     */
    private void cancelCollectJob() {
        JobRequest request = new JobRequest(JobType.GEO_COLLECT_JOB);
        PendingIntent pendingIntent = jobScheduler.buildPendingIntent(request);
        getActiveLocationService().removeLocationUpdates(pendingIntent);
    }
    /**
     * The interval, distance and network flag are read from the stored profile at the time of the
     * call, so refreshCollection must run after the profile is saved for new values to apply.
     * Fixes are delivered through the collect job's pending intent.
     */
    private void startLocationUpdates() {
        try {
            final GeoLocationProfile profile = (GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE);
            JobRequest request = new JobRequest(JobType.GEO_COLLECT_JOB);
            PendingIntent pendingIntent = jobScheduler.buildPendingIntent(request);
            getActiveLocationService().requestLocationUpdates(profile.isUseNetwork(),
                    profile.getCheckinInterval(),
                    profile.getCheckinDistance(),
                    pendingIntent);
        } catch (PermissionDeclinedException e) {
            log.logException(e);

            permissionRequester.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }
    }

    /**
     * In admin mode, points are read as JSON strings from the admin provider and parsed. Otherwise
     * they come straight from the database.
     */
    private List<Geopoint> loadPoints(int batchSize) {
        if (isAdminControlled()) {
            List<Geopoint> result = new ArrayList<>();

            List<String> pointsAsStrings = adminProvider.getLocationDataList(batchSize);
            for (String s : pointsAsStrings) {
                result.add(Geopoint.fromJson(s));
            }

            return result;
        }

        return db.getGeopoints(batchSize);
    }

    /**
     * Deletes the uploaded points from the same store loadPoints read, using the same
     * isAdminControlled check. In admin mode the points are turned back into JSON strings so the
     * admin provider can match them.
     */
    private void sendOrStorePoints(List<Geopoint> points) {
        if (isAdminControlled()) {
            ArrayList<String> pointsAsStrings = new ArrayList<>(points.size());
            for (Geopoint point : points) {
                pointsAsStrings.add(point.toJson());
            }

            adminProvider.deleteLocationDataList(pointsAsStrings);
        } else {
            db.deleteGeopoints(points);
        }
    }

    private LocationProvider getActiveLocationService() {
        return isAdminControlled() ? adminProvider : this.locationProvider;
    }

    // Fully managed AFW devices up to Android 10 go through the admin location provider
    private boolean isAdminControlled() {
        // All three conditions must hold, and the management type is read from the database on
        // every call. So switching mode takes effect at the next provider or point access.
        return "AFW_FULL_CONTROL".equalsIgnoreCase(db.getDirectBootManagementType()) &&
                platformManager.isProfileOwner() &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    /**
     * Reads the JSON snapshot that saveLocationPoint writes to the direct-boot profile. If parsing
     * gives no entity, the result is null, which saveLocationPoint treats as no history.
     */
    private Location getLastGoodLocation2() {
        final DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        final Geopoint persistedEntity = Geopoint.fromJson(directBootProfile.getLastGoodLocation());

        return persistedEntity ==null ? null : persistedEntity.toLocation();
    }

}
