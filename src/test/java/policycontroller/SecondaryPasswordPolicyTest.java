package policycontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import password.PasswordPolicy2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The policy controller of a work profile on a personal device (AFW user privacy) without a Knox licence. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryPasswordPolicyTest {

    @Test
    @Config(shadows = AfwPolicyControllerTest.ShadowExpiredPersonalPassword.class)
    public void personalPasswordExpiryIsTheParentProfiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        PasswordPolicy2 policy = new PlatformManager(app, null, true, "AFW_USER_PRIVACY", false,
                KnoxLicenseKeyType.none, false, -1).getPolicyManager();

        // What the password compliance check reads for the personal side: the parent profile's expiry, long past.
        assertTrue(policy instanceof SecondaryPasswordPolicy);
        assertTrue(policy.isPersonalPasswordExpired());
        assertFalse(policy.isPasswordExpired());
    }
}
