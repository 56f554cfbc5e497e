package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.credential.VirtualSmartCard;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.SmartCredentialFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The object that provides access and functionality to a Smart Credential.
 */
public class SmartCredential implements Serializable, SmartCredentialFactory {

    /**
     * Transient, so Java serialization does not write it and a deserialized object starts with no
     * pending save. Setters that change persisted state set it; save(), reload() and parsing state
     * clear it.
     */
    private transient boolean saveRequired;

    /**
     * Held in memory only. toJsonObject never writes it, and parsing state always leaves it empty.
     */
    private transient String cachedPin;

    /**Getter for a smart credential's PIN policy
     * @return the smart credential PIN policy, or TRANSACTION if the property is unset
     */
    public PinPromptPolicy getPinPromptPolicy() {
        // A missing policy reads as TRANSACTION. This covers a new credential and state without
        // the "pp" key. The field itself stays null, so it is still left out of the JSON.
        return (pinPromptPolicy == null ? PinPromptPolicy.TRANSACTION : pinPromptPolicy);
    }

    /**Setter for this smart credential's PIN policy.
     * @param p the PIN policy
     */
    public void setPinPromptPolicy(PinPromptPolicy p) {
        this.pinPromptPolicy= p;
        this.saveRequired = true;
    }


    /** Getter for this smart credential's PIN prompt policy timeout in minutes for the
     * TIME_PERIOD policy
     * @return the timeout value, or 5 if the stored value is -1
     */
    public int getPinPromptTimeout() {
        // Only -1 maps to the 5-minute default. The field default and a missing "pt" key are both
        // 0, which is returned as 0. Example: stored -1 gives 5, stored 0 gives 0, stored 15 gives
        // 15.
        return this.pinPromptTimeout == -1 ? 5 : this.pinPromptTimeout;
    }

    /** Setter for this smart credential's PIN prompt policy timeout in minutes
     * for the TIME_PERIOD policy
     * @param timeout the timeout value
     */
    public void setPinPromptTimeout(int timeout) {
        this.pinPromptTimeout = timeout;
        this.saveRequired = true;
    }

    /** Getter for the device id associated with this smart credential
     * @return the device id provided for the smart credential's registration
     */
    public String getDeviceId() {
        return deviceId;
    }

    /** Getter to determine if this smart credential is registered.
     * @return true if this smart credential is registered, false otherwise.
     */
    public boolean isRegistered() {
        // Needs both the flag and a non-blank URL. Loaded state without a "url" key has
        // providerUrl "", so it reads as unregistered even when "rg" is true.
        if(registered && providerUrl!=null && !providerUrl.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**Getter for the smart credential's provider url.
     * @return the smart credential's provider url as a string.
     */
    public String getProviderUrl() {
        return providerUrl;
    }

    /** Getter for the smart credential's name.
     * @return the smart credential's name as a string.
     */
    public String getName() {
        return name;
    }

    /** Getter for the smart credential's serial number.
     * @return The serial number.
     */
    public String getSerialNumber() {
        return serialNumber;
    }


    /** A smart credential constructor to create an empty object
     */
    private SmartCredential() {
        // Resets every pending value to its empty form. With these values, create() keeps existing
        // object fields but sets the registered, notifications, allow-unsecured and expired-alert
        // flags to false and the timeout to 0.
        pendingName=null;
        pendingProviderUrl=null;
        pendingRegistered = false;
        pendingNotificationsEnabled=false;

        pendingDeviceId=null;
        pendingSmartCredentialId=null;
        pendingHardwareId=null;
        pendingPinPromptPolicy=null;
        pendingPinPromptTimeout=0;
        pendingVirtualCardId=null;
        pendingAllowUnsecured = false;
        pendingCustomValues = null;
        pendingFavorite = null;
        pendingSerialNumber = null;
        pendingExpiredAlertDisplayed = false;
        pendingCertList = null;
    }


    /**
     * A smart credential constructor to create a new unregistered smart credential.
     * @param ctx the application context
     * @param name the name that will be assigned to the smart credential
     * @throws IllegalArgumentException if name is null
     * @throws IdentityGuardSCException if an error occurs creating the smart credential
     *
     */
    public SmartCredential(Context ctx, String name) throws IdentityGuardSCException {

        if(name==null) {
            throw new IllegalArgumentException("Name cannot be null.");
        }
        // The length limit applies to the trimmed name, and the trimmed name is what gets stored:
        // "  abc  " is stored as "abc".
        if (name.trim().length() > 20) {
            throw new IdentityGuardSCException("Invalid name specified.  Name must be between 1-20 characters.");
        }

        this.name = name.trim();
        // A random UUID names the virtual card. It is persisted under "vcfn" and later used to
        // reload the card from its file.
        virtualCardId = UUID.randomUUID().toString();
        virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId);
        // The serial number comes from the new card's CPLC data, and it is the only field equals()
        // compares.
        serialNumber = SCUtils.formatCplcChipUniqueId(virtualSmartCard.getCplcData());


    }

    /**
     * A smart credential constructor to create a smart credential using the JSON string that represents its state.
     * @param stateData the JSON string representing the state of the smart credential
     * @throws IdentityGuardSCException if an error occurs creating the smart credential
     *
     */
    public SmartCredential(String stateData, Context ctx) throws IdentityGuardSCException {
        // This form expects the credential object itself at the top level. The byte-array form
        // instead expects it under the "sc" key, as written by getBytes().
        try {
            loadFromJson(stateData, ctx);
        } catch (IdentityGuardSCException e) {
            // Validation and JSON failures are both rethrown with the same prefix, and the
            // original exception is not kept as the cause.
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
        } catch (JSONException jsonEx) {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + jsonEx.getMessage());
        }
    }


