package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * A package added event records the app as installed in its catalog profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedJobTest {

    private static final Job.CompletionHandler HANDLER = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    private static final String MAIL = "com.example.mail";

    private Application app;
    private Db db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfileOrCreate(DbEnum.MISC_DATA));
    }

    @After
    public void tearDown() throws Exception {
        ServiceContainer.getInstance().getPlatformManager().resetState();
        ContainerReset.reset();
    }

    private void installMail() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIL;
        info.versionName = "1.0";
        info.setLongVersionCode(42);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIL;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Intent packageIntent() {
        return new Intent().setData(Uri.parse("package:" + MAIL));
    }

    private ApplicationProfile mail() {
        return (ApplicationProfile) db.findProfile(MAIL, DbEnum.APP);
    }

    @Test
    public void aRemovedMandatoryHostedAppIsMarkedInstalledWhenItIsAddedAgain() throws Exception {
        ApplicationProfile mail = db.getOrCreateProfile(MAIL, DbEnum.APP);
        mail.setDisposition("MANDATORY");
        mail.setUri("apps/com.example.mail.apk");
        mail.setVersion("42");
        mail.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
        db.saveProfile(mail);

        installMail();
        new PackageAddedJob(packageIntent(), HANDLER, JobPriority.NORMAL).execute();
        assertEquals(ApplicationInstallStatus.INSTALLED, mail().getStatus());

        shadowOf(app.getPackageManager()).removePackage(MAIL);
        new PackageRemovedJob(packageIntent(), HANDLER, JobPriority.NORMAL).execute();
        assertEquals(ApplicationInstallStatus.NOT_INSTALLED, mail().getStatus());
        assertEquals(ApplicationPendingAction.PENDING_INSTALL, mail().getPendingAction());

        // The mandatory app is installed again.
        installMail();
        new PackageAddedJob(packageIntent(), HANDLER, JobPriority.NORMAL).execute();

        assertEquals(ApplicationInstallStatus.INSTALLED, mail().getStatus());
        assertEquals(ApplicationPendingAction.NO_PENDING_ACTION, mail().getPendingAction());
    }

    /** The client's own update refreshes the client's entry in the catalog. */
    @Test
    public void theClientsOwnUpdateMarksItsCatalogEntryInstalled() throws Exception {
        ApplicationProfile client = db.getOrCreateProfile("com.brarovia.mobilefusion.client", DbEnum.APP);
        client.setUri("apps/client.apk");
        client.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
        db.saveProfile(client);

        new JobFactory(app, ServiceContainer.getInstance())
                .createIntentJob(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), HANDLER).execute();

        client = (ApplicationProfile) db.findProfile("com.brarovia.mobilefusion.client", DbEnum.APP);
        assertEquals(ApplicationInstallStatus.INSTALLED, client.getStatus());
        assertEquals(ApplicationPendingAction.NO_PENDING_ACTION, client.getPendingAction());
    }
}
