package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import mdmserver.StandInMdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Discovery of the management server from the user's email, against the stand-in discovery service found
 * through debug.discovery.url. The request is signed with app.device2.HmacSigner, whose key is empty in the
 * first commit, so discovery stops before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryClientTest {

    private StandInMdmServer server;
    private DiscoveryClient discovery;
    private Db db;

    @Before
    public void setUp() throws Exception {
        server = new StandInMdmServer();
        server.start();
        ShadowSystemProperties.override("debug.discovery.url", server.getUrl());
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        db = ServiceContainer.getInstance().getDb();
        discovery = ServiceContainer.getInstance().getDiscoveryClient();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ContainerReset.reset();
    }

    @Test
    public void discoveryStopsAtTheEmptySigningKeyBeforeSending() {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setCertificateFingerprint("AA:BB");
        directBoot.setRootFingerprint("CC:DD");
        db.saveProfile(directBoot);

        IllegalArgumentException stop = assertThrows(IllegalArgumentException.class,
                () -> discovery.activate("user@example.com"));
        assertEquals("Empty key", stop.getMessage());

        // The previous certificate decision was cleared before signing; nothing reached the server.
        assertNull(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getCertificateFingerprint());
        assertNull(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getRootFingerprint());
        assertTrue(server.getRequests().isEmpty());
        assertEquals("", discovery.getConfigId());
    }

    @Test
    public void feedbackSwallowsTheSigningFailure() {
        discovery.sendFeedback(200, "user@example.com", "standin-config");
        assertTrue(server.getRequests().isEmpty());
    }
}
