package transport;

import android.net.Uri;
import android.util.Base64;

import app.device2.NetworkException;
import app.proxy.AuthType;
import app.proxy.CipherSuiteSelector;
import app.proxy.FailoverHttpClient;
import app.proxy.HttpResult;
import app.proxy.ProxyResponse;
import app.proxy.ResponseHandler;
import app.proxy.ServerConfig;

import com.brarovia.mdm.v1.dto.ApplicationDetails;
import com.brarovia.mdm.v1.dto.ApplicationInfo;
import com.brarovia.mdm.v1.dto.ApplicationReviewSummaries;
import com.brarovia.mdm.v1.dto.ApplicationReviewType;
import com.brarovia.mdm.v1.dto.ApplicationReviews;
import com.brarovia.mdm.v1.dto.Certificate;
import com.brarovia.mdm.v1.dto.CertificateCredentialList;
import com.brarovia.mdm.v1.dto.CertificateSigningResponse;
import com.brarovia.mdm.v1.dto.CertificateStatusRequest;
import com.brarovia.mdm.v1.dto.CommandList;
import com.brarovia.mdm.v1.dto.CommandStatus;
import com.brarovia.mdm.v1.dto.ComplianceRuleStatuses;
import com.brarovia.mdm.v1.dto.ConfigGroupList;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.DeviceCapabilities;
import com.brarovia.mdm.v1.dto.DeviceLogs;
import com.brarovia.mdm.v1.dto.DeviceStatus;
import com.brarovia.mdm.v1.dto.EnrolmentState;
import com.brarovia.mdm.v1.dto.GeoPoint;
import com.brarovia.mdm.v1.dto.GeoPoints;
import com.brarovia.mdm.v1.dto.GoodSdkInfo;
import com.brarovia.mdm.v1.dto.HardwareInfo;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.L10NMessages;
import com.brarovia.mdm.v1.dto.NotificationRegistrationInfo;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.SoftwareInfo;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.ServerException;
import com.garrobex.emalib.util.ServerRequestException;
import com.garrobex.emalib.util.ServiceErrorException;
import com.garrobex.emalib.util.TransportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

import server.ServerRequestHandler;

import credentials.KeyStoreEntry;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;


import tracking.ContactTracker;

import errors.KnoxJsonException;

import x1.KeyMaterial;
import x1.KnoxLicenseRequest;
import x1.KnoxLicenseResponse;
import x1.KnoxServiceException;
import x1.KnoxStatus;
import x1.SeedResponse;
import x1.XmlPayloadUtils;

/**
 * The management server's MDM interface. Each call is a request to {serverUrl}/{operation} through a
 * FailoverHttpClient (which tries the servers in turn), carrying the DTO as XML; the XML answer is
 * read back into the DTO the caller expects. Requests go through ServerRequestHandler.sendRequest
 * (503 is retried); an answer with an error status, or a transport failure that trying other servers
 * cannot mend, is a TransportException carrying the server's reason; SERVER_ERROR marks the server's
 * own failures (5xx). Every answer resets the contact tracker.
 */
public class MdmInterfaceImpl extends ServerRequestHandler implements MDMInterface {
    static final String SESSION_ID_HEADER = "X-Session-Id";
    static final String BDMI_SIGNING_HEADER = "X-BDMI-Signing";

    private final String sessionId;
    private final ContactTracker contactTracker;
    private final FailoverHttpClient client;
    private boolean bdmiSigningActive;

    /**
     * @param alias          alias of the client key, offered by the key managers
     * @param servers        servers to try, in order
     * @param trustManagers  trust managers for the server certificate
     * @param keyManagers    key managers offering the client certificate
     * @param selector       cipher suites allowed on TLS connections
     * @param sessionId      sent with every request when not null
     * @param contactTracker reset on every answer from a server
     */
    public MdmInterfaceImpl(String alias, ServerConfig[] servers, TrustManager[] trustManagers, KeyManager[] keyManagers,
                            CipherSuiteSelector selector, String sessionId, ContactTracker contactTracker) {
        this.sessionId = sessionId;
        this.contactTracker = contactTracker;
        try {
            client = new FailoverHttpClient(AuthType.AuthMode.Mutual, servers, trustManagers, keyManagers, selector);
        } catch (app.proxy.TransportException e) {
            throw new IllegalStateException("Cannot set up the connection for key " + alias, e);
        }
    }

