package activation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/**
 * The workspace reset password token belongs to the work profile the client owns.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTokenHandlerTest {

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void workProfileClearsItsWorkspaceToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(
                new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setWorkspacePasswordTokenState(MiscDataProfile.PasswordTokenState.SET);
        db.saveProfile(misc);

        // As token migration and the OS upgrade tasks do before making a new token.
        ServiceContainer.getInstance().getAuthHelper().clearWorkspaceToken();

        assertEquals(MiscDataProfile.PasswordTokenState.NONE,
                ((MiscDataProfile) db.getProfile(DbEnum.MISC_DATA)).getWorkspacePasswordTokenState());
    }
}
