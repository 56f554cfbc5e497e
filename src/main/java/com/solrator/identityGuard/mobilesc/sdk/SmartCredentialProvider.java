/*
 * Runs the client side of a smart credential's life cycle against a provider server: activation,
 * registration and updates, polling, fetching and answering security challenges, and card
 * operations such as PIN checks, resets, signing and raw APDU exchange. Each server call builds a
 * Hashtable of form fields, posts it through SmartCredentialSDK's comm callback to the URL from
 * buildPollUrl, and parses the UTF-8 body as a JSON object. An UNSUPPORTED_VERSION reply stores
 * the server's last listed API version on the credential and retries once. Error replies end in
 * throwForStatus, which maps status strings to typed exceptions. Instance methods need
 * loadSmartCredential first, which sets the credential and its card engine.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteEncoder;
import com.solrator.identityGuard.mobilesc.sdk.exception.CertificateInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.EncodingFailureException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityPolicyException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerUnavailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.UnauthorizedException;
import com.solrator.identityGuard.mobilesc.sdk.model.IdentityPinMap;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provide all the logic to activate, update and use a smart credential.
 *
 */
public class SmartCredentialProvider {

    /**
     * Key of the boolean in a license record that the license parser below returns as the licensed
     * flag.
     */
    public static final String JSON_RESPONSE_FACEPHI_LICENSED = "success";

    /**
     * Key of an error message in the license reply; when present it is only logged as a warning
     * and never changes the result.
     */
    public static final String JSON_RESPONSE_lICENSE_ERROR = "error";

    /**
     * Key of the serial number inside a license record; the parser reads it only to put it in its
     * log lines.
     */
    public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";

    /**
     * Key whose value is a string that itself holds a JSON array of license records, so it must be
     * parsed a second time.
     */
    public static final String JSON_FACE_RESULT = "result";

    /**
     * Command name that getResetChallengeResponse sends to ask the server for a PIN unblock code.
     */
    public static final String GET_UNBLOCKED_CHALLENGE_RESPONSE = "getpinunblockresponsecode";
    /**
     * Credential chosen by loadSmartCredential. Most instance methods dereference it, so it must
     * be loaded first, and several methods write server-supplied settings back into it and save
     * it.
     */
    private SmartCredential smartCredential;
    /**
     * Set by cancelEnrollingProcess, possibly from another thread, and read at the top of each
     * round in runApduEncoding; volatile so that thread sees the write. Activation and update
     * clear it on entry so an old cancel request does not abort a new run.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Card engine that runs PIN, sign, authenticate and encode commands and answers with JSON
     * strings carrying a numeric "status", where 0 means success, plus an optional "params"
     * object. loadSmartCredential replaces it with an instance tied to the credential's virtual
     * card.
     */
    private JavaScriptCredential javaScriptCredential;

    /**
     * Default constructor
     */
    public SmartCredentialProvider() {
        // Gives the field a default engine until loadSmartCredential replaces it with one built
        // for a specific credential's virtual card.
        javaScriptCredential = new JavaScriptCredential();

    }

    /**
     * Determine the mode a security challenge sent by the server is in.
     *
     * @param _challenge The security challenge sent by the server
     * @return SIGNING, AUTHENTICATION, or TRANSACTION
     */
    private SecurityChallengeMode determineMode(SecurityChallenge _challenge) {
        SecurityChallengeMode scm;
        // Checks run in priority order: any transaction detail makes the mode TRANSACTION even
        // when a digest is also present; only without details does a null or empty digest mean
        // AUTHENTICATION, and a non-empty digest means SIGNING. Example: no details and digest ""
        // give AUTHENTICATION; one detail plus a digest gives TRANSACTION.
        if (_challenge.getTransactionDetails() != null && _challenge.getTransactionDetails().size() > 0) {
            scm = SecurityChallengeMode.TRANSACTION;
        } else if (_challenge.getDigest() == null || _challenge.getDigest().equals("")) {
            scm = SecurityChallengeMode.AUTHENTICATION;
        } else {
            scm = SecurityChallengeMode.SIGNING;
        }
        return scm;
    }

    /**
     * Parse a response from the communications callback and throw the corresponding exception of the returned
     * status.
     *
     * @param _result The result from the CommCallback
     * @throws IdentityGuardSCException The exception describing what failed
     */
    private static void handleErrorResponse(CommResult _result) throws IdentityGuardSCException {
        JSONObject jsonObject;
        // Never returns normally: every path reaches throwForStatus, which throws for every input,
        // so callers can treat a call as the end of their method.
        if (_result.getData() != null) {
            try {
                // nextValue must yield an object; a body that is a JSON array or bare string
                // raises ClassCastException, which, like malformed JSON, is logged and turned into
                // the generic exception.
                jsonObject = (JSONObject) new JSONTokener(new String(_result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    // The typed exception thrown here is not a JSONException or
                    // ClassCastException, so the catch below lets it pass to the caller unchanged.
                    throwForStatus(jsonObject.getString("status"));
                } else {
                    throwForStatus(null);
                }
            } catch (JSONException | ClassCastException e) {
                LogHelper.logError(e, "Entrust SC SDK", "Error during identity registration");
                throwForStatus(null);
            }
        } else {
            // A reply without a body still ends in an exception, the base IdentityGuardSCException
            // with its unknown-status message.
            throwForStatus(null);
        }

    }

    /**
     * Case-insensitive serial comparison that cachePIN uses to find the loaded credential's entry;
     * "ab12" and "AB12" count as the same entry.
     */
    private boolean matchesSerialForCache(IdentityPinMap _pinEntry) {

        return _pinEntry.getSerial().equalsIgnoreCase(smartCredential.getSerialNumber());
    }

    /**
     * Parse a JSONObject into a security challenge.
     *
     * @param _json JSON object to parse
     * @return A security challenge
     * @throws JSONException Another JSON library method throws an exception because the JSONObject is mal-formed
     */
    private static SecurityChallenge parseChallenge(JSONObject _json, SmartCredential smartCredential) throws JSONException {
        SecurityChallenge challenge = null;

        // Both txnid and hashalg must be present; a reply lacking either yields null, which the
        // pollers return as "nothing pending". The challenge built here is only POLLED: summary,
        // digest and other details arrive later through fetchChallenge.
        if (_json.has("txnid") && _json.has("hashalg")) {
            challenge = new SecurityChallenge();
            challenge.setChallengeId(_json.getString("txnid"));
            // parseHashAlg is lenient, so an unknown algorithm name from the server becomes SHA512
            // instead of failing the poll.
            challenge.setHashAlgorithm(parseHashAlg(_json.getString("hashalg")));
            challenge.setSmartCredential(smartCredential);
            challenge.setSecurityChallengeState(SecurityChallengeState.POLLED);
        }
        return challenge;
    }

    /**
     * Loads all persisted serial-to-PIN entries; cachePIN, removeCachedPIN and verifyCachedPIN
     * each load the whole set, change it in memory and write it back through savePinEntries.
     */
    private Set<IdentityPinMap> loadPinEntries() throws InitializationException {
        return DataStore.getOptionsStore().decodeIdentityPinEntries();
    }

    /**
     * Trim the URL, force https and make sure it ends with the "txnpoll" path.
     *
     * @param _url The provider URL
     * @return The poll URL, or null if _url is null
     */
    static String buildPollUrl(String _url) {
        if (_url == null) {
            return null;
        }
        // Trimming comes first so leading or trailing spaces do not defeat the prefix and suffix
        // checks below.
        _url = _url.trim();
        if (_url.startsWith("http://")) {
            _url = _url.substring(7);
        }
        if (!_url.startsWith("https://")) {
            _url = "https://" + _url;
        }
        if (!_url.endsWith("/txnpoll") && !_url.endsWith("/txnpoll/")) {
            if (_url.endsWith("/")) {
                _url = _url + "txnpoll";
            } else {
                _url = _url + "/txnpoll";
            }
        }


        return _url;
    }

    private RegisterResult parseRegisterResult(JSONObject _json, boolean enforcePolicy) throws SecurityPolicyException, JSONException {
        RegisterResult result = new RegisterResult();
        // parsePolicy returns false when the policy or the key is absent or unreadable, so with
        // enforcePolicy a reply without a policy is judged by isActivationOrUsageAllowed as if
        // unsecured devices were not allowed.
        boolean allowed = parsePolicy(_json, "allowUnsecured");
        result.setAllowUnsecuredDevice(allowed);
        // With enforcePolicy the check comes before any other field is read; the thrown
        // SecurityPolicyException leaves registerSmartCredential before it copies anything onto
        // the credential or saves it.
        if (enforcePolicy && !SmartCredentialSDK.isActivationOrUsageAllowed(result.getAllowUnsecuredDevice())) {
            LogHelper.logError("Entrust SC SDK", "Policy does not allow identity {} to be registered on an unsecured device", this.smartCredential.getName());
            throw new SecurityPolicyException();
        }
        if (_json.has("pinprompt")) {
            String defaultPinPrompt = _json.getString("pinprompt");
            // Only a case-insensitive match with PinPromptPolicy.SESSION's string gives SESSION;
            // any other text, including "", gives TRANSACTION. Without the key the result keeps
            // whatever default RegisterResult has.
            result.setPinPromptPolicy(defaultPinPrompt.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()) ? PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION);
        }
        if (_json.has("sessiontimeout")) {
            result.setPinSessionTimeout(_json.getInt("sessiontimeout"));
        }
        // The server-assigned id is what registerSmartCredential later stores as the credential's
        // smart credential id.
        if (_json.has("id")) {
            result.setSmartCredentialId(_json.getString("id"));
        }
        return result;
    }

    /**
     * Returns false unless the reply has a "result" string holding a JSON array of exactly one
     * record; that record's boolean "success" is the answer. Example:
     * [{"serialNumber":"S1","success":true}] yields true, while an array of two records or of none
     * yields false.
     */
    private static boolean parseFacephiLicense(JSONObject _json) throws JSONException {
        boolean isLicensed = false;
        int listLength = 1;
        if (_json.has(JSON_FACE_RESULT)) {
            String facephiResult = _json.getString(JSON_FACE_RESULT);
            // The value is read as a string and parsed again here; malformed text throws
            // JSONException to the caller, which checkLicenseKeys catches and turns into false.
            JSONArray jsArray = new JSONArray(facephiResult);
            if(jsArray.length() == listLength){
                JSONObject object = jsArray.getJSONObject(0);
                // A record missing either serialNumber or success throws JSONException rather than
                // returning false directly.
                String serialNumer = object.getString(SmartCredentialProvider.JSON_RESPONSE_SERIALNUMBER);
                isLicensed = object.getBoolean(SmartCredentialProvider.JSON_RESPONSE_FACEPHI_LICENSED);
                LogHelper.logError("Entrust SC SDK", "Identity: {} ;facephi licensed ? {}", serialNumer, isLicensed);
                if (_json.has(SmartCredentialProvider.JSON_RESPONSE_lICENSE_ERROR)) {
                    LogHelper.logWarn("Entrust SC SDK", "No facephi License for identity: {} ;Error: {}", serialNumer, object.getString(JSON_RESPONSE_lICENSE_ERROR));
                }
            }
        }
        return isLicensed;
    }

