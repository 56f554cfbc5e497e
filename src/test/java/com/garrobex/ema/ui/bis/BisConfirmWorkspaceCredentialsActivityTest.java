package com.garrobex.ema.ui.bis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import broadcast.BroadcastRegistrar;
import logging.ReportLogger;

/**
 * The BIS workspace credential check: it asks the system to confirm the device credential until
 * the user does, then stops the bound service's wait (stop) and announces the success in-app.
 */
@RunWith(RobolectricTestRunner.class)
public class BisConfirmWorkspaceCredentialsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> announced = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            announced.add(intent.getAction());
        }
    };

    @After
    public void stopListening() {
        BroadcastRegistrar.getInstance(app).unregisterReceiver(listener);
    }

    /** How often EMAService queued the named job, from the client's log. */
    private static long queued(String job) throws IOException {
        long count = 0;
        for (File file : ReportLogger.getInstance().getLogDirectory().listFiles((dir, name) -> name.endsWith(".log"))) {
            count += Files.readAllLines(file.toPath()).stream().filter(line -> line.contains("Job added to queue: " + job)).count();
        }
        return count;
    }

    @Test
    public void confirmsTheCredentialUntilTheUserDoesThenAnnouncesIt() throws Exception {
        // The workspace has a credential to confirm.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        BroadcastRegistrar.getInstance(app).registerReceiver(listener,
                new IntentFilter("com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS"));

        // The device owner keeps the prompt in lock task, for this package only.
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setDeviceOwner(admin);

        BisConfirmWorkspaceCredentialsActivity activity =
                Robolectric.buildActivity(BisConfirmWorkspaceCredentialsActivity.class).setup().get();
        assertEquals(List.of(app.getPackageName()), List.of(dpm.getLockTaskPackages(admin)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());

        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, again.getAction());

        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The bound EMAService took the stop: its workspace unlock job was queued, once.
        assertEquals(1, queued("BisUnlockWorkspaceJob"));
        assertEquals(List.of("com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS"), announced);
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }
}
