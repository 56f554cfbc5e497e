/*
 * Looks up the activation server for an email address through a remote discovery service, falling
 * back to null whenever anything goes wrong. activate drives the flow: sendDiscoveryRequest clears
 * stored certificate state and builds the request XML, postRequest signs and posts it to the host
 * chosen by getDiscoveryUrl, parseConfigs unmarshals the reply, and parseActivationInfo with
 * getServerAddress turn the single returned config into a bcp address. The id of that config is
 * kept in configId for getConfigId and for a later sendFeedback call, which reports a status back
 * over the same signed POST path.
 */
package activation;

import android.text.TextUtils;
import android.util.Base64;

import app.device2.DeviceInfo;
import app.device2.HmacSigner;
import app.device2.TrustManagerException;
import com.garrobex.emalib.util.ServerException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.services.xml.otadiscoveryinputfrommdmclient.Config;
import com.brarovia.services.xml.otadiscoveryinputfrommdmclient.FeedbackRequest;
import com.brarovia.services.xml.otainputfrommdmclient.RequestInfoType;
import com.brarovia.services.xml.otaoutputtomdmclient.ConfigType;
import com.brarovia.services.xml.otaoutputtomdmclient.ResponseInfoType;
import com.brarovia.services.xml.otaoutputtomdmclient.ValidResponseType;

import app.credentials.CertificateInstaller;

import features.CustomTrustManagers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x1.XmlPayloadUtils;

import app.proxy.AuthType;
import app.proxy.FailoverHttpClient;

import logging.ReportLogger;

/**
 * Retrieves an activation's configuration by supplying their email address to
 * the BlackBerry discovery service.
 */
public class DiscoveryClient {
  private final Db db;
  private final PlatformManager platformManager;
  private final CertificateInstaller certificateInstaller;
  /**
   * Starts empty and is only overwritten when activate receives exactly one config, so it keeps
   * the last accepted id across later failed calls.
   */
  private String configId;
  private final ReportLogger logger = ReportLogger.getInstance();

  public DiscoveryClient(Db db, PlatformManager platformManager, CertificateInstaller certificateInstaller) {
    this.db = db;
    this.platformManager = platformManager;
    this.certificateInstaller = certificateInstaller;
    configId = "";
  }

  /**
   * Parse the bytes of activation info returned from the Discovery Service for the server
   * address.
   *
   * @param msg the decoded data request from the discovery service
   * @return the 1st server address encountered in the activation information
   */
  private String getServerAddress(String msg) throws JSONException {
    // Returns the first entry's serverAddress, or null when endpointInfo is missing or empty, no
    // entry has the key, or the first address found is not bcp.
    String serverAddress = null;
    JSONObject mdmFeature = new JSONObject(msg);
    String endpoints = mdmFeature.optString( "endpointInfo" );

    if ( !TextUtils.isEmpty( endpoints ) ) {
      // The endpointInfo value is read as text and reparsed, so a non-array value throws
      // JSONException, which activate logs before returning null.
      JSONArray arr = new JSONArray( endpoints );
      // Capture the first value for server Address and break out
      for (int i = 0; i < arr.length(); i++) {
        // getJSONObject throws JSONException when an element is not an object, ending the whole
        // lookup.
        JSONObject msgData = arr.getJSONObject( i );
        if ( msgData.has( "serverAddress" ) ) {
          serverAddress = msgData.optString( "serverAddress" );
          break;
        }
      }
      // Only the bcp scheme is accepted; an https address becomes null so the caller uses advanced
      // activation.
      if ( !TextUtils.isEmpty( serverAddress ) && !serverAddress.startsWith( "bcp://" ) ) {
        logger.log(ReportLogger.warningLevel, DiscoveryClient.class,
            "Response contains a non-bcp address - " + serverAddress +
            ". Using advanced activation instead");
        serverAddress = null;
      }
    } else {
      logger.log(ReportLogger.infoLevel, DiscoveryClient.class, "End point info is empty - use advanced activation");
    }
    return serverAddress;
  }

  /**
   * Parse the encoded activation info returned from the Discovery Service.
   *
   * @param responseConfig to be parsed.
   * @return a raw bcp url for the server or a null string on error
   */
  private String parseActivationInfo(ConfigType responseConfig) throws JSONException {
    // The activation info is Base64 text wrapping a JSON document; the decoded bytes are turned
    // into a string with the platform default charset.
    byte[] data = Base64.decode(responseConfig.getActivationInfo(), Base64.DEFAULT);
    String msg = new String(data);
    String serverAddress = null;

    if (msg.length() > 0) {
      serverAddress = getServerAddress(msg);
    } else {
      logger.log(ReportLogger.infoLevel, DiscoveryClient.class, "Data is empty - use advanced activation");
    }

    return serverAddress;
  }

