package com.garrobex.ema.service.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import keystore.KeyStoreFailure;
import keystore.KeyStoreManager;
import keystore.KeyStoreSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import z.EmaException;

/** The managers PlatformManager builds for the Knox workspace, user-privacy and Android Management modes. */
@RunWith(RobolectricTestRunner.class)
public class ModeManagersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PlatformManager platform(String activationType) {
        return new PlatformManager(app, null, true, activationType, false, KnoxLicenseKeyType.none, false, -1);
    }

    @Test
    public void workspaceOnlyPutsCaCertificatesInTheDeviceVpnKeystore() throws Exception {
        PlatformManager platform = new PlatformManager(app, null, true, "KNOX_WORK_SPACE_ONLY", true,
                KnoxLicenseKeyType.none, false, 100);
        platform.setBackupStore(new KeyStoreSettings());
        platform.getCredentialStore().installCertificate(new app.device2.CertificateConfig("corp-ca",
                new byte[] {4, 5, 6}, com.garrobex.emalib.util.CertType.CA,
                new com.garrobex.emalib.util.SecureCharValue(new char[0]), false, true, false, 0, null));
        boolean found = false;
        for (com.samsung.android.knox.keystore.CertificateInfo info
                : new app.knox.policy.DeviceManagerWrapper(app).getCertificateProvisioning2().getCertificates(4)) {
            found |= "corp-ca".equals(info.getAlias());
        }
        assertTrue(found);
    }

    @Test
    public void knoxWorkspaceSavesWifiNetworksThroughTheKnoxPolicy() throws Exception {
        wifi.WifiProfile profile = new wifi.WifiProfile();
        profile.setSecurityMode("personal");
        profile.setAuthType("WPA");
        profile.setPsk("correct horse");
        platform("KNOX_WORK_SPACE_ONLY").getWifiManager().installProfile("Office", profile, null);
        assertTrue(new app.knox.policy.DeviceManagerWrapper(app).getWifiPolicy().removeNetworkConfiguration("\"Office\""));
    }

    @Test
    public void userPrivacyRefusesToWipeTheDevice() throws Exception {
        try {
            platform("USER_PRIVACY").getRestrictionManager().wipeDevice(false, false, false, "test");
            fail("user privacy has no right to wipe the device");
        } catch (EmaException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("USER_PRIVACY"));
        }
    }

    @Test
    public void androidManagementLeavesCertificatesInTheKeyStore() throws Exception {
        List<String> removed = new ArrayList<>();
        KeyStoreManager keyStore = (KeyStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {KeyStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("removeEntry")) {
                        removed.add((String) args[0]);
                    } else if (method.getName().equals("getEntry2")) {
                        throw new KeyStoreFailure("no entry " + args[0]);
                    }
                    return null;
                });
        KeyStoreSettings settings = new KeyStoreSettings();
        settings.setStore(keyStore);
        PlatformManager platform = platform("ANDROID_MANAGEMENT");
        platform.setBackupStore(settings);
        CredentialStore store = platform.getCredentialStore();
        store.removeCertificate("vpn");
        assertFalse(removed.contains("vpn"));
    }
}
