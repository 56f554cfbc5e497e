package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.os.Build;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.JobType;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.SrRestrictionsProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import state.ActivationState;

/**
 * After an OS upgrade the client upgrade check redoes the OS-dependent state, including the
 * password reset tokens that PasswordTokenHandler keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class OsUpgradeHandlerTest {

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    /** Runs the client upgrade check on an activated work-space device whose records predate an OS upgrade. */
    private static void checkForUpdateAfterOsUpgrade(Db db, DirectBootProfile directBoot, MiscDataProfile misc)
            throws Exception {
        checkForUpdateAfterOsUpgrade(db, directBoot, misc, "1");
    }

    private static void checkForUpdateAfterOsUpgrade(Db db, DirectBootProfile directBoot, MiscDataProfile misc,
            String lastSdkVersion) throws Exception {
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        misc.setClientVersion("100");
        // The version recorded before the OS upgrade.
        misc.setAndroidSdkVersion(lastSdkVersion);
        db.saveProfile(misc);
        // The server capabilities stored at activation: no password token storage on the server.
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        // The activation that made these records restarts the container, as ActivationJob does.
        ServiceContainer.reinitialize();

        ServiceContainer container = ServiceContainer.getInstance();
        new ClientUpgrader(container.getDb(), container.getAppManager(), container.getJobScheduler(),
                container.getPlatformManager(), container.getProfileManager(), container.getAuthHelper(),
                container.getCacheStorageFactory(), container.getFotaRestrictionsHandler(),
                container.getNotificationHelper(), container.getApnSyncManager(), container.getProfileRegistry())
                .checkForUpdate();
    }

    @Test
    public void osUpgradeRedoesTheDevicePasswordResetToken() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY);

        checkForUpdateAfterOsUpgrade(db, directBoot, misc);

        MiscDataProfile after = db.getProfile(DbEnum.MISC_DATA);
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), after.getAndroidSdkVersion());
        // The token recorded for the old OS is cleared and a new one made.
        assertNotEquals(MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY, after.getDevicePasswordTokenState());
        // A work-space-only device also checks whether kiosk mode is due.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(sent -> JobType.APPLY_KIOSK_MODE.getActionName().equals(sent.getAction())));
    }

    @Test
    public void sdkLevelUpgradeUnderTheSameReleaseReconfiguresTheCertificates() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setSignatureInParameters("CA_PROFILE_SIGNATURE", "ca-1");
        // Same release and patch, an older SDK level (as from Android 12 to 12L).
        misc.setAndroidPatchVersion(Build.VERSION.SECURITY_PATCH);
        misc.setAndroidReleaseVersion(Build.VERSION.RELEASE);

        checkForUpdateAfterOsUpgrade(db, db.loadProfile(DbEnum.DIRECT_BOOT_DATA), misc,
                Integer.toString(Build.VERSION.SDK_INT - 1));

        MiscDataProfile after = db.getProfile(DbEnum.MISC_DATA);
        assertEquals("1", after.getSignatureFromParameters("CA_PROFILE_SIGNATURE"));
    }

    @Test
    public void osUpgradeAppliesTheUpdateRuleOfTheNewOsVersion() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setPlatformActivated(true);
        // The rule for the OS version the device now runs: postpone updates.
        SrRestrictionsProfile sr = new SrRestrictionsProfile("srRestrictions");
        sr.setAfwDeviceOSRules("[{\"deviceModelName\":\"samsung-SM-G991B\",\"OSVersion\":\""
                + Build.VERSION.RELEASE + "\",\"Rule\":2,\"maintainWindowStart\":-1,\"maintainWindowEnd\":-1}]");
        db.saveProfile(sr);

        checkForUpdateAfterOsUpgrade(db, directBoot, db.loadProfile(DbEnum.MISC_DATA));

        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());
    }
}
