package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ContainerReset;
import app.ServiceContainer;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import state.ActivationState;
import appmanager.ApplicationException;

/**
 * The install dialog reads a finished hosted install as the installer reports it: downloaded bytes
 * back at 0 is a success, which the service's own install call also requires.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInstallProgressTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** Installs the activated client's hosted Mail app and returns what the install dialog's observer heard. */
    private List<Object> installHostedMail(boolean alreadyOnDevice) throws Exception {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        Db db = container.getDb();
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setUri("apps/mail.apk");
        db.saveProfile(mail);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        if (alreadyOnDevice) {
            // Already on the device: the installer finishes the install as a success.
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.mail";
            shadowOf(app.getPackageManager()).installPackage(installed);
            container.getAppManager().installHostedApp("com.example.mail");
        } else {
            // No server answers the download.
            assertThrows(ApplicationException.class, () -> container.getAppManager().installHostedApp("com.example.mail"));
        }

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Object> updates = new ArrayList<>();
        ApplicationInstallProgress progress = new ApplicationInstallProgress(activity, (o, arg) -> updates.add(arg), service());
        progress.startInstall("com.example.mail", true, true, "Mail");
        progress.onHostedAppInstalled("com.example.mail");
        shadowOf(Looper.getMainLooper()).idle();
        return updates;
    }

    @Test
    public void successfulHostedInstallIsReportedToTheObserver() throws Exception {
        List<Object> updates = installHostedMail(true);
        assertEquals("the observer hears of the installed app, no error dialog", 1, updates.size());
        assertEquals("com.example.mail", ((com.garrobex.ema.service.platform.common.applications.ApplicationManager.AppPayloadInfo)
                updates.get(0)).appName);
    }

    @Test
    public void failedHostedDownloadSaysItWillResume() throws Exception {
        assertEquals(0, installHostedMail(false).size());
        assertEquals(app.getString(R.string.error_app_download_will_resume),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The program's EMAService, as the screens that show the install dialog have it bound. */
    private static IEMAService service() {
        return IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
    }

    /** EMAService's install job finds the device without a network and answers so. */
    @Test
    public void licenceCheckWithoutNetworkAsksForTheConnection() throws Exception {
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setUri("apps/mail.apk");
        db.saveProfile(mail);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Object> updates = new ArrayList<>();
        ApplicationInstallProgress progress = new ApplicationInstallProgress(activity, (o, arg) -> updates.add(arg), service());
        progress.startInstall("com.example.mail", false, false, "Mail");
        // The service's answer is posted to the main looper once its job has it: the install dialog gives way to the error.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            if (message != null && app.getString(R.string.error_enable_your_network_connection).equals(message.getText().toString())) {
                break;
            }
            Thread.sleep(20);
        }

        assertEquals(0, updates.size());
        assertEquals(app.getString(R.string.error_enable_your_network_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
