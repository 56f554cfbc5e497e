/*
 * Uploads device logs by serializing them to UTF-8 XML and posting the text to the device/logs
 * path under a base URL. The data is checked and the URL resolved before a RequestTask is handed
 * to submit. The task's execute sends the POST through a mutual-auth transport that is created on
 * first use and reused afterwards.
 */
package logging;

import a2.BaseClient;

import android.text.TextUtils;

import app.device2.NetworkException;

import com.garrobex.emalib.util.EmaException;
import com.brarovia.mdm.v1.dto.DeviceLogs;

import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import x1.XmlPayloadUtils;
import app.proxy.AuthType;
import app.proxy.FailoverHttpClient;
import app.proxy.RequestTask;
import app.proxy.ServerConfig;
import app.proxy.TransportException;
import app.proxy.TransportResponse;

public class LogUploadClient extends BaseClient {

    private final String baseUrl;
    private final ServerConfig certificate;
    private final TrustManager[] trustManagers;
    private final KeyManager[] keyManagers;

    private FailoverHttpClient transport;

    public LogUploadClient(String baseUrl, ServerConfig certificate, TrustManager[] trustManagers,
                           KeyManager[] keyManagers) {
        this.baseUrl = baseUrl;
        this.certificate = certificate;
        this.trustManagers = trustManagers;
        this.keyManagers = keyManagers;
    }

    private void postData(final String data, String path) throws NetworkException, EmaException {
        // Null or empty data is rejected before any URL is resolved or task built.
        if (TextUtils.isEmpty(data)) {
            throw new EmaException(EmaException.ErrorCode.GENERIC_ERROR, "Information data string is empty");
        }
        submit(new RequestTask(resolveUrl(path)) {
            @Override
            protected TransportResponse execute()
                    throws NetworkException, EmaException, TransportException {
                // url is the resolved address held by the task
                return getTransport().send(url, FailoverHttpClient.HttpMethod.POST, data,
                        new HashMap<>());
            }
        });
    }

    /**
     * Synchronized so concurrent callers share one transport. If creation throws, the field stays
     * null and the next call tries again.
     */
    private synchronized FailoverHttpClient getTransport() throws EmaException {
        if (transport == null) {
            transport = createTransport(AuthType.AuthMode.Mutual);
        }
        return transport;
    }

    private FailoverHttpClient createTransport(AuthType.AuthMode authMode) throws EmaException {
        try {
            // The single configured server is wrapped in a one-element array.
            return new FailoverHttpClient(authMode, new ServerConfig[]{certificate}, trustManagers,
                    keyManagers, null);
        } catch (TransportException e) {
            throw new EmaException(EmaException.ErrorCode.GENERIC_ERROR, "Cannot create http transport instance", e);
        }
    }

    private String resolveUrl(String urlTemplate) throws EmaException {
        // Checked when the task is built, so a null base fails before any network call.
        if (baseUrl == null) {
            throw new EmaException(EmaException.ErrorCode.PERIMETER_GONE, "Null device perimeter");
        }
        // Example: base srv with device/logs or /device/logs gives srv/device/logs in both cases.
        // A trailing slash on the base is kept, so srv/ gives srv//device/logs.
        return urlTemplate.startsWith("/") ? baseUrl + urlTemplate : baseUrl + "/" + urlTemplate;
    }

    public void uploadLogs(DeviceLogs data) throws NetworkException, EmaException {
        postData(XmlPayloadUtils.toXmlUtf8(data), "/device/logs");
    }
}
