package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Discovery of the management server from the user's email, against the stand-in discovery service found
 * through debug.discovery.url, with the Application's discovery client. The request is signed with
 * app.device2.HmacSigner and answered with one configuration naming the stand-in as the management server.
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
        db = ServiceContainer.getInstance().getDb();
        discovery = ServiceContainer.getInstance().getDiscoveryClient();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ContainerReset.reset();
    }

    @Test
    public void discoveryClearsTheEarlierCertificateDecisionAndReturnsTheServerOfTheOneConfiguration() {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setCertificateFingerprint("AA:BB");
        directBoot.setRootFingerprint("CC:DD");
        db.saveProfile(directBoot);

        String serverAddress = discovery.activate("user@example.com");

        assertEquals(server.getManagementAddress(), serverAddress);
        assertEquals("standin-config", discovery.getConfigId());
        // The previous certificate decision was cleared before the request; the request names the user and device.
        assertNull(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getCertificateFingerprint());
        assertNull(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getRootFingerprint());
        assertEquals(1, server.getRequests().size());
        assertTrue(server.getRequests().get(0), server.getRequests().get(0).contains("user@example.com"));
        assertTrue(server.getRequests().get(0), server.getRequests().get(0).contains("RB18X0A41"));
    }

    @Test
    public void feedbackReportsTheConfigurationsStatus() {
        discovery.sendFeedback(200, "user@example.com", "standin-config");

        assertEquals(1, server.getRequests().size());
        String feedback = server.getRequests().get(0);
        assertTrue(feedback, feedback.contains("user@example.com"));
        assertTrue(feedback, feedback.contains("standin-config"));
        assertTrue(feedback, feedback.contains("200"));
    }
}
