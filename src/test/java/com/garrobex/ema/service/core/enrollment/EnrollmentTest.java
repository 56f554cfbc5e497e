package com.garrobex.ema.service.core.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.afw.activation.AfwActivationActivity;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    /**
     * The activation job's AFW work-space activation: the platform provisions the device owner with the
     * enrolment's account, nonce and launch flags, and once provisioned the activation goes on there.
     */
    @Test
    public void workSpaceActivationProvisionsTheDeviceOwnerWithTheEnrolmentData() throws Exception {
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        EnrolProfile enrol = db.loadProfile(DbEnum.ENROL_DATA);
        enrol.setUserGoogleId("user@example.com");
        db.saveProfile(enrol);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        // As ActivationJob.saveManagementData stores them after the certificate response.
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setToken("store-password");
        directBoot.setManagementServerUrls(Collections.singletonList("https://mdm.example.com"));
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.EULA));
        PlatformManager platform = ServiceContainer.getInstance().getPlatformManager();
        // The enrolment screens are open.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
        platform.startActivation("AFW_WORK_SPACE_ONLY", KnoxLicenseKeyType.none, null, Collections.emptyMap(), false);

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        AtomicBoolean goesOnHere = new AtomicBoolean(true);
        Thread worker = new Thread(() -> {
            try {
                // As ActivationJob.performActivation hands them: migrate, synchronous launch, nonce, common criteria, CSR from PO.
                goesOnHere.set(new Enrollment().activate("AFW_WORK_SPACE_ONLY", true, false, "nonce-7", false, true, -1));
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        Intent screen = null;
        for (int i = 0; i < 500 && screen == null; i++) {
            screen = shadowOf(app).getNextStartedActivity();
            if (screen == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("the activation screen was not launched", screen);
        assertEquals(AfwActivationActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("nonce-7", screen.getStringExtra("NONCE"));
        assertEquals("user@example.com", screen.getStringExtra("ManagedAccountToMigrate"));
        assertFalse(screen.getBooleanExtra("isSynchronousAuthLaunch", true));
        assertTrue(screen.getBooleanExtra("shouldSendCsrFromPO", false));
        assertFalse(screen.getBooleanExtra("isCommonCriteria", true));
        ActivityController<AfwActivationActivity> controller = Robolectric.buildActivity(AfwActivationActivity.class, screen).create();
        Intent provisioning = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, provisioning.getAction());
        shadowOf(controller.get()).receiveResult(provisioning, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertNull(thrown.get());
        assertFalse(goesOnHere.get());
    }
}
