package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's part of a package installer session, where Robolectric keeps no bytes and sends no status: Android
 * installs the archive written to a committed session, tells the session's status receiver (EXTRA_STATUS, the
 * package's name) and announces the package.
 */
@Implements(PackageInstaller.Session.class)
public class HostPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private File archive;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        archive = File.createTempFile("session", ".apk");
        return new FileOutputStream(archive);
    }

    @Implementation
    protected void fsync(OutputStream out) throws IOException {
        out.flush();
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = archive == null ? null : app.getPackageManager().getPackageArchiveInfo(archive.getPath(), 0);
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                info == null ? PackageInstaller.STATUS_FAILURE_INVALID : PackageInstaller.STATUS_SUCCESS);
        if (info != null) {
            info.applicationInfo.sourceDir = archive.getPath();
            shadowOf(app.getPackageManager()).installPackage(info);
            status.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
        }
        try {
            statusReceiver.sendIntent(app, 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
        if (info != null) {
            System.out.println("package installed: " + info.packageName + " version " + info.getLongVersionCode());
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        }
    }
}
