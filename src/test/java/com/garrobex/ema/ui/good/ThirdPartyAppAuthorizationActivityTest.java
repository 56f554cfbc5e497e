package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import state.ActivationState;

/**
 * A third-party app's GD authorization over a bound service that answers the credentials request (saveConfig)
 * as EMAService does: complete credentials are returned to the app, incomplete ones cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppAuthorizationActivityTest {

    private static ThirdPartyAppAuthorizationActivity open(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("saveConfig")) {
                        Bundle reply = new Bundle();
                        reply.putString("activationUrl", "https://gd.example.test/" + ((Bundle) args[0]).getString("appId"));
                        reply.putString("accessCode", "AK-1");
                        reply.putString("userId", userId);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, ThirdPartyAppAuthorizationActivity.class).putExtra("appId", "com.example.gdapp");
        ThirdPartyAppAuthorizationActivity activity =
                Robolectric.buildActivity(ThirdPartyAppAuthorizationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void completeCredentialsAreReturnedToTheApp() {
        ThirdPartyAppAuthorizationActivity activity = open("alice");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://gd.example.test/com.example.gdapp",
                shadowOf(activity).getResultIntent().getStringExtra("activationUrl"));
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("userId"));
    }

    @Test
    public void credentialsWithoutAUserCancel() {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(open("")).getResultCode());
    }

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /**
     * Bound to EMAService with no activated Dynamics: the app's personal GD id is kept (SHA-512 of the id with four
     * zero bytes, Base64) in the enrolment data, and the app gets no credentials.
     */
    @Test
    public void thePersonalGdIdIsKeptEvenWithoutDynamicsCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationChecker.getInstance().setContext(app);
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.ENROL_DATA));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMAService.class),
                Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        Intent intent = new Intent(app, ThirdPartyAppAuthorizationActivity.class)
                .putExtra("appId", "com.example.gdapp").putExtra("gdPersonalDeviceId", "PERSONAL-1");
        ThirdPartyAppAuthorizationActivity activity =
                Robolectric.buildActivity(ThirdPartyAppAuthorizationActivity.class, intent).setup().get();
        // the service answers from its job thread
        for (int i = 0; !activity.isFinishing(); i++) {
            assertTrue("no answer from the service", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(Arrays.copyOf("PERSONAL-1".getBytes(), 14));
        assertEquals(Base64.encodeToString(hash, Base64.NO_WRAP),
                ((EnrolProfile) db.getProfile(DbEnum.ENROL_DATA)).getPersonalGoodDeviceId());
    }
}
