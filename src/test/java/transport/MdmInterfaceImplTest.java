package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import app.proxy.ServerConfig;

import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.ServerException;
import com.garrobex.emalib.util.TransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import credentials.KeyStoreEntry;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.json.JSONObject;

import tracking.ContactTracker;

import x1.KnoxLicenseRequest;
import x1.KnoxServiceException;
import x1.KnoxLicenseResponse;
import x1.SeedResponse;
import x1.XmlPayloadUtils;

@RunWith(RobolectricTestRunner.class)
public class MdmInterfaceImplTest {

    private HttpServer server;
    private MdmInterfaceImpl mdm;
    private int contacts;
    private String receivedSessionId;
    private String receivedBody;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant/mdm";
        ContactTracker tracker = new ContactTracker() {
            @Override
            public void reset() {
                contacts++;
            }

            @Override
            public long getLastContactTime() {
                return 0;
            }

            @Override
            public void clearLastContact() {
            }
        };
        mdm = new MdmInterfaceImpl("alias", new ServerConfig[]{new ServerConfig(url, null, null)}, null, null, null, "session-1", tracker);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(String path, int status, String body, String signingHeader) {
        server.createContext("/tenant/mdm/" + path, exchange -> {
            receivedSessionId = exchange.getRequestHeaders().getFirst(MdmInterfaceImpl.SESSION_ID_HEADER);
            receivedBody = read(exchange.getRequestBody());
            if (signingHeader != null) {
                exchange.getResponseHeaders().add(MdmInterfaceImpl.BDMI_SIGNING_HEADER, signingHeader);
            }
            send(exchange, status, body);
        });
    }

    @Test
    public void readsTheServersAnswerSendsTheSessionIdAndCountsTheContact() throws Exception {
        answer("certificate", 200, "<certificate certificateId=\"c1\"><data>QUJD</data></certificate>", "true");

        assertEquals("QUJD", mdm.getCertificate().getData());
        assertTrue(mdm.isBdmiSigningActive());
        assertEquals("session-1", receivedSessionId);
        assertEquals(1, contacts);
    }

    @Test
    public void errorStatusesBecomeTransportExceptionsThatTellServerFailuresApart() throws Exception {
        answer("commands", 500, "<errorResponse><errorCode>7</errorCode><errorString>Busy</errorString></errorResponse>", null);
        answer("localizedMessages", 400, "bad request", null);

        try {
            mdm.getPendingCommands();
            fail();
        } catch (TransportException e) {
            assertEquals(TransportException.ErrorType.SERVER_ERROR, e.errorType);
            assertEquals("Error 7: Busy", e.getMessage());
        }
        try {
            mdm.getLocalizedMessages();
            fail();
        } catch (TransportException e) {
            assertEquals(TransportException.ErrorType.GENERIC_ERROR, e.errorType);
        }
        assertEquals(2, contacts);
    }

    @Test
    public void refusedRequestsCarryTheServersReasonToServerExceptionHandlers() throws Exception {
        answer("reviewType", 401, "denied", null);
        answer("applicationReviewSummaries", 403, "forbidden", null);

        try {
            mdm.getReviewType("app");
            fail();
        } catch (ServerException e) {
            assertEquals(ServerException.Reason.REQUEST_UNAUTHORIZED, e.errorType);
        }
        try {
            mdm.getApplicationReviewSummaries();
            fail();
        } catch (ServerException e) {
            assertEquals(ServerException.Reason.REQUEST_FORBIDDEN, e.errorType);
        }
        answer("checkIn", 410, "gone", null);
        try {
            mdm.performCheckIn();
            fail();
        } catch (ServerException e) {
            assertEquals(ServerException.Reason.PERIMETER_GONE, e.errorType);
        }
    }

    @Test
    public void aRefusedEnrolmentStateCarriesTheServersErrorCodeToTheEnrolment() throws Exception {
        answer("enrolmentState", 403, "<operationStatus code=\"1030\"/>", null);

        try {
            mdm.getEnrolmentState(0);
            fail();
        } catch (KnoxServiceException e) {
            assertEquals(ErrorCode.ERROR_COMPLIANCE_OS_VERSION, e.errorCode);
        }
        // A 402 is the server's licence refusal, whatever code its body carries.
        server.removeContext("/tenant/mdm/enrolmentState");
        answer("enrolmentState", 402, "<operationStatus code=\"1030\"/>", null);
        try {
            mdm.getEnrolmentState(0);
            fail();
        } catch (KnoxServiceException e) {
            assertEquals(ErrorCode.UNMANAGE_ERROR_LICENSE, e.errorCode);
        }
    }

    @Test
    public void enrollSendsTheCredentialsWithARequestAndReadsTheSignedEntry() throws Exception {
        String certificate = Base64.encodeToString(selfSigned().getEncoded(), Base64.NO_WRAP);
        ItemList answer = new ItemList();
        answer.getItem().add(BDMIUtils.createConfigItem("clientCertificateChain", certificate));
        answer.getItem().add(BDMIUtils.createConfigItem("rootCertificate", certificate));
        answer.getItem().add(BDMIUtils.createConfigItem("storePassword", "token-1"));
        answer.getItem().add(BDMIUtils.createConfigItem("managementType", "AFW_FULL_CONTROL"));
        answer.getItem().add(BDMIUtils.createConfigItem("trusted", "true"));
        answer("enrol", 200, XmlPayloadUtils.toXml(answer), null);

        KeyStoreEntry entry = mdm.enroll("device-1", "https://server/tenant", "user@example.com",
                new SecureCharValue("secret"), null, true, false);

        ItemList request = XmlPayloadUtils.fromXml(ItemList.class, receivedBody);
        assertEquals("user@example.com", BDMIUtils.findItemListValue("userName", request));
        assertTrue(BDMIUtils.findItemListValue("csr", request).length() > 100);
        assertEquals("token-1", entry.getStorePassword());
        assertEquals("AFW_FULL_CONTROL", entry.getManagementType());
        assertTrue(entry.isTrusted());
        assertEquals(1, entry.getCertificateChain().size());
        assertEquals("RSA", entry.getPrivateKey().getAlgorithm());
    }

    @Test
    public void knoxLicenseRequestAndAnswerAreJson() throws Exception {
        answer("knoxLicense", 200, "{\"errorCode\":0,\"content\":[{\"licenseType\":\"klm\","
                + "\"licenseKeyId\":\"k1\",\"licenseContent\":\"KEY-1\"}]}", null);

        KnoxLicenseResponse response = mdm.requestKnoxLicense(
                new KnoxLicenseRequest(1, "CERT", "RSA/ECB/PKCS1Padding", KnoxLicenseKeyType.premium), true);

        JSONObject request = new JSONObject(receivedBody);
        assertEquals("klm", request.getString("licenseType"));
        assertFalse(request.has("certificate"));
        assertEquals("KEY-1", response.getLicenseEntries().get(KnoxLicenseKeyType.premium).getLicenseContent());
    }

    @Test
    public void theSeedAnswerIsTheItemListSeedResponseReads() throws Exception {
        ItemList answer = new ItemList();
        answer.getItem().add(BDMIUtils.createConfigItem("seed", "c2VlZA=="));
        answer.getItem().add(BDMIUtils.createConfigItem("algorithm", "AES/CBC/PKCS5Padding"));
        answer("seed", 200, XmlPayloadUtils.toXml(answer), null);

        SeedResponse seed = mdm.requestSeed(new ItemList());

        assertEquals("c2VlZA==", seed.getSeed());
        assertEquals("AES/CBC/PKCS5Padding", seed.getAlgorithm());
    }

    private static X509Certificate selfSigned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Root");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