  /**
   * Precedence, lowest to highest: the built-in production host, the host picked by the url.type
   * property ("test" switches it), then an explicit host property, which overrides both.
   */
  private String getDiscoveryUrl() {
    String DISCOVERY_HOST = "https://discoveryservice.garrobex.com/";
    String type = platformManager.getSystemProperties().get("debug.discovery.url.type");
    if ("prod".equals(type)) {
      DISCOVERY_HOST = "https://discoveryservice.garrobex.com/";
    } else if ("test".equals(type)) {
      DISCOVERY_HOST = "https://disc-test.example/";
    }
    // The discovery address setting, when set, names the host (e.g. a server on this machine).
    String configuredHost = platformManager.getSystemProperties().get("debug.discovery.url");
    if (!TextUtils.isEmpty(configuredHost)) {
      // A trailing slash is added so the servlet paths appended by callers join cleanly, e.g.
      // "myhost" becomes "myhost/".
      DISCOVERY_HOST = configuredHost.endsWith("/") ? configuredHost : configuredHost + "/";
    }
    logger.log(ReportLogger.debugLevel, DiscoveryClient.class, "Discovery service url: " + DISCOVERY_HOST);
    return DISCOVERY_HOST;
  }

  /**
   * Never returns null: a null message, XML that fromXml cannot turn into a response, a
   * responseCode other than 200 inside the body, or a missing validResponse all yield an empty
   * list.
   */
  private List<ConfigType> parseConfigs(String msg) {
    ResponseInfoType response;
    List<ConfigType> configs = new ArrayList<>();
    if (msg != null) {
      response = XmlPayloadUtils.fromXml(ResponseInfoType.class, msg);
      // This is the status carried inside the XML body, separate from the HTTP status that
      // activate checks first.
      if (response != null && response.getResponseCode() == 200) {
        ValidResponseType validResponse = response.getValidResponse();
        if (validResponse != null) {
          configs.addAll(validResponse.getConfig());
        } else {
          logger.log(ReportLogger.infoLevel, DiscoveryClient.class,
              "Valid response is empty - use advanced activation");
        }
      } else {
        logger.log(ReportLogger.warningLevel, DiscoveryClient.class, String.format(Locale.ENGLISH,
            "Error response code received from discovery server (%d) - use advanced activation",
            response != null ? Integer.valueOf(response.getResponseCode()) : null));
      }
    } else {
      logger.log(ReportLogger.infoLevel, DiscoveryClient.class,
          "Empty response message from discovery server - use advanced activation");
    }

    return configs;
  }

  private DiscoveryResponse postRequest(String endpoint, String xml) throws ServerException, IOException, TrustManagerException {
    // The same timestamp is both signed and sent in X-Timestamp, so the token is tied to this one
    // request.
    String timestamp = String.valueOf(System.currentTimeMillis());

    HmacSigner signer = new HmacSigner();
    String serialId = platformManager.getDeviceInfo().getSerialNumber();
    // The "unavailable" placeholder matches the deviceId that sendDiscoveryRequest puts in the
    // request body.
    if (serialId == null) {
      serialId = "unavailable";
    }
    // The token covers serial, device and timestamp in this order; changing the order changes the
    // signature.
    signer.update(serialId);
    signer.update(DeviceInfo.getDevice());
    signer.update(timestamp);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-type", "application/xml");
    headers.put("Accept", "application/xml");
    headers.put("RequestVersion", "1.0");
    headers.put("X-AuthType", "android");
    headers.put("X-Timestamp", timestamp);
    headers.put("X-AuthToken", signer.sign());

    // The socket factory uses trust managers from CustomTrustManagers, passing whether the
    // certificate installer's CA store is ready.
    HttpURLConnection c = AuthType.openConnection(endpoint,
        FailoverHttpClient.HttpMethod.POST,
        headers,
        AuthType.AuthMode.Customized,
        AuthType.createSocketFactory(AuthType.AuthMode.Customized, null, CustomTrustManagers.getTrustManagers(platformManager, true, certificateInstaller.isCaStoreReady()), null, null),
        null, null, -1, -1);
    // The body must be written and closed before getResponseCode, which sends the request and
    // waits for the reply.
    DataOutputStream writer = new DataOutputStream(c.getOutputStream());
    writer.writeBytes(xml);
    writer.flush();
    writer.close();

    int httpCode = c.getResponseCode();
    String message = c.getResponseMessage();

    // For error statuses HttpURLConnection.getInputStream throws IOException, so such replies
    // usually reach the caller as an exception rather than as a DiscoveryResponse.
    BufferedInputStream buffReader = new BufferedInputStream(c.getInputStream());
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    byte[] buf = new byte[2048];
    int readSize;
    // Copies the reply in chunks of up to 2048 bytes until read returns -1 at end of stream.
    while (true) {
      readSize = buffReader.read(buf);
      if (-1 == readSize) {
        break;
      }
      outStream.write(buf, 0, readSize);
    }

    return new DiscoveryResponse(httpCode, message, outStream.toString());
  }

