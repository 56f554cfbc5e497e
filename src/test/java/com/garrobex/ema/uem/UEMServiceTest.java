package com.garrobex.ema.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.JobType;

/** A client in another app, bound to UEMService, asks for Google Play's cross-profile intents to be turned off or on. */
@RunWith(RobolectricTestRunner.class)
public class UEMServiceTest {

    @Before
    public void setUp() {
        // The Application's own start-up services are not the test's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void boundClientStartAndStopDispatchTheCrossProfileJobsWithItsReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, UEMService.class), 0).exported);
        IBinder binder = Robolectric.buildService(UEMService.class).create().get().onBind(new Intent());
        IUEMService service = (IUEMService) binder.queryLocalInterface("com.garrobex.ema.uem.IUEMService");
        ResultReceiver receiver = new ResultReceiver(null);

        service.start(receiver);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EMAService.class.getName(), started.getComponent().getClassName());
        assertEquals(JobType.DISABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS_JOB.getActionName(), started.getAction());
        assertNotNull(started.getParcelableExtra("ResultReceiver", ResultReceiver.class));

        service.stop(receiver);
        assertEquals(JobType.ENABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS_JOB.getActionName(),
                shadowOf(app).getNextStartedService().getAction());
    }
}