    /**
     * A smart credential constructor to create a smart credential using the byte array that represents its state.
     * @param stateData the byte array representing the state of the smart credential
     * @throws IdentityGuardSCException if an error occurs creating the smart credential
     *
     */
    public SmartCredential(byte [] stateData, boolean isActivationOrUsageAllowed) throws IdentityGuardSCException {
        this(stateData, isActivationOrUsageAllowed, null);
    }

    /**
     * A smart credential constructor to create a smart credential using the byte array that represents its state.
     * @param stateData the byte array representing the state of the smart credential
     * @throws IdentityGuardSCException if an error occurs creating the smart credential
     *
     */
    public SmartCredential(byte [] stateData, boolean isActivationOrUsageAllowed, VirtualSmartCard vSmartCard) throws IdentityGuardSCException {
        // Checked before decoding, so null and zero-length input fail with this message rather
        // than a parse error.
        if(stateData==null || stateData.length==0) {
            throw new IdentityGuardSCException("Smart Credential state cannot be null or empty.");
        }
        try {
            // No Context is passed on this path. The card must therefore come from vSmartCard or
            // from a "vc" node inside the credential object, otherwise parsing fails.
            loadState(new String(stateData,"UTF-8"), vSmartCard);

        } catch (IdentityGuardSCException e) {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
        } catch (JSONException jsonEx) {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + jsonEx.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
        }
    }

    /** Get the PIN retries for the smart credential.
     * @param ctx a Context
     * @return the number of retries remaining
     */
    public int getPinAttemptsRemaining(Context ctx) {
        // The card is transient and is null after Java deserialization. On first use it is loaded
        // from its file by id; the accessors below do the same.
        if (virtualSmartCard == null) {
            virtualSmartCard = new VirtualSmartCard(ctx,virtualCardId);
        }
        return virtualSmartCard.getPinRetries();
    }

    /** Determine if the smart credential is PIN blocked (i.e. 0 retries remaining).
     * @param ctx a Context
     * @return true count if PIN is blocked, false otherwise
     */
    public boolean isPinBlocked(Context ctx) {
        // Blocked means exactly zero retries remain.
        return (getPinAttemptsRemaining(ctx) == 0);
    }

    /** Getter for the smart credential's PIN rules.
     * @param ctx a Context
     * @return a SmartCredentialPinRules object
     */
    public SmartCredentialPinRules getPinRules(Context ctx) {
        if (virtualSmartCard == null) {
            virtualSmartCard = new VirtualSmartCard(ctx,virtualCardId);
        }
        return virtualSmartCard.getPinRules();
    }

