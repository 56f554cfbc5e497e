/*
 * Sends a server request through a ResponseHandler and turns its HTTP outcome into a return value
 * or a ServerException. sendRequest executes the request in a loop and decodes and logs any body.
 * A 503 response leads to a randomized 30 to 60 second wait and another attempt. Other non-200
 * statuses go to throwForResponse when the handler allows them. After the final response,
 * subclasses receive the body and headers through the onResponseBody hook.
 */
package server;

import android.text.TextUtils;

import app.device2.NetworkException;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ServerException;
import com.garrobex.emalib.util.ServiceErrorException;
import com.brarovia.mdm.v1.dto.OperationStatus;

import java.security.SecureRandom;
import java.util.Map;

import x1.XmlPayloadUtils;

import app.proxy.ProxyResponse;
import app.proxy.ResponseHandler;

import logging.ReportLogger;

/**
 * A base class for handling the request and response with the server.
 */
public abstract class ServerRequestHandler {

    protected final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Handles the http response and throws the ServerException to the caller
     *
     * @param statusCode The http response status code;
     * @param body   The http body;
     * @throws ServerException
     */
    private void throwForResponse(int statusCode, final String body) throws ServerException {
        // Always throws; it never returns normally to sendRequest.
        ServerException.Reason errorCode = null;
        String message = null;
        int serverErrorCode = 0;

        if (body != null) {
            // A body that parses as an OperationStatus supplies both the message and the server
            // error code, and these take precedence over the status-based default messages below.
            OperationStatus operationStatus = XmlPayloadUtils.fromXml(OperationStatus.class, body);
            if (operationStatus != null) {
                message = "Server returned error code " + operationStatus.getCode();
                serverErrorCode = operationStatus.getCode();
            }
        }

        switch (statusCode) {
            case 401:
                errorCode = ServerException.Reason.REQUEST_UNAUTHORIZED;
                if (TextUtils.isEmpty(message)) {
                    message = "UNAUTHORIZED";
                }
                break;
            case 403:
                errorCode = ServerException.Reason.REQUEST_FORBIDDEN;
                if (TextUtils.isEmpty(message)) {
                    message = "FORBIDDEN";
                }
                break;
            case 410:
                errorCode = ServerException.Reason.PERIMETER_GONE;
                if (TextUtils.isEmpty(message)) {
                    message = "GONE";
                }
                break;
            // A 402 replaces any parsed server code with the license error code and then falls
            // through to the generic SERVER_ERROR reason.
            case 402:
                serverErrorCode = ErrorCode.UNMANAGE_ERROR_LICENSE.getValue();
                // falls through
            default:
                errorCode = ServerException.Reason.SERVER_ERROR;
                if (TextUtils.isEmpty(message)) {
                    message = "Server response code " + statusCode;
                }
                break;
        }

        ServerException exception;
        // A zero code means no usable code was found, so the two-argument constructor is used.
        // Example: a 404 with no body gives SERVER_ERROR with "Server response code 404".
        if (serverErrorCode == 0) {
            exception = new ServerException(errorCode, message);
        } else {
            exception = new ServerException(ErrorCode.valueOfInt(serverErrorCode), errorCode, message);
        }

        throw exception;
    }

    /**
     * To wait before retry.
     *
     * @param retryAttempt The number of retry attempt;
     */
    private void waitBeforeRetry(int retryAttempt) {
        // The argument is used only in the log line; every wait is an independent uniform draw
        // between 30 and 60 seconds, not a growing backoff.
        try {
            SecureRandom random = new SecureRandom();
            final int minWaitMillis = 30 * 1000;
            final int maxWaitMillis = 60 * 1000;
            logger.log(ReportLogger.debugLevel, getClass(), "Waiting and retrying to execute request with attempt "
                + retryAttempt);
            Thread.sleep((long) (minWaitMillis + (random.nextDouble() * (maxWaitMillis - minWaitMillis))));
        } catch (InterruptedException e) {
            logger.logException(e);
            // Restores the interrupt flag so callers can see it; the retry loop still carries on
            // with the next attempt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Subclass hook that sendRequest calls once with the final body, which may be null, and the
     * response headers, but only when a response exists and no exception was thrown.
     */
    protected void onResponseBody(String body, Map<String, String> headers) throws ServerException {}

    /**
     * Send request to the Mdm Server.
     *
     * @param httpClient An http client that will be used to send the request and receive the response.
     * @return ProxyResponse return the HTTP Response.
     * @throws NetworkException
     * @throws ServerException
     * @throws ServiceErrorException
     */
    protected ProxyResponse sendRequest(ResponseHandler httpClient) throws NetworkException, ServerException, ServiceErrorException {
        ProxyResponse httpResponse = null;
        String body = null;
        boolean bRetry = true;
        // Counts attempts. It is incremented after each response, so a fifth consecutive 503 takes
        // it to 6, which throws SERVER_BUSY after four waits.
        int index = 1;

        while (bRetry) {
            httpResponse = httpClient.execute();
            body = null;

            if (httpResponse != null && httpResponse.content != null) {
                // Decodes the bytes with the platform default charset, and body is reset at the
                // start of each iteration so a retry never sees the previous body.
                body = new String(httpResponse.content);

                if (!TextUtils.isEmpty(body)) {
                    // The error message is only logged when the handler allows the status;
                    // unallowed error statuses are logged just as payloads.
                    if ((httpResponse.statusCode >= 400)
                        && httpClient.isAllowedStatus(httpResponse.statusCode)) {
                        String message = XmlPayloadUtils.extractErrorMessage(body);

                        if (TextUtils.isEmpty(message)) {
                            message = "Server response message " + body;
                        }

                        logger.log(ReportLogger.errorLevel, getClass(), message);
                    }

                    // Log the server response payload.
                    BDMIUtils.logPayload("Server Response ", getClass(), body);
                }
            }

            index++;

            // Only 503 triggers another attempt. A null response ends the loop immediately and is
            // returned without calling onResponseBody.
            if ((httpResponse != null) && (httpResponse.statusCode == 503)) {
                if (index > 5) {
                    throw new ServerException(ServerException.Reason.SERVER_BUSY, "Exceeded maximum number of retries or server busy response");
                } else {
                    waitBeforeRetry(index);
                }
            } else {
                if ((httpResponse != null) && (httpResponse.statusCode == 200)) {
                    logger.log(ReportLogger.infoLevel, this.getClass(), "Server responded with success");
                } else {
                    // A non-200 status that the handler does not allow is returned as a normal
                    // response instead of being thrown.
                    if ((httpResponse != null) && httpClient.isAllowedStatus(httpResponse.statusCode)) {
                        throwForResponse(httpResponse.statusCode, body);
                    }
                }

                bRetry = false;
            }
        }

        if (httpResponse != null) {
            onResponseBody(body, httpResponse.headers);
        }

        return httpResponse;
    }
}