    /**
     * Same case-insensitive serial test as the cache matcher; removeCachedPIN applies it to drop
     * every entry for the loaded credential.
     */
    private boolean matchesSerialForRemoval(IdentityPinMap _pinEntry) {

        return _pinEntry.getSerial().equalsIgnoreCase(smartCredential.getSerialNumber());
    }

    /**
     * Picks the last entry of a comma-separated list, which the version-retry paths then store as
     * the credential's favorite. Example: "5,6,7" gives "7"; a single "7" gives "7". Entries are
     * not trimmed, so "5, 7" gives " 7".
     */
    private static String lastApiVersion(String _s) {
        String[] apiversions = _s.split(",");
        String retval = apiversions[apiversions.length - 1];
        return retval;
    }

    /**
     * Posts with the same timeout value as the other requests but sets no cookies; the
     * version-retry paths use it to resend a parameter table they have already built.
     */
    private static CommResult postCommRequest(Hashtable<String, String> _params, String _url) throws IdentityGuardSCException {
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(_params);
        commRequest.setUrl(_url);
        commRequest.setTimeout(1000000);
        return SmartCredentialSDK.getCommCallback().post(commRequest);
    }

    /**
     * If _challenge has a digest and the user response to the security challenge is ChallengeResponse.CONFIRM,
     * sign the digest. Otherwise return null because a digest signature is not required in this case.
     *
     * @param _challenge The challenge from the server
     * @param _response  The response from the user
     * @return The digest signature, an empty string if signing the digest failed, or null if no digest
     * signature needs to be sent to the server.
     */
    private String signChallengeDigest(SecurityChallenge _challenge, ChallengeResponse _response) {
        // The empty default is what comes back when signing fails or the card reports a non-zero
        // status, so callers can tell "failed" ("") apart from "not needed" (null).
        String retVal = "";
        if (_challenge.getDigest() != null && ChallengeResponse.CONFIRM.equals(_response)) {
            // The digest travels in ByteEncoder's text form and is decoded to raw bytes before the
            // card signs it under the challenge's digest algorithm and digest key.
            byte[] digestBytes = ByteEncoder.decode(_challenge.getDigest());
            try {
                String jsonResponse = javaScriptCredential.signHash(digestBytes, _challenge.getDigestHashAlgorithm().toString(), _challenge.getDigestKey());
                JSONObject json = new JSONObject(jsonResponse);
                // Only status 0 together with a params object yields a signature; the card's data
                // field is a JSON integer array, converted to bytes and re-encoded with
                // ByteEncoder for the request.
                if (json.has("status") && json.getInt("status") == 0) {
                    if (json.has("params")) {
                        retVal = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(json.getJSONObject("params").getString("data")), false, 0);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing digest algorithm or a malformed reply, is only
                // logged and leaves "", so completeChallenge still goes ahead.
                LogHelper.logError(e, "Entrust SC SDK", "Attempt to sign digest failed");
            }
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Asks the server for a fresh challenge that the card signs before an update is sent; the
     * returned holder carries the challenge text and its hash algorithm, each left at its default
     * when the reply lacks that key.
     */
    private HashAlgorithmHolder fetchChallengeForUpdate(UpdateParms _updateParams) throws IdentityGuardSCException {
        JSONObject jsonObject;
        HashAlgorithmHolder hash = null;
        Hashtable<String, String> params = new Hashtable<>();
        String apiVersion;
        params.put("cmd", "challenge");
        params.put("deviceid", _updateParams.getDeviceId());
        if (_updateParams.getHardwareId() != null) {
            params.put("hardwareid", _updateParams.getHardwareId());
        }
        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("type", "certificate");
        // An unset or empty favorite falls back to API version "5"; after an UNSUPPORTED_VERSION
        // reply the favorite holds the server's last listed version, so later calls on this
        // credential start from it.
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult result;
        try {
            result = SmartCredentialSDK.getCommCallback().post(commRequest);
            // The body is parsed before the status code is checked because the error branches also
            // need its "status" field.
            jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() == 200) {
                hash = new HashAlgorithmHolder();
                if (jsonObject.has("challenge")) {
                    hash.challenge = jsonObject.getString("challenge");
                }
                if (jsonObject.has("hashalg")) {

                    hash.hashAlgorithm = parseHashAlg(jsonObject.getString("hashalg"));
                }
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        hash = new HashAlgorithmHolder();
                        if (jsonObject.has("challenge")) {
                            hash.challenge = jsonObject.getString("challenge");
                        }
                        if (jsonObject.has("hashalg")) {

                            hash.hashAlgorithm = parseHashAlg(jsonObject.getString("hashalg"));
                        }
                    } else {
                        // A retry that still fails ends here with the exception mapped from its
                        // own status.
                        handleErrorResponse(result);
                    }
                }
            } else {
                handleErrorResponse(result);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing generic challenge");
            throwForStatus(null);
        }
        return hash;
    }

    /**
     * Builds an ActivateResult from a successful enroll reply. When the reply carries an "apdu"
     * the whole encoding exchange runs first, and the PIN is read from the virtual card only after
     * encoding and the card reset have finished.
     */
    private ActivateResult parseActivateResult(Context _context, JSONObject _json, ActivateParms _parms, CommResult lastResult, boolean enforcePolicy) throws IdentityGuardSCException, JSONException {
        String apdu;
        ActivateResult result = new ActivateResult();
        // The policy check comes before encoding, so with enforcePolicy a refused device never
        // reaches the card exchange.
        result.setAllowUnsecuredDevice(parsePolicy(_json, "allowUnsecured"));
        if (enforcePolicy && !SmartCredentialSDK.isActivationOrUsageAllowed(result.getAllowUnsecuredDevice())) {
            LogHelper.logError("Entrust SC SDK", "Policy does not allow identity {} to be activated on an unsecured device", this.smartCredential.getName());
            throw new SecurityPolicyException();
        }
        if (_json.has("apdu")) {
            apdu = _json.getString("apdu");
            EncodingListener apduListener = _parms.getEncodingListener();
            if (apduListener != null) {
                // Listener calls bracket the exchange: started here and completed only after
                // encoding and resetWhenReady succeed. On failure runApduEncoding reports
                // encodingFailed itself and this completed call is skipped by the thrown
                // exception.
                apduListener.encodingStarted();
            }
            // lastResult's cookies carry the enroll reply's server session into the first encode
            // post.
            runApduEncoding(buildPollUrl(smartCredential.getProviderUrl()), apdu, lastResult.getCookies(), apduListener);
            javaScriptCredential.resetWhenReady();
            if (apduListener != null) {
                apduListener.encodingCompleted();
            }
        }
        String pin = smartCredential.getVirtualSmartCard(_context).getApplicationPin2();
        // getString makes "pinprompt" mandatory: a reply without it throws JSONException, which
        // activateSmartCredential turns into the generic IdentityGuardSCException.
        String defaultPinPrompt = _json.getString("pinprompt");
        PinPromptPolicy pinPromptPolicy = defaultPinPrompt.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()) ? PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;

        result.setPin(pin);
        result.setPinPromptPolicy(pinPromptPolicy);

        if (_json.has("sessiontimeout")) {
            result.setPinSessionTimeout(_json.getInt("sessiontimeout"));
        }

        if (_json.has("policy")) {
            // The policy arrives as a string holding JSON, so it is parsed separately;
            // Boolean.parseBoolean on the value's text means only "true", in any letter case,
            // enables fingerprint use.
            JSONObject jsonResponseObject = (JSONObject) new JSONTokener(_json.getString("policy")).nextValue();
            if (jsonResponseObject != null && jsonResponseObject.has("allowFingerprint")) {
                boolean allowFingerprint = Boolean.parseBoolean(jsonResponseObject.get("allowFingerprint").toString());
                LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowFingerprint", allowFingerprint);
                result.setAllowFingerPrint(allowFingerprint);
            }
        }

        if (_json.has("pinchange")) {
            // Only the exact string "1" marks a PIN change as required; "0", "true" or any other
            // value leaves it false.
            result.setPinChangeRequired(_json.getString("pinchange").equals("1"));
        }

        return result;
    }

    private static void throwForStatus(String _status) throws IdentityGuardSCException {
        // Maps a server status to its exception by exact, case-sensitive match; RETRY_LATER and
        // OUT_OF_SERVICE share ServerUnavailableException, and null or any unlisted status gives
        // the base IdentityGuardSCException. Every path throws, so a call never returns.
        if (_status != null && _status.equals("REGPW_EXPIRED")) {
            throw new RegPasswordExpiredException();
        } else if (_status != null && _status.equals("REGPW_INVALID")) {
            throw new RegPasswordInvalidException();
        } else if (_status != null && _status.equals("TRANSACTION_EXPIRED")) {
            throw new SecurityChallengeExpiredException();
        } else if (_status != null && _status.equals("RETRY_LATER")) {
            throw new ServerUnavailableException();
        } else if (_status != null && _status.equals("OUT_OF_SERVICE")) {
            throw new ServerUnavailableException();
        } else if (_status != null && _status.equals("UNAUTHORIZED")) {
            throw new UnauthorizedException();
        } else if (_status != null && _status.equals("INVALID_CERTIFICATE")) {
            throw new CertificateInvalidException();
        } else if (_status != null && _status.equals("ENCODE_FAILURE")) {
            throw new EncodingFailureException();
        } else if (_status != null && _status.equals("INVALID_TRANSACTION")) {
            throw new SecurityChallengeInvalidException();
        } else {
            throw new IdentityGuardSCException("Unknown error status returned from server.");
        }
    }