    /** Determine if the PIN unblock command is supported by the smart credential.
     * @param ctx a Context
     * @return true if this smart credential supports the PIN unblock command, false otherwise
     */
    public boolean isPinUnblockSupported(Context ctx) {
        if (virtualSmartCard == null) {
            virtualSmartCard = new VirtualSmartCard(ctx,virtualCardId);
        }
        return virtualSmartCard.isUnblockSupported();
    }

    /** Determine if usage is allowed for the smart credential.
     * @return true if usage is allowed, false otherwise
     */
    public boolean isUsageAllowed() {
        // Applies only the SDK check on the allow-unsecured flag. Unlike
        // isActivationOrUsageAllowed, the activation status is not considered.
        return SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecuredFlag);
    }

    /** Determine if the smart credential activation or usage is allowed.  A smart credential
     * that is not activated is always allowed; an activated one is checked by the SDK.
     * @param ctx a Context
     * @return true if activation or usage is allowed, false otherwise
     */
    public boolean isActivationOrUsageAllowed(Context ctx) {
        // A null status (card not loaded and no Context) is not ACTIVATED, so this returns true
        // without asking the SDK.
        return ((getActivationStatus(ctx) != SmartCredentialActivationStatus.ACTIVATED) ||
                (SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecuredFlag)));
    }

    /** Obtain the activation status of the smart credential.
     * @param ctx a Context
     * @return the activation status, or null if it cannot be loaded without a Context
     */
    public SmartCredentialActivationStatus getActivationStatus(Context ctx) {
        if (virtualSmartCard == null) {
            // Without a Context the card cannot be read from its file, so null is returned instead
            // of loading it.
            if (ctx == null) {
                return null;
            }
            virtualSmartCard = new VirtualSmartCard(ctx,virtualCardId);
        }
        return virtualSmartCard.getActivationStatus();
    }

    /** Indicates whether the smart credential requires FIPS mode.
     * @return true if the smart credential requires FIPS mode, false otherwise
     */
    public boolean isFipsModeRequired(Context ctx) {
        if (virtualSmartCard == null) {
            virtualSmartCard = new VirtualSmartCard(ctx,virtualCardId);
        }
        return virtualSmartCard.isFipsRequired();
    }

    /** Indicates whether the smart credential requires FIPS mode while the SDK is not FIPS 140 compliant.
     * @return true if the smart credential meets the conditions described above, false otherwise
     */
    public boolean isLockedFipsNonCompliant(Context ctx) {
        // True only when the card requires FIPS and the SDK is not FIPS 140 compliant.
        return (isFipsModeRequired(ctx) &&
                !SmartCredentialSDK.isFips140Compliant());
    }

    /** Store custom values for the smart credential, referenced by the string name.
     * @param name used to reference the value
     * @param value to be stored
     * @throws IllegalArgumentException if a name parameter is null or the value has an unsupported type
     */
    public void setCustomValue(String name, Object value) {
        if(name==null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        // A null value is accepted and stored. hasCustomValue then returns true and getCustomValue
        // returns null.
        if(value!=null && !(value instanceof String) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Boolean)) {
            throw new IllegalArgumentException("The value must be of type String, Integer, Long or Boolean.");
        }
        if (customValues == null) {
            customValues = new HashMap<>();
        }
        customValues.put(name,value);
        saveRequired = true;
    }

    /** Indicates whether a custom value exists for the smart credential, referenced by the string name.
     * @param name used to reference the value
     * @return true if it exists, false otherwise
     */
    public boolean hasCustomValue(String name) {
        // Also true for a key mapped to null, so this reports presence, not a non-null value.
        return (customValues != null && customValues.containsKey(name));
    }


    /** Retrieve the custom value for the smart credential, referenced by the string name.
     * @param name used to reference the value
     * @return the stored object
     * @throws IdentityGuardSCException if the value does not exist
     */
    public Object getCustomValue(String name) throws IdentityGuardSCException {
        if (!hasCustomValue(name)) {
            throw new IdentityGuardSCException("No custom value exists for the given name, " + name);
        }
        return customValues.get(name);
    }


    /** Remove the custom value for the smart credential, referenced by the string name.
     * @param name used to reference the value
     */
    public void removeCustomValue(String name) {
        customValues.remove(name);
        saveRequired = true;
    }

    /**
     * Sets the name of the smart credential.
     * @param name the name of the Smart Credential.
     * @throws IllegalArgumentException if a name parameter is null
     */
    public void setName(String name) {
        if(name==null) {
            throw new IllegalArgumentException("Name cannot be null.");
        }
        // The limit applies to the name as given, without trimming.
        if (name.length() > 20) {
            throw new IllegalArgumentException("Name must be between 1-20 characters.");
        }
        this.name = name;
        saveRequired = true;
    }




    /**
     * Sets the provider url.
     * @param url the provider url
     */
    public void setProviderUrl(String url) {
        providerUrl = url;
        saveRequired = true;
    }




    public void setAllowUnsecured(boolean value) {
        allowUnsecuredFlag = value;
        saveRequired = true;
    }

    public boolean getAllowUnsecured() {
        return allowUnsecuredFlag;
    }


    /**
     * Output shape is {"sc":{credential fields},"vc":{card JSON}}, encoded as UTF-8. The
     * byte-array constructor reads the "sc" member. The card must already be loaded.
     */
    public byte [] getBytes() throws IdentityGuardSCException {
        StringBuffer jsonBuf = new StringBuffer();
        jsonBuf.append("{").append("\"").append(JsonTokens.SMART_CREDENTIAL).append("\"").append(":").append(toJSONString()).append(",");
        jsonBuf.append("\"").append(JsonTokens.VIRTUAL_CARD).append("\"").append(":").append(virtualSmartCard.toJson()).append("}");
        try {
            String jsonStr = jsonBuf.toString();
            return jsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IdentityGuardSCException("Error serializing the smart credential.");
        }
    }

    /**
     * The JSON string representation of this object
     */
    public String toJSONString() throws IdentityGuardSCException {
        return toJsonObject().toString();
    }


    /**
     * Fields are read with opt* calls, which never throw for a missing key: a string comes back
     * "", a number 0, a boolean false or the given default. Only name and serial number are
     * required to be non-empty.
     */
    private void parseState(JSONObject parentNode, Context ctx, VirtualSmartCard vSmartCard) throws IdentityGuardSCException, JSONException {
        name = parentNode.optString(JsonTokens.NAME);
        if(name==null || name.length()==0) {
            throw new IdentityGuardSCException("Name cannot be null or empty.");
        }
        serialNumber = parentNode.optString(JsonTokens.SERIAL_NUMBER);
        if(serialNumber==null || serialNumber.length()==0) {
            throw new IdentityGuardSCException("Serial number cannot be null or empty.");
        }
        providerUrl = parentNode.optString(JsonTokens.PROVIDER_URL);
        smartCredentialId = parentNode.optString(JsonTokens.SMART_CREDENTIAL_ID);

        String policy = parentNode.optString(JsonTokens.PIN_PROMPT_POLICY);
        // A blank or missing policy leaves the field null, which getPinPromptPolicy reads as
        // TRANSACTION.
        if(policy!=null && !policy.trim().equals("")) {
            this.pinPromptPolicy = PinPromptPolicy.valueOf(policy);
        }

        cachedPin = parentNode.optString(JsonTokens.CACHED_PIN);
        lastPinPrompt = parentNode.optLong(JsonTokens.LAST_PIN_PROMPT);

        pinPromptTimeout = parentNode.optInt(JsonTokens.PIN_PROMPT_TIMEOUT);
        deviceId = parentNode.optString(JsonTokens.DEVICE_ID);
        hardwareId = parentNode.optString(JsonTokens.HARDWARE_ID);
        registered = parentNode.optBoolean(JsonTokens.REGISTERED);
        notificationsEnabled = parentNode.optBoolean(JsonTokens.NOTIFICATIONS);
        fipsAuthEnabled = parentNode.optBoolean(JsonTokens.FIPS_AUTH_ENABLED);
        fingerprintAuthenticationAllowed = parentNode.optBoolean(JsonTokens.FINGERPRINT_AUTHENTICATION_ALLOWED);
        // Custom values arrive as a JSON string. A missing key gives "", for which Gson returns
        // null, so the map ends up null. Gson reads numbers in an Object map as Double, so an
        // Integer 3 stored with setCustomValue comes back as 3.0.
        customValues = (HashMap<String, Object>) parseJsonValue(parentNode.optString(JsonTokens.CUSTOM_VALUES), new TypeToken<HashMap<String, Object>>() {}.getType());
        // An empty list is never written, so it loads back as null rather than empty.
        certList = (ArrayList<String>) parseJsonValue(parentNode.optString(JsonTokens.CERT_LIST), new TypeToken<ArrayList<String>>() { }.getType());
        allowUnsecuredFlag = parentNode.optBoolean(JsonTokens.ALLOW_UNSECURED, false);
        expiredAlertDisplayed = parentNode.optBoolean(JsonTokens.EXPIRED_ALERT_DISPLAYED, false);
        virtualCardId = parentNode.optString(JsonTokens.VIRTUAL_CARD_FILE_NAME);
        // Cleared after every field is set, so freshly loaded state has nothing to save.
        saveRequired = false;
        // A loaded credential always starts with an empty cached PIN.
        cachedPin = "";
        // Card sources in order: the card passed in, then a "vc" node inside this object, then the
        // file named by "vcfn" when a Context is present. With none of these, loading fails.
        if (vSmartCard != null) {
            virtualSmartCard = vSmartCard;
        } else if (parentNode.has(JsonTokens.VIRTUAL_CARD)) {
            JSONObject vSmartCardNode = parentNode.getJSONObject(JsonTokens.VIRTUAL_CARD);
            virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId, vSmartCardNode);
        } else if (virtualCardId != null && ctx != null) {
            virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId);
        } else {
            throw new IdentityGuardSCException("Smart credential state data is missing VirtualSmartCard information");
        }
    }

    /**
     * Expects the wrapper written by getBytes(); the credential fields are read from its "sc"
     * member.
     */
    private void loadState(String stateJson, VirtualSmartCard vSmartCard) throws IdentityGuardSCException, JSONException {

        Object val = new JSONTokener(stateJson).nextValue();
        if(val==null) {
            throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
        }

        //jsonSmartCard represents one smart credential
        JSONObject smartCardNode = ((JSONObject) val).getJSONObject(JsonTokens.SMART_CREDENTIAL);
        parseState(smartCardNode, null, vSmartCard);
    }


    /**
     * Expects the credential object at the top level, with no "sc" wrapper.
     */
    private void loadFromJson(String stateJson, Context ctx) throws IdentityGuardSCException, JSONException {

        Object val = new JSONTokener(stateJson).nextValue();
        if(val==null) {
            throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
        }
        parseState((JSONObject)val, ctx, null);
    }


    /**
     * Null object fields are left out rather than written as JSON null. virtualCardId is put
     * without a check, but org.json drops a key whose value is null.
     */
    private JSONObject toJsonObject() throws IdentityGuardSCException {

        JSONObject parent = new JSONObject();
        Gson gson = new Gson();
        //note: if a field with a null value is encountered, then ignore it completely
        try {
            if (name!=null) {
                parent.put(JsonTokens.NAME, name);
            }
            if(providerUrl!=null) {
                parent.put(JsonTokens.PROVIDER_URL, providerUrl);
            }
            parent.put(JsonTokens.REGISTERED, registered);
            parent.put(JsonTokens.NOTIFICATIONS, notificationsEnabled);
            if(serialNumber!=null) {
                parent.put(JsonTokens.SERIAL_NUMBER, serialNumber);
            }
            parent.put(JsonTokens.EXPIRED_ALERT_DISPLAYED, expiredAlertDisplayed);
            if(pinPromptPolicy!=null) {
                parent.put(JsonTokens.PIN_PROMPT_POLICY, pinPromptPolicy.toString());
            }
            parent.put(JsonTokens.PIN_PROMPT_TIMEOUT, pinPromptTimeout);
            if(smartCredentialId!=null) {
                parent.put(JsonTokens.SMART_CREDENTIAL_ID, smartCredentialId);
            }
            if(this.customValues!=null) {
                // Stored as a JSON string, not a nested object, and decoded again with Gson when
                // parsing. Example: {"k":true} is stored as the string "{\"k\":true}".
                parent.put(JsonTokens.CUSTOM_VALUES, new Gson().toJson(this.customValues));
            }

            parent.put(JsonTokens.VIRTUAL_CARD_FILE_NAME, virtualCardId);
            parent.put(JsonTokens.ALLOW_UNSECURED, allowUnsecuredFlag);
            // An empty list is skipped, so it does not survive a save and reload as empty.
            if (this.certList != null && !this.certList.isEmpty()) {
                parent.put(JsonTokens.CERT_LIST, new Gson().toJson(this.certList));
            }

            if(hardwareId!=null) {
                parent.put(JsonTokens.HARDWARE_ID, hardwareId);
            }

            // The last prompt time is persisted; the cached PIN and session PINs are not.
            parent.put(JsonTokens.LAST_PIN_PROMPT, lastPinPrompt);
            parent.put(JsonTokens.FIPS_AUTH_ENABLED, fipsAuthEnabled);
            parent.put(JsonTokens.FINGERPRINT_AUTHENTICATION_ALLOWED, fingerprintAuthenticationAllowed);

            if(deviceId!=null) {
                parent.put(JsonTokens.DEVICE_ID, deviceId);
            }

            if(favorite!=null) {
                parent.put(JsonTokens.FAVORITE, favorite);
            }

        } catch (JSONException jsonException) {
            throw new IdentityGuardSCException("Error tokenizing smart credential data.");
        }

        return parent;
    }

    private Object parseJsonValue(String data, Type t) {
        Gson gson = new Gson();
        return gson.fromJson(data, t);
    }


    protected void setRegistered(boolean val) {
        this.registered = val;
        saveRequired = true;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
        saveRequired = true;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    String getFavorite() {
        return favorite;
    }

    void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    protected void setDeviceId(String deviceId) {
        // Marks a save only when the id actually changes, with null handled. Null to "a" or "a" to
        // null counts; "a" to "a" does not.
        if(this.deviceId==null && deviceId!=null || this.deviceId!=null && !this.deviceId.equals(deviceId)){
            this.deviceId= deviceId;
            saveRequired = true;
        }
    }

    public ArrayList<String> getCertList() {
        return certList;
    }

    void setCertList(ArrayList<String> certList) {
        // A null list is ignored and the current list kept.
        if(certList!=null){
            this.certList= certList;
        }

    }

    public void setExpiredAlertDisplayed() {
        this.expiredAlertDisplayed = true;
        saveRequired = true;
    }

    public boolean expiredAlertDisplayed() {
        return this.expiredAlertDisplayed;
    }

    public boolean hasExpired() {
        // An expiry equal to the current time counts as expired. No expiry date at all means not
        // expired.
        return getMostRecentCertificateExpiryDate() != null && (getMostRecentCertificateExpiryDate().compareTo(new Date()) <= 0);
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    protected void setNotificationsEnabled(boolean enable) {
        this.notificationsEnabled = enable;
        saveRequired = true;
    }

    protected void setFingerprintAuthenticationAllowed(boolean allow) {
        this.fingerprintAuthenticationAllowed = allow;
        saveRequired = true;
    }

    public boolean isFingerprintAuthenticationAllowed() {
        return fingerprintAuthenticationAllowed;
    }

    /**
     * Facial image is an optional object associated with a certificate.
     *
     * @return the cardholder facial image associated to the certificate, if one exists.
     */
    public byte[] getCardHolderFacialImage() {
        return virtualSmartCard.getFacialImage();
    }

    /**
     * Sets the cached PIN.  The PIN is not encrypted in any manner.
     * @param pin the smart card cached PIN
     */
    public void setCachedPin(String pin) {
        cachedPin = pin;
    }

    /** Returns the cached (not encrypted) PIN.
     * @return the cached (not encrypted) PIN, e.g. for transaction pin prompt policy
     */
    public String getCachedPin() {
        return cachedPin;
    }

    /**
     * Adds a pin that the user may provide to unlock the smart credential for the duration
     * of an application session.
     *
     * @param sessionPin the session pin
     */
    public void setSessionPin(String sessionPin) {
        // Duplicates are kept. The list lives in memory only and is never written to JSON.
        if (sessionPin == null) {
            throw new IllegalArgumentException("sessionPin cannot be null");
        }
        if (sessionPins == null) {
            sessionPins = new ArrayList<String>();
        }
        sessionPins.add(sessionPin);
    }

    public void setSessionPins(ArrayList<String> sessionPins) {
        // The given list is stored as is, so later changes to it are seen here.
        this.sessionPins = sessionPins;
    }

    public ArrayList<String> getSessionPins() {
        return sessionPins;
    }

    public void clearSessionPins() {
        if (sessionPins != null) {
            sessionPins.clear();
        }
    }

    public boolean verifySessionPin(String sessionPin) {
        if (sessionPin == null) {
            throw new IllegalArgumentException("sessionPin cannot be null");
        }
        // Exact, case-sensitive match against the PINs added so far.
        return (sessionPins != null && sessionPins.contains(sessionPin));
    }

    public long getLastPinPrompt() {
        return lastPinPrompt;
    }

    public void setLastPinPrompt(long lastPinPrompt) {
        this.lastPinPrompt = lastPinPrompt;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    protected void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
        saveRequired = true;
    }

    /** Indicates whether the smart credential has unsaved changes.
     * @return true if a save is required, false otherwise
     */
    public boolean isSavedRequired() {
        return saveRequired;
    }

    /** Saves the smart credential to the store if it has unsaved changes.
     * @param ctx a Context
     */
    public void save(Context ctx) {
        // Writes only when there are unsaved changes. The flag is cleared only after persist
        // returns, so a throwing persist leaves it set.
        if (saveRequired) {
            SmartCredentialStore.getInstance(ctx).replaceCredential(this);
            SmartCredentialStore.getInstance(ctx).saveCredentials();
            saveRequired = false;
        }
    }

    /** Clears the transient state and reloads the virtual smart card from its file.
     * @param ctx a Context
     */
    void reload(Context ctx) {
        // Discards unsaved-change state and the cached PIN. Without a virtualCardId the card stays
        // null.
        saveRequired = false;
        cachedPin = "";
        virtualSmartCard = null;
        if (virtualCardId != null) {
            virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId);
        }
    }

    /** Returns the virtual smart card, loading it when it is not loaded yet.
     * @param ctx a Context
     * @return the virtual smart card, or null if none can be loaded
     */
    VirtualSmartCard getVirtualSmartCard(Context ctx) {
        // Returns null only when no card is loaded and no id is known.
        if (virtualSmartCard == null && virtualCardId != null) {
            virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId);
        }
        return virtualSmartCard;
    }

    public JavaScriptCredential getJavaScriptSmartCredential(Context ctx) {
        if (virtualSmartCard == null) {
            virtualSmartCard = new VirtualSmartCard(ctx, virtualCardId);
        }
        return JavaScriptCredential.getInstance(ctx, virtualSmartCard);
    }


    @Override
    public SmartCredential create(Context context) {
        // A pending object value replaces a field only when it is non-null. Pending primitives
        // always overwrite.
        if(pendingName!=null) {
            name= pendingName;
        }
        if(pendingProviderUrl!=null) {
            providerUrl= pendingProviderUrl;
        }
        registered = pendingRegistered;
        notificationsEnabled = pendingNotificationsEnabled;
        if(pendingDeviceId!=null){
            deviceId = pendingDeviceId;
        }
        if(pendingHardwareId!=null) {
            hardwareId = pendingHardwareId;
        }
        if(pendingSerialNumber!=null) {
            serialNumber = pendingSerialNumber;
        }
        if(pendingPinPromptPolicy!=null) {
            pinPromptPolicy = pendingPinPromptPolicy;
        }
        pinPromptTimeout = pendingPinPromptTimeout;
        if(pendingSmartCredentialId!=null) {
            smartCredentialId = pendingSmartCredentialId;
        }
        allowUnsecuredFlag=pendingAllowUnsecured;
        if(pendingCustomValues!=null) {
            customValues=pendingCustomValues;
        }
        if(pendingVirtualCardId!=null) {
            virtualCardId = pendingVirtualCardId;
        }
        if(pendingFavorite!=null) {
            favorite = pendingFavorite;
        }
        expiredAlertDisplayed = pendingExpiredAlertDisplayed;

        if(pendingCertList!=null) {
            certList = pendingCertList;
        }

        return this;
    }

    /** Two smart credentials are equal when their serial numbers are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        SmartCredential other = (SmartCredential) o;
        // Equality rests on the serial number alone, so two credentials with null serial numbers
        // are equal.
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        return true;
    }

    public Date getMostRecentCertificateExpiryDate() {
        return virtualSmartCard.getEarliestExpiry();
    }

    public Map<String, Date> getAllCertificateExpiryDates() {
        return virtualSmartCard.getExpiryDates();
    }

    public Date getExpiryDate() {
        return virtualSmartCard.getPivAuthExpiry();
    }


    public byte[] getCertificate() {
        return virtualSmartCard.getPivAuthCertificate();
    }

    public byte[] getCertificate(PIVKeyAndCertType certType) {
        return virtualSmartCard.getCertificate(certType);
    }

    public byte[] readCertificate(int index) {
        return virtualSmartCard.getCertificateByIndex(index);
    }

    public PrivateKey getPrivateKey(int index) {
        // Returns null instead of loading the card when none is loaded.
        VirtualSmartCard card = virtualSmartCard;
        if (card == null) {
            return null;
        }
        return card.getPrivateKeyByRef(index);
    }

    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType mode) {
        return virtualSmartCard.getContainerTags(mode);
    }

    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> types) {
        return virtualSmartCard.getCertificatesAndKeys(types);
    }

    private boolean registered;
    private String providerUrl;
    private boolean notificationsEnabled;
    private String name;

    private String serialNumber;

    private String smartCredentialId;

    //sdk-created properties
    boolean allowUnsecuredFlag = false;
    /**
     * Not serialized; reloaded from the file named by virtualCardId when needed.
     */
    private transient VirtualSmartCard virtualSmartCard;
    private String virtualCardId;


    // PIN MANAGEMENT PROPERTIES
    private PinPromptPolicy pinPromptPolicy;
    /**
     * Starts at 0; getPinPromptTimeout maps only -1 to 5.
     */
    private int pinPromptTimeout = 0;

    // PIN CACHE PROPERTIES FOR TRANSACTION PROMPT POLICY
    private ArrayList<String> sessionPins;
    private long lastPinPrompt;

    private String hardwareId;
    private volatile String deviceId;
    /**
     * Starts as "", so it is written to JSON unless set to null.
     */
    private volatile String favorite ="";

    private HashMap<String, Object> customValues;

    private ArrayList<String> certList;

    private boolean fipsAuthEnabled;

    private boolean fingerprintAuthenticationAllowed;
    private boolean expiredAlertDisplayed;

    /**
     * These short keys are the persisted state format. Renaming one makes that field unreadable in
     * state already stored.
     */
    private class JsonTokens {
        static final String SMART_CREDENTIAL = "sc";
        static final String NAME = "nm";
        static final String PROVIDER_URL = "url";
        static final String REGISTERED = "rg";
        static final String NOTIFICATIONS = "ne";
        static final String SERIAL_NUMBER = "sn";
        static final String EXPIRED_ALERT_DISPLAYED = "ea";
        static final String PIN_PROMPT_POLICY = "pp";
        static final String PIN_PROMPT_TIMEOUT = "pt";
        static final String SMART_CREDENTIAL_ID = "id";

        static final String CUSTOM_VALUES = "cv";
        static final String VIRTUAL_CARD = "vc";
        static final String VIRTUAL_CARD_FILE_NAME = "vcfn";
        static final String ALLOW_UNSECURED = "ud";
        static final String CACHED_PIN = "cp";
        static final String CERT_LIST = "cl";

        static final String HARDWARE_ID = "hi";
        static final String LAST_PIN_PROMPT = "lpp";
        static final String FIPS_AUTH_ENABLED = "fae";
        static final String FINGERPRINT_AUTHENTICATION_ALLOWED = "fpa";
        static final String DEVICE_ID = "di";
        static final String FAVORITE = "fav";
    }

        // values applied to the smart credential by create(Context)
        private String pendingName;
        private String pendingProviderUrl;
        private boolean pendingRegistered = false;
        private boolean pendingNotificationsEnabled=false;

        private String pendingDeviceId=null;
        private String pendingSmartCredentialId=null;
        private String pendingHardwareId=null;
        private PinPromptPolicy pendingPinPromptPolicy=null;
        private int pendingPinPromptTimeout= 0;
        private String pendingVirtualCardId= null;
        private boolean pendingAllowUnsecured = false;
        private HashMap<String, Object> pendingCustomValues = null;
        private String pendingFavorite = null;
        private String pendingSerialNumber = null;
        private boolean pendingExpiredAlertDisplayed = false;

        private ArrayList<String> pendingCertList = null;


}
