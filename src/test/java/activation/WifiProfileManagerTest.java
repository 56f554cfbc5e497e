package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import app.ServiceContainer;
import app.command.CommandResult;
import app.device2.CertificateConfig;

import com.brarovia.mdm.v1.dto.CommunicationProfiles;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.CertType;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tls.FixedCertTrustManagerTest;
import x1.XmlPayloadUtils;

/** The Wi-Fi profiles that activation receives are saved as device networks and removed when the server sends none. */
@RunWith(RobolectricTestRunner.class)
public class WifiProfileManagerTest {

    @After
    public void resetContainer() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    /** Starts the client again as it starts on a device activated with the given management type. */
    private void startActivatedAs(String managementType) {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(managementType);
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        resetContainer();
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
    }

    /** The device's Wi-Fi, switched on, with the client started and its misc data saved. */
    private static WifiManager startedWithWifiOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        return wifi;
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static WifiConfiguration network(WifiManager wifi, String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals(ssid)) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void wpaProfileBecomesADeviceNetworkAndAnEmptyListRemovesIt() {
        WifiManager wifi = startedWithWifiOn();
        Db db = ServiceContainer.getInstance().getDb();
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"office-wifi\" signature=\"w1\"><items>"
                        + item("generic.ssid", "Office") + item("security.x", "personal")
                        + item("security.x.personal.type", "WPA") + item("security.x.personal.password", "correct horse")
                        + "</items></communication></communicationProfiles>");

