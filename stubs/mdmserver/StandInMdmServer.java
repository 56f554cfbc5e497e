// Stand-in for the management server and its discovery service (not rebuilt here): plain HTTP and HTTPS servers on
// loopback that answer what the client sends with what the client parses. Discovery names the HTTPS server as the
// management server (a bcp address); its TLS certificate and the client certificates it issues come from a CA
// made at run time, which also signs a work profile's certification request that an enrolled device sends. Devices
// enrolled and the command statuses received are kept in memory. A profile kind that the folder holds no file for is
// answered as that kind holding none; refusals are the client's errorResponse (the HTTP status and the message).
package mdmserver;

import android.util.Base64;

import com.brarovia.mdm.v1.dto.CommandList;
import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import x1.XmlPayloadUtils;

public class StandInMdmServer {
    public static final String DISCOVERY_PATH = "/discoveryPoxmlServlet/discoveryMdmInput";
    public static final String FEEDBACK_PATH = "/discoveryPoxmlServlet/discoveryMdmFeedback";
    /** The tenant that discovery names; the client adds the "mdm" policy segment to it. */
    public static final String TENANT = "tenant";
    private static final String MDM_PATH = "/" + TENANT + "/mdm/";

    private final File folder;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    /** Devices enrolled, by the device id that their client certificate names. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    static final class Device {
        final String userName;
        final String storePassword = UUID.randomUUID().toString();
        /** The access key of the device's GD activation, made for the device. */
        final String accessKey = UUID.randomUUID().toString().replace("-", "").substring(0, 15).toUpperCase();
        final Date enrolled = new Date();
        /** The latest report of each kind the device sent (softwareInfo, deviceStatus...), by operation. */
        final Map<String, String> reports = new ConcurrentHashMap<>();
        /** The statuses the device reported, by command id. */
        final Map<String, String> commandStatuses = new ConcurrentHashMap<>();

