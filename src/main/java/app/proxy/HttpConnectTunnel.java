/*
 * Sends an HTTP CONNECT request over a socket and checks the proxy's reply, so the socket can then
 * carry tunneled traffic. tunnelThrough uses a socket the caller already has, and
 * createTunnelSocket opens one itself; both pass fields of the shared ClientIdentity to
 * sendConnectRequest. That method writes the request, checks the first reply line in checkResponse
 * and drains the header lines with readAsciiLine. Request type "http" builds a short request, and
 * any other value adds Host, User-Agent and device headers.
 */
package app.proxy;

import android.text.TextUtils;

import app.device2.DeviceInfo;
import app.device2.NetworkException;

import logging.ReportLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpConnectTunnel {
    /**
     * The groups are protocol, numeric status and optional reason, so "HTTP/1.1 200 Connection
     * established" gives group 2 = "200".
     */
    private static final Pattern statusLinePattern = Pattern.compile("(\\S+)\\s(\\d+)(?:\\s(.*))?");
    private final ReportLogger logger = ReportLogger.getInstance();
    private final ClientIdentity settings;

    public HttpConnectTunnel(ClientIdentity settings2) {
        this.settings = settings2;
    }

    private void sendConnectRequest(Socket tunnel, String host, String port, String tenatnId, String platform, String originServerId, Map<String, String> headers, String dmEma, String requestType) throws IOException {
        OutputStream writeSocket = tunnel.getOutputStream();
        StringBuilder hostName = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // Reads on this socket give up with a SocketTimeoutException after 30 s, and the timeout
        // stays set after this method returns.
        tunnel.setSoTimeout(30000);
        if ("http".equals(requestType)) {
            // The "http" target is originServerId:dmEma, where callers pass getAppVersion() as
            // dmEma; host and port are not used in this branch.
            hostName.append(originServerId).append(":").append(dmEma);
            sb.append("CONNECT ").append(hostName).append(" HTTP/1.1\r\n");
            sb.append("Tenant-Id: ").append(tenatnId).append("\r\n");
            sb.append("Origin-Server-Id: ").append(originServerId).append("\r\n");
        } else {
            // Other request types target host:port, which callers fill from getDeviceModel() and
            // getPort().
            hostName.append(host).append(":").append(port);
            sb.append("CONNECT ").append(hostName).append(" HTTP/1.1\r\n");
            sb.append("Host: ").append(hostName).append("\r\n");
            sb.append("User-Agent: ").append(" ").append(VersionInfo.getMfcVersion()).append(" ").append(VersionInfo.getMdmVersion()).append(" ").append("Android").append("/").append(DeviceInfo.getSdkVersion()).append("\r\n");
            sb.append("Tenant-Id: ").append(tenatnId).append("\r\n");
            sb.append("Origin-Server-Id: ").append(platform).append("\r\n");
            String str = "Perimeter-Id: ";
            // Header keys include the trailing colon and space, so lookups need "Perimeter-Id: "
            // exactly; a missing key appends the text "null".
            String perimiter = headers.get(str);
            sb.append(str).append(perimiter).append("\r\n");
            String str2 = "Correlation-Id: ";
            String coxrelationId = headers.get(str2);
            sb.append(str2).append(coxrelationId).append("\r\n");
            sb.append("Hardware-Type: ").append("Android").append("\r\n");
            sb.append("Os-Version: ").append(DeviceInfo.getSdkVersion()).append("\r\n");
            String str3 = "Network-Type: ";
            String networkType = headers.get(str3);
            // Network-Type is sent whenever the key is present, even if empty, while Sim-Mcc and
            // Ema-Version are dropped when empty or absent.
            if (networkType != null) {
                sb.append(str3).append(networkType).append("\r\n");
            }
            String str4 = "Sim-Mcc: ";
            String simMcc = headers.get(str4);
            if (!TextUtils.isEmpty(simMcc)) {
                sb.append(str4).append(simMcc).append("\r\n");
            }
            String str5 = "Ema-Version: ";
            String emaVersion = headers.get(str5);
            if (!TextUtils.isEmpty(emaVersion)) {
                sb.append(str5).append(emaVersion).append("\r\n");
            }
        }
        // The empty line ends the header block, as HTTP requires before a request is complete.
        sb.append("\r\n");
        String request = sb.toString();
        byte[] bytes = null;
        try {
            // If the runtime does not know the charset name "ASCII7", the default charset is used
            // instead.
            bytes = request.getBytes("ASCII7");
        } catch (UnsupportedEncodingException e) {
            bytes = request.getBytes();
        }
        writeSocket.write(bytes);
        writeSocket.flush();
        InputStream readSocket = tunnel.getInputStream();
        // Only the first reply line is checked; any headers after it are read and discarded
        // unexamined.
        checkResponse(readAsciiLine(readSocket));
        String headerLine;
        // Stops at the empty line that ends the reply headers, or at end of stream, so any later
        // bytes belong to the tunnel.
        do {
            headerLine = readAsciiLine(readSocket);
        } while (headerLine != null && headerLine.length() > 0);
    }

    /**
     * Reads one byte at a time, so it never consumes bytes past the line end, and each byte
     * becomes one char. A trailing "\r" is stripped, so "200 OK\r\n" yields "200 OK". At end of
     * stream a partial line is returned, and null only when no byte was read.
     */
    private static String readAsciiLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                int len = line.length();
                if (len > 0 && line.charAt(len - 1) == '\r') {
                    line.setLength(len - 1);
                }
                return line.toString();
            }
            line.append((char) b);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    /**
     * Any 2xx status passes (200 / 100 = 2), while 407 / 100 = 4 throws. 404 and 408 carry a
     * NetworkException cause that marks them as temporary. A line with no match gives
     * parseInt(null), which the catch reports.
     */
    private void checkResponse(String responseLine) throws IOException {
        String statusCodeString;
        if (responseLine == null) {
            throw new IOException("Unable to tunnel through. Proxy closed the connection before sending a status line");
        }
        Matcher matcher = statusLinePattern.matcher(responseLine);
        if (matcher.find()) {
            statusCodeString = matcher.group(2);
        } else {
            statusCodeString = null;
        }
        try {
            int statusCode = Integer.parseInt(statusCodeString);
            if (statusCode / 100 != 2) {
                if (statusCode == 404 || statusCode == 408) {
                    throw new IOException("Unable to tunnel through due to a temporary network error. Proxy returns \"" + responseLine + "\"", new NetworkException("HTTP response code is " + statusCode));
                }
                throw new IOException("Unable to tunnel through. Proxy returns \"" + responseLine + "\"");
            }
        } catch (NumberFormatException e) {
            throw new IOException("Unable to tunnel through. Number format exception for HTTP status code on proxy status line return \"" + responseLine + "\"", e);
        }
    }

    /**
     * If settings is null this does nothing and leaves the socket untouched.
     */
    public void tunnelThrough(Socket tunnel, String requestType) throws IOException {
        if (tunnel == null) {
            throw new IllegalArgumentException("Argument tunnel must be non-null.");
        } else if (this.settings != null) {
            sendConnectRequest(tunnel, this.settings.getDeviceModel(), this.settings.getPort(), this.settings.getTenantId(), this.settings.getPlatform(), this.settings.getOriginServerId(), this.settings.getHeaders(), this.settings.getAppVersion(), requestType);
        }
    }

    public Socket createTunnelSocket(String requestType) throws IOException {
        Socket tunnelSocket = null;
        if (this.settings != null) {
            // The port is parsed from getAppVersion(), so a non-numeric value throws
            // NumberFormatException before any socket is opened.
            tunnelSocket = new Socket(this.settings.getHost(), Integer.parseInt(this.settings.getAppVersion()));
            this.logger.log(ReportLogger.infoLevel, HttpConnectTunnel.class, "tunnelThroughProxy(): HTTP CONNECT for new tunnel socket: " + tunnelSocket.getLocalSocketAddress() + " => " + tunnelSocket.getRemoteSocketAddress());
            try {
                sendConnectRequest(tunnelSocket, this.settings.getDeviceModel(), this.settings.getPort(), this.settings.getTenantId(), this.settings.getPlatform(), this.settings.getOriginServerId(), this.settings.getHeaders(), this.settings.getAppVersion(), requestType);
            } catch (IOException e) {
                // Closes the socket this method opened before rethrowing, so a refused CONNECT
                // does not leave it open.
                tunnelSocket.close();
                throw e;
            }
        }
        return tunnelSocket;
    }
}