  /**
   * The stored certificate-declined flag and both fingerprints are removed and saved before the
   * request is even built, so they are gone even if the request later fails.
   */
  private DiscoveryResponse sendDiscoveryRequest(String emailAddress) throws ServerException, IOException, TrustManagerException {
    MiscDataProfile miscProf = (MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA);
    miscProf.removeCertificateDeclined();
    db.saveProfile(miscProf);

    DirectBootProfile directBootProfile = (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
    directBootProfile.removeCertificateFingerprint();
    directBootProfile.removeRootFingerprint();
    db.saveProfile(directBootProfile);

    RequestInfoType requestInfo = new RequestInfoType();
    requestInfo.setUserId(emailAddress);
    //get the deviceId
    String sID = platformManager.getDeviceInfo().getSerialNumber();
    if (sID == null) {
      sID = "unavailable";
    }
    requestInfo.setDeviceId(sID);
    requestInfo.setManufacturer(DeviceInfo.getManufacturer());
    requestInfo.setDeviceType(DeviceInfo.getDevice());
    requestInfo.setDeviceModel(DeviceInfo.getModel());
    requestInfo.setOsVersion(DeviceInfo.getRelease());
    requestInfo.setOsFamily("android");
    requestInfo.setClientVersion(getClientVersion());

    String xml = XmlPayloadUtils.toXml(requestInfo);
    // Discovery and feedback share the host from getDiscoveryUrl and differ only in the servlet
    // path.
    String endpoint = getDiscoveryUrl() + "discoveryPoxmlServlet/discoveryMdmInput";

    return postRequest(endpoint, xml);
  }

  /**
   * Returns "-" when the app's versionName is null or empty.
   */
  private String getClientVersion() {
    String version = platformManager.getDeviceInfo().getAppInfo().versionName;
    if ( !TextUtils.isEmpty( version ) ) {
      return version;
    } else {
      return "-";
    }
  }

  /**
   * Every exception is caught and only logged, so callers get no signal that the feedback did not
   * arrive.
   */
  public void sendFeedback(int statusCode, String emailAddress, String configId) {
    try {
      FeedbackRequest feedbackRequestInfo = new FeedbackRequest();
      feedbackRequestInfo.setUserId(emailAddress);
      feedbackRequestInfo.setDeviceId(platformManager.getDeviceInfo().getSerialNumber());
      feedbackRequestInfo.setManufacturer(DeviceInfo.getManufacturer());
      feedbackRequestInfo.setDeviceType(DeviceInfo.getDevice());
      feedbackRequestInfo.setDeviceModel(DeviceInfo.getModel());
      feedbackRequestInfo.setOsVersion(DeviceInfo.getRelease());
      feedbackRequestInfo.setOsFamily("android");
      feedbackRequestInfo.setClientVersion( getClientVersion() );

      Config config = new Config();
      config.setId(configId);
      config.setStatusCode(statusCode);
      // Exactly one Config entry is sent, pairing the given config id with its status code.
      feedbackRequestInfo.getConfig().add(config);

      String xml = XmlPayloadUtils.toXml(feedbackRequestInfo);
      String endpoint = getDiscoveryUrl() + "discoveryPoxmlServlet/discoveryMdmFeedback";
      DiscoveryResponse resp = postRequest(endpoint, xml);
      logger.log(ReportLogger.infoLevel, DiscoveryClient.class, "Feedback request responds: " + resp.statusCode);
    } catch (Exception feedbackException) {
      logger.logException(feedbackException);
    }
  }

  public String getConfigId() {
    return configId;
  }

  /**
   * Returns the bcp server address, or null on every failure path, which the logs describe as
   * falling back to advanced activation.
   */
  public String activate(String userAddress) {
    DiscoveryResponse activationRespInfo = null;
    String serverAddress = null;

    try {
      activationRespInfo = sendDiscoveryRequest(userAddress);
      // Only 200 goes on to parsing; any other status that postRequest returns is logged and
      // yields null.
      if (activationRespInfo.statusCode == HttpURLConnection.HTTP_OK) {
        List<ConfigType> configs = parseConfigs(activationRespInfo.body);

        // Only use Discovery Service if there is one config in the response
        if (configs.size() == 1) {
          // configId is set before the activation info is parsed, so it is kept even when that
          // parsing then returns null or throws.
          configId = configs.get(0).getId();
          serverAddress = parseActivationInfo(configs.get(0));
        } else {
          logger.log(ReportLogger.warningLevel, DiscoveryClient.class,
              "Response contains " + configs.size() + " results." +
              "  Using advanced activation instead");
        }

      } else {
        logger.log(ReportLogger.warningLevel, DiscoveryClient.class, String.format(Locale.ENGLISH,
            "HTTPStatus code error (%d) - use advanced activation", activationRespInfo.statusCode));
      }
    } catch (JSONException e) {
      logger.logWithException(ReportLogger.warningLevel, DiscoveryClient.class,
          "Error decoding activation info - use advanced activation instead", e);
    } catch (IOException | ServerException | TrustManagerException e) {
      logger.logWithException(ReportLogger.warningLevel, DiscoveryClient.class,
          "Exception sending discovery service request - use advanced activation instead", e);
    }

    return serverAddress;
  }

  /**
   * Class for holding response information
   */
  private static class DiscoveryResponse {
    public final int statusCode;
    public final String body;

    DiscoveryResponse(int httpCode, String message, String resp) {
      statusCode = httpCode;
      body = resp;
    }
  }
}
