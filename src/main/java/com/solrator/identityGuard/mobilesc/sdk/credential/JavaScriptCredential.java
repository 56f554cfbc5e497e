/*
 * Drives a JavaScript smart-card toolkit that runs inside a hidden WebView loaded from an app
 * asset, and exposes it as blocking Java calls for PIN handling, signing, APDU exchange and reset.
 * Each blocking operation clears a result field, posts a script call to a Handler on the main
 * looper, because WebView must be used on the UI thread, and then waits on this instance's monitor
 * until that field becomes non-null and the object is notified. Strings come back in response,
 * APDU bytes in byteResponse and resets in resetResponse, while pageLoaded gates startup. One
 * shared instance is handed out by getInstance, which loads the page once and on later calls only
 * re-initializes the bridge. processEncodeCommand turns colon-separated text commands into these
 * calls and encodes the answers back in the same colon-separated form.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.KeyContainer;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserUtil;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteEncoder;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking methods must not be called on the main thread: the script they wait for is posted to
 * that same looper, so it could never run while the caller waits.
 */
public class JavaScriptCredential {
    private static final String TAG = "JavaScriptSC";
    /**
     * Asset page hosting the toolkit script; loadCredential loads it once into each new WebView.
     */
    private static final String FILE_URI = "file:///android_asset/www/androidsc.html";
    /**
     * Replaced on every getInstance call, even when the instance already exists; the WebView keeps
     * the context it was created with.
     */
    static Context appContext;
    private static JavaScriptCredential instance;

    WebView webView;
    /**
     * Cleared before each bridge initialization so a wait cannot be satisfied by a true left over
     * from the earlier page load.
     */
    final AtomicBoolean pageLoaded = new AtomicBoolean();
    final AndroidBridge bridge;
    /**
     * Bound to the main looper, so every posted task runs on the UI thread, in the order it was
     * posted from a given thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Result slots filled by another thread before it notifies this object; each call nulls its
     * slot first and treats non-null as "done", so a stale value from the previous call cannot end
     * the wait early.
     */
    String response;
    String resetResponse;
    /**
     * Shared by transceive, transceiveToolkit, sendResponse and the biometric branch of
     * respondToAuthorizeBrowser, so any one of them can satisfy a waiter on this field.
     */
    byte[] byteResponse;

    /**
     * Creates only the bridge; webView stays null until loadCredential runs, so no script call can
     * be posted before then.
     */
    public JavaScriptCredential() {
        bridge = new AndroidBridge(JavaScriptCredential.this);
    }

    /**
     * Used by getInstance for first creation; returns only after the page has loaded and the
     * bridge has been initialized with vsc, or after an interrupt cuts either wait short.
     */
    private JavaScriptCredential(Context context, VirtualSmartCard vsc) {
        bridge = new AndroidBridge(JavaScriptCredential.this);
        loadCredential(vsc, context);
    }

    /**
     * Fire-and-forget: nothing waits for the task, but because the handler runs posts in order,
     * operations posted later from the same thread run after the mode is set.
     */
    private void applyFipsMode() {
        boolean fipsMode = SmartCredentialSDK.isFips140Compliant();

        if (fipsMode) {
            LogHelper.logDebug(TAG, "Enabling FIPS mode.");
        } else {
            LogHelper.logDebug(TAG, "Disabling FIPS mode.");
        }

        handler.post(new SetFipsModeTask(JavaScriptCredential.this, fipsMode));
    }

    /**
     * Returns the field between the first and second colon, e.g. "COMMAND_APDU:A0B1" gives "A0B1"
     * and "COMMAND_APDU:A0B1:ZZ" gives "A0B1" and logs ":ZZ"; without a colon it returns "".
     */
    private String parseApduPayload(String type) {
        String apduPayload;
        int index = type.indexOf(":");
        if (index == -1) {
            return "";
        } else if (index > 0 && type.length() == index) {
            return "";
        } else {
            int index2 = type.indexOf(":", index + 1);
            if (index2 == -1) {
                apduPayload = type.substring(index + 1);
            } else {
                apduPayload = type.substring(index + 1, index2);
                // Only text after the second colon that is more than the colon itself is logged,
                // so a single trailing colon is accepted silently.
                if (index2 < type.length() - 1) {
                    LogHelper.logDebug(TAG, "Garbage data: {}", type.substring(index2));
                }
            }
        }
        return apduPayload;
    }

