package com.garrobex.ema.ui.enrollment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.SecureCharValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brarovia.mobilefusion.client.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for creating and relaying QR scan request.
 */
class QrEnrollmentHelper {

    /**
     * A {@link Bundle} key for server.
     */
    static final String KEY_SERVER = "Server";

    /**
     * A {@link Bundle} key for login.
     */
    static final String KEY_LOGIN = "Login";

    /**
     * A {@link Bundle} key for password.
     */
    static final String KEY_PASSWORD = "Password";

    // json keys

    /**
     * Json key for version.
     */
    private static final String KEY_VERSION = "version";
    /**
     * Json key for url.
     */
    private static final String KEY_URL = "url";
    /**
     * Json key for username.
     */
    private static final String KEY_USERNAME = "username";
    /**
     * Json key for password.
     */
    private static final String KEY_JSON_PASSWORD = "password";

    /**
     * Initiate QR code scanning. Activity calling this method should handle:
     *
     * <pre><code>onActivityResult (int, int, Intent)</code></pre>
     *
     * in order to provide user with feedback about scanning process.
     */
    static void startQrScan(Activity parentActivity) {

        // Starts the scan with the enrollment prompt and a QR-only filter. The outcome arrives in
        // the caller's onActivityResult and is read by parseQrResult.
        IntentIntegrator integrator = new IntentIntegrator(parentActivity);

        integrator.setRequestCode(49374);

        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt(parentActivity.getString(R.string.enrollment_qr_message));
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Parses result from incoming Intent, expecting Activity to provide this data from
     * {@link Activity#onActivityResult(int, int, Intent)}, extracting enrollment parameters and
     * returns {@link Bundle} populated with them.
     *
     * @param requestCode Request code for activity passed to
     *                    {@link Activity#onActivityResult(int, int, Intent)}.
     * @param resultCode  Result code, passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @param intent      Intent passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @return Populated {@link Bundle}, or {@code null} if the scan has no contents.
     * @throws InvalidQrCodeException when {@code intent} does not contain valid
     *                                data.
     */
    static Bundle parseQrResult(int requestCode, int resultCode, Intent intent)
            throws InvalidQrCodeException {
        // A null result is reported as invalid data here, not skipped, so only results from this
        // scan should be passed in.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult == null) {
            throw new InvalidQrCodeException("QR code scanning result has incorrect data");
        }

        // Stays null when getContents() has no contents; that path returns null instead of throwing.
        Bundle resultBundle = null;

        String result = scanResult.getContents();
        if (result != null) {
            JSONObject jsonObject;
            int version;
            String url;
            String username;
            // The password is optional in the payload and stays null when its key is absent.
            SecureCharValue password = null;

            try {
                jsonObject = new JSONObject(scanResult.getContents());
                // getInt and getString throw JSONException for a missing key or an unconvertible
                // value, so such payloads end in the catch below. getString also turns non-string
                // values into text, e.g. 5 becomes "5".
                version = jsonObject.getInt(KEY_VERSION);
                url = jsonObject.getString(KEY_URL);
                username = jsonObject.getString(KEY_USERNAME);

                if (jsonObject.has(KEY_JSON_PASSWORD)){
                    password = new SecureCharValue(jsonObject.getString(KEY_JSON_PASSWORD));
                }
            } catch (JSONException e) {
                throw new InvalidQrCodeException("QR code scanning result has incorrect data");
            }

            // A version of 0 is accepted and negatives are rejected. Only emptiness is checked, so
            // a whitespace url or username passes.
            if (version < 0 || url.isEmpty() || username.isEmpty()) {
                throw new InvalidQrCodeException("QR code scanning result has incorrect data");
            }

            resultBundle = new Bundle();

            // The returned Bundle always has KEY_SERVER and KEY_LOGIN. The version is checked but
            // not stored.
            resultBundle.putString(KEY_SERVER, url);
            resultBundle.putString(KEY_LOGIN, username);

            // An empty password is left out, so KEY_PASSWORD is absent both when the key is
            // missing and when its value is empty.
            if (password != null && !password.isEmpty()){
                resultBundle.putParcelable(KEY_PASSWORD, password);
            }
        }

        return resultBundle;
    }
}