    /**
     * Copies a fetch reply into the challenge; every key is optional and an absent key leaves the
     * earlier value alone. The id, pinprompt and sessiontimeout keys update the loaded
     * smartCredential instead of the challenge, which is why fetchChallenge saves the credential
     * afterwards.
     */
    private void populateChallenge(JSONObject _json, SecurityChallenge _challenge) throws JSONException {
        if (_json.has("summary")) {
            _challenge.setSummary(_json.getString("summary"));
        }
        if (_json.has("txnid")) {
            _challenge.setChallengeId(_json.getString("txnid"));
        }
        if (_json.has("challenge")) {
            _challenge.setChallenge(_json.getString("challenge"));
        }
        if (_json.has("appname")) {
            _challenge.setAppName(_json.getString("appname"));
        }
        if (_json.has("digest")) {
            _challenge.setDigest(_json.getString("digest"));
        }
        if (_json.has("digesthash")) {
            _challenge.setDigestHashAlgorithm(parseHashAlg(_json.getString("digesthash")));
        }
        if (_json.has("name")) {
            _challenge.setSmartCredentialName(_json.getString("name"));
        }
        if (_json.has("userid")) {
            _challenge.setUserId(_json.getString("userid"));
        }
        if (_json.has("id")) {
            smartCredential.setSmartCredentialId(_json.getString("id"));
        }
        if (_json.has("date")) {
            // The date is in seconds since the epoch; multiplying by 1000 gives the milliseconds
            // Date expects, so a value of 60 becomes a Date 60000 ms after the epoch.
            Number num = _json.getLong("date");
            long epoch = num.longValue();
            Date date = new Date(epoch * 1000L);
            _challenge.setDate(date);
        }
        if (_json.has("pinprompt")) {
            String defaultPinPrompt = _json.getString("pinprompt");
            smartCredential.setPinPromptPolicy(defaultPinPrompt.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()) ? PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION);
            // A session timeout is read only together with a pin prompt policy; a timeout sent
            // alone is ignored.
            if (_json.has("sessiontimeout")) {
                smartCredential.setPinPromptTimeout(_json.getInt("sessiontimeout"));
            }
        }
        if (_json.has("hashalg")) {
            _challenge.setHashAlgorithm(parseHashAlg(_json.getString("hashalg")));
        }
        // optString yields "" when "digestkey" is absent, so the digest key is always set and
        // never null after a fetch.
        _challenge.setDigestKey(_json.optString("digestkey"));
        if (_json.has("transactioninfo")) {
            // Each entry must carry both "detail" and "value" or JSONException aborts the whole
            // fetch; a non-empty list later makes determineMode choose TRANSACTION.
            JSONArray transactions = _json.getJSONArray("transactioninfo");
            Vector<NameValue> txns = new Vector<>(transactions.length());
            for (int i = 0; i < transactions.length(); ++i) {
                JSONObject transactionObject = transactions.getJSONObject(i);
                String name = transactionObject.getString("detail");
                String value = transactionObject.getString("value");
                txns.addElement(new NameValue(name, value));
            }
            _challenge.setTransactionDetails(txns);
        }
    }

    /**
     * Same case-insensitive serial test, used by verifyCachedPIN to find the loaded credential's
     * cached PIN.
     */
    private boolean matchesSerialForVerify(IdentityPinMap _pinEntry) {

        return _pinEntry.getSerial().equalsIgnoreCase(smartCredential.getSerialNumber());
    }

    /**
     * Same request, version retry and holder logic as fetchChallengeForUpdate, driven by the
     * registration parameters; registerSmartCredential has the card sign the returned challenge to
     * build its auth token.
     */
    private HashAlgorithmHolder fetchRegisterChallenge(RegisterParms _registerParams) throws IdentityGuardSCException {
        JSONObject jsonObject;
        HashAlgorithmHolder hash = null;
        Hashtable<String, String> params = new Hashtable<>();
        String apiVersion;
        params.put("cmd", "challenge");
        params.put("deviceid", _registerParams.getDeviceId());
        if (_registerParams.getHardwareId() != null) {
            params.put("hardwareid", _registerParams.getHardwareId());
        }
        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("type", "certificate");
        // Same fallback to version "5" as every other request that reads the favorite; the
        // favorite is only changed in memory here and persists when a later save runs.
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult result;
        try {
            result = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() == 200) {
                hash = new HashAlgorithmHolder();
                if (jsonObject.has("challenge")) {
                    hash.challenge = jsonObject.getString("challenge");
                }
                if (jsonObject.has("hashalg")) {

                    hash.hashAlgorithm = parseHashAlg(jsonObject.getString("hashalg"));
                }
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        hash = new HashAlgorithmHolder();
                        if (jsonObject.has("challenge")) {
                            hash.challenge = jsonObject.getString("challenge");
                        }
                        if (jsonObject.has("hashalg")) {

                            hash.hashAlgorithm = parseHashAlg(jsonObject.getString("hashalg"));
                        }
                    } else {
                        handleErrorResponse(result);
                    }
                }
            } else {
                handleErrorResponse(result);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing generic challenge");
            throwForStatus(null);
        }
        return hash;
    }

    /**
     * Same parsing as parseActivateResult with two differences: a policy refusal first stores the
     * refused allowUnsecured value on the credential and saves it before throwing, and the result
     * is marked as encoded whether or not an apdu arrived.
     */
    private UpdateResult parseUpdateResult(Context _context, JSONObject _json, UpdateParms _parms, CommResult lastResult, boolean enforcePolicy) throws IdentityGuardSCException, JSONException {
        String apdu;
        UpdateResult result = new UpdateResult();
        result.setAllowUnsecuredDevice(parsePolicy(_json, "allowUnsecured"));
        if (enforcePolicy && !SmartCredentialSDK.isActivationOrUsageAllowed(result.getAllowUnsecuredDevice())) {
            LogHelper.logError("Entrust SC SDK", "Policy does not allow identity {} to be updated on an unsecured device", this.smartCredential.getName());
            smartCredential.setAllowUnsecured(result.getAllowUnsecuredDevice());
            smartCredential.save(_context);
            throw new SecurityPolicyException();
        }
        if (_json.has("apdu")) {
            apdu = _json.getString("apdu");
            EncodingListener apduListener = _parms.getEncodingListener();
            if (apduListener != null) {
                apduListener.encodingStarted();
            }
            runApduEncoding(buildPollUrl(smartCredential.getProviderUrl()), apdu, lastResult.getCookies(), apduListener);
            javaScriptCredential.resetWhenReady();
            if (apduListener != null) {
                apduListener.encodingCompleted();
            }
        }
        String pin = smartCredential.getVirtualSmartCard(_context).getApplicationPin2();
        String defaultPinPrompt = _json.getString("pinprompt");
        result.setPinPromptPolicy(defaultPinPrompt.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()) ? PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION);
        result.setPin(pin);
        result.setEncode(true);

        if (_json.has("sessiontimeout")) {
            result.setPinSessionTimeout(_json.getInt("sessiontimeout"));
        }
        if (_json.has("pinchange")) {
            result.setPinChangeRequired(_json.getString("pinchange").equals("1"));
        }
        if (_json.has("policy")) {
            JSONObject jsonResponseObject = (JSONObject) new JSONTokener(_json.getString("policy")).nextValue();
            if (jsonResponseObject != null && jsonResponseObject.has("allowFingerprint")) {
                boolean allowFingerprint = Boolean.parseBoolean(jsonResponseObject.get("allowFingerprint").toString());
                LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowFingerprint", allowFingerprint);
                result.setAllowFingerPrint(allowFingerprint);
            }
        }

        return result;
    }

    /**
     * Map a hash algorithm name sent by the server to a HashAlg. Unknown names map to SHA512.
     *
     * @param _hashAlg The hash algorithm name
     * @return The matching hash algorithm
     */
    private static HashAlg parseHashAlg(String _hashAlg) {
        // The name is compared, ignoring case, with each constant's toString; null and names
        // matching none of the five fall through to SHA512 instead of throwing.
        if (HashAlg.SHA1.toString().equalsIgnoreCase(_hashAlg)) {
            return HashAlg.SHA1;
        } else if (HashAlg.SHA224.toString().equalsIgnoreCase(_hashAlg)) {
            return HashAlg.SHA224;
        } else if (HashAlg.SHA256.toString().equalsIgnoreCase(_hashAlg)) {
            return HashAlg.SHA256;
        } else if (HashAlg.SHA384.toString().equalsIgnoreCase(_hashAlg)) {
            return HashAlg.SHA384;
        } else if (HashAlg.MD5.toString().equalsIgnoreCase(_hashAlg)) {
            return HashAlg.MD5;
        }
        return HashAlg.SHA512;
    }

    private void savePinEntries(Set<IdentityPinMap> _entries) throws InitializationException {


        // The whole set is serialized and replaces the stored entries, so callers must pass the
        // complete set they loaded, not only the entries they changed.
        DataStore.getOptionsStore().setPinIdentityEntry(IdentityPinMap.toJsonArray(_entries));
    }

    /**
     * Relays card and server in turns: the card answers each server apdu through
     * processEncodeCommand, the answer is posted as an "encode" command, and the reply's apdu goes
     * back to the card, until a 200 reply brings an empty apdu. Cookies from each successful reply
     * go with the next post to keep the server session.
     */
    private void runApduEncoding(String url, String apdu, Hashtable cookies, EncodingListener apduListener) throws IdentityGuardSCException {
        JSONObject jsonObject;
        // No apdu means nothing to encode; the method returns before any listener callback.
        if (apdu == null) {
            return;
        }
        String currentApdu = apdu;
        String apiVersion;

        Hashtable params = new Hashtable();
        try {
            // The first card response comes from the enroll reply's apdu; a null response means
            // the card has nothing to send and the loop never runs.
            String encodeResponse = javaScriptCredential.processEncodeCommand(currentApdu);
            while (encodeResponse != null) {
                // Cancellation is noticed only between rounds. The flag is cleared first so the
                // next run starts clean, and the thrown generic exception reaches the catch below,
                // which reports encodingFailed.
                if (cancelRequested) {
                    cancelRequested = false;
                    throwForStatus(null);
                }
                currentApdu = encodeResponse;
                if (apduListener != null) {
                    apduListener.apduProcessed();
                }
                // The same table is reused every round; put overwrites cmd, apdu and apiversion,
                // so each post carries only the latest values.
                params.put("cmd", "encode");
                params.put("apdu", currentApdu);
                apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
                params.put("apiversion", apiVersion);

                CommRequest req = new CommRequest();
                req.setParameters(params);
                req.setUrl(url);
                req.setTimeout(1000000);
                req.setCookies(cookies);
                CommResult result = SmartCredentialSDK.getCommCallback().post(req);
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                // A missing "apdu" becomes "", which on a 200 reply ends the exchange.
                currentApdu = jsonObject.optString("apdu", "");
                LogHelper.logError("Entrust SC SDK", "Received an encode response for smart credential = {}", this.smartCredential.getName());
                if (result.getResponseCode() == 200) {
                    // On finish, a certificate list, when present, replaces the credential's list;
                    // every entry must be a string, and a malformed list is only logged so
                    // encoding still ends normally.
                    if ("".equals(currentApdu)) {
                        if (jsonObject.has("certlist")) {
                            try {
                                JSONArray mArray = jsonObject.getJSONArray("certlist");
                                ArrayList<String> listContents = new ArrayList<>();
                                for (int i = 0; i < mArray.length(); i++) {
                                    String cert = (String) mArray.get(i);
                                    listContents.add(cert);
                                }
                                smartCredential.setCertList(listContents);
                            } catch (JSONException | ClassCastException e) {
                                LogHelper.logError(e, "Entrust SC SDK", "Error parsing certList");
                            }
                        }
                        // Null ends the loop; the caller then resets the card and reports
                        // completion.
                        encodeResponse = null;
                    } else {
                        // The card processes the server's next apdu, and the cookies from this
                        // reply are carried into the next round.
                        encodeResponse = javaScriptCredential.processEncodeCommand(currentApdu);
                        cookies = result.getCookies();
                    }
                } else if (jsonObject.has("status")) {
                    // Version negotiation inside the exchange: the version is replaced, the
                    // request is posted again, and only an OK reply lets the card continue.
                    if (jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        String apiVersions = jsonObject.getString("apiversions");
                        smartCredential.setFavorite(lastApiVersion(apiVersions));
                        params.remove("apiversion");
                        params.put("apiversion", smartCredential.getFavorite());
                        result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                        jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                        if (jsonObject.has("status")) {
                            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                                encodeResponse = javaScriptCredential.processEncodeCommand(currentApdu);
                                cookies = result.getCookies();
                            } else {
                                handleErrorResponse(result);
                            }
                        }
                    } else {
                        handleErrorResponse(result);
                    }
                } else {
                    handleErrorResponse(result);
                }
            }
        } catch (IdentityGuardSCException e) {
            if (apduListener != null) {
                apduListener.encodingFailed();
            }
            throw e;
        } catch (Exception e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error while encoding");
            if (apduListener != null) {
                apduListener.encodingFailed();
            }
            throwForStatus(null);
        }
    }

    /**
     * Parse a policy object returned from a server system call to perform the getpolicy command.
     *
     * @param _json The jsonObject containing policy info
     * @return True if the smart credential is allowed to be used on unsecured devices
     * or false if it is not.
     */
    @Deprecated
    public static boolean parsePolicy(JSONObject _json) {
        // Behaves like parsePolicy(_json, "allowUnsecured"): false unless the "policy" string
        // parses to an object whose allowUnsecured text is "true" in any case; every parse failure
        // is swallowed and only logged as a warning.
        boolean retVal = false;
        try {
            if (_json.has("policy")) {
                JSONObject jsonResponseObject = (JSONObject) new JSONTokener(_json.getString("policy")).nextValue();
                if (jsonResponseObject != null && jsonResponseObject.has("allowUnsecured")) {
                    boolean allowUnsecured = Boolean.parseBoolean(jsonResponseObject.get("allowUnsecured").toString());
                    retVal = allowUnsecured;
                    LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowUnsecured", allowUnsecured);
                } else {
                    LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting found", "getpolicy", "allowUnsecured");
                }
            } else {
                LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} setting found", "getpolicy", "policy");
            }
        } catch (Exception e) {
            LogHelper.logWarn("Entrust SC SDK", "Could not parse JSON string containing policy information {}", e.getMessage());
        }


        return retVal;
    }

    /**
     * Parse a policy object returned from a server system call to perform the getpolicy command.
     *
     * @param _json The jsonObject containing policy info
     * @param key   The name of the policy setting to read
     * @return True if the named policy setting is enabled, false if it is not or cannot be read
     *
     */
    public static boolean parsePolicy(JSONObject _json, String key) {
        boolean retVal = false;
        try {
            if (_json.has("policy")) {
                // The policy value is read as a string and tokenized again; any result that is not
                // a JSON object raises ClassCastException, caught below as a false result.
                JSONObject jsonResponseObject = (JSONObject) new JSONTokener(_json.getString("policy")).nextValue();
                if (jsonResponseObject != null && jsonResponseObject.has(key)) {
                    // Example: "true" or "TRUE" gives true; "1", "yes" or false give false, since
                    // parseBoolean accepts only the word true.
                    boolean allowUsage = Boolean.parseBoolean(jsonResponseObject.get(key).toString());
                    retVal = allowUsage;
                    LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", key, allowUsage);
                } else {
                    LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} policy setting found", "getpolicy", key);
                }
            } else {
                LogHelper.logError("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} setting found", "getpolicy", "policy");
            }
        } catch (Exception e) {
            LogHelper.logWarn("Entrust SC SDK", "Could not parse JSON string containing policy information {}", e.getMessage());
        }

        return retVal;
    }

    /**
     * Poll the server for security challenges.
     *
     * @param _sc The smart credential for which to poll for security challenges.
     * @return The earliest security challenge created for this smart credential or null if there are no security challenges
     * @throws IdentityGuardSCException Something went wrong creating the security challenge
     */
    public static SecurityChallenge pollForChallenges(SmartCredential _sc) throws IdentityGuardSCException {
        JSONObject jsonObject;
        SecurityChallenge sc = null;
        // Unregistered credentials are never polled; the null returned here means the same as a
        // reply without a pending challenge.
        if (!_sc.isRegistered()) {
            return sc;
        }
        // Static and driven entirely by _sc, so it needs neither a provider instance nor
        // loadSmartCredential; a version learned during negotiation is only set on _sc in memory.
        Hashtable<String, String> params = new Hashtable<>();
        String apiVersion;
        params.put("cmd", "poll");
        params.put("deviceid", _sc.getDeviceId());
        if (_sc.getHardwareId() != null) {
            params.put("hardwareid", _sc.getHardwareId());
        }
        params.put("instanceid", _sc.getSerialNumber());
        params.put("type", "certificate");
        apiVersion = _sc.getFavorite() == null || _sc.getFavorite().equals("") ? "5" : _sc.getFavorite();
        params.put("apiversion", apiVersion);

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(_sc.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult result;
        try {
            result = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() == 200) {
                // A 200 reply lacking txnid or hashalg gives null, meaning nothing is pending.
                sc = parseChallenge(jsonObject, _sc);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                _sc.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", _sc.getFavorite());
                result = postCommRequest(params, buildPollUrl(_sc.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        sc = parseChallenge(jsonObject, _sc);
                    } else {
                        handleErrorResponse(result);
                    }
                }
            } else {
                handleErrorResponse(result);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing poll result");
            throwForStatus(null);
        }

        return sc;
    }

    /**
     * Poll the server for security challenges for each registered smart credential in the array.
     *
     * @param _sc The smart credential array.
     * @return The security challenge from the last poll, or null if it returned no security challenge
     * @throws IdentityGuardSCException Something went wrong creating the security challenge
     */
    public static SecurityChallenge pollForChallenges(SmartCredential[] _sc) throws IdentityGuardSCException {
        JSONObject jsonObject;
        SecurityChallenge challenge = null;
        CommResult result;
        // Polls each registered credential in array order and overwrites the result each time, so
        // the return is the last polled credential's answer, null included. An empty array, or one
        // with no registered credentials, returns null.
        for (SmartCredential smartCredential : _sc) {
            if (!smartCredential.isRegistered()) {
                continue;
            }
            Hashtable<String, String> params = new Hashtable<>();
            params.put("cmd", "poll");
            params.put("deviceid", smartCredential.getDeviceId());
            if (smartCredential.getHardwareId() != null) {
                params.put("hardwareid", smartCredential.getHardwareId());
            }
            params.put("instanceid", smartCredential.getSerialNumber());
            params.put("type", "certificate");
            String apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
            params.put("apiversion", apiVersion);

            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(params);
            commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
            commRequest.setTimeout(1000000);
            // A failure for any credential throws at once and the remaining credentials are not
            // polled.
            try {
                result = SmartCredentialSDK.getCommCallback().post(commRequest);
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (result.getResponseCode() == 200) {
                    challenge = parseChallenge(jsonObject, smartCredential);
                } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(lastApiVersion(apiVersions));
                    params.remove("apiversion");
                    params.put("apiversion", smartCredential.getFavorite());
                    result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                    jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            challenge = parseChallenge(jsonObject, smartCredential);
                        } else {
                            handleErrorResponse(result);
                        }
                    }
                } else {
                    handleErrorResponse(result);
                }
            } catch (JSONException | ClassCastException e) {
                LogHelper.logError(e, "Entrust SC SDK", "Error parsing poll result");
                throwForStatus(null);
            }
        }
        return challenge;
    }

    /**
     * This method processes the push notification that launches the app and returns the corresponding challenge.
     *
     * @return The corresponding security challenge.
     * @throws IdentityGuardSCException The payload is invalid or references an unknown smart credential
     */
    public static SecurityChallenge processNotificationPayload(Bundle bundle, Context context) throws IdentityGuardSCException {
        SecurityChallenge challenge;

        // check bundle if it has the required keys
        // If not, then throw an exception.
        // If SC is not found, throw error
        // If present then process
        if (!bundle.containsKey("instanceid") || !bundle.containsKey("txnid") || !bundle.containsKey("hashalg")) {
            throw new IdentityGuardSCException("Invalid notification payload provided.");
        }

        // process notification
        challenge = new SecurityChallenge();
        SecurityChallengeState challengeState;

        String instanceID = bundle.getString("instanceid");

        // The credential is looked up by serial number, the same value the requests send as
        // "instanceid".
        SmartCredential smartCredential = SmartCredentialStore.getInstance(context).getSmartCredentialWithSerialNumber(instanceID);

        if (smartCredential == null) {

            LogHelper.logInfo("Entrust SC SDK", "Notification references a non-existing smart credential: " + instanceID);
            throw new IdentityGuardSCException("Notification references a non-existing smart credential: " + instanceID);
        }

        String transactionId = bundle.getString("txnid");
        String hashAlgorithm = bundle.getString("hashalg");
        challenge.setChallengeId(transactionId);
        // Enum.valueOf accepts only an exact constant name and throws IllegalArgumentException for
        // anything else, unlike the lenient parseHashAlg used for server replies.
        challenge.setHashAlgorithm(HashAlg.valueOf(hashAlgorithm));
        // The challenge is only POLLED here; fetchChallenge must follow to load its summary,
        // digest and transaction details.
        challengeState = SecurityChallengeState.POLLED;

        challenge.setSecurityChallengeState(challengeState);
        challenge.setSmartCredential(smartCredential);

        return challenge;
    }

    /**
     * Activate the smart credential.
     *
     * @param _parms   The parameters to use while activating the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException           Something did not work on the server
     * @throws RegPasswordExpiredException        Registration failed because the registration password is expired
     * @throws RegPasswordInvalidException        Registration failed because the registration password is invalid
     * @throws SecurityPolicyException            Activations is not allowed on an unsecured device
     * @throws SecurityChallengeExpiredException  Something is wrong with the underlying security challenge.
     * @throws ServerUnavailableException         The server cannot be reached to complete activation
     * @throws UnauthorizedException              The server reported the request as unauthorized
     * @throws CertificateInvalidException        The smart credential is not in good standing.
     * @throws EncodingFailureException           The smart card failed in response to an apdu command
     * @throws SecurityChallengeInvalidException  Check server error message
     */
    public ActivateResult activateSmartCredential(ActivateParms _parms, Context _context) throws IdentityGuardSCException {
        // Clears any earlier cancel request and activates without enforcing device policy.
        cancelRequested = false;
        return activateSmartCredential(_parms, _context, false);
    }

    /**
     * Activate the smart credential.
     *
     * @param _parms   The parameters to use while activating the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException           Something did not work on the server
     * @throws RegPasswordExpiredException        Registration failed because the registration password is expired
     * @throws RegPasswordInvalidException        Registration failed because the registration password is invalid
     * @throws SecurityPolicyException            Activations is not allowed on an unsecured device
     * @throws SecurityChallengeExpiredException  Something is wrong with the underlying security challenge.
     * @throws ServerUnavailableException         The server cannot be reached to complete activation
     * @throws UnauthorizedException              The server reported the request as unauthorized
     * @throws CertificateInvalidException        The smart credential is not in good standing.
     * @throws EncodingFailureException           The smart card failed in response to an apdu command
     * @throws SecurityChallengeInvalidException  Check server error message
     */
    public ActivateResult activateSmartCredential(ActivateParms _parms, Context _context, boolean enforcePolicy) throws IdentityGuardSCException {
        cancelRequested = false;
        //if it brings identity ID, check the policy
        if (enforcePolicy && _parms.getSmartCredentialId() != null && !SmartCredentialSDK.isActivationOrUsageAllowed(fetchUnsecuredPolicy(_parms.getSmartCredentialId()))) {
            LogHelper.logError("Entrust SC SDK", "Policy does not allow identity {} to be activated on an unsecured device", _parms.getSmartCredentialId());
            throw new SecurityPolicyException();
        }
        JSONObject jsonObject;
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();

        // Activation sends encode and aggregatedapdu as "1" while registration sends encode "0";
        // when the reply carries an apdu, parseActivateResult runs the card exchange.
        params.put("cmd", "enroll");
        params.put("appid", _parms.getAppId());
        params.put("deviceid", _parms.getDeviceId());
        if (_parms.getHardwareId() != null) {
            params.put("hardwareid", _parms.getHardwareId());
        }
        params.put("notifyenabled", _parms.isNotificationsEnabled() ? "1" : "0");
        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("smartcredentialname", smartCredential.getName());
        params.put("type", "certificate");
        params.put("encode", "1");
        params.put("aggregatedapdu", "1");
        params.put("platform", "ANDROID");
        params.put("certlist", "1");
        params.put("skippin", "0");
        params.put("version", SmartCredentialSDK.getApplicationVersion());
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);
        if (_parms.getSmartCredentialId() != null) {
            params.put("smartcredentialid", _parms.getSmartCredentialId());
        }
        // The registration password is optional; when absent no regcode field is sent at all.
        if (_parms.getRegistrationPassword() != null) {
            params.put("regcode", _parms.getRegistrationPassword());
        }

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult result;
        ActivateResult aresult = null;
        try {
            result = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() == 200) {
                // parseActivateResult may run the full APDU exchange and throws
                // SecurityPolicyException when policy refuses the device.
                aresult = parseActivateResult(_context, jsonObject, _parms, result, enforcePolicy);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        aresult = parseActivateResult(_context, jsonObject, _parms, result, enforcePolicy);
                    } else {
                        handleErrorResponse(result);
                    }
                }
            } else {
                handleErrorResponse(result);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }
        // Null comes back only when a version retry's reply had no status; nothing is stored on
        // the credential then.
        if (aresult == null) {
            return null;
        }
        // Settings from the server and the parameters are copied onto the credential and it is
        // marked registered before save persists it.
        smartCredential.setPinPromptPolicy(aresult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(aresult.getPinSessionTimeout());
        smartCredential.setAllowUnsecured(aresult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(_parms.isNotificationsEnabled());
        smartCredential.setFingerprintAuthenticationAllowed(aresult.getAllowFingerPrint());

        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(_parms.getDeviceId());
        // The id from the parameters is stored even when it is null.
        smartCredential.setSmartCredentialId(_parms.getSmartCredentialId());

        if (_parms.getHardwareId() != null) {
            smartCredential.setHardwareId(_parms.getHardwareId());
        }
        smartCredential.save(_context);

        return aresult;
    }

    /**
     * Save the smart credential's PIN to DataStore so it can be used to activate the corresponding
     * virtual credential.
     * <p>
     * If the PIN in DataStore is equivalent to the passed PIN, nothing will be saved to DataStore.
     * </p>
     *
     * @param pin The PIN to cache
     * @throws Exception If the passed pin is null or loadSmartCredential has not yet been called,
     *                   this exception will be thrown.
     */
    public void cachePIN(String pin) throws Exception {
        if (smartCredential == null) {
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");
        }

        if (pin == null) {
            throw new Exception("The PIN to cache cannot be null.");
        }

        // Takes the first entry whose serial matches the loaded credential ignoring case. An
        // identical PIN returns early with no write, a different PIN is replaced, and a missing
        // entry is added. Example: stored "1234" and new "1234" writes nothing; new "5678"
        // rewrites the store.
        Set<IdentityPinMap> entries = loadPinEntries();
        Optional<IdentityPinMap> result = entries.stream()
                .filter(pinEntry -> matchesSerialForCache(pinEntry)).findFirst();

        if (result.isPresent()) {
            if (!result.get().getPin().equals(pin)) {
                result.get().setPin(pin);
            } else {
                return;
            }
        } else {
            entries.add(new IdentityPinMap(smartCredential.getSerialNumber(), pin));
        }

        savePinEntries(entries);
    }

    /**
     * To cancel the enrolling process and stop the apdu.
     */
    public void cancelEnrollingProcess() {
        // Takes effect only at the next round of runApduEncoding; an activation or update started
        // after this call clears the flag again.
        cancelRequested = true;
    }

    /**
     * Perform the change PIN command on the smart credential.
     *
     * @param _oldPIN the smart credentials old PIN.
     * @param _newPIN the smart credentials new PIN.
     * @throws IdentityGuardSCException The PIN could not be changed
     * @throws PinInvalidException      The PIN is invalid
     */
    public void changePin(String _oldPIN, String _newPIN) throws IdentityGuardSCException {
        int remainingRetries;
        // The card replies with JSON; status 0 means the PIN changed. Otherwise a "retries" count
        // becomes PinInvalidException so the caller can show attempts left, and replies without it
        // become the generic exception.
        String result = javaScriptCredential.changePin(_oldPIN, _newPIN);
        try {
            JSONObject root = new JSONObject(result);
            if (root.has("status")) {
                if (root.getInt("status") == 0) {
                    return;
                } else if (root.has("params")) {
                    JSONObject params = root.getJSONObject("params");
                    if (params.has("retries")) {
                        remainingRetries = params.getInt("retries");
                        LogHelper.logWarn("Entrust SC SDK", "Error changing the smart credential PIN. {} retries remaining.", remainingRetries);
                        throw new PinInvalidException(remainingRetries);
                    } else {
                        LogHelper.logInfo("Entrust SC SDK", "Error changing the smart credential PIN. Remaining attempts not specified.  Ensure a valid existing PIN and new PIN were provided.");
                        throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                    }
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Error changing the smart credential PIN.");
                    throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                }
            } else {
                LogHelper.logInfo("Entrust SC SDK", "Unknown error while changing the smart credential PIN.");
                throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing change PIN result");
            // A reply that is not valid JSON is wrapped in the generic exception with the parser's
            // message.
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * Check if the user identity has the facephi license or not.
     *
     * @return true if the user identity is licensed.
     */
    public boolean checkLicenseKeys() {
        final String facePhiWeb = "FacePhi";
        JSONObject jsonObject;
        boolean hasFacephi = false;
        LogHelper.logError("Entrust SC SDK", "Check Face Recognition license keys..");
        String apiVersion;
        // Unregistered credentials return false with no request. Every failure below, whether
        // network, parse or server error, is caught and also gives false, so false covers both
        // "not licensed" and "check failed".
        if (smartCredential.isRegistered()) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("cmd", "getlicensekeys");
            params.put("id", smartCredential.getSerialNumber());
            params.put("type", "smartcredential");
            params.put("forwhom", facePhiWeb);
            apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
            params.put("apiversion", apiVersion);

            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(params);
            commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
            commRequest.setTimeout(1000000);

            LogHelper.logError("Entrust SC SDK", "Request: {}", commRequest.toString());
            CommResult result;

            try {
                result = SmartCredentialSDK.getCommCallback().post(commRequest);
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                // On a non-200 reply only UNSUPPORTED_VERSION gets a retry, and only an OK retry
                // is parsed; other errors just leave false.
                if (result.getResponseCode() != 200) { // Error Messages
                    LogHelper.logWarn("Entrust SC SDK", "JSON Result Status Failed: {}", jsonObject.toString(2));
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        String apiVersions = jsonObject.getString("apiversions");
                        smartCredential.setFavorite(lastApiVersion(apiVersions));
                        params.remove("apiversion");
                        params.put("apiversion", smartCredential.getFavorite());
                        result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                        jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            // Server Responded successfully!!
                            hasFacephi = parseFacephiLicense(jsonObject);
                        }
                    }
                } else {
                    // Server Responded successfully!!
                    LogHelper.logWarn("Entrust SC SDK", "JSON Result Status OK: {}", jsonObject.toString(2));
                    hasFacephi = parseFacephiLicense(jsonObject);
                }
            } catch (Exception e) {
                LogHelper.logError(e, "Entrust SC SDK", "checkLicenseKeys failed due to");
            }
        }
        return hasFacephi;
    }

    /**
     * Complete a security challenge by:
     * <p>1. Signing the security challenge</p>
     * <p>2. Authenticating to the server</p>
     * <p>3. Sending the signed challenge to the server</p>
     *
     * @throws IdentityGuardSCException The challenge could not be completed
     */
    public void completeChallenge(SecurityChallenge _challenge) throws IdentityGuardSCException {
        String result;
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();

        JSONObject jsonObject;


        // Identity fields come from the challenge's own credential, while the API version, URL,
        // certificate and card engine come from the loaded credential, so loadSmartCredential
        // should have loaded that same credential.
        params.put("cmd", "authenticate");
        params.put("deviceid", _challenge.getSmartCredential().getDeviceId());
        if (_challenge.getSmartCredential().getHardwareId() != null) {
            params.put("hardwareid", _challenge.getSmartCredential().getHardwareId());
        }
        params.put("instanceid", _challenge.getSmartCredential().getSerialNumber());
        params.put("type", "certificate");
        params.put("txnid", _challenge.getChallengeId());
        // The user's answer is sent as its toString, and the same answer decides below whether the
        // digest is signed.
        params.put("status", _challenge.getChallengeResponse().toString());

        // The digest is signed before the PIN check; null (no digest, or the answer is not
        // CONFIRM) omits the field, while "" from a failed signing is still sent.
        String digestSignature = signChallengeDigest(_challenge, _challenge.getChallengeResponse());
        _challenge.setDigestSignature(digestSignature);
        if (digestSignature != null) {
            params.put("digestsignature", digestSignature);
        }
        try {
            // The cached PIN must verify before the challenge is signed; any failure, including no
            // cached PIN, becomes UnauthorizedException, and a wrong PIN is also removed from the
            // cache inside verifyCachedPIN.
            verifyCachedPIN();
        } catch (Exception e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error verifying PIN for Smart Credential");
            throwForStatus("UNAUTHORIZED");
        }
        // The whole challenge is signed as XML with the challenge's hash algorithm and digest key;
        // the signature is sent as authtoken together with the certificate for that digest key.
        result = javaScriptCredential.signData(_challenge.toXml(), _challenge.getHashAlgorithm().toString(), _challenge.getDigestKey());
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject.has("status") && jsonObject.getInt("status") == 0) {
                String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                String certificate = ByteEncoder.encode(smartCredential.getCertificate(_challenge.getDigestKey()), false, 0);
                params.put("authtoken", authToken);
                params.put("certificate", certificate);
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token and certificate data");
            throwForStatus(null);
        }
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
        // Only non-200 replies are examined; a 200 reply means the challenge is done. An OK
        // version retry returns, and every other path ends in handleErrorResponse, which throws.
        if (commResult.getResponseCode() != 200) {
            try {
                jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(lastApiVersion(apiVersions));
                    params.remove("apiversion");
                    params.put("apiversion", smartCredential.getFavorite());
                    commResult = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                    jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        return;
                    }
                }
            } catch (JSONException | ClassCastException e) {
                LogHelper.logError(e, "Entrust SC SDK", "Error parsing security challenge");
                throwForStatus(null);
            }
            handleErrorResponse(commResult);
        }
    }

    /**
     * Loads a polled challenge's details: the card signs the challenge id to authenticate, the
     * server returns the details, populateChallenge copies them in, and the credential is saved
     * because populateChallenge may have changed its id and PIN prompt settings.
     */
    public SecurityChallenge fetchChallenge(SecurityChallenge _challenge, Context context) throws IdentityGuardSCException {
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();
        params.put("cmd", "fetch");
        params.put("deviceid", _challenge.getSmartCredential().getDeviceId());
        if (_challenge.getSmartCredential().getHardwareId() != null) {
            params.put("hardwareid", _challenge.getSmartCredential().getHardwareId());
        }
        params.put("instanceid", _challenge.getSmartCredential().getSerialNumber());
        params.put("type", "certificate");
        params.put("txnid", _challenge.getChallengeId());
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);

        JSONObject jsonObject;
        // The card authenticates over the challenge id with the challenge's hash algorithm; a
        // non-zero status throws before any request is sent.
        String result = javaScriptCredential.authenticate(_challenge.getChallengeId(), _challenge.getHashAlgorithm().toString());
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject.has("status")) {
                if (jsonObject.getInt("status") == 0) {
                    String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                    String certificate = ByteEncoder.encode(smartCredential.getCertificate(), false, 0);
                    params.put("authtoken", authToken);
                    params.put("certificate", certificate);
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(_challenge.getSmartCredential().getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult commResult;
        try {
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
            if (commResult.getResponseCode() == 200) {
                populateChallenge(jsonObject, _challenge);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                commResult = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        populateChallenge(jsonObject, _challenge);
                    } else {
                        handleErrorResponse(commResult);
                    }
                }
            } else {
                handleErrorResponse(commResult);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing security challenge");
            throwForStatus(null);
        }
        // Saved after parsing so settings the server sent during the fetch persist even if the
        // caller does nothing else.
        smartCredential.save(context);
        _challenge.setSmartCredential(smartCredential);

        // The mode is chosen only after the details are in, since it depends on the transaction
        // details and the digest.
        _challenge.setMode(determineMode(_challenge));

        _challenge.setSecurityChallengeState(SecurityChallengeState.FETCHED);
        return _challenge;
    }

    /**
     * Get number of browsers authorized to use the smart credential
     *
     * @param _ctx Application context
     * @return number of browsers authorized
     */
    public int getAuthorizedBrowserCount(Context _ctx) {
        // Read from the loaded credential's virtual card, not from the server.
        return smartCredential.getVirtualSmartCard(_ctx).getAuthorizedBrowserCount();
    }

    /**
     * Lists the browser authorizations held on the virtual card; the index of an entry here is
     * what removeAuthorizedBrowser takes.
     */
    public List<AuthorizeBrowserParams> getAuthorizedBrowserList(Context _ctx) {
        return smartCredential.getVirtualSmartCard(_ctx).getAuthorizedBrowsers();
    }

    /**
     * Get the server response code (reset PIN challenge response).
     *
     * @param credential    The smart credential for which to reset the PIN.
     * @param _challenge    The PIN unblock challenge.
     * @param _registerCode The registration password for the Smart Credential.
     * @return The unblock code, or an empty string if the smart credential is not registered
     * @throws IdentityGuardSCException The server returned an error
     */
    public String getResetChallengeResponse(SmartCredential credential, String _challenge, String _registerCode) throws IdentityGuardSCException {
        JSONObject jsonResponse = null;

        // Unregistered credentials get "" with no request; for registered ones the method either
        // returns the unblock code or throws.
        if (credential.isRegistered()) {
            Hashtable params = new Hashtable();
            params.put("cmd", GET_UNBLOCKED_CHALLENGE_RESPONSE);
            params.put("challenge", _challenge);
            params.put("regpwd", _registerCode);
            // The credential is identified by its smart credential id, not by the serial number
            // the other commands send.
            params.put("scid", credential.getSmartCredentialId());

            // API version requirement for forgot pin and reset
            params.put("apiversion", "7");

            CommRequest request = new CommRequest();
            request.setParameters(params);
            request.setUrl(buildPollUrl(credential.getProviderUrl()));
            request.setTimeout(1000000);
            CommResult result = null;

            try {
                result = SmartCredentialSDK.getCommCallback().post(request);

                // Only a 200 reply with status exactly "OK", matched with case here, returns the
                // code; anything else falls through to handleErrorResponse, which always throws.
                if (result.getResponseCode() == 200) {
                    jsonResponse = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equals("OK")) {
                        return jsonResponse.getString("unblockcode");
                    }
                }
                handleErrorResponse(result);

            } catch (JSONException | ClassCastException e) {
                LogHelper.logError(e, "Entrust SC SDK", "Error during getting pin reset challenge response");
                throwForStatus(null);
            }
        }
        return "";
    }

    /**
     * Get the challenge needed for resetting PIN.
     *
     * @return the challenge needed for resetting PIN.
     * @throws IdentityGuardSCException The challenge could not be obtained
     */
    public String getResetPinChallenge() throws IdentityGuardSCException {
        // The card produces the unblock challenge; status 0 returns the params data string, a
        // non-zero status throws, and a reply with no status returns null.
        String resetPinJsonResult = javaScriptCredential.getUnblockPinChallenge();
        String challenge = null;
        try {
            JSONObject jsonResult = new JSONObject(resetPinJsonResult);
            if (jsonResult.has("status")) {
                if (jsonResult.getInt("status") == 0) {
                    challenge = jsonResult.getJSONObject("params").getString("data");
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Attempt to get PIN unblock challenge failed.");
                    throw new IdentityGuardSCException("An internal error ocurred while obtaining an unblock challenge.");
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing result for reset PIN challenge request");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
        return challenge;
    }

    /**
     * The smart credential provided to the loadSmartCredential method
     *
     * @return The corresponding smart credential
     */
    public SmartCredential getSmartCredential() {

        return smartCredential;
    }

    /**
     * Sends the "anonchallenge" command: the card authenticates over the challenge text itself,
     * not the challenge id that fetchChallenge uses, and the token and certificate go to the
     * server. A 200 reply needs no body and ends the method.
     */
    public void handleAnonymousChallenge(SecurityChallenge _challenge) throws IdentityGuardSCException {
        String apiVersion;
        JSONObject jsonObject;
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("cmd", "anonchallenge");
        params.put("txnid", _challenge.getChallengeId());
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);
        String hashAlgo = _challenge.getHashAlgorithm().toString();
        String challenge = _challenge.getChallenge();

        // Get the auth token
        String result = javaScriptCredential.authenticate(challenge, hashAlgo);
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject.has("status")) {
                // A non-zero card status throws before the request is posted.
                if (jsonObject.getInt("status") == 0) {
                    // Success case
                    String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                    String certificate = ByteEncoder.encode(smartCredential.getCertificate(), false, 0);
                    params.put("authtoken", authToken);
                    params.put("certificate", certificate);
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }

        // Make the call
        CommRequest request = new CommRequest();
        request.setParameters(params);
        request.setUrl(buildPollUrl(_challenge.getSmartCredential().getProviderUrl()));
        request.setTimeout(1000000);
        CommResult result_obj;
        try {
            LogHelper.logError("Entrust SC SDK", "Post Request URL is {}", request.toString());
            result_obj = SmartCredentialSDK.getCommCallback().post(request);
            if (result_obj.getResponseCode() == 200) {
                // Request successful
            } else {
                jsonObject = (JSONObject) new JSONTokener(new String(result_obj.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    LogHelper.logError("Entrust SC SDK", "Unsupported Version. Retrying..");
                    String apiVersions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(lastApiVersion(apiVersions));
                    params.remove("apiversion");
                    params.put("apiversion", smartCredential.getFavorite());

                    result_obj = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                    jsonObject = (JSONObject) new JSONTokener(new String(result_obj.getData(), StandardCharsets.UTF_8)).nextValue();
                    // After a version retry only a status other than OK throws; an OK reply, or
                    // one with no status, returns quietly.
                    if (jsonObject.has("status") && !jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        handleErrorResponse(result_obj);
                    }
                } else {
                    handleErrorResponse(result_obj);
                }
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing security challenge");
            throwForStatus(null);
        }
    }

    /**
     * Lets signData with a key pair return null without touching the card when no certificate
     * exists for that slot.
     */
    boolean hasCertificate(PIVKeyAndCertType keyAndCertType) {
        return smartCredential.getCertificate(keyAndCertType) != null;
    }

    /**
     * Reads the server's allowUnsecured policy before enrollment with fixed version fields, API
     * "4" and version "1.0", independent of the credential's favorite; it uses the loaded
     * credential only for the provider URL. A non-200 reply or any exception gives false.
     */
    protected boolean fetchUnsecuredPolicy(String _smartcredentialid) {
        boolean allowUnsecured = false;
        try {
            CommResult result;
            JSONObject jsonObject;
            Hashtable<String, String> params = new Hashtable<>();
            String apiVersion;
            params.put("type", "certificate");
            params.put("platform", "ANDROID");
            params.put("version", "1.0");
            apiVersion = "4";
            params.put("apiversion", apiVersion);
            params.put("cmd", "getpolicy");
            // The id is optional; without it the request asks for the policy with no scid field.
            if (_smartcredentialid != null) {
                params.put("scid", _smartcredentialid);
            }

            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(params);
            commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
            commRequest.setTimeout(1000000);
            result = SmartCredentialSDK.getCommCallback().post(commRequest);
            if (result.getResponseCode() == 200) {
                jsonObject = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                allowUnsecured = parsePolicy(jsonObject, "allowUnsecured");
            }
        } catch (Exception e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error getting policy");
        }
        return allowUnsecured;
    }

    /**
     * Tell the SDK which smart credential will be used for subsequent calls to this
     * SmartCredentialProvider instance.
     *
     * @param _credential The smart credential to use
     * @param _ctx        The android app context
     */
    public void loadSmartCredential(SmartCredential _credential, Context _ctx) {
        // Null is ignored and leaves the previous credential and engine in place.
        if (_credential == null) {
            return;
        }
        // The engine is swapped before the field is set; both must describe the same credential,
        // since signing uses the engine while certificates and settings come from the field.
        javaScriptCredential = JavaScriptCredential.getInstance(_ctx, _credential.getVirtualSmartCard(_ctx));
        smartCredential = _credential;
    }

    /**
     * Registers without enforcing device policy.
     */
    public RegisterResult registerSmartCredential(RegisterParms _parms, Context _context) throws IdentityGuardSCException {
        return registerSmartCredential(_parms, _context, false);
    }

    /**
     * Register the smart credential.
     *
     * @param _parms   The parameters to use while registering the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException           Something did not work on the server
     * @throws RegPasswordExpiredException        Registration failed because the registration password is expired
     * @throws RegPasswordInvalidException        Registration failed because the registration password is invalid
     * @throws SecurityPolicyException            Activations is not allowed on an unsecured device
     * @throws SecurityChallengeExpiredException  Something is wrong with the underlying security challenge.
     * @throws ServerUnavailableException         The server cannot be reached to complete registration
     * @throws UnauthorizedException              The server reported the request as unauthorized
     * @throws CertificateInvalidException        The smart credential is not in good standing.
     * @throws EncodingFailureException           The smart card failed in response to an apdu command
     * @throws SecurityChallengeInvalidException  Check server error message
     */
    public RegisterResult registerSmartCredential(RegisterParms _parms, Context _context, boolean enforcePolicy) throws IdentityGuardSCException {
        JSONObject jsonObject;
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();

        params.put("cmd", "enroll");
        params.put("appid", _parms.getAppId());
        params.put("deviceid", _parms.getDeviceId());
        if (_parms.getHardwareId() != null) {
            params.put("hardwareid", _parms.getHardwareId());
        }
        params.put("notifyenabled", _parms.isNotificationsEnabled() ? "1" : "0");
        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("smartcredentialname", smartCredential.getName());
        params.put("type", "certificate");
        // Registration sends encode "0", and parseRegisterResult reads no apdu, so no card
        // exchange runs here.
        params.put("encode", "0");
        params.put("platform", "ANDROID");
        params.put("version", SmartCredentialSDK.getApplicationVersion());
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);
        // Proof of possession: a fresh challenge from the server is signed by the card and sent as
        // authtoken with the certificate.
        HashAlgorithmHolder hash = fetchRegisterChallenge(_parms);
        String result = javaScriptCredential.authenticate(hash.challenge, hash.hashAlgorithm.toString());
        // A null reply means the card produced no answer at all, so the enroll request is never
        // sent.
        if (result == null) {
            LogHelper.logInfo("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        }
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject.has("status")) {
                if (jsonObject.getInt("status") == 0) {
                    String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                    String certificate = ByteEncoder.encode(smartCredential.getCertificate(), false, 0);
                    params.put("authtoken", authToken);
                    params.put("certificate", certificate);
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }

        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult commResult;
        RegisterResult registerResult = null;
        try {
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
            if (commResult.getResponseCode() == 200) {
                registerResult = parseRegisterResult(jsonObject, enforcePolicy);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                CommResult v5Result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(v5Result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        registerResult = parseRegisterResult(jsonObject, enforcePolicy);
                    } else {
                        handleErrorResponse(v5Result);
                    }
                }
            } else {
                handleErrorResponse(commResult);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error during identity registration");
            throwForStatus(null);
        }
        if (registerResult == null) {
            return null;
        }
        smartCredential.setPinPromptPolicy(registerResult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(registerResult.getPinSessionTimeout());
        // The id comes from the server's reply here, while activation stores the id taken from the
        // parameters.
        smartCredential.setSmartCredentialId(registerResult.getSmartCredentialId());
        smartCredential.setAllowUnsecured(registerResult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(_parms.isNotificationsEnabled());

        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(_parms.getDeviceId());

        if (_parms.getHardwareId() != null) {
            smartCredential.setHardwareId(_parms.getHardwareId());
        }
        smartCredential.save(_context);
        return registerResult;
    }

    /**
     * Delete the authorized browser at a given index
     *
     * @param _index index of the browser in authorized browser list
     */
    public void removeAuthorizedBrowser(int _index) {
        // The index refers to the order of getAuthorizedBrowserList.
        javaScriptCredential.removeAuthorizedBrowser(_index);
    }

    /**
     * Remove cached PIN from DataStore
     *
     * @throws Exception If loadSmartCredential has not yet been called, this exception will be thrown.
     */
    public void removeCachedPIN() throws Exception {
        if (smartCredential == null) {
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");
        }
        LogHelper.logError("Entrust SC SDK", "Removing cached PIN if exist...");

        Set<IdentityPinMap> entries = loadPinEntries();

        // Removes every matching entry, not only the first, and writes the set back even when
        // nothing matched.
        entries.removeIf(pinEntry -> matchesSerialForRemoval(pinEntry));

        savePinEntries(entries);
    }

    /**
     * Reset the smart credential using the toolkit card.
     */
    public void resetCard() {
        resetCard("toolkit");
    }

    /**
     * Reset the smart credential.
     *
     * @param _useToolkitCard "toolkit" to reset through the toolkit card; any other value resets the raw card.
     */
    public void resetCard(String _useToolkitCard) {
        // A case-insensitive "toolkit" picks resetWhenReady and any other value a direct reset; a
        // null argument throws NullPointerException from equalsIgnoreCase.
        if (_useToolkitCard.equalsIgnoreCase("toolkit")) {
            javaScriptCredential.resetWhenReady();
        } else {
            javaScriptCredential.reset();
        }
    }

    /**
     * Sets a new PIN for the smart credential based on the response of the unblock challenge.
     *
     * @param challenge String representing the unblock PIN challenge.
     * @param response  String representing response of the unblock PIN challenge.
     * @throws IdentityGuardSCException The PIN could not be reset
     */
    public void resetPin(String challenge, String response) throws IdentityGuardSCException {
        // Takes the unblock challenge and its response; only status 0 counts as success, and a
        // missing status or any other value throws.
        String resetPinJsonResult = javaScriptCredential.unblockPinResponse(challenge, response);
        try {
            JSONObject jsonResult = new JSONObject(resetPinJsonResult);
            if (jsonResult.has("status")) {
                if (jsonResult.getInt("status") == 0) {
                    //Do nothing if the pin reset was successful.
                } else {
                    //Throw an exception if the pin reset failed.
                    throw new IdentityGuardSCException("An error ocurred while resetting the pin.");
                }
            } else {
                throw new IdentityGuardSCException("An error ocurred while resetting the pin.");
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing result for PIN reset request");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * This should be called after showing the user the browser authorization dialog
     *
     * @param _info structure of parameters
     */
    public void respondToAuthBrowserCall(AuthorizeBrowserParams _info) {
        // Passes the user's decision to the card engine after the authorization dialog has been
        // shown.
        javaScriptCredential.respondToAuthorizeBrowser(_info);
    }

    /**
     * Send an apdu command to the smart credential.
     *
     * @param _apdu The apdu command
     * @return The corresponding apdu response
     */
    public byte[] sendAPDU(byte[] _apdu) {
        return sendAPDU(_apdu, "toolkit");
    }

    /**
     * Send an apdu command to the smart credential.
     *
     * @param _apdu          The apdu command
     * @param _switchToolkit "toolkit" to send through the toolkit card; any other value uses the raw card
     * @return The corresponding apdu response
     */
    public byte[] sendAPDU(byte[] _apdu, String _switchToolkit) {
        // A case-insensitive "toolkit" sends through transceiveToolkit, any other value through
        // transceive; a null argument throws NullPointerException.
        boolean useToolkit = _switchToolkit.equalsIgnoreCase("toolkit");
        byte[] retVal = null;
        if (useToolkit) {
            retVal = javaScriptCredential.transceiveToolkit(_apdu);
        } else {
            retVal = javaScriptCredential.transceive(_apdu);
        }

        return retVal;
    }

    /**
     * Perform a digital signature on the data using the hash algorithm provided
     *
     * @param _data           The data that needs a digital signature
     * @param _hashAlgorithm- HashAlgorithm indicating type of hash needed
     * @return A digital signature or null if there was an error securing the data
     * @throws IdentityGuardSCException Something went wrong executing the digital signature operation on the
     *                                  smart credential.
     */
    public byte[] signData(byte[] _data, HashAlg _hashAlgorithm) throws IdentityGuardSCException {

        String result;
        JSONObject jsonResult;
        byte[] retval = null;

        // Null or empty data returns null without touching the card.
        if ((_data == null) || _data.length == 0) {
            return null;
        }

        result = javaScriptCredential.signData(_data, _hashAlgorithm.toString());

        try {
            jsonResult = new JSONObject(result);
            if (jsonResult.has("status")) {
                int status_code = jsonResult.getInt("status");
                // Status 0 with params gives the signature bytes and status 0 without params gives
                // null; status 3 means the key container is missing, any other status throws, and
                // a reply lacking status also returns null.
                if (status_code == 0) {
                    if (jsonResult.has("params")) {
                        retval = SCUtils.jsonIntArrayToByteArray(jsonResult.getJSONObject("params").getString("data"));
                    }
                } else if (status_code == 3) {
                    throw new IdentityGuardSCException("The requested key container couldn't be found.");
                } else {
                    throw new IdentityGuardSCException("Failed to sign data.");
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error attempting to sign data");
            throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " + e.toString());
        }

        return retval;
    }

    /**
     * Perform a digital signature on the data using the hash algorithm and key pair provided
     *
     * @param _data          The data that needs a digital signature
     * @param _hashAlgorithm HashAlgorithm indicating type of hash needed
     * @param keyPair        PIVKeyAndCertType indicating identity key pair.
     * @return A digital signature or null if there was an error securing the data
     * @throws IdentityGuardSCException Something went wrong executing the digital signature operation on the
     *                                  smart credential.
     */
    public byte[] signData(byte[] _data, HashAlg _hashAlgorithm, PIVKeyAndCertType keyPair) throws IdentityGuardSCException {

        String result;
        JSONObject jsonResult;
        byte[] retval = null;

        // The certificate check comes first, so a slot without a certificate returns null even for
        // non-empty data.
        if (!hasCertificate(keyPair)) {
            return null;
        }
        if ((_data == null) || _data.length == 0) {
            return null;
        }

        // Same status handling as the two-argument signData, with the key pair choosing which key
        // signs.
        result = javaScriptCredential.signData(_data, _hashAlgorithm.toString(), keyPair);

        try {
            jsonResult = new JSONObject(result);
            if (jsonResult.has("status")) {
                int status_code = jsonResult.getInt("status");
                if (status_code == 0) {
                    if (jsonResult.has("params")) {
                        retval = SCUtils.jsonIntArrayToByteArray(jsonResult.getJSONObject("params").getString("data"));
                    }
                } else if (status_code == 3) {
                    throw new IdentityGuardSCException("The requested key container couldn't be found.");
                } else {
                    throw new IdentityGuardSCException("Failed to sign data.");
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error attempting to sign data");
            throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " + e.toString());
        }

        return retval;
    }

    /**
     * Update deviceId of the smart credential.
     *
     * @param _parms   The parameters to use while updating the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException Something did not work on the server
     */
    public UpdateResult updateDeviceId(UpdateParms _parms, Context _context, boolean enforcePolicy) throws IdentityGuardSCException {
        JSONObject jsonObject;
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();

        // Re-enrolls the credential under a new device id with encode "0" and skippin "1"; it
        // sends no hardware id or notification flag, and on success only the registered flag and
        // device id are stored.
        params.put("cmd", "enroll");
        params.put("appid", _parms.getAppId());
        params.put("deviceid", _parms.getDeviceId());
        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("smartcredentialname", smartCredential.getName());
        params.put("type", "certificate");
        params.put("encode", "0");
        params.put("aggregatedapdu", "1");
        params.put("platform", "ANDROID");
        params.put("certlist", "1");
        params.put("version", SmartCredentialSDK.getApplicationVersion());
        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);
        // The id from the parameters wins, else the credential's own is used; with neither, no id
        // field is sent.
        if (_parms.getSmartCredentialId() != null) {
            params.put("smartcredentialid", _parms.getSmartCredentialId());
        } else if (smartCredential.getSmartCredentialId() != null) {
            params.put("smartcredentialid", smartCredential.getSmartCredentialId());
        }
        params.put("skippin", "1");

        HashAlgorithmHolder hash = fetchChallengeForUpdate(_parms);


        // The PIN-authenticated flag is raised on the toolkit path only for this signing call and
        // lowered right after it returns.
        javaScriptCredential.setAuthenticatedPin(true, "toolkit");
        String result = javaScriptCredential.authenticate(hash.challenge, hash.hashAlgorithm.toString());
        javaScriptCredential.setAuthenticatedPin(false, "toolkit");
        if (result == null) {
            LogHelper.logInfo("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        }
        try {
            jsonObject = new JSONObject(result);
            if (jsonObject.has("status")) {
                if (jsonObject.getInt("status") == 0) {
                    String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                    String certificate = ByteEncoder.encode(smartCredential.getCertificate(), false, 0);
                    params.put("authtoken", authToken);
                    params.put("certificate", certificate);
                } else {
                    LogHelper.logInfo("Entrust SC SDK", "Error authenticating.");
                    throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult commResult;
        UpdateResult updateResult = null;
        try {
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
            if (commResult.getResponseCode() == 200) {
                // parseUpdateResult runs the apdu exchange if the reply carries one, and saves the
                // refused policy before throwing when enforcePolicy rejects the device.
                updateResult = parseUpdateResult(_context, jsonObject, _parms, commResult, enforcePolicy);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                CommResult v5Result = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(v5Result.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        updateResult = parseUpdateResult(_context, jsonObject, _parms, v5Result, enforcePolicy);
                    } else {
                        handleErrorResponse(v5Result);
                    }
                }
            } else {
                handleErrorResponse(commResult);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }
        if (updateResult == null) {
            return null;
        }
        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(_parms.getDeviceId());

        smartCredential.save(_context);
        return updateResult;
    }

    /**
     * Update the smart credential.
     *
     * @param _parms   The parameters to use while updating the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException Something did not work on the server
     */
    public UpdateResult updateSmartCredential(UpdateParms _parms, Context _context) throws IdentityGuardSCException {
        // Clears any earlier cancel request and updates without enforcing device policy.
        cancelRequested = false;
        return updateSmartCredential(_parms, _context, false);
    }

    /**
     * Update the smart credential.
     *
     * @param _parms   The parameters to use while updating the smart credential
     * @param _context The android app context
     * @return The result from the server indicating if everything went well
     * @throws IdentityGuardSCException Something did not work on the server
     */
    public UpdateResult updateSmartCredential(UpdateParms _parms, Context _context, boolean enforcePolicy) throws IdentityGuardSCException {
        cancelRequested = false;
        JSONObject jsonObject;
        String apiVersion;
        Hashtable<String, String> params = new Hashtable<>();

        HashAlgorithmHolder hash = null;
        params.put("cmd", "enroll");
        params.put("appid", _parms.getAppId());
        params.put("deviceid", _parms.getDeviceId());
        if (_parms.getHardwareId() != null) {
            params.put("hardwareid", _parms.getHardwareId());
        }
        params.put("notifyenabled", _parms.isNotificationsEnabled() ? "1" : "0");

        params.put("instanceid", smartCredential.getSerialNumber());
        params.put("smartcredentialname", smartCredential.getName());
        params.put("type", "certificate");
        // Unlike the other enroll variants, encode follows the caller's parameters here.
        params.put("encode", _parms.isEncode() ? "1" : "0");
        params.put("aggregatedapdu", "1");
        params.put("platform", "ANDROID");
        params.put("certlist", "1");
        params.put("version", SmartCredentialSDK.getApplicationVersion());

        apiVersion = smartCredential.getFavorite() == null || smartCredential.getFavorite().equals("") ? "5" : smartCredential.getFavorite();
        params.put("apiversion", apiVersion);
        if (_parms.getSmartCredentialId() != null) {
            params.put("smartcredentialid", _parms.getSmartCredentialId());
        } else if (smartCredential.getSmartCredentialId() != null) {
            params.put("smartcredentialid", smartCredential.getSmartCredentialId());
        }
        // skippin stays "0" whenever a registration password is sent; only without one can
        // skipPinUpdate set it to "1". Example: password "pw" with skipPinUpdate true still gives
        // "0".
        String skipPin = "0";
        if (_parms.getRegistrationPassword() != null) {
            params.put("regcode", _parms.getRegistrationPassword());
        } else if (_parms.skipPinUpdate()) {
            skipPin = "1";

        }
        params.put("skippin", skipPin);

        // Card authentication is skipped only when both the id and the registration password are
        // given; otherwise the card signs a fresh update challenge. Example: id "abc" without a
        // password triggers the challenge.
        if (_parms.getSmartCredentialId() == null || _parms.getRegistrationPassword() == null) {

            hash = fetchChallengeForUpdate(_parms);

            String result = javaScriptCredential.authenticate(hash.challenge,
                    hash.hashAlgorithm.toString());
            if (result == null) {
                LogHelper.logInfo("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
                throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
            }
            try {
                jsonObject = new JSONObject(result);
                if (jsonObject.has("status")) {
                    if (jsonObject.getInt("status") == 0) {
                        String authToken = ByteEncoder.encode(SCUtils.jsonIntArrayToByteArray(jsonObject.getJSONObject("params").getString("data")), false, 0);
                        String certificate = ByteEncoder.encode(smartCredential.getCertificate(), false, 0);
                        params.put("authtoken", authToken);
                        params.put("certificate", certificate);
                    } else {
                        LogHelper.logInfo("Entrust SC SDK", "Error authenticating.");
                        throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                    }
                }
            } catch (JSONException e) {
                LogHelper.logError(e, "Entrust SC SDK", "Error parsing auth token");
                throwForStatus(null);
            }
        }
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(params);
        commRequest.setUrl(buildPollUrl(smartCredential.getProviderUrl()));
        commRequest.setTimeout(1000000);
        CommResult commResult;
        UpdateResult updateResult = null;
        try {
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
            if (commResult.getResponseCode() == 200) {
                updateResult = parseUpdateResult(_context, jsonObject, _parms, commResult, enforcePolicy);
            } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                String apiVersions = jsonObject.getString("apiversions");
                smartCredential.setFavorite(lastApiVersion(apiVersions));
                params.remove("apiversion");
                params.put("apiversion", smartCredential.getFavorite());
                commResult = postCommRequest(params, buildPollUrl(smartCredential.getProviderUrl()));
                jsonObject = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        updateResult = parseUpdateResult(_context, jsonObject, _parms, commResult, enforcePolicy);
                    } else {
                        handleErrorResponse(commResult);
                    }
                }
            } else {
                handleErrorResponse(commResult);
            }
        } catch (JSONException | ClassCastException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }
        if (updateResult == null) {
            return null;
        }
        // Settings from the server are copied onto the credential and it is marked registered
        // before save persists it.
        smartCredential.setPinPromptPolicy(updateResult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(updateResult.getPinSessionTimeout());
        smartCredential.setAllowUnsecured(updateResult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(_parms.isNotificationsEnabled());
        smartCredential.setFingerprintAuthenticationAllowed(updateResult.getAllowFingerPrint());

        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(_parms.getDeviceId());

        if (_parms.getHardwareId() != null) {
            smartCredential.setHardwareId(_parms.getHardwareId());
        }
        // The id from the parameters is stored only on the password path where both were given;
        // otherwise the credential keeps its current id.
        if (_parms.getRegistrationPassword() != null && _parms.getSmartCredentialId() != null) {
            smartCredential.setSmartCredentialId(_parms.getSmartCredentialId());
        }
        smartCredential.save(_context);
        return updateResult;
    }

    /**
     * Verify the cached PIN of the loaded smart credential against its applet.
     * The cached PIN is removed if verification fails.
     *
     * @return True if the PIN was verified.
     * @throws Exception No smart credential is loaded, no PIN is cached for it, or the PIN was not verified
     */
    public boolean verifyCachedPIN() throws Exception {
        if (smartCredential == null) {
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");
        }
        // Never returns false: success returns true and every other outcome throws.
        Set<IdentityPinMap> entries = loadPinEntries();
        Optional<IdentityPinMap> result = entries.stream()
                .filter(pinEntry -> matchesSerialForVerify(pinEntry)).findFirst();

        if (result.isPresent()) {
            try {
                // A failed verification removes the cached PIN before rethrowing, so the next call
                // reports that no PIN is cached instead of trying the same PIN again.
                verifyPin(result.get().getPin());
                return true;
            } catch (Exception e) {
                removeCachedPIN();
                throw e;
            }
        }

        // No cached entry for this serial is also an exception, carrying the serial number in its
        // message.
        throw new IdentityGuardSCException("The PIN could not be found for " + smartCredential.getSerialNumber());
    }

    /**
     * Verify the passed PIN against the global applet.
     *
     * @param _pin The PIN to verify
     * @return True if the PIN was verified.
     * @throws IdentityGuardSCException The PIN is empty or was not verified
     */
    public boolean verifyGlobalPin(String _pin) throws IdentityGuardSCException {

        // Null or empty is refused before the card is touched; the PIN is then trimmed, so "1234 "
        // is verified as "1234".
        if (_pin == null || _pin.isEmpty()) {
            throw new IdentityGuardSCException("Pin can not be null.");
        }

        String pin = _pin.trim();
        String result;
        int remainingRetries;

        // The PIV applet is selected first so the following verify command goes to that applet.
        javaScriptCredential.selectPivApplet();
        result = javaScriptCredential.verifyGlobalPin(pin);
        try {
            JSONObject root = new JSONObject(result);
            if (root.has("status")) {
                if (root.getInt("status") == 0) {
                    return true;
                } else if (root.has("params")) {
                    JSONObject params = root.getJSONObject("params");
                    if (params.has("retries")) {
                        remainingRetries = params.getInt("retries");
                        // A "retries" count becomes PinInvalidException so the caller can show how
                        // many attempts remain; replies without it give the generic exception.
                        throw new PinInvalidException(remainingRetries);
                    } else {
                        throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                    }
                } else {
                    throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                }
            } else {
                throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing verify PIN result");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * Verify the passed PIN against the smart credential's applet.
     *
     * @param _pin The PIN to verify
     * @return True if the PIN was verified.
     * @throws IdentityGuardSCException The PIN is empty or was not verified
     */
    public boolean verifyPin(String _pin) throws IdentityGuardSCException {

        // Same input check and trimming as verifyGlobalPin; verifyCachedPIN relies on this method
        // and removes the cache when it throws.
        if (_pin == null || _pin.isEmpty()) {
            throw new IdentityGuardSCException("Pin can not be null.");
        }

        String pin = _pin.trim();
        String result;
        int remainingRetries;

        // The PIV applet is selected before the credential PIN is verified, as in verifyGlobalPin.
        javaScriptCredential.selectPivApplet();
        result = javaScriptCredential.verifyPin(pin);
        try {
            JSONObject root = new JSONObject(result);
            if (root.has("status")) {
                if (root.getInt("status") == 0) {
                    return true;
                } else if (root.has("params")) {
                    JSONObject params = root.getJSONObject("params");
                    if (params.has("retries")) {
                        // A "retries" count becomes PinInvalidException; status 0 is the only
                        // success.
                        remainingRetries = params.getInt("retries");
                        throw new PinInvalidException(remainingRetries);
                    } else {
                        throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                    }
                } else {
                    throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                }
            } else {
                throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error parsing verify PIN result");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }
}