    /**
     * Runs only the second startup phase, for an instance whose page is already loaded; an
     * interrupt returns early with pageLoaded still false.
     */
    private void initializeBridge(VirtualSmartCard vsc ) {
        pageLoaded.set(false);
        bridge.initialize(vsc,true);
        synchronized (JavaScriptCredential.this) {
            while (!pageLoaded.get()) {
                try {
                    LogHelper.logDebug(TAG, "Waiting for JavaScript code to run");
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper
                            .logWarn(TAG, "Waiting for JavaScript code to run was interrupted!");
                    return;
                }
            }
        }
    }

    private String buildResponse(String type, byte[] data) {
        // Produces "type:encoded:" with data and "type::" without, e.g. ("OK", null) gives "OK::".
        StringBuilder encodedResponse = new StringBuilder(type);
        encodedResponse.append(":");
        if (data != null) {
            encodedResponse.append(ByteEncoder.encode(data, false, 0));
            encodedResponse.append(":");
        } else {
            encodedResponse.append(":");
        }
        return encodedResponse.toString();
    }

    /**
     * The first call builds and fully loads the instance; later calls reuse it and re-initialize
     * the bridge with the new vsc, so the card in use is whichever vsc was passed last.
     */
    public static JavaScriptCredential getInstance(Context context, VirtualSmartCard vsc) {
        appContext = context;

        if (instance == null) {
            LogHelper.logDebug(TAG, "Creating new JS credential");
            instance = new JavaScriptCredential(context, vsc);
        } else {
            LogHelper.logDebug(TAG, "Existing JS credential");
            instance.initializeBridge(vsc);
        }

        // Both settings are posted again on every call, after loading, so they also apply to a
        // re-initialized bridge.
        instance.applyFipsMode();
        instance.applyConnectionType();
        return instance;
    }

    /**
     * Takes the text before the first colon, e.g. "GET_ATR:" gives "GET_ATR" and "CONNECT" gives
     * "CONNECT"; a leading colon throws because the name would be empty.
     */
    private String extractCommand(String encodeCommand) throws Exception {
        String command;
        int index = encodeCommand.indexOf(":");
        if (index == -1) {
            command = encodeCommand;
        } else if (index == 0) {
            throw new Exception("No encode command found.");
        } else {
            command = encodeCommand.substring(0, index);
        }
        return command;
    }

    /**
     * Logs only the start of the command and then sends it through the toolkit channel, blocking
     * until the reply bytes arrive.
     */
    private byte[] transceiveApduCommand(byte[] apduCommand) {
        String encodedApdu = SCUtils.asHex(apduCommand);
        String partialApduCommand;

        // Ten hex characters are logged for commands longer than four bytes and eight otherwise,
        // so any payload beyond that prefix stays out of the log.
        if (apduCommand.length > 4) {
            partialApduCommand = encodedApdu.substring(0, 10);
        } else if (apduCommand.length > 0) {
            partialApduCommand = encodedApdu.substring(0, 8);
        } else {
            partialApduCommand = "";
        }
        LogHelper.logDebug(TAG, "Received APDU command: {}", partialApduCommand);

        return transceiveToolkit(apduCommand);
    }

    /**
     * Appends one field plus colon per response, so a null entry leaves an empty field, e.g. [r1,
     * null] gives "type:r1::".
     */
    private String buildAggregatedResponse(String type, List<byte[]> responseList) {
        StringBuilder encodedResponse = new StringBuilder(type);
        encodedResponse.append(":");
        for (byte[] data : responseList) {
            if (data != null) {
                encodedResponse.append(ByteEncoder.encode(data, false, 0));
            }
            encodedResponse.append(":");
        }
        return encodedResponse.toString();
    }

