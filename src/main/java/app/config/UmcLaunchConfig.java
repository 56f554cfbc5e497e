/*
 * Reads launch settings from a content provider and exposes them through getters. load() queries
 * the provider, takes the secret and a JSON payload from the first row, and unpacks two nested
 * JSON strings: profile data for the app URL, certificate prints and stc, and device data for user
 * name and password. The getters only return what load() stored, so they are meaningful after it
 * has run. A parse failure is logged, and the fields not yet assigned stay unset.
 */
package app.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.emalib.util.SecureCharValue;

import org.json.JSONException;
import org.json.JSONObject;

import logging.ReportLogger;

public class UmcLaunchConfig {

    private final static String LAUNCH_CP = "content://com.sec.enterprise.knox.cloudmdm.smdms.provider/launchparam";
    private final static String SECRET_KEY = "KEY_APP_SECRET";
    private final static String PAYLOAD_KEY = "KEY_APP_PAYLOAD";
    /**
     * Payload key whose value is itself a JSON string of profile settings, so load() parses it a
     * second time.
     */
    private final static String PROFILE_CUSTOM_DATA_KEY = "mdmProfileCustomData";
    /**
     * Payload key whose value is a nested JSON string holding the device user's name and password.
     */
    private final static String DEVICE_CUSTOM_DATA_KEY = "deviceCustomData";
    private final static String USERNAME_KEY = "userName";
    private final static String PASSWORD_KEY = "password";
    private final static String APP_URL_KEY = "URL";
    private final static String CFPRINT_KEY = "CFPrint";
    private final static String CACFPRINT_KEY = "CACFPrint";
    private final static String STC_KEY = "stc";

    protected final ReportLogger reportLogger = ReportLogger.getInstance();
    protected final Context context;

    private String userName;
    private String appSecret;
    private String appUrl;
    private String cfPrint;
    private String caCfPrint;
    private String stc;
    /**
     * Set only when the payload holds a non-empty password; otherwise it stays null.
     */
    private SecureCharValue password;

    public UmcLaunchConfig(Context context) {
        this.context = context;
    }

    public void load() {
        reportLogger.log(ReportLogger.INFO, UmcLaunchConfig.class, "Preparing to query UMC content provider...");
        // A null cursor skips loading entirely and leaves every field unset.
        Cursor cursor = context.getContentResolver().query(Uri.parse(LAUNCH_CP), null, null, null, null);
        if (cursor != null) {
            try {
                reportLogger.log(ReportLogger.INFO, UmcLaunchConfig.class, "Retrieving payload and credentials from UMC...");
                // Only the first row is read.
                cursor.moveToFirst();
                // The secret is stored before any JSON parsing, so it keeps its value if a later
                // parse step fails.
                this.appSecret = cursor.getString(cursor.getColumnIndex(SECRET_KEY));
                reportLogger.log(ReportLogger.INFO, UmcLaunchConfig.class, "Secret received from UMC.");

                String payload = cursor.getString(cursor.getColumnIndex(PAYLOAD_KEY));
                reportLogger.log(ReportLogger.INFO, UmcLaunchConfig.class, "Payload content received from UMC.");

                JSONObject payloadJson = new JSONObject(payload);

                String profileCustomData = payloadJson.getString(PROFILE_CUSTOM_DATA_KEY);
                JSONObject profileJson = new JSONObject(profileCustomData);
                // The URL is required, because getString throws when the key is absent; the three
                // fields below use optString and fall back to empty strings instead.
                this.appUrl = profileJson.getString(APP_URL_KEY);

                this.cfPrint = profileJson.optString(CFPRINT_KEY);
                this.stc = profileJson.optString(STC_KEY);
                this.caCfPrint = profileJson.optString(CACFPRINT_KEY);

                String deviceCustomData = payloadJson.getString(DEVICE_CUSTOM_DATA_KEY);
                JSONObject deviceJson = new JSONObject(deviceCustomData);
                this.userName = deviceJson.getString(USERNAME_KEY);
                // An empty password leaves the field null rather than wrapping an empty value.
                if (!TextUtils.isEmpty(deviceJson.getString(PASSWORD_KEY))) {
                    this.password = new SecureCharValue(deviceJson.getString(PASSWORD_KEY));
                }
            } catch (NullPointerException | JSONException | IllegalStateException | IndexOutOfBoundsException e) {
                reportLogger.logWithException(ReportLogger.WARNING, UmcLaunchConfig.class, "Unable to parse all content from UMC: ", e);
            } finally {
                // The cursor is closed whether parsing succeeded or not.
                cursor.close();
            }
        }
    }

    /**
     * A null or empty user name comes back as an empty string, so callers never get null here.
     */
    public String getUserName() {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        else {
            return userName;
        }
    }

    public String getAppSecret() {
        if (TextUtils.isEmpty(appSecret)) {
            return "";
        }
        else {
            return appSecret;
        }
    }

    /**
     * Null if load() never reached the profile data, and empty when the key was absent from it.
     */
    public String getStc() {
        return stc;
    }

    /**
     * Null when no non-empty password was loaded.
     */
    public SecureCharValue getPassword() {
        return password;
    }

    /**
     * Unlike the other getters, a missing URL counts as an error: null or empty raises
     * PayloadException.
     */
    public String getAppUrl() throws PayloadException {
        if (TextUtils.isEmpty(appUrl)) {
            throw new PayloadException("Unable to retrieve the application payload from UMC");
        }
        return appUrl;
    }

    public String getCfPrint() {
        return cfPrint;
    }

    public String getCaCfPrint() {
        return caCfPrint;
    }
}