        assertEquals(0, ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null).getResultCode());

        assertNotNull(network(wifi, "\"Office\""));
        assertEquals("\"correct horse\"", network(wifi, "\"Office\"").preSharedKey);
        assertNotNull(db.findProfile("office-wifi", DbEnum.WIFI));

        ServiceContainer.getInstance().getWifiProfileManager().applyCommunications(Collections.emptyList(), null);

        assertNull(network(wifi, "\"Office\""));
        assertTrue(db.getProfiles(DbEnum.WIFI).isEmpty());
    }

    /** A managed network the user removed from the device is put back by the device info poll's profile check. */
    @Test
    public void networkTheUserRemovedIsPutBackByTheProfileCheck() {
        WifiManager wifi = startedWithWifiOn();
        WifiProfileManager manager = ServiceContainer.getInstance().getWifiProfileManager();
        manager.applyCommunications(XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"office-wifi\" signature=\"w1\"><items>"
                        + item("generic.ssid", "Office") + item("security.x", "NONE")
                        + "</items></communication></communicationProfiles>").getCommunication(), null);
        wifi.removeNetwork(network(wifi, "\"Office\"").networkId);

        manager.checkChangedProfiles();

        assertNotNull(network(wifi, "\"Office\""));
    }

    /** A profile served again with another SSID replaces its network: the old one does not stay on the device. */
    @Test
    public void profileServedWithAnotherSsidReplacesItsNetwork() {
        WifiManager wifi = startedWithWifiOn();
        String profile = "<communicationProfiles><communication groupId=\"office-wifi\" signature=\"%s\"><items>"
                + item("generic.ssid", "%s") + item("security.x", "NONE") + "</items></communication></communicationProfiles>";
        WifiProfileManager manager = ServiceContainer.getInstance().getWifiProfileManager();
        manager.applyCommunications(XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                String.format(profile, "w1", "Office")).getCommunication(), null);

        assertEquals(0, manager.applyCommunications(XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                String.format(profile, "w2", "Office-5G")).getCommunication(), null).getResultCode());

        assertNotNull(network(wifi, "\"Office-5G\""));
        assertNull(network(wifi, "\"Office\""));
    }

    /** A profile the device cannot take is reported by its group and not kept, so the next push tries it again. */
    @Test
    public void profileWithAnUnknownPersonalTypeIsReportedAsFailedAndNotKept() {
        WifiManager wifi = startedWithWifiOn();
        Db db = ServiceContainer.getInstance().getDb();
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"guest-wifi\" signature=\"w2\"><items>"
                        + item("generic.ssid", "Guest") + item("security.x", "personal")
                        + item("security.x.personal.type", "SAE") + "</items></communication></communicationProfiles>");

        CommandResult result = ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null);

        assertEquals(1, result.getResultCode());
        assertEquals("Failed to apply wifi profile guest-wifi", result.getMessage());
        assertNull(network(wifi, "\"Guest\""));
        assertNull(db.findProfile("guest-wifi", DbEnum.WIFI));
    }

    /** An enterprise profile marked PEAP becomes a PEAP/MSCHAPV2 network with the user's identity. */
    @Test
    public void peapProfileBecomesAnEnterpriseNetwork() {
        WifiManager wifi = startedWithWifiOn();
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"corp-wifi\" signature=\"w3\"><items>"
                        + item("generic.ssid", "Corp") + item("security.x", "enterprise")
                        + item("security.x.enterprise.protocols.peap", "true")
                        + item("security.x.enterprise.authentication.username", "ada")
                        + "</items></communication></communicationProfiles>");

        assertEquals(0, ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null).getResultCode());

        WifiEnterpriseConfig eap = network(wifi, "\"Corp\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        assertEquals("ada", eap.getIdentity());
        assertTrue(network(wifi, "\"Corp\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
    }

    /** The server's list of trusted server names becomes the network's domain suffix match, one name after another. */
    @Test
    public void trustedServerNamesBecomeTheDomainSuffixMatch() {
        WifiManager wifi = startedWithWifiOn();
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"corp-wifi\" signature=\"w3\"><items>"
                        + item("generic.ssid", "Corp") + item("security.x", "enterprise")
                        + item("security.x.enterprise.protocols.peap", "true")
                        + item("security.x.enterprise.trust.certificate.server.commonname",
                                "[\"radius.example.com\",\"corp.example.com\"]")
                        + "</items></communication></communicationProfiles>");

        assertEquals(0, ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null).getResultCode());

        assertEquals("radius.example.com;corp.example.com",
                network(wifi, "\"Corp\"").enterpriseConfig.getDomainSuffixMatch());
    }

    /** A network the user saved under the profile's SSID is left as the user saved it. */
    @Test
    public void networkTheUserSavedUnderTheSsidIsLeftAlone() {
        WifiManager wifi = startedWithWifiOn();
        Db db = ServiceContainer.getInstance().getDb();
        WifiConfiguration own = new WifiConfiguration();
        own.SSID = "\"Office\"";
        own.preSharedKey = "\"users own key\"";
        wifi.addNetwork(own);
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"office-wifi\" signature=\"w6\"><items>"
                        + item("generic.ssid", "Office") + item("security.x", "personal")
                        + item("security.x.personal.type", "WPA") + item("security.x.personal.password", "correct horse")
                        + "</items></communication></communicationProfiles>");

        ServiceContainer.getInstance().getWifiProfileManager().applyCommunications(profiles.getCommunication(), null);

        assertEquals("\"users own key\"", network(wifi, "\"Office\"").preSharedKey);
        assertNull(db.findProfile("office-wifi", DbEnum.WIFI));
    }

    /** An enterprise profile marked TLS becomes an EAP-TLS network presenting the named user certificate. */
    @Test
    public void tlsProfilePresentsTheNamedUserCertificate() throws Exception {
        KeyPair keys = FixedCertTrustManagerTest.rsa();
        X509Certificate cert = FixedCertTrustManagerTest.issue("CN=Ada", "CN=Ada", keys, keys.getPrivate(), false);
        KeyStore bundle = KeyStore.getInstance("PKCS12");
        bundle.load(null, null);
        bundle.setKeyEntry("ada", keys.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        bundle.store(p12, "secret".toCharArray());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The client as it starts on a device it owns (user certificates are kept in its own store).
        startActivatedAs("AFW_FULL_CONTROL");
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"corp-tls\" signature=\"w4\"><items>"
                        + item("generic.ssid", "CorpTls") + item("security.x", "enterprise")
                        + item("security.x.enterprise.protocols.tls", "true")
                        + item("security.x.enterprise.authentication.x.certificate.x.name", "ada")
                        + "</items></communication></communicationProfiles>");
        ServiceContainer.getInstance().getPlatformManager().getCredentialStore().setEntry(
                new CertificateConfig("ada", p12.toByteArray(), CertType.USER, "secret", false, false, false, 0, null));
        assertEquals(0, ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null).getResultCode());

        WifiEnterpriseConfig eap = network(wifi, "\"CorpTls\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals(cert, eap.getClientCertificate());
    }

    @Test
    public void knoxProfileCarriesTheStaticDnsServers() throws Exception {
        // The client as it starts on a device activated for Knox MDM.
        startActivatedAs("MDM_CONTROLS_KNOX");
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        CommunicationProfiles profiles = XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"lab-wifi\" signature=\"w2\"><items>"
                        + item("generic.ssid", "Lab") + item("security.x", "NONE")
                        + item("primary.dns", "192.0.2.1") + item("secondary.dns", "192.0.2.2")
                        + "</items></communication></communicationProfiles>");

        assertEquals(0, ServiceContainer.getInstance().getWifiProfileManager()
                .applyCommunications(profiles.getCommunication(), null).getResultCode());

        WifiPolicy knox = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getWifiPolicy();
        Field networks = WifiPolicy.class.getDeclaredField("networks");
        networks.setAccessible(true);
        WifiAdminProfile lab = ((Map<String, WifiAdminProfile>) networks.get(knox)).get("\"Lab\"");
        assertTrue(lab.staticIpEnabled);
        assertEquals("192.0.2.1", lab.staticPrimaryDns);
        assertEquals("192.0.2.2", lab.staticSecondaryDns);
    }
}