    /**
     * Needs an even-length string, because an odd length makes charAt(i + 1) throw; two characters
     * make one byte, e.g. "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private String[] splitArguments(String executeCommand) {
        List<String> apduList = new ArrayList<String>();

        int index = executeCommand.indexOf(":");
        if (index == -1) {
            // No arguments given.
        } else if (index > 0 && executeCommand.length() == index) {
            // Separator at the end: no arguments.
        } else {
            // Split the command by :
            String[] split = executeCommand.split(":");
            // Drop the command part.
            apduList.addAll(Arrays.asList(split).subList(1, split.length));
        }

        return apduList.toArray(new String[apduList.size()]);
    }

    /**
     * Returns the toolkit's string result, or null if the wait is interrupted before one arrives.
     */
    public String verifyPin(final String pin) {
        LogHelper.logDebug(TAG, "Begin verify PIN.");

        // The PIN is escaped for a double-quoted script string because it is pasted into the
        // script text.
        String safePin = SCUtils.escapeStringForJavascript(pin, '"');
        final String scriptInput = "{\"pin\": \"" + safePin + "\"}";
        // A "javascript:" URL given to loadUrl runs the script in the loaded page instead of
        // navigating.
        final String verifyPinJS = "javascript:SmartcardToolkit.verifyPin(" + scriptInput + ")";

        response = null;

        handler.post(new VerifyPinTask(JavaScriptCredential.this, verifyPinJS));

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The verify PIN call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    public String changePin(final String currentPin, final String newPin) {
        String safePin = SCUtils.escapeStringForJavascript(currentPin, '"');
        String safeNewPin = SCUtils.escapeStringForJavascript(newPin, '"');
        // This is a JavaScript object literal evaluated by the page, not JSON, which is why the
        // unquoted hex value 0x80 is accepted.
        final String scriptInput =
                "{\"pin\": \"" + safePin + "\", " + "\"pinType\": 0x80, \"newPin\": \"" + safeNewPin
                        + "\"}";
        final String changePinJS = "javascript:SmartcardToolkit.changePin(" + scriptInput + ")";

        response = null;

        handler.post(new ChangePinTask(JavaScriptCredential.this, changePinJS));

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The change PIN call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    public String signData(final byte[] data, final String hashAlg) {
        return signData(data, hashAlg, PIVKeyAndCertType.PIV_AUTH);
    }

    /**
     * The key reference and data tag from KeyContainer are inserted without quotes, so they must
     * already be valid script expressions; the data goes in as an array of numbers.
     */
    public String signData(final byte[] data, final String hashAlg, PIVKeyAndCertType pivKeyAndCertType) {
        final KeyContainer keyAndDataTag = new KeyContainer(pivKeyAndCertType);
        String digestKey = keyAndDataTag.getKeyReference();
        String dataTag = keyAndDataTag.getDataTag();
        response = null;

        JSONArray bytes = SCUtils.byteArrayToJsonSimpleIntArray(data);

        LogHelper
                .logDebug(TAG, "Signing data with Digest Key {} and Hash Alg {}", digestKey, hashAlg);

        final String scriptInput =
                "{\"data\": " + bytes + ", \"hashAlg\": \"" + hashAlg + "\", \"keyReference\":"
                        + digestKey + ", \"dataTag\":" + dataTag + "}";
        final String signDataJS = "javascript:SmartcardToolkit.signData(" + scriptInput + ")";

        // Uses webView directly rather than a task class, so it depends on loadCredential having
        // created the view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(signDataJS);
            }
        });

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The sign data call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Skipped when the SDK has no connection type, or an empty one; otherwise posted without
     * waiting.
     */
    public void applyConnectionType() {
        String connectionType = SmartCredentialSDK.getConnectionType();
        if (connectionType != null && !connectionType.equals("")) {
            LogHelper.logDebug(TAG, "Connection Type set to: {}", connectionType);
            handler.post(new SetConnectionTypeTask(JavaScriptCredential.this, connectionType));
        }
    }

