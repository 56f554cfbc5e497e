package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Managed configurations that the Play Store hands over once the AFW account setup enabled them. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationsProxyTest {

    @Test
    public void playStoreConfigurationIsSetForTheAppOnceEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.signatures = new Signature[]{Constants.PLAY_STORE_PRIMARY_SIGNATURE};
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.android.vending");

        new PlatformManager(app, null, true, "AFW_FULL_CONTROL", false, KnoxLicenseKeyType.none, false, -1)
                .getAccountSetup().applyManagedConfigs(true);
        Messenger proxy = new Messenger(Robolectric.buildService(ManagedConfigurationsProxy.class).create().get()
                .onBind(null));
        Bundle restrictions = new Bundle();
        restrictions.putString("server", "mail.example.com");
        Message message = Message.obtain();
        message.getData().putString("packageName", "com.example.mail");
        message.getData().putBundle("applicationRestrictions", restrictions);
        ShadowBinder.setCallingUid(10077);
        proxy.send(message);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("mail.example.com", dpm.getApplicationRestrictions(admin, "com.example.mail").getString("server"));

        // Another app's message is not applied.
        Message other = Message.obtain();
        other.getData().putString("packageName", "com.example.mail");
        other.getData().putBundle("applicationRestrictions", new Bundle());
        ShadowBinder.setCallingUid(10078);
        proxy.send(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mail.example.com", dpm.getApplicationRestrictions(admin, "com.example.mail").getString("server"));
    }
}