    private HttpResult send(String operation, Map<String, String> query, FailoverHttpClient.HttpMethod method, byte[] body)
            throws NetworkException, TransportException {
        StringBuilder endpoint = new StringBuilder(operation);
        if (query != null) {
            char separator = '?';
            for (Map.Entry<String, String> param : query.entrySet()) {
                endpoint.append(separator).append(param.getKey()).append('=').append(Uri.encode(param.getValue()));
                separator = '&';
            }
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/xml; charset=utf-8");
        if (sessionId != null) {
            headers.put(SESSION_ID_HEADER, sessionId);
        }
        final HttpResult[] result = new HttpResult[1];
        try {
            sendRequest(new ResponseHandler(operation) {
                @Override
                protected ProxyResponse fetch() throws NetworkException, app.proxy.TransportException {
                    result[0] = client.send(endpoint.toString(), method, headers, body);
                    contactTracker.reset();
                    // Every answer says whether the server signs its payloads. Header names are matched
                    // ignoring case, as HTTP defines them.
                    bdmiSigningActive = false;
                    for (Map.Entry<String, String> header : result[0].headers.entrySet()) {
                        if (BDMI_SIGNING_HEADER.equalsIgnoreCase(header.getKey())) {
                            bdmiSigningActive = Boolean.parseBoolean(header.getValue());
                        }
                    }
                    return new ProxyResponse(result[0].statusCode, result[0].body, result[0].headers);
                }

                @Override
                public boolean isAllowedStatus(int status) {
                    return status >= 400;
                }
            });
        } catch (ServiceErrorException e) {
            throw new TransportException(ErrorCode.ERROR_MDM_ERROR, TransportException.ErrorType.GENERIC_ERROR, e.getMessage());
        } catch (ServerException e) {
            // The reason (busy, gone, unauthorized, forbidden) and the server's error code go to the caller.
            String error = result[0].body == null ? null : XmlPayloadUtils.extractErrorMessage(new String(result[0].body, StandardCharsets.UTF_8));
            throw new TransportException(e.errorCode, e.reason,
                    result[0].statusCode >= 500 ? TransportException.ErrorType.SERVER_ERROR : TransportException.ErrorType.GENERIC_ERROR,
                    error != null ? error : operation + " failed with HTTP " + result[0].statusCode);
        }
        return result[0];
    }

    /**
     * Sends the DTO (a String goes as it is; null makes a GET) and returns the answer's text.
     */
    private String exchange(String operation, Map<String, String> query, Object dto) throws NetworkException, TransportException {
        byte[] body = dto == null ? null
                : (dto instanceof String ? (String) dto : XmlPayloadUtils.toXmlUtf8(dto)).getBytes(StandardCharsets.UTF_8);
        HttpResult result = send(operation, query, dto == null ? FailoverHttpClient.HttpMethod.GET : FailoverHttpClient.HttpMethod.POST, body);
        return result.body == null ? "" : new String(result.body, StandardCharsets.UTF_8);
    }

    private <T> T exchange(String operation, Map<String, String> query, Object dto, Class<T> type) throws NetworkException, TransportException {
        return read(type, exchange(operation, query, dto), "Unreadable answer to " + operation);
    }

    private static <T> T read(Class<T> type, String xml, String unreadable) throws TransportException {
        T result = XmlPayloadUtils.fromXml(type, xml);
        if (result == null) {
            throw new TransportException(ErrorCode.ERROR_SERVER_INVALID_DATA, TransportException.ErrorType.GENERIC_ERROR, unreadable);
        }
        return result;
    }

    private static Map<String, String> query(String... namesAndValues) {
        Map<String, String> query = new HashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                query.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return query;
    }

    private static Map<String, String> toMap(ItemList items) {
        Map<String, String> map = new HashMap<>();
        for (ConfigItem item : items.getItem()) {
            map.put(item.getItemId(), BDMIUtils.getItemValueString(item));
        }
        return map;
    }

    @Override
    public EnrolmentState getEnrolmentState(int serverBuildVersion) throws NetworkException, KnoxServiceException {
        try {
            return exchange("enrolmentState", query("serverBuildVersion", String.valueOf(serverBuildVersion)), null, EnrolmentState.class);
        } catch (MdmException e) {
            throw new KnoxServiceException(0, 0, e.errorCode, e.getMessage(), e);
        }
    }

    /**
     * Generates the client key pair and sends its certification request with the user's
     * credentials as an item list; the answer is an item list carrying the signed client
     * certificate chain, the root certificate and the enrollment settings. Certificates travel as
     * Base64 of their DER encoding.
     */
    @Override
    public KeyStoreEntry enroll(String deviceId, String serverUrl, String userName, SecureCharValue password, String perimeterId,
                                boolean validateServerCert, boolean androidManagement) throws NetworkException, TransportException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + deviceId), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();

