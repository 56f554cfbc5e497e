package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import state.ActivationState;

/**
 * The workspace reset password token belongs to the work profile the client owns.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTokenHandlerTest {

    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void resetContainer() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ContainerReset.reset();
    }

    @Test
    public void workProfileClearsItsWorkspaceToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(
                new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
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

    @Test
    public void fullControlAsksTheOtherUsersServiceWhetherItHoldsTheDeviceToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setResetPasswordToken(admin, new byte[32]);
        shadowOf(dpm).activateResetToken(admin);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // As activation ends: the container is built again for the activated full control platform.
        ServiceContainer.reinitialize();
        ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // The device admin service of another user comes as a binder with no local interface;
        // only the parcels reach that user's service.
        IBinder service = Robolectric.buildService(EMAService.class).create().get().onBind(new Intent());
        IBinder otherUser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(Process.myUserHandle()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), otherUser);

        // The bind and the job's answer come on the main looper, so the check runs on another thread.
        CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return ServiceContainer.getInstance().getAuthHelper().hasPersonalDeviceToken();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(answer.get(1, TimeUnit.SECONDS));
    }
}
