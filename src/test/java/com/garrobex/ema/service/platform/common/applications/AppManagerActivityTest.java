package com.garrobex.ema.service.platform.common.applications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.ActivityLauncherImpl;
import t.ApplicationEntry;
import t.ApplicationInstaller;

/** The interactive app screen that an uninstall waits on. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /** A rotation of the uninstall question does not end the wait; the user's answer does. */
    @Test
    public void uninstallWaitsThroughARotationForTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);
        launcher.setForeground(true);
        Thread uninstall = new Thread(() ->
                ApplicationInstaller.uninstall(launcher, new ApplicationEntry("Mail", "com.example.mail", true), false));
        uninstall.start();
        while (uninstall.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class, started).setup();

        controller.recreate();
        uninstall.join(300);
        assertTrue(uninstall.isAlive());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        uninstall.join(5000);
        assertFalse(uninstall.isAlive());
    }
}
