/*
 * Implements the SCEP library's client callbacks for the device. HTTP requests go through a
 * FailoverHttpClient built with custom trust managers, and its result is copied into the library's
 * HttpResponse. The library's integer log levels are mapped onto ReportLogger levels. Requests for
 * the MDM channel are forwarded to the container's MDM interface under the fixed engine name
 * "scepEngine".
 */
package scep;

import android.text.TextUtils;

import app.exceptions.DeviceException;
import app.device2.NetworkException;

import app.ServiceContainer;

import com.garrobex.android.scep.HttpResponse;
import com.garrobex.android.scep.ScepClient;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import app.proxy.AuthType;
import app.proxy.FailoverHttpClient;
import app.proxy.HttpResult;
import app.proxy.TransportException;

import logging.ReportLogger;

import features.CustomTrustManagers;

public class MdmScepClient implements ScepClient
{
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Class<?> sourceClass = MdmScepClient.class;
    private final FailoverHttpClient httpClient;

    public MdmScepClient(PlatformManager platformManager, boolean allowUntrusted) throws DeviceException, TransportException
    {
        // The HTTP client and its trust managers are built once per instance, so allowUntrusted
        // cannot change afterwards; a failure while building them surfaces as the constructor's
        // checked exceptions.
        this.httpClient = new FailoverHttpClient(AuthType.AuthMode.Customized, null, CustomTrustManagers.getTrustManagers(platformManager, true, allowUntrusted), null, null);
    }

    /**
     * Entries with a null or empty key are skipped, and keys and values are added together so that
     * both arrays stay aligned by index; for example {"": "x", "A": "1"} yields keys ["A"] and
     * values ["1"].
     */
    private void copyResponseHeaders(final HttpResponse response, final Map<String, String> headers)
    {
        final List<String> headerKeys = new ArrayList<>();
        final List<String> headerValues = new ArrayList<>();

        for (final Map.Entry<String, String> entry : headers.entrySet())
        {
            if (!TextUtils.isEmpty(entry.getKey()))
            {
                headerKeys.add(entry.getKey());
                headerValues.add(entry.getValue());
            }
        }

        response.responseHeaderKeys = headerKeys.toArray(new String[headerKeys.size()]);
        response.responseHeaderValues = headerValues.toArray(new String[headerValues.size()]);
    }

    /**
     * Levels 0 and 1 map to error, 2 to warning, 3 to info, and anything else, including negative
     * values, to debug.
     */
    private Level toLevel(final int level)
    {
        switch (level)
        {
            case 0:
            case 1:
                return ReportLogger.errorLevel;
            case 2:
                return ReportLogger.warningLevel;
            case 3:
                return ReportLogger.infoLevel;
            default:
                return ReportLogger.debugLevel;
        }
    }

    /**
     * Returns null both when the MDM call throws, after logging its message at error level, and
     * when transformData itself returns null.
     */
    public byte[] sendViaMdm(final byte[] input)
    {
        byte[] response = null;

        try
        {
            final MDMInterface mdmInterface = ServiceContainer.getInstance().getMdmFactory().getInterface();
            response = mdmInterface.transformData("scepEngine", input);
        }
        catch (MdmException | NetworkException e)
        {
            logger.log(ReportLogger.errorLevel, sourceClass, e.getMessage());
        }

        if (response != null)
        {
            // The full payload is decoded with the platform default charset and logged at debug
            // level.
            final String content = new String(response);
            logger.log(ReportLogger.debugLevel, sourceClass, "sendAscepViaMdmChannel() BYTES: " + content);
        }

        return response;
    }

    @Override
    public HttpResponse httpRequest(final int method, final String url, final String[] reqHeaders, final String[] headerValues, final byte[] content)
    {
        final HttpResponse httpResponse = new HttpResponse();
        try
        {
            // Only 0 selects GET; any other value, such as 1 or 5, is sent as POST.
            final FailoverHttpClient.HttpMethod httpMethod = method == 0 ? FailoverHttpClient.HttpMethod.GET: FailoverHttpClient.HttpMethod.POST;
            final Map<String, String> headers = new HashMap<>();
            // headerValues must be at least as long as reqHeaders; if a header name repeats, the
            // HashMap keeps its last value.
            if (reqHeaders.length > 0)
            {
                for (int i = 0; i < reqHeaders.length; i++)
                {
                    headers.put(reqHeaders[i], headerValues[i]);
                }
            }

            final HttpResult response = this.httpClient.send(url, httpMethod, headers, content);
            httpResponse.responseCode = response.statusCode;
            // responseCodeDescription carries the response's content type.
            httpResponse.responseCodeDescription = response.contentType;
            httpResponse.responseContent = response.body;
            copyResponseHeaders(httpResponse, response.headers);
            return httpResponse;
        }
        catch (NetworkException | TransportException e)
        {
            // Failures are logged at warning level and rethrown unchecked, so the library receives
            // an exception instead of an HttpResponse.
            final String message = "Failed HttpRequest: " + url + " - Reason: " + e.getMessage();
            logger.log(ReportLogger.warningLevel, MdmScepClient.class, message);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public void log(final int level, final String str, final String msg)
    {
        // The str argument is ignored; every message is attributed to this class.
        logger.log(toLevel(level), sourceClass, msg);
    }

    @Override
    public void log(final int level, final String str, final String msg, final Exception e)
    {
        logger.log(toLevel(level), sourceClass, msg);
        logger.logException(e);
    }

    @Override
    public byte[] sendAscepViaMdmChannel(final String engineName, final byte[] request)
    {
        return sendViaMdm(request);
    }
}
