package launcherutil;

import static org.junit.Assert.assertEquals;

import com.solmetro.launcher.LauncherConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapps.WebAppsResponse;

/** The web app values LauncherHelper stores are the launcher_config.json ones the launcher reads and migrates. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHelperTest {

    @Before
    public void setUp() {
        LauncherConfig.initialize(RuntimeEnvironment.getApplication(), null, LauncherConfig.FilterMode.Exclusive);
    }

    @Test
    public void storedAppStoreTypeIsTheOneTheLauncherControllerReads() {
        LauncherHelper.setPreference(WebAppsResponse.AppStoreType.GPLAY.ordinal());

        assertEquals(WebAppsResponse.AppStoreType.GPLAY.ordinal(),
                com.solmetro.launcher.config.LauncherConfig.getAppStoreType());
    }

    @Test
    public void storedChangeKeyIsTheOneTheMigrationResets() {
        LauncherHelper.setStoredString("key-1");

        assertEquals("key-1", com.solmetro.launcher.config.LauncherConfig.getWebAppsChangeKey());
    }
}
