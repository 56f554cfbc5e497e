package dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.ApplicationProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application list asks DialogHelper whether an app profile is present on the device. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(app, true);
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void aProfileIsAllowedWhenItsAppIsInstalled() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.mandatory";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "com.example.mandatory";
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        ApplicationProfile installed = new ApplicationProfile("com.example.mandatory");
        ApplicationProfile missing = new ApplicationProfile("com.example.absent");

        assertTrue(DialogHelper.isProfileAllowed(installed));
        assertFalse(DialogHelper.isProfileAllowed(missing));
    }
}
