package com.garrobex.ema.service.platform.common.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.ActivityLauncherImpl;
import appmanager.ApplicationEntry;
import appmanager.ApplicationInstaller;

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
        long end = System.currentTimeMillis() + 10000;
        while (uninstall.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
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

    /** A hosted app's downloaded APK goes to the package installer through the client's file provider; its answer ends the wait. */
    @Test
    public void downloadedApkIsHandedToTheInstallerThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "mail.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);
        launcher.setForeground(true);
        ApplicationEntry mail = new ApplicationEntry("Mail", "com.example.mail", false);
        mail.setFilePath(apk.getPath());
        Thread install = new Thread(() -> {
            try {
                ApplicationInstaller.install(launcher, mail);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        install.start();
        long end = System.currentTimeMillis() + 10000;
        while (install.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ActivityController<AppManagerActivity> controller =
                Robolectric.buildActivity(AppManagerActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.brarovia.mobilefusion.client.fileprovider/cache/mail.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        shadowOf(controller.get()).receiveResult(installer, android.app.Activity.RESULT_OK, null);
        install.join(5000);
        assertFalse(install.isAlive());
    }
}
