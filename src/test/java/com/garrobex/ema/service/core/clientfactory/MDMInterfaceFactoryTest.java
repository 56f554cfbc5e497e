package com.garrobex.ema.service.core.clientfactory;

import static org.junit.Assert.assertEquals;
import static tls.FixedCertTrustManagerTest.issue;
import static tls.FixedCertTrustManagerTest.rsa;

import app.ContainerReset;
import app.ServiceContainer;
import app.proxy.ServerConfig;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The MDM interface built with the enrolment's key presents its client certificate to a server that asks for one. */
@RunWith(RobolectricTestRunner.class)
public class MDMInterfaceFactoryTest {

    private HttpsServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        ContainerReset.reset();
    }

    @Test
    public void theEnrolmentsClientCertificateIsPresentedToTheServer() throws Exception {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("store-password");
        db.saveProfile(directBoot);
        KeyPair caKeys = rsa();
        KeyPair serverKeys = rsa();
        KeyPair clientKeys = rsa();
        X509Certificate ca = issue("CN=MDM CA", "CN=MDM CA", caKeys, caKeys.getPrivate(), true);
        X509Certificate serverCert = issue("CN=127.0.0.1", "CN=MDM CA", serverKeys, caKeys.getPrivate(), false);
        X509Certificate clientCert = issue("CN=device", "CN=device", clientKeys, clientKeys.getPrivate(), false);

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new Certificate[]{serverCert, ca});
        KeyManagerFactory serverKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        serverKeyManagers.init(serverStore, new char[0]);
        X509Certificate[] presented = new X509Certificate[1];
        TrustManager anyClient = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                presented[0] = chain[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(serverKeyManagers.getKeyManagers(), new TrustManager[]{anyClient}, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = serverContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/tenant/mdm/certificate", exchange -> {
            byte[] body = "<certificate certificateId=\"c1\"><data>QUJD</data></certificate>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/tenant/mdm";

        assertEquals("QUJD", ServiceContainer.getInstance().getMdmFactory()
                .createInterface(new ServerConfig[]{new ServerConfig(url, null, (host, session) -> true)},
                        ca, new Certificate[]{clientCert}, clientKeys.getPrivate())
                .getCertificate().getData());
        assertEquals(clientCert, presented[0]);
    }
}