        Device(String userName) {
            this.userName = userName;
        }
    }

    /** Serves the profiles, commands and files of the default folder, stubs/mdmserver/tenant. */
    public StandInMdmServer() throws IOException {
        this(new File("stubs/mdmserver/tenant"));
    }

    /**
     * @param folder what the server holds for its devices, in the client's own formats: {name}.xml for each
     *               configuration or profile the client fetches by name, commands/*.xml, and files/ for downloads
     */
    public StandInMdmServer(File folder) throws IOException {
        this.folder = folder;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            caKeys = generator.generateKeyPair();
            X500Name ca = new X500Name("CN=Stand-in Management Root");
            caCertificate = sign(new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(System.currentTimeMillis() - 3600000L),
                    new Date(System.currentTimeMillis() + 86400000L * 365), ca, caKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
            KeyPair tlsKeys = generator.generateKeyPair();
            X509Certificate tlsCertificate = sign(issue("CN=" + InetAddress.getLoopbackAddress().getHostAddress(), tlsKeys.getPublic())
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                            new GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().getHostAddress()),
                            new GeneralName(GeneralName.dNSName, "localhost")})));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new java.security.cert.Certificate[] {tlsCertificate, caCertificate});
            keys.setCertificateEntry("ca", caCertificate);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, new char[0]);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    // Enrolled clients show the certificate issued to them; a client enrolling has none yet.
                    params.setWantClientAuth(true);
                }
            });
        } catch (GeneralSecurityException | org.bouncycastle.operator.OperatorCreationException e) {
            throw new IOException("Cannot make the stand-in's certificates", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext(DISCOVERY_PATH, exchange -> answer(exchange, 200, discoveryResponse()));
            each.createContext(FEEDBACK_PATH, exchange -> answer(exchange, 200, ""));
            each.createContext(MDM_PATH, this::management);
        }
    }

    public void start() {
        server.start();
        secureServer.start();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    /** Base URL of the plain HTTP server, e.g. http://127.0.0.1:40123/ */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The management server's address as discovery gives it: bcp://127.0.0.1:40124/tenant */
    public String getManagementAddress() {
        return "bcp://" + secureServer.getAddress().getAddress().getHostAddress() + ":" + secureServer.getAddress().getPort() + "/" + TENANT;
    }

    /** The CA that issued this server's TLS certificate and the client certificates. */
    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** Bodies of the requests received so far, in order. */
    public List<String> getRequests() {
        return requests;
    }

    /**
     * One configuration whose activation info names this server as the management server (bcp
     * address), as the client reads it: Base64 of a JSON object with an endpointInfo array.
     */
    private String discoveryResponse() {
        String json = "{\"endpointInfo\":\"[{\\\"serverAddress\\\":\\\"" + getManagementAddress() + "\\\"}]\"}";
        String activationInfo = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "<responseInfo><responseCode>200</responseCode><validResponse><config><id>standin-config</id>"
                + "<activationInfo>" + activationInfo + "</activationInfo></config></validResponse></responseInfo>";
    }

    /**
     * The management requests, {tenant}/mdm/{operation}, each answered from its request and the device's state: the
     * enrolment, a work profile's certificate, the enrolment state, the pending commands and their statuses, the GD activation credentials, an
     * app review, the files; a report the device sends (or a file it uploads, PUT file) is kept as the device's latest of its kind;
     * anything else the client asks for is the file of that name (XML in the client's own format) in the folder, a
     * profile kind that it has none of is that kind empty, else 404. Requests other than the enrolment come from an
     * enrolled device, which shows the client certificate issued to it.
     */
    private void management(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring(MDM_PATH.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        requests.add(exchange.getRequestMethod() + " " + operation + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body));
        Device device = device(exchange);
        try {
            if (operation.equals("enrol")) {
                answer(exchange, 200, enrol(XmlPayloadUtils.fromXml(ItemList.class, body)));
            } else if (device == null) {
                refuse(exchange, 401, "No enrolled device certificate");
            } else if (operation.equals("enrolmentState")) {
                answer(exchange, 200, enrolmentState(device));
            } else if (operation.equals("commands")) {
                answer(exchange, 200, pendingCommands(device));
            } else if (operation.equals("commandStatus")) {
                device.commandStatuses.put(query.get("commandId"), body);
                answer(exchange, 200, "");
            } else if (operation.equals("pendingItems") && new File(folder, "goodProfiles.xml").isFile()) {
                answer(exchange, 200, pendingItems(device));
            } else if (operation.equals("profileOwnerCertificate")) {
                answer(exchange, 200, profileOwnerCertificate(device, body));
            } else if (operation.equals("applicationReviewType")) {
                answer(exchange, 200, review(device, XmlPayloadUtils.fromXml(ItemList.class, body)));
            } else if (operation.equals("seed")) {
                answer(exchange, 200, seed(XmlPayloadUtils.fromXml(ItemList.class, body)));
            } else if (operation.equals("file") && exchange.getRequestMethod().equals("GET")) {
                answerFile(exchange, new File(new File(folder, "files"), new File(query.get("id")).getName()));
            } else if (query.containsKey("package") && exchange.getRequestMethod().equals("GET")) {
                // an application's info is named by its package ({operation}/{package}.xml)
                answerFile(exchange, new File(new File(folder, operation), new File(query.get("package")).getName() + ".xml"));
            } else if (exchange.getRequestMethod().equals("GET")) {
                // a profile is named by its uuid, any other configuration by its operation, the file's name in any case
                // (its exact name first); a profile kind without a file is that kind empty, the server's "none"
                String name = new File(query.getOrDefault("uuid", operation)).getName();
                File file = new File(folder, name + ".xml");
                File[] named = folder.listFiles((dir, each) -> each.equalsIgnoreCase(name + ".xml"));
                file = file.isFile() || named == null || named.length == 0 ? file : named[0];
                if (query.containsKey("uuid") && !file.isFile()) {
                    answer(exchange, 200, "<" + name + "/>");
                } else {
                    answerFile(exchange, file);
                }
            } else {
                device.reports.put(operation, body);
                answer(exchange, 200, "");
            }
        } catch (GeneralSecurityException | IOException | RuntimeException | org.bouncycastle.operator.OperatorCreationException e) {
            refuse(exchange, 400, e.toString());
        }
    }

    /** The state kept for the device: when it was enrolled. */
    private static String enrolmentState(Device device) {
        ItemList properties = new ItemList();
        properties.getItem().add(BDMIUtils.createConfigItem("device.activation.timestamp", device.enrolled.toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()));
        return "<enrolmentState>" + XmlPayloadUtils.toXml(properties).replaceFirst("^<\\?xml[^>]*>", "")
                .replaceFirst("<itemList", "<properties").replaceFirst("</itemList>\\s*$", "</properties>") + "</enrolmentState>";
    }

    /** The GD activation credentials of a device whose folder assigns a Dynamics profile: its user and access key. */
    private static String pendingItems(Device device) {
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("userId", device.userName));
        items.getItem().add(BDMIUtils.createConfigItem("accessCode", device.accessKey));
        return XmlPayloadUtils.toXml(items);
    }

    /** The folder's commands (commands/*.xml, one command element each) whose status the device has not reported. */
    private String pendingCommands(Device device) throws IOException {
        StringBuilder list = new StringBuilder("<commandList>");
        File[] files = new File(folder, "commands").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String command = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            String id = XmlPayloadUtils.fromXml(CommandList.class, "<commandList>" + command + "</commandList>").getCommand().get(0).getId();
            if (!device.commandStatuses.containsKey(id)) {
                list.append(command);
            }
        }
        return list.append("</commandList>").toString();
    }

    private void answerFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            refuse(exchange, 404, "No " + file.getName() + " on the server");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * Enrols the device: its certification request is signed by the CA for the device id it names, and the
     * answer carries that chain, the CA as the root to trust, and a store password made for the device.
     */
    private String enrol(ItemList request) throws GeneralSecurityException, IOException, org.bouncycastle.operator.OperatorCreationException {
        String deviceId = BDMIUtils.findItemListValue("deviceId", request);
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                new PKCS10CertificationRequest(Base64.decode(BDMIUtils.findItemListValue("csr", request), Base64.DEFAULT)));
        X509Certificate client = sign(issue("CN=" + deviceId, csr.getPublicKey())
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)));
        Device device = new Device(BDMIUtils.findItemListValue("userName", request));
        devices.put(deviceId, device);
        ItemList answer = new ItemList();
        answer.getItem().add(BDMIUtils.createConfigItem("clientCertificateChain", Base64.encodeToString(client.getEncoded(), Base64.NO_WRAP)
                + "," + Base64.encodeToString(caCertificate.getEncoded(), Base64.NO_WRAP)));
        answer.getItem().add(BDMIUtils.createConfigItem("rootCertificate", Base64.encodeToString(caCertificate.getEncoded(), Base64.NO_WRAP)));
        answer.getItem().add(BDMIUtils.createConfigItem("storePassword", device.storePassword));
        // the certificate is the server's own issue, so the client keeps its key where it made it
        answer.getItem().add(BDMIUtils.createConfigItem("trusted", "true"));
        return XmlPayloadUtils.toXml(answer);
    }

    /**
     * Signs a work profile's certification request (Base64 of its DER), which the enrolled device's client sends, by
     * the CA for that device's id, so the profile's client is that device too; the answer is the client's
     * CertificateSigningResponse: code 0, the chain and the CA as the root.
     */
    private String profileOwnerCertificate(Device device, String csr) throws GeneralSecurityException, IOException, org.bouncycastle.operator.OperatorCreationException {
        String deviceId = devices.entrySet().stream().filter(entry -> entry.getValue() == device).findFirst().get().getKey();
        X509Certificate client = sign(issue("CN=" + deviceId, new JcaPKCS10CertificationRequest(Base64.decode(csr, Base64.DEFAULT)).getPublicKey())
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)));
        String root = Base64.encodeToString(caCertificate.getEncoded(), Base64.NO_WRAP);
        return "<certificateSigningResponse code=\"0\"><clientCertificateChain><item>" + Base64.encodeToString(client.getEncoded(), Base64.NO_WRAP)
                + "</item><item>" + root + "</item></clientCertificateChain><rootCertificate>" + root + "</rootCertificate></certificateSigningResponse>";
    }

    /** The review that the device's user sends of an app (its rating, title and text items), as the server stores it. */
    private static String review(Device device, ItemList items) {
        StringBuilder review = new StringBuilder("<applicationReviewType>");
        for (String name : new String[] {"title", "rating", "text"}) {
            review.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml(BDMIUtils.findItemListValue(name, items))).append("</").append(name).append('>');
        }
        return review.append("<userName>").append(StringEscapeUtils.escapeXml(device.userName)).append("</userName></applicationReviewType>").toString();
    }

    /**
     * The OTP seed of the folder's file "seed", encrypted to the public key the device sent for it (RSA, PKCS#1
     * padding, the algorithm named in the answer).
     */
    private String seed(ItemList request) throws GeneralSecurityException, IOException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(Base64.decode(BDMIUtils.findItemListValue("publicKey", request), Base64.DEFAULT))));
        ItemList answer = new ItemList();
        answer.getItem().add(BDMIUtils.createConfigItem("seed", Base64.encodeToString(
                cipher.doFinal(Files.readAllBytes(new File(folder, "seed").toPath())), Base64.NO_WRAP)));
        answer.getItem().add(BDMIUtils.createConfigItem("algorithm", "RSA/ECB/PKCS1Padding"));
        return XmlPayloadUtils.toXml(answer);
    }

    /** The device that the request's client certificate names, null when it shows none. */
    private Device device(HttpExchange exchange) {
        try {
            if (exchange instanceof HttpsExchange) {
                String subject = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
                return devices.get(subject.substring(subject.indexOf('=') + 1));
            }
        } catch (SSLPeerUnverifiedException e) {
            // an enrolling client has no certificate yet
        }
        return null;
    }

    private X509v3CertificateBuilder issue(String subject, PublicKey key) {
        return new JcaX509v3CertificateBuilder(new X500Name(caCertificate.getSubjectX500Principal().getName()),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 3600000L),
                new Date(System.currentTimeMillis() + 86400000L * 365), new X500Name(subject), key);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws GeneralSecurityException, org.bouncycastle.operator.OperatorCreationException {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /** A refusal as the client reads a server's error: the status as its code, the message as its text. */
    private void refuse(HttpExchange exchange, int status, String message) throws IOException {
        answer(exchange, status, "<errorResponse><errorCode>" + status + "</errorCode><errorString>"
                + StringEscapeUtils.escapeXml(message) + "</errorString></errorResponse>");
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith(MDM_PATH)) {
            requests.add(read(exchange.getRequestBody()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
