package com.solmetro.gt.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.solmetro.gt.MDMProvider.ComplianceStatus;
import com.solmetro.gt.MDMProvider.MDMProviderControl;
import com.solmetro.gt.MDMProvider.MDMProviderListener;
import com.solmetro.gt.MDMProvider.MDMStatus;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.deviceid.consumer.DeviceIDConsumer;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.provider.GTDeviceIDProviderService;
import com.solmetro.gt.deviceid.provider.IDeviceIDInterface;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The device ID: generated and stored when no other app holds one, served by
 * GTDeviceIDProviderService, and read back through DeviceIDConsumer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIDTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ids = new ArrayList<>();

    private final MDMProviderListener listener = new MDMProviderListener() {
        @Override public boolean onStatusRequest() { return false; }
        @Override public MDMStatus onStatusRequestV2() { return null; }
        @Override public String getEnrollmentFailureReason() { return null; }
        @Override public void onComplianceStateChange(ComplianceStatus complianceStatus) { }
        @Override public void onDeviceID(String deviceID) { ids.add(deviceID); }
        @Override public void onEnrollmentKey(String url, String key, String email) { }
    };

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GTBaseContext.getInstance().setContext(app);
        MDMProviderControl.getInstance().initialize(app, listener, null);
    }

    private void requestDeviceId(boolean forceGenerate) {
        MDMProviderControl.getInstance().requestBBDDeviceID(forceGenerate);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceIdIsGeneratedStoredAndServedToConsumers() throws Exception {
        requestDeviceId(true);
        assertEquals(1, ids.size());
        String id = ids.get(0);
        assertFalse(id.isEmpty());
        assertEquals(id, new DeviceIDStore().readDeviceIdFromSharedPref());

        // A stored ID is returned again without generating a new one.
        requestDeviceId(false);
        assertEquals(id, ids.get(1));

        IBinder binder = Robolectric.buildService(GTDeviceIDProviderService.class).create().get().onBind(new Intent());
        BBDDeviceIDObject served = IDeviceIDInterface.Stub.asInterface(binder).getDeviceId();
        assertEquals(id, served.getDeviceId());
        assertEquals(1001, served.getDeviceIdStatus());

        ComponentName provider = new ComponentName("other.gd.app", GTDeviceIDProviderService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(provider, binder);
        List<BBDDeviceIDObject> read = new ArrayList<>();
        assertTrue(DeviceIDConsumer.getInstance().requestDeviceId(
                (object, error) -> read.add(object), "other.gd.app", GTDeviceIDProviderService.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, read.get(0).getDeviceId());
    }

    @Test
    public void providerWithoutStoredIdServesEmptyIdAndConsumerRejectsNoPackage() throws Exception {
        new DeviceIDStore().removeDeviceIdFromSharedPref();
        IBinder binder = Robolectric.buildService(GTDeviceIDProviderService.class).create().get().onBind(new Intent());
        BBDDeviceIDObject served = IDeviceIDInterface.Stub.asInterface(binder).getDeviceId();
        assertEquals("", served.getDeviceId());
        assertEquals(0, served.getDeviceIdStatus());

        assertFalse(DeviceIDConsumer.getInstance().requestDeviceId((object, error) -> { }, "", "x"));
        // A provider that cannot be bound is refused too.
        shadowOf(app).declareComponentUnbindable(new ComponentName("absent.gd.app", "x"));
        assertFalse(DeviceIDConsumer.getInstance().requestDeviceId((object, error) -> { }, "absent.gd.app", "x"));
    }

    /** Another GD app whose device ID service binds but never answers: after its wait the ID is generated here. */
    @Test(timeout = 30000)
    public void providerThatNeverAnswersIsPassedOver() throws Exception {
        ComponentName other = new ComponentName("other.gd.app", "other.gd.app.IccService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other,
                new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        // Its connection is told only once this thread is free again, after the search.
        IBinder binder = Robolectric.buildService(GTDeviceIDProviderService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("other.gd.app", GTDeviceIDProviderService.class.getName()), binder);

        long started = System.currentTimeMillis();
        requestDeviceId(true);

        // Well before the test's own timeout, which would interrupt an endless wait.
        assertTrue(System.currentTimeMillis() - started < 20000);
        assertEquals(1, ids.size());
        assertEquals(ids.get(0), new DeviceIDStore().readDeviceIdFromSharedPref());
    }

    /** Another GD app whose device ID service cannot be bound: the ID is generated here and broadcast to the others. */
    @Test
    public void unreachableProviderAppLeadsToAGeneratedIdThatIsBroadcast() {
        ComponentName other = new ComponentName("other.gd.app", "other.gd.app.IccService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other,
                new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        shadowOf(app).declareComponentUnbindable(new ComponentName("other.gd.app", GTDeviceIDProviderService.class.getName()));

        requestDeviceId(true);

        assertEquals(1, ids.size());
        assertEquals(ids.get(0), new DeviceIDStore().readDeviceIdFromSharedPref());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.garrobex.bbd.intent.action.ACTION_ID_BROADCAST", broadcast.getAction());
        assertEquals(ids.get(0), broadcast.getParcelableExtra("DeviceIDObject", BBDDeviceIDObject.class).getDeviceId());
    }
}
