package com.garrobex.intunedeviceinfolib.utility;

import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.net.GDHttpClient;
import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gd.utility.GDUtility;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The auth token and PUT body are instance fields. They carry over between calls on the same
 * instance.
 */
public class HTTPExecutor {
    private String body;
    private String gdAuthToken = null;

    /**
     * Model class used for mapping the request json directly
     */
    class AADIDRequest {
        String aaDeviceId;
        ArrayList easIds;
    }

    /**
     * Parse status code from json response
     */
    public int parseStatusCode(String jsonResponse) {
        try {
            // Extract status from response
            JSONObject responseJSON = new JSONObject(jsonResponse);
            int status = responseJSON.getInt("status");
            IntuneDeviceInfoLog.debug(this, "Status code fetching AAID: " + status);
            return status;
        } catch (Exception e) {
            IntuneDeviceInfoLog.error(this, "Error while parsing json to fetch status code: " + e.getMessage());
        }

        // A parse failure returns 0, which isRetryableStatus treats as not retryable.
        return 0;
    }

    /**
     * Builds request json using model class for auto mapping
     */
    private String buildAadIdRequestJson(String clientId, String easIds) {
        AADIDRequest mappingRequestPojo = new AADIDRequest();
        mappingRequestPojo.aaDeviceId = clientId;
        // A null input sends an empty easIds array. Gson would otherwise leave a null field out of
        // the JSON.
        if(easIds == null) {
            mappingRequestPojo.easIds = new ArrayList();
        } else {
            // The split is on bare commas with no trimming, so "a, b" gives ["a", " b"].
            mappingRequestPojo.easIds = new ArrayList<>(Arrays.asList(easIds.split(",")));
        }
        Gson gson = new Gson();
        return gson.toJson(mappingRequestPojo);
    }

    /**
     * GDAUTH token setter for synchronous network requests
     */
    private void setGdAuthToken(String token) {
        this.gdAuthToken = token;
    }

