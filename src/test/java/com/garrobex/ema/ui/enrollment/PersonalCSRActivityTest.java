package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The personal side's CSR screen: the response comes back as the screen's result and the personal client is then
 * switched off. The program's EMAService signs no profile owner CSR (its job answers an error), so a signed response
 * comes from a service that answers sendCsrForPo with one.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCSRActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    /** The screen for request csr-1 over a service whose sendCsrForPo answers with this result code. */
    private PersonalCSRActivity open(int resultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    if (method.getName().equals("sendCsrForPo")) {
                        Bundle reply = new Bundle();
                        reply.putString("csr.response.key", "signed:" + args[0]);
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), binder);
        return open();
    }

    /** The screen for request csr-1 over the bound service. */
    private PersonalCSRActivity open() {
        Intent intent = new Intent(app, PersonalCSRActivity.class).putExtra("csr.request.key", "csr-1");
        PersonalCSRActivity activity = Robolectric.buildActivity(PersonalCSRActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sendsTheRequestReturnsTheResponseAndDisablesThePersonalClient() {
        PersonalCSRActivity activity = open(0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("signed:csr-1", shadowOf(activity).getResultIntent().getStringExtra("csr.response.key"));
        assertTrue(calls.toString(), calls.indexOf("startService") > calls.indexOf("sendCsrForPo"));
    }

    /** EMAService's CSR job refuses the request; its disable job then switches the personal CSR screen off. */
    @Test
    public void aRefusedRequestCancelsWithoutAResponseAndStillDisablesThePersonalClient() throws Exception {
        // The activated work profile's management type, in which the personal client is disabled.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ComponentName screen = new ComponentName(app, PersonalCSRActivity.class);
        PersonalCSRActivity activity = open();
        // The service's answer is posted to the main looper once its job has it; the disable job runs after it.
        for (long end = System.currentTimeMillis() + 10000; app.getPackageManager().getComponentEnabledSetting(screen)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("csr.response.key"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(screen));
    }
}
