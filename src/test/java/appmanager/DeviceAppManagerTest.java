package appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A work-space-only (device owner) client removes apps through the package installer and waits for its status. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAppManagerTest {

    @Test
    public void theInstallersStatusReachesTheWaitingRemoval() throws Exception {
        assertNull(removeWithStatus(PackageInstaller.STATUS_SUCCESS));
    }

    /** A removal the installer refuses is reported to the caller. */
    @Test
    public void aRefusedRemovalFails() throws Exception {
        assertTrue(removeWithStatus(PackageInstaller.STATUS_FAILURE) instanceof ApplicationException);
    }

    /** A hosted APK that cannot be read fails the device owner's install at once and frees its result receiver. */
    @Test
    public void anUnreadableHostedApkFailsTheInstallAndFreesItsReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        ApplicationManager manager = new PlatformManager(app, null, true, "AFW_WORK_SPACE_ONLY", false,
                KnoxLicenseKeyType.none, false, -1).getApplicationManager();
        ApplicationEntry hosted = new ApplicationEntry("Mail", "com.example.mail", false);
        hosted.setFilePath(new File(app.getCacheDir(), "gone.apk").getPath());

        assertThrows(ApplicationException.class, () -> manager.applyPolicy(hosted));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.garrobex.afw.application.INSTALL_COMPLETE")));
    }

    /** A work profile's hosted app goes to the install screen only when the downloaded file is an APK (a zip). */
    @Test
    public void profileOwnerHandsOnlyAReadableHostedApkToTheInstallScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformManager platform = new PlatformManager(app, null, true, "AFW_USER_PRIVACY", false,
                KnoxLicenseKeyType.none, false, -1);
        ApplicationEntry hosted = new ApplicationEntry("Mail", "com.example.mail", false);
        File broken = new File(app.getCacheDir(), "broken.apk");
        Files.write(broken.toPath(), "not an apk".getBytes());
        hosted.setFilePath(broken.getPath());
        assertThrows(ApplicationException.class, () -> platform.getApplicationManager().applyPolicy(hosted));

        File apk = new File(app.getCacheDir(), "mail.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(1);
        }
        hosted.setFilePath(apk.getPath());
        platform.getApplicationManager().applyPolicy(hosted);
        // In the background the screen waits for the client to come to the foreground.
        platform.getActivityLauncher().setForeground(true);
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("FilePath"));
    }

    private static Throwable removeWithStatus(int installerStatus) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationManager manager = new PlatformManager(app, null, true, "AFW_WORK_SPACE_ONLY", false,
                KnoxLicenseKeyType.none, false, -1).getApplicationManager();
        assertTrue(manager instanceof DeviceAppManager);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread removal = new Thread(() -> {
            try {
                manager.uninstallApp(new ApplicationEntry("Mail", "com.example.mail", false), false);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        removal.start();
        long end = System.currentTimeMillis() + 10000;
        IntentSender status = null;
        while (status == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            status = shadowOf(installer).getLastUninstalledStatusReceiver("com.example.mail");
        }
        // The installer fills its status into the sender's intent.
        status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, installerStatus), null, null);
        while (removal.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            removal.join(20);
        }
        return failure.get();
    }
}