            ItemList request = new ItemList();
            request.getItem().add(BDMIUtils.createConfigItem("deviceId", deviceId));
            request.getItem().add(BDMIUtils.createConfigItem("serverUrl", serverUrl));
            request.getItem().add(BDMIUtils.createConfigItem("userName", userName));
            request.getItem().add(BDMIUtils.createConfigItem("password", password == null ? "" : password.getString()));
            if (perimeterId != null) {
                request.getItem().add(BDMIUtils.createConfigItem("perimeterId", perimeterId));
            }
            request.getItem().add(BDMIUtils.createConfigItem("validateServerCert", validateServerCert));
            request.getItem().add(BDMIUtils.createConfigItem("androidManagement", androidManagement));
            request.getItem().add(BDMIUtils.createConfigItem("csr", Base64.encodeToString(csr, Base64.NO_WRAP)));
            ItemList answer = exchange("enrol", null, request, ItemList.class);

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ArrayList<java.security.cert.Certificate> chain = new ArrayList<>();
            for (String encoded : BDMIUtils.findItemListValue("clientCertificateChain", answer).split(",")) {
                chain.add(factory.generateCertificate(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT))));
            }
            java.security.cert.Certificate root = factory.generateCertificate(new ByteArrayInputStream(
                    Base64.decode(BDMIUtils.findItemListValue("rootCertificate", answer), Base64.DEFAULT)));
            return new KeyStoreEntry(BDMIUtils.findItemListValue("storePassword", answer), keyPair.getPrivate(), chain, root,
                    BDMIUtils.findItemListValue("provider", answer), BDMIUtils.findItemListValue("managementType", answer),
                    BDMIUtils.findItemListValue("securityTrustClaim", answer),
                    Boolean.parseBoolean(BDMIUtils.findItemListValue("trusted", answer)),
                    Boolean.parseBoolean(BDMIUtils.findItemListValue("sessionIdRequired", answer)));
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new TransportException(ErrorCode.ERROR_SERVER_INVALID_DATA, TransportException.ErrorType.GENERIC_ERROR,
                    "Enrollment answer unusable: " + e.getMessage());
        }
    }

    @Override
    public boolean isBdmiSigningActive() {
        return bdmiSigningActive;
    }

    @Override
    public boolean isEnrolled() throws NetworkException, MdmException {
        return Boolean.parseBoolean(exchange("enrolled", null, null).trim());
    }

    @Override
    public void performCheckIn() throws NetworkException, MdmException {
        exchange("checkIn", null, "");
    }

    @Override
    public ApplicationReviewType getReviewType(String appName) throws NetworkException, MdmException {
        return exchange("reviewType", query("appName", appName), null, ApplicationReviewType.class);
    }

    @Override
    public L10NMessages getLocalizedMessages() throws NetworkException, MdmException {
        return exchange("localizedMessages", null, null, L10NMessages.class);
    }

    @Override
    public KnoxStatus requestCertificateStatus(CertificateStatusRequest statusReq) throws NetworkException {
        try {
            return exchange("certificateStatus", null, statusReq, KnoxStatus.class);
        } catch (MdmException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    @Override
    public void applyConfigGroups(ConfigGroupList configGroups) throws NetworkException, MdmException {
        exchange("configGroups", null, configGroups);
    }

    @Override
    public void reportDeviceCapabilities(DeviceCapabilities capabilities) throws NetworkException, MdmException {
        exchange("deviceCapabilities", null, capabilities);
    }

    @Override
    public void reportSdkInfo(GoodSdkInfo sdkInfo) throws NetworkException, MdmException {
        exchange("sdkInfo", null, sdkInfo);
    }

    @Override
    public void reportDeviceStatus(DeviceStatus status) throws NetworkException, MdmException {
        exchange("deviceStatus", null, status);
    }

    @Override
    public void resetDeviceState() throws NetworkException, MdmException {
        exchange("resetDeviceState", null, "");
    }

    @Override
    public void reportSoftwareInfo(SoftwareInfo softwareInfo) throws NetworkException, MdmException {
        exchange("softwareInfo", null, softwareInfo);
    }

    @Override
    public ApplicationReviewSummaries getApplicationReviewSummaries() throws NetworkException, MdmException {
        return exchange("applicationReviewSummaries", null, null, ApplicationReviewSummaries.class);
    }

    @Override
    public ApplicationDetails getApplicationDetails(String applicationName, String applicationVersion, boolean force)
            throws NetworkException, MdmException {
        return exchange("applicationDetails", query("name", applicationName, "version", applicationVersion,
                "force", String.valueOf(force)), null, ApplicationDetails.class);
    }

    @Override
    public Map<String, String> getDeviceProperties() throws NetworkException, MdmException {
        return toMap(exchange("deviceProperties", null, null, ItemList.class));
    }

    @Override
    public void reportHardwareInfo(HardwareInfo hardwareInfo) throws NetworkException, MdmException {
        exchange("hardwareInfo", null, hardwareInfo);
    }

    @Override
    public CommandList getPendingCommands() throws NetworkException, MdmException {
        return exchange("commands", null, null, CommandList.class);
    }

    @Override
    public void reportCommandStatus(String commandId, CommandStatus status) throws NetworkException, MdmException {
        exchange("commandStatus", query("commandId", commandId), status);
    }

    @Override
    public void reportGeoPoints(GeoPoints geoPoints) throws NetworkException, MdmException {
        exchange("geoPoints", null, geoPoints);
    }

    @Override
    public void reportLocation(GeoPoint location) throws NetworkException, MdmException {
        exchange("location", null, location);
    }

    @Override
    public void sendDeviceLogs(DeviceLogs logs) throws NetworkException, MdmException {
        exchange("deviceLogs", null, logs);
    }

    @Override
    public void uploadDeviceLogs(DeviceLogs logs) throws NetworkException, MdmException {
        exchange("deviceLogsUpload", null, logs);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packagename) throws NetworkException, MdmException {
        return exchange("applicationInfo", query("package", packagename), null, ApplicationInfo.class);
    }

    @Override
    public ApplicationReviews getApplicationReviews(String packagename) throws NetworkException, MdmException {
        return exchange("applicationReviews", query("package", packagename), null, ApplicationReviews.class);
    }

    @Override
    public void markAppSeen(String appName) throws NetworkException, ServiceErrorException {
        try {
            exchange("appSeen", query("appName", appName), "");
        } catch (MdmException e) {
            throw new ServiceErrorException(ServiceErrorException.ErrorType.SERVER_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void refreshState() throws NetworkException, MdmException {
        exchange("refreshState", null, "");
    }

    @Override
    public Certificate getCertificate() throws NetworkException, MdmException {
        return exchange("certificate", null, null, Certificate.class);
    }

    @Override
    public void registerNotifications(NotificationRegistrationInfo info) throws NetworkException, MdmException {
        exchange("notificationRegistration", null, info);
    }

    @Override
    public void sendKeepAlive() throws NetworkException, MdmException {
        exchange("keepAlive", null, "");
    }

    @Override
    public void requestPlayIntegrityAttestation() throws NetworkException, MdmException {
        exchange("attestation/playIntegrity", null, "");
    }

    @Override
    public void requestSafetyNetAttestation() throws NetworkException, MdmException {
        exchange("attestation/safetyNet", null, "");
    }

    @Override
    public CertificateCredentialList getCertificateCredentials(String id) throws NetworkException, MdmException {
        return exchange("certificateCredentials", query("id", id), null, CertificateCredentialList.class);
    }

    @Override
    public <T> T fetchConfig(String name, Class<T> type) throws NetworkException, MdmException {
        return exchange(name, null, null, type);
    }

    @Override
    public KeyMaterial importKeyEntry(String alias, String fmt, String csrId, SecureCharValue storePass, String salt,
                                      boolean replace, boolean release) throws NetworkException, MdmException {
        return exchange("keyEntry", query("alias", alias, "format", fmt, "csrId", csrId, "storePassword", storePass.getString(),
                "salt", salt, "replace", String.valueOf(replace), "release", String.valueOf(release)), "", KeyMaterial.class);
    }

    @Override
    public KnoxLicenseResponse requestKnoxLicense(KnoxLicenseRequest licReq, boolean flag) throws NetworkException, MdmException {
        // The license request and its answer are JSON; a production request carries no certificate.
        try {
            return new KnoxLicenseResponse().parse(exchange("knoxLicense", query("flag", String.valueOf(flag)), licReq.toJson(flag)));
        } catch (KnoxJsonException e) {
            throw new TransportException(ErrorCode.ERROR_SERVER_INVALID_DATA, TransportException.ErrorType.GENERIC_ERROR, e.getMessage());
        }
    }

    @Override
    public byte[] transformData(String fmt, byte[] data) throws NetworkException, MdmException {
        byte[] answer = send("transform", query("format", fmt), FailoverHttpClient.HttpMethod.POST, data).body;
        return answer == null ? new byte[0] : answer;
    }

    @Override
    public SeedResponse requestSeed(ItemList items) throws NetworkException, MdmException {
        // SeedResponse reads the answer's item list itself.
        byte[] answer = exchange("seed", null, items).getBytes(StandardCharsets.UTF_8);
        try {
            return new SeedResponse(answer);
        } catch (ServerException e) {
            throw new TransportException(ErrorCode.ERROR_SERVER_INVALID_DATA, TransportException.ErrorType.GENERIC_ERROR, e.getMessage());
        }
    }

    @Override
    public CertificateSigningResponse requestProfileOwnerCertificate(String csr) throws NetworkException, MdmException {
        return exchange("profileOwnerCertificate", null, csr, CertificateSigningResponse.class);
    }

    @Override
    public ItemList fetchItemsFor(String className) throws NetworkException, MdmException {
        return exchange("items", query("class", className), null, ItemList.class);
    }

    @Override
    public ItemList getAllItems() throws NetworkException, MdmException {
        return exchange("items", null, null, ItemList.class);
    }

    @Override
    public ItemList getPermissions(String appId) throws NetworkException, MdmException {
        return exchange("permissions", query("application", appId), null, ItemList.class);
    }

    @Override
    public ApplicationReviewType getApplicationReviewType(String packagename, ItemList items) throws NetworkException, MdmException {
        return exchange("applicationReviewType", query("package", packagename), items, ApplicationReviewType.class);
    }

    @Override
    public void deleteAppReview(String packagename) throws NetworkException, MdmException {
        exchange("applicationReview/delete", query("package", packagename), "");
    }

    @Override
    public ItemList queryItems(String category, String path) throws NetworkException, MdmException {
        return exchange("items", query("category", category, "path", path), null, ItemList.class);
    }

    @Override
    public ProfileConfigItem getProfileConfigItem(String uuid, Class<? extends ProfileConfigItem> clazz)
            throws NetworkException, MdmException {
        return exchange("profile", query("uuid", uuid), null, clazz);
    }

    @Override
    public String getConfigValue(String key) throws NetworkException, MdmException {
        return exchange("configValue", query("key", key), null);
    }

    /**
     * Settings the server sent inside a config item are an item list in XML; they are read here,
     * with no call to the server.
     */
    @Override
    public ItemList parseConfig(String config) throws TransportException {
        return read(ItemList.class, config, "Unreadable settings");
    }

    @Override
    public ItemList listItems(String domain) throws NetworkException, MdmException {
        return exchange("items", query("domain", domain), null, ItemList.class);
    }

    @Override
    public String getItemValue(String domain, String fmt) throws NetworkException, MdmException {
        return exchange("itemValue", query("domain", domain, "format", fmt), null);
    }

    @Override
    public void uploadFileChunk(String id, byte[] data, long offset, long currentPos, long maxPos)
            throws NetworkException, MdmException {
        send("file", query("id", id, "offset", String.valueOf(offset), "position", String.valueOf(currentPos),
                "max", String.valueOf(maxPos)), FailoverHttpClient.HttpMethod.PUT, data);
    }

    @Override
    public void reportComplianceStatuses(ComplianceRuleStatuses ruleStatuses) throws NetworkException, MdmException {
        exchange("complianceStatuses", null, ruleStatuses);
    }

    @Override
    public ItemList getPendingItems() throws NetworkException, MdmException {
        return exchange("pendingItems", null, null, ItemList.class);
    }

    @Override
    public void replaceItems(ItemList items) throws NetworkException, MdmException {
        exchange("items/replace", null, items);
    }

    @Override
    public void updateItems(ItemList items) throws NetworkException, MdmException {
        exchange("items/update", null, items);
    }

    @Override
    public void submitItems(ItemList items) throws NetworkException, MdmException {
        exchange("items/submit", null, items);
    }

    @Override
    public void submitBb2faResponse(ItemList response) throws NetworkException, MdmException {
        try {
            submitItems(response);
        } catch (MdmException e) {
            throw ServerRequestException.translate(e);
        }
    }

    @Override
    public void quickAuth() throws NetworkException, MdmException {
        exchange("bb2fa/quickAuth", null, "");
    }

    @Override
    public void verifySsamUrl(String url) throws NetworkException, MdmException {
        exchange("ssamUrl/verify", query("url", url), "");
    }

    @Override
    public void deleteProfile(String profileId) throws NetworkException, MdmException {
        exchange("profile/delete", query("id", profileId), "");
    }

    @Override
    public void downloadFile(String id, OutputStream file, long offset, long guid) throws NetworkException, MdmException {
        byte[] data = send("file", query("id", id, "offset", String.valueOf(offset), "guid", String.valueOf(guid)),
                FailoverHttpClient.HttpMethod.GET, null).body;
        try {
            if (data != null) {
                // PayloadDownloader's stream counts its download progress from this three-argument write.
                file.write(data, 0, data.length);
            }
        } catch (IOException e) {
            throw new TransportException(ErrorCode.ERROR_MDM_ERROR, TransportException.ErrorType.GENERIC_ERROR, "Writing file " + id + " failed");
        }
    }

    @Override
    public void deleteCertificate(String certId) throws NetworkException, MdmException {
        exchange("certificate/delete", query("id", certId), "");
    }

    @Override
    public String getSettingValue(String key) throws NetworkException, MdmException {
        return exchange("setting", query("key", key), null);
    }

    @Override
    public Map<String, String> getSettingsMap(boolean force) throws NetworkException, MdmException {
        return toMap(exchange("settings", query("force", String.valueOf(force)), null, ItemList.class));
    }

    @Override
    public void removeItem(String id) throws NetworkException, MdmException {
        exchange("items/remove", query("id", id), "");
    }

    @Override
    public void clearItem(String itemId) throws NetworkException, MdmException {
        exchange("items/clear", query("id", itemId), "");
    }
}
