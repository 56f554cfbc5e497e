package wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiProfileInstallerTest {

    private Context context;
    private WifiManager wifiManager;
    private WifiProfileInstaller installer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi already on, so saving does not wait for a state broadcast.
        wifiManager.setWifiEnabled(true);
        installer = new WifiProfileInstaller(context);
    }

    private static WifiProfile personal(String authType) {
        WifiProfile profile = new WifiProfile();
        profile.setSecurityMode("personal");
        profile.setAuthType(authType);
        return profile;
    }

    private WifiConfiguration only(String ssid) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        WifiConfiguration found = null;
        for (WifiConfiguration c : networks) {
            if (c.SSID.equals(ssid)) {
                assertNull("network saved twice", found);
                found = c;
            }
        }
        return found;
    }

    @Test
    public void wpaProfileIsAddedWithQuotedSsidAndPassphrase() throws Exception {
        WifiProfile profile = personal("WPA");
        profile.setPsk("correct horse");
        profile.setHidden(true);

        installer.installProfile("Office", profile, null);

        WifiConfiguration saved = only("\"Office\"");
        assertEquals("\"correct horse\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(saved.hiddenSSID);
    }

    @Test
    public void reinstallUpdatesTheSameNetworkAndDeleteRemovesIt() throws Exception {
        WifiProfile profile = personal("WPA");
        profile.setPsk("first pass");
        installer.installProfile("Office", profile, null);
        profile.setPsk("second pass");
        installer.installProfile("Office", profile, null);

        assertEquals("\"second pass\"", only("\"Office\"").preSharedKey);

        assertTrue(installer.deleteNetwork("Office"));
        assertNull(only("\"Office\""));
    }

    @Test
    public void hexKeysStayUnquotedAndTextKeysAreQuoted() throws Exception {
        String hexPsk = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        WifiProfile wpa = personal("WPA");
        wpa.setPsk(hexPsk);
        installer.installProfile("HexNet", wpa, null);
        assertEquals(hexPsk, only("\"HexNet\"").preSharedKey);

        WifiProfile hexWep = personal("WEP");
        hexWep.setWepKey("0a1b2c3d4e");
        assertEquals("0a1b2c3d4e", installer.buildConfiguration("WepHex", hexWep, null).wepKeys[0]);

        WifiProfile textWep = personal("WEP");
        textWep.setWepKey("abcde");
        assertEquals("\"abcde\"", installer.buildConfiguration("WepText", textWep, null).wepKeys[0]);
        assertTrue(installer.buildConfiguration("WepText", textWep, null).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void unknownSecurityIsRejectedAndProxyProfilesAreSkipped() throws Exception {
        try {
            installer.buildConfiguration("Office", personal("WPA3"), null);
            fail("unknown personal type accepted");
        } catch (ProfileException expected) {
        }
        WifiProfile unknownMode = new WifiProfile();
        unknownMode.setSecurityMode("mystery");
        try {
            installer.buildConfiguration("Office", unknownMode, null);
            fail("unknown security mode accepted");
        } catch (ProfileException expected) {
        }

        installer.installProfile("Proxied", personal("WPA"), new ProxyConfig("proxy.example", "8080", "Manual", null));
        assertNull(only("\"Proxied\""));
    }
}
