package appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import install.AppInstallRequest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Knox app management that the platform picks for MDM_CONTROLS_KNOX, applied through Knox's application policy. */
@RunWith(RobolectricTestRunner.class)
public class KnoxAppManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ApplicationPolicy knox = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy();
    private KnoxAppManager apps;

    @Before
    public void setUp() {
        for (String packageName : new String[] {"com.example.game", "com.example.mail"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ApplicationManager manager = new PlatformManager(app, null, true, "MDM_CONTROLS_KNOX", false,
                KnoxLicenseKeyType.none, false, -1).getApplicationManager();
        assertTrue(manager instanceof KnoxAppManager);
        apps = (KnoxAppManager) manager;
    }

    @After
    public void clearKnoxLists() throws Exception {
        apps.updateBlacklist(Collections.emptyList(), false);
        knox.setEnableApplication("com.example.game");
        knox.setEnableApplication("com.example.mail");
    }

    @Test
    public void restrictedAppsGoToKnoxAndAreDisabledThenEnabledOnRemoval() throws Exception {
        apps.updateBlacklist(Collections.singletonList("Com.Example.Game"), false);

        assertEquals(Collections.singletonList("com.example.game"),
                knox.getAppPackageNamesAllBlackLists().get(0).entries);

        apps.disableRestrictedApp("com.example.game");
        apps.disableRestrictedApp("com.example.mail");
        assertFalse(knox.getApplicationStateEnabled("com.example.game"));
        assertTrue(knox.getApplicationStateEnabled("com.example.mail"));

        apps.removeApp("com.example.game");
        assertTrue(knox.getApplicationStateEnabled("com.example.game"));
    }

    @Test
    public void knoxInstallsServerHostedAppsWithoutTheUserButStoreAppsNeedTheUser() {
        // The app installer asks the manager whether an install needs the user.
        ApplicationManager manager = apps;
        assertTrue(manager.isInstallBlocked(new AppInstallRequest("Mail", "com.example.mail", false)));
        assertFalse(manager.isInstallBlocked(new AppInstallRequest("Game", "com.example.game", true)));
    }

    @Test
    public void aNewRestrictedListReplacesTheOldOne() throws Exception {
        apps.updateBlacklist(Collections.singletonList("com.example.game"), false);

        apps.updateBlacklist(Arrays.asList("com.example.chat", "com.example.news"), false);

        assertEquals(Arrays.asList("com.example.chat", "com.example.news"),
                knox.getAppPackageNamesAllBlackLists().get(0).entries);
    }

    @Test
    public void theAppRestrictionRuleDisablesTheRestrictedAppsAndEnablesThePreviousOnes() throws Exception {
        // AppRestrictionRule passes the new and the previously restricted apps in the Knox modes.
        ApplicationManager manager = apps;
        manager.restrictContainerApplications(Collections.singletonList("com.example.game"), Collections.emptyList(), null);
        assertFalse(knox.getApplicationStateEnabled("com.example.game"));
        assertTrue(knox.getApplicationStateEnabled("com.example.mail"));

        manager.restrictContainerApplications(Collections.singletonList("com.example.mail"),
                Collections.singletonList("com.example.game"), null);
        assertTrue(knox.getApplicationStateEnabled("com.example.game"));
        assertFalse(knox.getApplicationStateEnabled("com.example.mail"));
        // an app on Knox's whitelist is not disabled
        knox.addAppPackageNameToWhiteList("com.example.game");
        manager.restrictContainerApplications(Collections.singletonList("com.example.game"), Collections.emptyList(), null);
        assertTrue(knox.getApplicationStateEnabled("com.example.game"));
    }

    @Test
    public void restrictionPatternsMatchWholeNamesIgnoringCase() throws Exception {
        apps.updateBlacklist(Collections.singletonList("com.example.g.*"), false);
        apps.disableRestrictedApp("com.example.game");
        assertFalse(knox.getApplicationStateEnabled("com.example.game"));

        apps.updateBlacklist(Collections.singletonList("example"), false);
        apps.removeApp("com.example.mail");
        apps.disableRestrictedApp("com.example.mail");
        assertTrue(knox.getApplicationStateEnabled("com.example.mail"));
    }
}
