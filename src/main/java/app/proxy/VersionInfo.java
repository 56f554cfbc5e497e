package app.proxy;

import app.device2.ConfigUtils;

import com.brarovia.mdm.v1.dto.ProtocolVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Contains the version information of this MFC client, and the MDM protocol it supports.
 */
public final class VersionInfo {

  /**
   * Both strings are built once at class load and used in the CONNECT User-Agent header.
   */
  public static String mfcVersion = buildMfcVersion();
  public static String mdmVersion = buildMdmVersion();

  private static String buildMfcVersion() {
    String version = "";

    return String.format("MFC/%s", version);
  }

  private static String buildMdmVersion() {
    ProtocolVersion protoVersion = new ProtocolVersion();
    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, for example
    // "MDM/1.2.0".
    return String.format(Locale.ENGLISH, "MDM/%d.%d.%d",
        protoVersion.getMajor(),
        protoVersion.getMinor(),
        protoVersion.getMaintenance());
  }

  /**
   * MFC version string used in the HTTP User-Agent header.
   *
   * @return User-Agent string
   */
  static String getMfcVersion() {
    return mfcVersion;
  }

  static String getMdmVersion() {
    return mdmVersion;
  }

  /**
   * Creates an instance of {@link ClientIdentity} based on the given server URL.
   * The URL must carry an explicit port, for example:
   *
   * <pre>
   *   http://some.host.example:40244
   *   https://some.host.example:40399/some/path/
   * </pre>
   *
   * @param strUrl      the URL of the application server associated with this identity.
   * @param platform    the associated platform codes.
   * @param tenantGuid  {@link String} containing the tenant identifier.
   * @return an instance of {@link ClientIdentity}, or {@code null} if the URL has no port.
   * @throws MalformedURLException if {@code strUrl} cannot be parsed as a URL.
   */
  public static ClientIdentity create(String strUrl, String platform, String tenantGuid) throws MalformedURLException {
    ClientIdentity mfcIdentity = null;
    final URL serverAddress = new URL(strUrl);

    final int portAsInt = serverAddress.getPort();
    if (portAsInt != -1) {
      final String path = ConfigUtils.normalizePath(serverAddress.getPath());
      mfcIdentity = new ClientIdentity(serverAddress.getHost(), Integer.toString(portAsInt), platform, tenantGuid, path);
    }

    return mfcIdentity;
  }

}
