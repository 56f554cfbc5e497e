package geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NotificationHelper;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import broadcast.BroadcastRegistrar;

import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.PermissionsProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.LocationSendException;

import jobs.JobFactory;

import errors.LocationUnavailableException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/** The location policy of an AFW device owner, as ServiceContainer's location service reads and keeps the fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private LocationService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        service = ServiceContainer.getInstance().getLocationTracker();
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private void applyLocationPolicy(boolean useNetwork) {
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("cellgps.fallback", useNetwork));
        items.getItem().add(BDMIUtils.createConfigItem("history.enabled", true));
        service.applyPolicy(new GenericProfile() {
            {
                name = "geo";
                properties = items;
            }
        });
    }

    private static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Reads the current location on a worker, as the location job does, while the main looper delivers it. */
    private Object readCurrentLocation() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(service.getCurrentLocation());
            } catch (Exception e) {
                result.set(e);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        return result.get();
    }

    @Test
    public void deviceOwnerLocationPolicyIsAcceptedAndTheCurrentFixIsReadAndKept() throws Exception {
        applyLocationPolicy(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 12f));

        Object current = readCurrentLocation();

        // A device owner's users need not accept the policy.
        assertEquals(GeoLocationProfile.AcceptState.ACCEPTED, service.getAcceptState());
        assertTrue(current instanceof Location);
        assertEquals(52.5, ((Location) current).getLatitude(), 0.0);
        service.saveLocationPoint((Location) current);
        List<String> points = service.loadPointStrings(10);
        assertEquals(1, points.size());
        assertTrue(points.get(0).contains("52.5"));

        // A server that cannot be reached takes no history: the point stays for the next run.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList("http://127.0.0.1:1/mdm"));
        db.saveProfile(directBoot);
        service.sendLocationHistory();
        assertEquals(1, service.loadPointStrings(10).size());
    }

    /** Runs the collect job the platform's location callback started, as the service would. */
    private void runStartedCollectJob() throws Exception {
        Intent collect = shadowOf(app).getNextStartedService();
        while (!JobType.GEO_COLLECT_JOB.toString().equals(collect.getStringExtra("IntentType"))) {
            collect = shadowOf(app).getNextStartedService();
        }
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(collect, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).run();
    }

    /** With the history on, each fix the platform hands the client's collect job is kept as a history point. */
    @Test
    public void fixesThePlatformDeliversToTheCollectJobAreKeptInTheHistory() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        applyLocationPolicy(false);
        // The device info poll starts the collection the policy asks for.
        service.refreshIfPermitted();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 12f));
        shadowOf(Looper.getMainLooper()).idle();

        runStartedCollectJob();

        List<String> points = service.loadPointStrings(10);
        assertEquals(1, points.size());
        assertTrue(points.get(0).contains("52.5"));
    }

    /** When the platform tells the collect job that location went off, the history keeps an UNAVAILABLE point for that time. */
    @Test
    public void locationTurnedOffDuringCollectionIsKeptAsAnUnavailablePoint() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        applyLocationPolicy(false);
        service.refreshIfPermitted();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        runStartedCollectJob();

        List<String> points = service.loadPointStrings(10);
        assertEquals(1, points.size());
        assertTrue(points.get(0), points.get(0).contains("UNAVAILABLE"));
    }

    /** A fix the location permission no longer allows is not read; the user is asked for the permission again. */
    @Test
    public void withoutTheLocationPermissionTheUserIsAskedForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        applyLocationPolicy(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        assertTrue(readCurrentLocation() instanceof LocationUnavailableException);
        PermissionsProfile asked = (PermissionsProfile) ServiceContainer.getInstance().getDb()
                .getProfileByType(DbEnum.PERMISSIONS_DATA);
        assertEquals(Boolean.FALSE, asked.getPermissions().get(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void workPolicyDisallowingLocationSharingDisablesTheLocationPolicy() {
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(),
                UserManager.DISALLOW_SHARE_LOCATION, true);
        applyLocationPolicy(false);
        assertEquals(GeoLocationProfile.AcceptState.DISABLED, service.getAcceptState());
        // The server hears of it through a device info poll.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> JobType.DEVICE_INFO_POLL.toString().equals(i.getStringExtra("IntentType"))));
    }

    /** A location settings change re-reads whether the work policy forbids sharing the location. */
    @Test
    public void locationSettingsChangeFollowsTheWorkPolicyOnSharingLocation() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");
        applyLocationPolicy(false);
        assertEquals(GeoLocationProfile.AcceptState.ACCEPTED, service.getAcceptState());
        Job.CompletionHandler handler = new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        };
        JobFactory jobs = new JobFactory(app, ServiceContainer.getInstance());

        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(),
                UserManager.DISALLOW_SHARE_LOCATION, true);
        jobs.createIntentJob(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION), handler).run();
        assertEquals(GeoLocationProfile.AcceptState.DISABLED, service.getAcceptState());

        // Allowed again: the user is asked to accept the policy anew.
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(),
                UserManager.DISALLOW_SHARE_LOCATION, false);
        jobs.createIntentJob(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION), handler).run();
        assertEquals(GeoLocationProfile.AcceptState.UNKNOWN, service.getAcceptState());
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void onlyANewLocationPolicyAsksTheUserToAcceptIt() {
        // A work profile's user answers the policy himself.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        db.saveProfile(directBoot);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");

        applyLocationPolicy(false);
        assertEquals(GeoLocationProfile.AcceptState.UNKNOWN, service.getAcceptState());
        assertNotNull(shadowOf(notifications).getNotification(3));
        notifications.cancelAll();

        // The same policy again, still unanswered: no second prompt.
        applyLocationPolicy(false);
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void inaccurateOrWorsePointsAreNotKept() {
        applyLocationPolicy(false);
        // Worse than 150 m: not kept even as the first point.
        service.saveLocationPoint(fix(LocationManager.GPS_PROVIDER, 48.1, 400f));
        assertTrue(service.loadPointStrings(10).isEmpty());
        service.saveLocationPoint(fix(LocationManager.GPS_PROVIDER, 52.5, 10f));

        service.saveLocationPoint(fix(LocationManager.GPS_PROVIDER, 48.1, 400f));
        // Accurate enough, but less accurate than the kept point and from another provider: not better.
        service.saveLocationPoint(fix(LocationManager.NETWORK_PROVIDER, 48.1, 100f));

        assertEquals(1, service.loadPointStrings(10).size());
        assertTrue(service.loadPointStrings(10).get(0).contains("52.5"));

        // Unmanaging drops the policy together with the points kept under it.
        service.clearLocationProfile();
        assertTrue(service.loadPointStrings(10).isEmpty());
    }

    @Test
    public void withoutALocationPolicyTheCurrentLocationIsUnavailable() {
        assertThrows(LocationUnavailableException.class, () -> service.getCurrentLocation());
    }

    @Test
    public void aBetterLastKnownFixIsKeptInsteadOfTheFirstPoint() {
        applyLocationPolicy(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 10f));

        // No history yet, and the last known fix beats this one.
        service.saveLocationPoint(fix(LocationManager.NETWORK_PROVIDER, 48.1, 100f));

        assertEquals(1, service.loadPointStrings(10).size());
        assertTrue(service.loadPointStrings(10).get(0).contains("52.5"));
    }

    @Test
    public void withoutProvidersOrAnyFixNothingIsReadOrSent() throws Exception {
        // The network provider counts only where the policy allows it.
        applyLocationPolicy(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        assertTrue(readCurrentLocation() instanceof LocationUnavailableException);
        assertThrows(LocationSendException.class, () -> service.sendCurrentLocation(null));
    }

    @Test
    public void removingTheLocationPolicyDeletesItWithoutAProfilesChangedBroadcast() {
        applyLocationPolicy(false);
        AtomicReference<String> received = new AtomicReference<>();
        BroadcastRegistrar.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent.getAction());
            }
        }, new IntentFilter("ACTION.PROFILES_CHANGED"));

        service.applyPolicy(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ServiceContainer.getInstance().getDb().getProfile(DbEnum.GEOLOCATION_PROFILE));
        assertNull(received.get());
    }
}
