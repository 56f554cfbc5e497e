package com.solmetro.gd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The GD HTTP client over TLS to a loopback server with a self-signed certificate: the server is refused while
 * the client checks the chain (or the host name), and reached once the caller turns that check off, as
 * serverselection.ServerRequestManager does when certificate validation is not entitled.
 */
@RunWith(RobolectricTestRunner.class)
public class GDHttpClientTest {

    private HttpsServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a TLS server whose self-signed certificate names the given subject alternative name. */
    private String startServer(GeneralName name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=uem"),
                BigInteger.ONE, new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000),
                new X500Name("CN=uem"), keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(name));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("uem", keys.getPrivate(), new char[0], new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static String get(GDHttpClient client, String url) throws IOException {
        HttpResponse response = client.execute(new HttpGet(url));
        return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    }

    @Test
    public void serverNamedInItsCertificateIsReachedWithPeerVerificationOff() throws Exception {
        String url = startServer(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        GDHttpClient client = new GDHttpClient();
        client.disablePeerVerification();

        assertEquals("200 hello", get(client, url));
    }

    @Test
    public void untrustedChainAndCertificateForAnotherHostAreEachRefused() throws Exception {
        String url = startServer(new GeneralName(GeneralName.dNSName, "other.example"));
        GDHttpClient checksChain = new GDHttpClient();
        checksChain.disableHostVerification();
        try {
            get(checksChain, url);
            fail("an untrusted self-signed server was accepted");
        } catch (SSLHandshakeException expected) {
        }

        GDHttpClient checksHost = new GDHttpClient();
        checksHost.disablePeerVerification();
        try {
            get(checksHost, url);
            fail("a certificate naming another host was accepted");
        } catch (SSLPeerUnverifiedException expected) {
        }

        checksHost.disableHostVerification();
        assertEquals("200 hello", get(checksHost, url));
    }

    /** serverselection.ServerRequestManager sets its timeouts on the client; a server that never answers the handshake ends the call. */
    @Test
    public void silentServerEndsTheCallAtTheTimeoutTheCallerSet() throws Exception {
        ExecutorService caller = Executors.newSingleThreadExecutor();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GDHttpClient client = new GDHttpClient();
            client.disablePeerVerification();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 1000);
            Future<String> call = caller.submit(() -> get(client, "https://127.0.0.1:" + silent.getLocalPort() + "/"));
            try {
                call.get(20, TimeUnit.SECONDS);
                fail("a silent server was answered");
            } catch (ExecutionException expected) {
                assertTrue(expected.getCause() instanceof SocketTimeoutException);
            }
        } finally {
            caller.shutdownNow();
        }
    }
}
