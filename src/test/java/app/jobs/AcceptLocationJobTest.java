package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import broadcast.BroadcastRegistrar;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.GeoLocationProfile;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's answer to the location request is stored and the profile screens are told, without a server contact. */
@RunWith(RobolectricTestRunner.class)
public class AcceptLocationJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void acceptedLocationIsStoredAndTheProfilesAreRefreshed() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        db.saveProfile(db.loadProfile(DbEnum.GEOLOCATION_PROFILE));
        AtomicReference<String> received = new AtomicReference<>();
        BroadcastRegistrar.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent.getAction());
            }
        }, new IntentFilter("ACTION.PROFILES_CHANGED"));

        Intent intent = new Intent().putExtra("accept", GeoLocationProfile.AcceptState.ACCEPTED.name());
        new AcceptLocationJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).computeResult();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GeoLocationProfile.AcceptState.ACCEPTED,
                ((GeoLocationProfile) db.getProfile(DbEnum.GEOLOCATION_PROFILE)).isUserAccept());
        assertEquals("ACTION.PROFILES_CHANGED", received.get());
        // No server was contacted.
        assertEquals(Long.MAX_VALUE, ServiceContainer.getInstance().getContactHelper().getLastContactTime());
    }
}