    /**
     * Check if the given status result warrants retry
     */
    public boolean isRetryableStatus(int code) {
        switch(code) {
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            // 404 is retried along with timeouts and gateway errors.
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Parse client id from json response
     */
    public String parseClientId(String jsonResponse) {
        // On failure this returns "", while parseDeviceId returns null.
        String clientId = "";
        try {
            JSONObject responseJSON = new JSONObject(jsonResponse);
            clientId = responseJSON.getString("clientId");
            IntuneDeviceInfoLog.debug(this, "Got Client Id.");
        } catch (Exception e) {
            IntuneDeviceInfoLog.error(this, "Error while parsing json to fetch status code: " + e.getMessage());
        }

        return clientId;
    }
    /**
     * Parse Device Id from json response
     */
    public String parseDeviceId(String jsonResponse) {
        try {
            JSONObject deviceId = new JSONObject(jsonResponse);
            // Extract device id from response
            String id = deviceId.getJSONObject("id").getString("aaDeviceId");
            IntuneDeviceInfoLog.debug(this,"Obtained Device Id from GET Config: " + id);
            return id;
        } catch (Exception e) {
            IntuneDeviceInfoLog.error(this, "Error while parsing json to fetch Device Id: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads inputStream retrieved from server and returns it as a trimmed String
     */
    public String readResponseBody(HttpResponse httpResponse) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = httpResponse.getEntity().getContent();
        try {
            byte buf[] = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
        } finally {
            inputStream.close();
        }
        // toString() decodes with the platform default charset, not a charset from the response.
        String response = byteArrayOutputStream.toString().trim();
        return response;
    }

    /**
     * Sets a body for PUT call
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Http Put call with given url and EAS mappings
     * The calls are blocked and have a timeout of 3 mins
     */
    public HttpResponse executePut(
            String endPoint,
            String easDeviceIds,
            String aaDeviceId
    ) throws IOException {
        // Auth token needs to be fetched first since next operation is synchronous network call
        fetchGdAuthToken(endPoint);

        HttpPut conn = new HttpPut(endPoint);
        String gDataAuthToken = gdAuthToken != null ? gdAuthToken : "no_gd_auth_token";
        conn.addHeader("X-Auth-Token", gDataAuthToken);

        JSONObject jsonObject = null;

        String data = buildAadIdRequestJson(aaDeviceId, easDeviceIds);
        setBody(data);

        if (body != null) {
            conn.addHeader("Content-Type", "application/json");
            try {
                // The body goes through JSONObject before use. If parsing fails, the error is
                // logged and the PUT is still sent with no entity.
                jsonObject = new JSONObject(body);
                StringEntity stringData =
                        new StringEntity(jsonObject.toString(), StandardCharsets.UTF_8.name());
                conn.setEntity(stringData);
            } catch (Exception e) {
                IntuneDeviceInfoLog.error(this,
                        "Exception when setting entity for post data to server" + e.getMessage()
                );
            }
        }

        // A new client is built per request, so each call gets the timeouts from
        // HttpConnectionPool.
        GDHttpClient httpClient = HttpConnectionPool.getInstance().createClient();

        return httpClient.execute(conn);
    }


    /**
     * Http Get call with given url for client Id
     * The calls are blocked and have a timeout of 1 min
     */
    public HttpResponse executeGet(String url) throws IOException {
        // Auth token needs to be fetched first since next operation is synchronous network call
        fetchGdAuthToken(url);

        HttpGet conn = new HttpGet(url);
        conn.addHeader("Content-Type", "application/json");
        String gDataAuthToken = gdAuthToken != null ? gdAuthToken : "no_gd_auth_token";
        conn.addHeader("X-Auth-Token", gDataAuthToken);

        GDHttpClient httpClient = HttpConnectionPool.getInstance().createClient();

        return httpClient.execute(conn);
    }


    /**
     * Fetches the GDAUTH token BEFORE any request to server can be made
     * Must be called before methods that make consecutive network calls.
     */
    public void fetchGdAuthToken(String endPoint) {
        GDUtility gdUtility = new GDUtility();
        // A fresh lock per call means a callback only wakes the fetch that registered it.
        final Object lock = new Object();
        setGdAuthToken(null);
        String err = "getAuthToken: Unexpected error in Auth token retrieval";
        try {
            // The lock is held while the callback is registered and until wait releases it. A
            // callback on another thread therefore blocks at its own synchronized(lock) until this
            // thread waits, so its notify cannot be lost. A callback on this same thread re-enters
            // the lock.
            synchronized (lock) {
                gdUtility.getGDAuthToken("IntuneDeviceInfo", endPoint, new GDAuthTokenCallback() {
                    @Override
                    public void onGDAuthTokenFailure(int errorCode, String msg) {
                        IntuneDeviceInfoLog.debug(HTTPExecutor.this, "onGDAuthTokenFailure: Failed to retrieve the Auth Token: " + msg);

                        try {
                            // On failure the stored token is "", not null. The request then sends
                            // an empty X-Auth-Token instead of the placeholder.
                            setGdAuthToken("");
                            IntuneDeviceInfoLog.error(HTTPExecutor.this,  "onGDAuthTokenFailure: Auth Token retrieval Failure");
                        } finally {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }

                    @Override
                    public void onGDAuthTokenSuccess(String token) {
                        IntuneDeviceInfoLog.debug(HTTPExecutor.this, "onGDAuthTokenSuccess");

                        try {
                            setGdAuthToken(token);
                            if (token == null || token.trim().length() == 0) {

                                IntuneDeviceInfoLog.error(HTTPExecutor.this, "onGDAuthTokenSuccess: Auth Token is empty");
                            }
                        } finally {
                            synchronized (lock) {
                                IntuneDeviceInfoLog.debug(HTTPExecutor.this, "onGDAuthTokenSuccess: notifyAll called");
                                lock.notifyAll();
                            }
                        }
                    }
                });

                // Will wait 500ms to receive the callbacks, as we are trying to make network call in the following lines so not block further
                if (TextUtils.isEmpty(gdAuthToken)) {
                    // This waits only while no token is stored. The token is cleared when this
                    // method starts, so a token from an earlier call is not reused.
                    IntuneDeviceInfoLog.debug(this,"getAuthToken: wait called");
                    // The wait is bounded to 500 ms and is not repeated on a spurious wakeup.
                    // Afterwards the token may still be null, and the caller then sends the
                    // placeholder header.
                    lock.wait(500);
                }
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (GDNotAuthorizedError e) {
            // Both failure paths end at the single error log below. The interrupt case logs the
            // generic message.
            err = "getAuthToken: GDNotAuthorizedError " + e.toString();
        }
        IntuneDeviceInfoLog.error(this, err);
    }
}
