package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.brarovia.mdm.v1.dto.CertificateCredentialProfiles;
import com.garrobex.ema.entrust.SmartCredentialManager;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.KioskProfile;
import com.garrobex.ema.service.persistence.WIFICommunication;
import com.garrobex.ema.uiservicecontract.AboutStateData;
import com.garrobex.ema.uiservicecontract.EulaAcceptanceData;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.emalib.util.StateKey;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.After;
import state.ActivationState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;
import x1.XmlPayloadUtils;

/**
 * The profiles screen shows a Wi-Fi profile's security type as the Wi-Fi profile manager maps it
 * for display.
 */
@RunWith(RobolectricTestRunner.class)
public class GetStateJobTest {

    /** The jobs run here directly; their completion is not looked at. */
    private static final Job.CompletionHandler IGNORED = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
        ActivationChecker.getInstance().setContext(null);
    }

    @Test
    public void wifiProfileShowsTheDisplaySecurityType() {
        Db db = activatedDevice();
        WIFICommunication wifi = db.loadProfile("office-wifi", DbEnum.WIFI);
        wifi.setProtocolSSID("office");
        wifi.setProtocolSecurityType("personal");
        wifi.setProtocolSecurityTypePersonal("WPA");
        db.saveProfile(wifi);

        ProfilesStateData state = getState(StateKey.PROFILES_STATE).getParcelable(StateKey.PROFILES_STATE.name());
        assertEquals("WPA/WPA2", state.wifis.get(0).getPassword());
    }

    @Test
    public void locationProfileTurnedOffByPolicyShowsAsTurnedOff() {
        Db db = activatedDevice();
        GeoLocationProfile location = db.getOrCreateProfile("office-location", DbEnum.GEOLOCATION_PROFILE);
        location.setUserAccept(GeoLocationProfile.AcceptState.DISABLED);
        db.saveProfile(location);

        ProfilesStateData state = getState(StateKey.PROFILES_STATE).getParcelable(StateKey.PROFILES_STATE.name());
        assertTrue(state.location.isTracking());
        assertTrue(state.location.isHighAccuracy());
    }

    /** The kiosk launcher's state offers the kiosk profile's apps that are installed, under their labels. */
    @Test
    public void kioskLauncherOffersTheKioskProfilesInstalledApps() {
        Db db = activatedDevice();
        db.saveProfile(new KioskProfile(0, "Lobby", "s1", new HashMap<>(Collections.singletonMap(
                "app.identifier.list", "com.example.pos, com.example.gone"))));
        PackageInfo pos = new PackageInfo();
        pos.packageName = "com.example.pos";
        pos.applicationInfo = new ApplicationInfo();
        pos.applicationInfo.packageName = pos.packageName;
        pos.applicationInfo.nonLocalizedLabel = "Point of Sale";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pos);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pos.packageName,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        KioskLauncherStateData state = getState(StateKey.KIOSK_STATE).getParcelable(StateKey.KIOSK_STATE.name());

        assertFalse(state.isEnabled());
        assertEquals(1, state.getApps().size());
        assertEquals("com.example.pos", state.getApps().get(0).getPackageName());
        assertEquals("Point of Sale", state.getApps().get(0).getLabel());
    }

    /** The container in safe mode on an activated device; returns its database. */
    private static Db activatedDevice() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        LogHelper.initLogger("test");
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
        return db;
    }

    private Bundle getState(StateKey type) {
        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent();
        intent.putExtra("type", type.name());
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        });
        new GetStateJob(intent, IGNORED, JobPriority.HIGH).run();
        return answer[0];
    }

    @Test
    public void aboutScreenNamesTheFirstManagementServer() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementServerUrls(Arrays.asList("https://uem.example.test:8443/tenant", "https://backup.example.test"));
        db.saveProfile(profile);

        AboutStateData state = getState(StateKey.ABOUT_STATE).getParcelable(StateKey.ABOUT_STATE.name());
        assertEquals("https://uem.example.test:8443/tenant", state.getServerUrl());
    }

    @Test
    public void splashScreenOffersAndroidManagementEnrollmentFromManagedRestrictions() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Bundle restrictions = new Bundle();
        restrictions.putString("url", "https://uem.example.test");
        restrictions.putString("perimeterId", "S42");
        restrictions.putString("userId", "jdoe");
        restrictions.putString("secret", "pw");
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        SplashScreenStateData state = getState(StateKey.SPLASH_SCREEN).getParcelable(StateKey.SPLASH_SCREEN.name());
        assertTrue(state.isInteractive());
        assertEquals("https://uem.example.test", state.getTheme());
        assertEquals("jdoe", state.getVendor());
    }
    /** The EULA screen comes before enrolment; the splash screen reads its acceptance back at the next start. */
    @Test
    public void splashScreenReadsBackTheEulaAcceptedBeforeEnrolment() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Intent save = new Intent();
        save.putExtra("type", StateKey.EULA_ACCEPTANCE.name());
        save.putExtra("value", new EulaAcceptanceData(true));
        new SaveStateJob(save, IGNORED, JobPriority.HIGH).run();

        SplashScreenStateData state = getState(StateKey.SPLASH_SCREEN).getParcelable(StateKey.SPLASH_SCREEN.name());
        assertTrue(state.isVisible());
    }

    /**
     * An activation the personal phase stored as in progress shows as in progress only while it runs in this process;
     * the new device owner's client after provisioning reads it as not activated, and goes on with the activation.
     */
    @Test
    public void splashScreenShowsAStoredActivationInProgressOnlyWhileItRuns() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Db db = ServiceContainer.getInstance().getDb();
        // as the personal phase's secure() leaves it
        activation.ActivationHelper secure = ServiceContainer.getInstance().getActivationHelper();
        secure.initProfiles(db);
        secure.markActivationInProgress(db);

        SplashScreenStateData state = getState(StateKey.SPLASH_SCREEN).getParcelable(StateKey.SPLASH_SCREEN.name());
        assertEquals(ActivationState.NOT_ACTIVATED, state.getStatus());

        new com.garrobex.ema.service.core.enrollment.Enrollment().setActivationProcessMark(true);
        try {
            state = getState(StateKey.SPLASH_SCREEN).getParcelable(StateKey.SPLASH_SCREEN.name());
            assertEquals(ActivationState.ACTIVATION_IN_PROGRESS, state.getStatus());
        } finally {
            new com.garrobex.ema.service.core.enrollment.Enrollment().setActivationProcessMark(false);
        }
    }

    /** The smart credential list shows a group's credential whose card was never activated on the device as not active. */
    @Test
    public void smartCredentialListShowsACredentialNeverActivatedAsNotActive() throws Exception {
        Db db = activatedDevice();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("ANDROID_MANAGEMENT");
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        // The server's Entrust profile of group Corp, already linked to the device's smart credential Work.
        assertNull(ServiceContainer.getInstance().getProfileManager().processCredentialProfiles(XmlPayloadUtils.fromXml(
                CertificateCredentialProfiles.class, "<certificateCredentialProfiles><certificateProfile id=\"ada-cert\" "
                        + "name=\"Ada\" signature=\"u1\"><properties><item><itemId>certProviderType</itemId><stringValue>"
                        + "<value>entrustSmartCredentialSDK</value></stringValue></item><item><itemId>certProviderData</itemId>"
                        + "<itemListValue><value><item><itemId>groupName</itemId><stringValue><value>Corp</value></stringValue>"
                        + "</item><item><itemId>certType</itemId><stringValue><value>Signing</value></stringValue></item>"
                        + "</value></itemListValue></item></properties></certificateProfile>"
                        + "</certificateCredentialProfiles>"), false).second);
        CertProfile profile = (CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT);
        profile.setSmartCredentialName("Work");
        db.saveProfile(profile);
        // The credential was created on the device (the client starts the SDK); its card keeps its keys under the key store.
        SmartCredentialManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        SmartCredentialManager.getInstance().initialize(false);
        SmartCredentialStore.getInstance(RuntimeEnvironment.getApplication())
                .createSmartCredential(RuntimeEnvironment.getApplication(), "Work");

        try {
            ArrayList<SmartCredentialData> list = getState(StateKey.SMART_CREDENTIALS)
                    .getParcelableArrayList(StateKey.SMART_CREDENTIALS.name(), SmartCredentialData.class);
            assertEquals(1, list.size());
            assertEquals("Work", list.get(0).getCredentialName());
            assertEquals("Corp", list.get(0).getDescription());
            assertFalse(list.get(0).isActive());
        } finally {
            SmartCredentialManager.getInstance().deleteCredential("Work");
        }
    }
}