    /**
     * Runs the script through the bridge and returns at once; no result is awaited.
     */
    public void removeAuthorizedBrowser(int browserId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(AuthorizeBrowserUtil.BROWSER_ID, browserId);
            JavaScriptCredential.this.bridge.runScript("SmartcardToolkit.removeAuthorizedBrowser( "+obj+")");
        } catch (JSONException ex) {
            LogHelper.logError(ex, TAG, "Error removing authorized browser: {}", browserId);
        }

    }

    /**
     * The biometric branch only sets byteResponse and wakes waiters, such as a sendResponse or
     * transceive call; the other branch reports the result to the page as an event.
     */
    public void respondToAuthorizeBrowser(AuthorizeBrowserParams authorizeParams) {
        if (authorizeParams.isBioMetricPin()) {
            LogHelper.logDebug("Entrust SC SDK",
                    "respondToAuthorizeBrowser is called to respond CmdGenerateSessionPin Command");
            LogHelper.logDebug(TAG, "respondToAuthorizeBrowser invoked");

            byte[] errResponse = {(byte) 0x64, (byte) 0x24};
            byte[] wFail = {(byte) 0x69, (byte) 0x82};
            // On success the reply is the session PIN followed by wSuccess, e.g. a four-byte PIN
            // gives six bytes ending 0x90 0x00.
            byte[] wSuccess = {(byte) 0x90, (byte) 00};
            synchronized (JavaScriptCredential.this) {
                try {
                    if (authorizeParams.isSuccessful()) {
                        byte[] w = authorizeParams.getSessionPin();
                        byte[] outData = new byte[w.length + 2];
                        System.arraycopy(w, 00, outData, 00, w.length);
                        System.arraycopy(wSuccess, 00, outData, w.length, 2);
                        LogHelper.logDebug(TAG, "respondToAuthorizeBrowser :  CmdGenerateSessionPin :  Data responding to CmdGenerateSessionPin.");
                        byteResponse = outData;

                    } else {
                        byteResponse = wFail;
                    }
                } catch (Exception e) {
                    // Any exception, such as a null session PIN, still produces a reply so that
                    // the waiting thread is released.
                    LogHelper.logWarn(TAG,
                            "respondToAuthorizeBrowser : Exception in respondToAuthorizeBrowser = {}",
                            e.toString());
                    byteResponse = errResponse;
                }
                // notifyAll wakes every waiting thread; each one rechecks its own field.
                JavaScriptCredential.this.notifyAll();
            }

        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put(AuthorizeBrowserUtil.SUCCESS, authorizeParams.isSuccessful());
                obj.put(AuthorizeBrowserUtil.PUBLIC_KEY, authorizeParams.getPublicKey());
                obj.put(AuthorizeBrowserUtil.BROWSER_TYPE, authorizeParams.getBrowserType());
                obj.put(AuthorizeBrowserUtil.COMPUTER_NAME, authorizeParams.getComputerName());
                // Timestamp in milliseconds since the epoch, taken when the reply is built.
                obj.put(AuthorizeBrowserUtil.DATE, new Date().getTime());
                LogHelper.logDebug(TAG, "Responding to SSO and result is : {}", obj.toString());
                // Escapes quotes so the JSON text can sit inside a double-quoted script string,
                // e.g. {"success":true} becomes {\"success\":true}.
                String temp = obj.toString().replace("\"", "\\\"");
                JavaScriptCredential.this.bridge.runScript(
                        "EntrustSC.triggerEventCallback(\"SCCrypto:authorizeBrowser\", \"" + temp + "\")");
            } catch (JSONException ex) {
                LogHelper.logError(ex, TAG, "Error responding to SSO");
            }
        }
    }

    /**
     * Fire-and-forget: the flag and session id are passed to the page as an object and nothing
     * waits for a reply.
     */
    public void setAuthenticatedPin(boolean isAuthenticated, String sessionId) {
        LogHelper.logDebug(TAG,
                "setAuthenticated : Setting PIV Application Pin authenticated for the given the session : {}",
                sessionId);

        JSONObject obj = new JSONObject();
        try {
            obj.put("isAuthenticated", isAuthenticated);
            obj.put("session", sessionId);
            JavaScriptCredential.this.bridge.runScript("SmartcardToolkit.setAuthenticatedPIN( "+obj+")");
        } catch (JSONException ex) {
            LogHelper.logError(ex, TAG, "Error setting PIV Application Pin authenticated for the given session {}",
                    sessionId);
        }
    }

    /**
     * Waits on byteResponse like transceive, so it returns whichever reply fills that field first.
     */
    public byte[] sendResponse(final boolean isSuccess) {
        byteResponse = null;

        handler.post(new SendResponseTask(JavaScriptCredential.this, isSuccess));

        synchronized (JavaScriptCredential.this) {
            while (byteResponse == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The sendResponse call was interrupted!");
                    break;
                }
            }
        }

        return byteResponse;
    }

    public byte[] transceive(byte[] apdu) {
        byteResponse = null;

        // The command bytes become a numeric array literal that is passed straight into the script
        // call.
        final String commandApduStr = SCUtils.byteArrayToJsonIntArray(apdu);
        final String transceiveJS = "javascript:EntrustSC.transceive(" + commandApduStr + ")";

        handler.post(new TransceiveTask(JavaScriptCredential.this, transceiveJS));

        synchronized (JavaScriptCredential.this) {
            while (byteResponse == null) {
                try {
                    LogHelper.logDebug(TAG, "transceive thread ID is: {}", Thread.currentThread().getId());
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The transceive call was interrupted!");
                    break;
                }
            }
        }

        return byteResponse;
    }

    /**
     * Same flow as verifyPin, but with a pinType that selects another PIN, written as the string
     * "0x00" rather than as a number.
     */
    public String verifyGlobalPin(final String pin) {
        LogHelper.logDebug(TAG, "Begin verify global PIN.");

        String safePin = SCUtils.escapeStringForJavascript(pin, '"');
        final String scriptInput = "{\"pin\": \"" + safePin + "\", \"pinType\":\"0x00\"" + "}";
        final String verifyPinJS = "javascript:SmartcardToolkit.verifyPin(" + scriptInput + ")";

        response = null;

        handler.post(new VerifyGlobalPinTask(JavaScriptCredential.this, verifyPinJS));

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The verify global PIN call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Only newPin is escaped; unblockData is placed between quotes exactly as given.
     */
    public String unblockPinResponse(final String unblockData, final String newPin) {
        String safeNewPin = SCUtils.escapeStringForJavascript(newPin, '"');
        final String scriptInput =
                "{\"response\": \"" + unblockData + "\", " + "\"newPin\": \"" + safeNewPin + "\"}";
        final String unblockPinResponseJS =
                "javascript:SmartcardToolkit.unblockPinResponse(" + scriptInput + ")";

        response = null;

        handler.post(new UnblockPinResponseTask(JavaScriptCredential.this, unblockPinResponseJS));

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The unblock PIN response call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Same shape as signData, but it passes an already computed hash under the "hash" key.
     */
    public String signHash(final byte[] hash, final String hashAlg, final PIVKeyAndCertType pivKeyAndCertType) {
        final KeyContainer keyAndDataTag = new KeyContainer(pivKeyAndCertType);
        String digestKey = keyAndDataTag.getKeyReference();
        String dataTag = keyAndDataTag.getDataTag();

        LogHelper
                .logDebug(TAG, "Signing hash with Digest Key {} and Hash Alg {}", digestKey, hashAlg);

        response = null;

        JSONArray array = SCUtils.byteArrayToJsonSimpleIntArray(hash);

        final String scriptInput =
                "{\"hash\": " + array + ", \"hashAlg\": \"" + hashAlg + "\", \"keyReference\": "
                        + digestKey + ", \"dataTag\": " + dataTag + "}";
        final String signHashJS = "javascript:SmartcardToolkit.signHash(" + scriptInput + ")";

        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(signHashJS);
            }
        });

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The sign hash call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Unlike resetWhenReady this always posts the reset, even without an active card, and waits on
     * resetResponse.
     */
    public void reset() {
        resetResponse = null;

        handler.post(new ResetCardTask(JavaScriptCredential.this));

        synchronized (JavaScriptCredential.this) {
            while (resetResponse == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The reset call was interrupted!");
                    break;
                }
            }
        }
    }

    /**
     * Same as transceive except for the extra "toolkit" argument; transceiveApduCommand uses this
     * variant.
     */
    public byte[] transceiveToolkit(byte[] apdu) {
        byteResponse = null;

        final String commandApduStr = SCUtils.byteArrayToJsonIntArray(apdu);
        final String transceiveJS =
                "javascript:EntrustSC.transceive(" + commandApduStr + ", \"toolkit\")";

        handler.post(new TransceiveToolkitTask(JavaScriptCredential.this, transceiveJS));

        synchronized (JavaScriptCredential.this) {
            while (byteResponse == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The transceive call was interrupted!");
                    break;
                }
            }
        }

        return byteResponse;
    }

    /**
     * Returns the encoded reply, or null for ABORT_ENCODING, blank or unknown commands and
     * interrupted waits, so a null result alone does not show which case occurred.
     */
    public String processEncodeCommand(String encodeCommand) throws Exception {
        String command = extractCommand(encodeCommand);

        LogHelper.logDebug(TAG, "Received encode command = {}", command);
        String apduPayload;
        // Starts with one empty entry so apduList[0] exists for single-payload commands.
        String[] apduList = {""};

        if (command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
            apduList = splitArguments(encodeCommand);
            LogHelper.logDebug(TAG,
                    "Received aggregated encode command = {} with {} APDUs.",
                    command,
                    apduList.length);
        } else {
            apduPayload = parseApduPayload(encodeCommand);
            apduList[0] = apduPayload;
        }
        // Decoded for every command, but the result is only used by COMMAND_APDU.
        byte[] outBytes = ByteEncoder.decode(apduList[0]);

        if (command.equalsIgnoreCase("COMMAND_APDU")) {
            return buildResponse("RESPONSE_APDU", transceiveApduCommand(outBytes));
        } else if (command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
            List<byte[]> responseList = new ArrayList<>();
            // Sends the APDUs in order, each one blocking until its reply arrives.
            for (int i = 0; i < apduList.length; i++) {
                String codedApdu = apduList[i];
                LogHelper.logInfo(TAG, "Index {} encoded: {}", i, codedApdu);
                byte[] responseApdu = transceiveApduCommand(ByteEncoder.decode(codedApdu));
                responseList.add(responseApdu);

                // Stop processing once an APDU response is not successful
                if (!SCUtils.isSuccessResponse(responseApdu)) {
                    break;
                }
            }
            // The list holds one reply per APDU sent, including the failing one, e.g. three APDUs
            // with the second failing give "RESPONSE_APDU_AGGREGATED:r1:r2:".
            return buildAggregatedResponse("RESPONSE_APDU_AGGREGATED", responseList);
        } else if (command.equalsIgnoreCase("ABORT_ENCODING")) {
            return null;
        } else if (command.equalsIgnoreCase("CONNECT")) {
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("DISCONNECT")) {
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("DISCONNECT_AND_RESET")) {
            // Blocks until the reset finishes when a card is active, before "OK" is returned.
            resetWhenReady();
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("BEGIN_EXCLUSIVE")) {
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("END_EXCLUSIVE")) {
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("GET_ATR")) {
            // Fixed ATR returned for every GET_ATR request, whatever the card is.
            byte[] atr = hexToBytes("3BFF1300008131FE45" + "80F9A0000003080000" + "100053454E5429");
            return buildResponse("GET_ATR_RSP", atr);
        } else if (command.equalsIgnoreCase("GET_PROTOCOL")) {
            return buildResponse("GET_PROTOCOL_RSP", "*".getBytes());
        } else if (command.equalsIgnoreCase("OPEN_LOGICAL_CHANNEL")) {
            return buildResponse("ERROR", "Logical channels not supported.".getBytes());
        } else if (command.equalsIgnoreCase("CLOSE_CHANNEL")) {
            return buildResponse("OK", null);
        } else if (command.equalsIgnoreCase("GET_CHANNEL_NUMBER")) {
            return buildResponse("GET_CHANNEL_NUMBER_RSP", "0".getBytes());
        } else if (!command.trim().equals("") || command.trim().length() != 0) {
            LogHelper.logWarn(TAG, "Bad encode command: {}", command);
        }

        return null;
    }

    /**
     * Unlike the signing calls, the key reference and data tag here are fixed in the script
     * instead of coming from KeyContainer.
     */
    public String authenticate(final String encodedAuthChallenge, final String hashAlg) {
        response = null;

        final String scriptInput = "{\"challenge\": \"" + encodedAuthChallenge + "\", \"hashAlg\": \""
                + hashAlg + "\", \"keyReference\": 0x9a, \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
        final String authenticateJS = "javascript:SmartcardToolkit.authenticate(" + scriptInput + ")";

        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(authenticateJS);
            }
        });

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The authenticate call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Returns at once without resetting when the bridge has no active card; otherwise it posts a
     * bridge reset and waits on resetResponse.
     */
    public void resetWhenReady() {
        if (bridge.activeCard == null) {
            return;
        }

        resetResponse = null;

        handler.post(new ResetBridgeTask(JavaScriptCredential.this));

        synchronized (JavaScriptCredential.this) {
            while (resetResponse == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The reset call was interrupted!");
                    break;
                }
            }
        }
    }

    /**
     * Takes no input; the challenge string returned here feeds unblockPinResponse.
     */
    public String getUnblockPinChallenge() {
        response = null;

        handler.post(new UnblockPinChallengeTask(JavaScriptCredential.this));

        synchronized (JavaScriptCredential.this) {
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The unblock PIN challenge call was interrupted.");
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Uses the "JSI" log tag rather than TAG for its start and end messages.
     */
    public String selectPivApplet() {
        LogHelper.logDebug("JSI", "Select PIV Applet");
        response = null;

        handler.post(new SelectPivAppletTask(JavaScriptCredential.this));

        synchronized (JavaScriptCredential.this) {
            LogHelper.logDebug(TAG, "selectPivApplet thread ID is: {}", Thread.currentThread().getId());
            while (response == null) {
                try {
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "The select PIV call was interrupted.");
                    break;
                }
            }
        }

        LogHelper.logDebug("JSI", "Got the toolkit response: {}", response);

        return response;
    }

    /**
     * Two-phase startup: wait for the page to load, then clear the flag, initialize the bridge and
     * wait again for the script to report that it ran.
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    public void loadCredential(final VirtualSmartCard vsc, final Context context) {
        LogHelper.logDebug(TAG, "Loading credential: {}", FILE_URI);

        // On the main thread the WebView is built here directly; from any other thread the same
        // setup is posted as a task.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            LogHelper.logDebug(TAG, "Loading URL directly on main event thread");
            webView = new WebView(context);
            webView.setWebChromeClient(new JsWebChromeClient(JavaScriptCredential.this));
            webView.getSettings().setJavaScriptEnabled(true);
            // Exposes the bridge to the page as the global object "Android", which is how page
            // scripts reach Java.
            webView.addJavascriptInterface(bridge, "Android");
            webView.loadUrl(FILE_URI);
        } else {
            handler.post(new LoadPageTask(JavaScriptCredential.this, context));
        }

        // First wait ends when the page load sets pageLoaded; an interrupt abandons startup before
        // the bridge is initialized.
        synchronized (JavaScriptCredential.this) {
            while (!pageLoaded.get()) {
                try {
                    LogHelper.logDebug(TAG, "Waiting for page to be loaded");
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper.logWarn(TAG, "Waiting for page to be loaded was interrupted!");
                    return;
                }
            }
        }

        LogHelper.logDebug(TAG, "About to initialize the JS interface.");

        // Cleared so the next wait tracks initialization and not the load that just finished.
        pageLoaded.set(false);
        bridge.initialize(vsc,false);

        synchronized (JavaScriptCredential.this) {
            while (!pageLoaded.get()) {
                try {
                    LogHelper.logDebug(TAG, "Waiting for JavaScript code to run");
                    JavaScriptCredential.this.wait();
                } catch (InterruptedException ex) {
                    LogHelper
                            .logWarn(TAG, "Waiting for JavaScript code to run was interrupted!");
                    return;
                }
            }
        }
    }
}
