package app.proxy;

import static org.junit.Assert.assertEquals;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Proxy settings from the activation profile: a bcp:// management address makes the client reach
 * the server through an HTTP CONNECT proxy, with the identity headers built from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileProxyTest {

    @After
    public void tearDown() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    private static ServiceContainer containerWithServer(String url) {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList(url));
        directBoot.setToken("perimeter-9");
        db.saveProfile(directBoot);
        return container;
    }

    @Test
    public void bcpAddressIsResolvedIntoATunnelledServerWithProfileHeaders() {
        ServerConfig[] servers = containerWithServer("bcp://proxy.example:3101/tenant?osid=origin-7")
                .getBelviVexPolicy().resolveConnections();

        assertEquals(1, servers.length);
        // The policy segment after the tenant defaults to mdm.
        assertEquals("https://proxy.example:3101/tenant/mdm", servers[0].getServerUrl());
        ClientIdentity identity = servers[0].getClientIdentity();
        assertEquals("proxy.example", identity.getHost());
        assertEquals("origin-7", identity.getOriginServerId());
        assertEquals("perimeter-9", identity.getHeaders().get("Perimeter-Id: "));
    }

    @Test
    public void plainHttpsAddressGoesDirectAndGetsTheDefaultPolicyPath() {
        ServerConfig[] servers = containerWithServer("https://mdm.example:8443").getBelviVexPolicy().resolveConnections();

        assertEquals("https://mdm.example:8443/mdm", servers[0].getServerUrl());
        assertEquals(null, servers[0].getClientIdentity());
    }
}
