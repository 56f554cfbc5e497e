package com.garrobex.ema.ui.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.PermissionsProfile;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The permission request screen that the service opens: it asks for the permissions it was given and reports the
 * granted and the refused ones to the bound EMAService (replaceLists) as it closes, whose job marks the refused
 * ones as never to be asked again among the permissions the client stored, drops the granted ones and starts
 * what a granted one allows.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionProcessActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private ActivityController<PermissionProcessActivity> open(Intent intent) {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<PermissionProcessActivity> controller =
                Robolectric.buildActivity(PermissionProcessActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The permissions the client stored, each true once it is never to be asked again. */
    private static Map<String, Boolean> storedPermissions() {
        PermissionsProfile profile = (PermissionsProfile) ServiceContainer.getInstance().getDb().getProfileByType(DbEnum.PERMISSIONS_DATA);
        return profile.getPermissions();
    }

    /**
     * Whether the device info poll was started, as the job scheduler starts a job at once. The job's thread may start a
     * service while this reads Robolectric's list of them, which is not made for two threads: then it reads again later.
     */
    private boolean devicePollStarted() {
        try {
            return shadowOf(app).getAllStartedServices().stream()
                    .anyMatch(sent -> "DEVICE_INFO_POLL".equals(sent.getStringExtra("IntentType")));
        } catch (java.util.ConcurrentModificationException startedMeanwhile) {
            return false;
        }
    }

    @Test
    public void requestsThePermissionsAndReportsTheAnswersOnClose() throws Exception {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        // An activated device, with the permissions stored as the client's permission requester stores those it asks for.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        PermissionsProfile permissions = db.loadProfileOrCreate(DbEnum.PERMISSIONS_DATA);
        permissions.setPermissions(new HashMap<>(Map.of(asked[0], false, asked[1], false)));
        db.saveProfile(permissions);
        Bundle arguments = new Bundle();
        arguments.putStringArray("Permission", asked);
        ActivityController<PermissionProcessActivity> controller =
                open(new Intent(app, PermissionProcessActivity.class).putExtra("Permission", arguments));
        PermissionProcessActivity activity = controller.get();
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The user grants the camera and refuses the phone state for good.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 10000;
        while (!devicePollStarted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(Map.of(Manifest.permission.READ_PHONE_STATE, true), storedPermissions());
        // The granted camera starts the device info poll at once.
        assertTrue(devicePollStarted());
    }

    @Test
    public void withoutPermissionsItClosesAtOnce() {
        assertTrue(open(new Intent(app, PermissionProcessActivity.class)).get().isFinishing());
    }
}
