package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HexUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSmartCard {

    /**
     * PIV applet AID of virtual smart card.
     */
    private static final byte[] appletAid = new byte[] { (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x01, (byte) 0x00 };
    
    /**
     * Container tags for certs in the virtual smart card, listed in the same order as the key references.
     */
    private static final List<byte[]> containerTags = Arrays.asList( new byte [][] { 
        {0x5F, (byte) 0xC1, 0x05},
        {0x5F, (byte) 0xC1, 0x0A},
        {0x5F, (byte) 0xC1, 0x0B},
        {0x5F, (byte) 0xC1, 0x01},
        {0x5F, (byte) 0xC1, 0x08}
    });
    
    /**
     * Key references for private keys in the virtual smart card, listed in the same order as the container tags.
     */
    private static final List<Integer> keyReferences = Arrays.asList( new Integer[] {
            0x009a, 0x009c, 0x009d, 0x009e
    });
    
    /**
     * Secure Random for use in data manipulation.
     */
    private SecureRandom random;
    
    /**
     * KeyManager object for accessing cryptographic keys in the virtual smart card application.
     */
    private KeyManager2 keyManager;
    
    /**
     * DataManager object for managing container data in the application.
     */
    private DataObjectStore dataManager;
    
    /**
     * The state of the javascript portion of the virtual smart card, stored as a json string.
     */
    private String stateJson;
    
    /**
     * Flag to indicate whether the state json has been loaded.
     */
    private boolean loaded = false;
    
    /**
     * Indicates if the smart credential allows unblocking the PIN.
     */
    private boolean unblockSupported;
    
    /**
     * Amount of PIN retries left
     */
    private int pinRetries;
    
    /**
     * PIV Authentication Certificate.
     */
    private byte[] pivAuthCert;
    
    /**
     * PIV Authentication Certificate expiry date.
     */
    private Date pivAuthExpiry;

    /**
     * Digital Signature Certificate.
     */
    private byte[] digitalSignCert;
    
    /**
     * Digital Signature Certificate expiry date.
     */
    private Date digitalSignExpiry;

    /**
     * Key Management Certificate.
     */
    private byte[] keyManagementCert;

    /**
     * Key Management Certificate expiry date.
     */
    private Date keyManagementExpiry;
    
    /**
     * Card Authentication Certificate.
     */
    private byte[] cardAuthCert;

    /**
     * Card Authentication Certificate expiry date.
     */
    private Date cardAuthExpiry;
    
    /**
     * Facial Image.
     */
    private byte[] facialImage;
    
    /**
     * PIN policy for the application PIN.
     */
    private SmartCredentialPinRules pinRules;
    
    /**
     * Enum for description of Activation Status.
     */
    private SmartCredentialActivationStatus activationStatus;
    
    /**
     * App Context for use in accessing application resources.
     */
    private Context context;
    
    /**
     * Name of the file containing the serialized virtual smart card.
     */
    private String fileName;
    
    /**
     * List of certificates.
     */
    private List<byte[]> certificates;

    /**
     * List of certificate expiry dates.
     */
    private List<Date> expiryDates;
    
    /**
     * FIPS mode required.
     */
    private boolean fipsRequired;
    
    /**
     * Create virtual smart card from smart credential file.
     * 
     * @param context
     *      App Context for use in accessing application resources.
     * @param fileName
     *      Name of the file containing the serialized virtual smart card.
     */
    public VirtualSmartCard(Context context, String fileName) {
        // context and fileName must be set, and both managers built, before loadStateFromFile,
        // which reads the file and may call saveState.
        this.context = context;
        this.fileName = fileName;
        random = new SecureRandom();
        keyManager = new KeyManager2(this.context);
        dataManager = new DataObjectStore();
        loadStateFromFile();
    }
    
    /**
     * Create a virtual smart card application from incoming json.
     * 
     * @param context App Context for use in accessing application resources.
     * @param fileName Name of the file that saveState writes.
     * @param vcjson json containing virtual smart card navigator and application state
     */
    public VirtualSmartCard(Context context, String fileName, JSONObject vcjson) {
        // The managers must exist before loadFromJson, because loadKeyAndDataManagers restores
        // their contents from the incoming json.
        this.context = context;
        this.fileName = fileName;
        this.random = new SecureRandom();
        this.keyManager = new KeyManager2(this.context);
        this.dataManager = new DataObjectStore();
        loadFromJson(vcjson);
    }

    /**
     * Extract certificate from DO 0x70
     * @param do70 
     *      Data Object to extract certificate from.
     * @return
     *      X509 Certificate.
     */
    private byte[] extractCertificate(byte[] do70) {
        if (do70 != null && do70.length != 0) {
            try {
                TlvParser parser = new TlvParser(do70);
                byte[] certBytes = null;
                Boolean gzip = null;
                while (true) {
                    if (parser.getTag() == (byte) 0x70) {
                        certBytes = parser.getValue();
                    }
                    // The flag counts only when its value is exactly one byte. 0x01 means the
                    // certificate is gzip-compressed; any other single byte means it is stored as
                    // is.
                    if (parser.getTag() == 0x71 && parser.getValue() != null && parser.getValue().length == 1) {
                        if (parser.getValue()[0] == (byte) 0x01) {
                            gzip = true;
                        } else {
                            gzip = false;
                        }
                    }
                    // Stop once both the certificate (tag 0x70) and the compression flag (tag
                    // 0x71) have been seen, or once no bytes remain. If the data has no 0x71 flag,
                    // gzip stays null and the raw 0x70 value is returned. If it has no 0x70 tag,
                    // certBytes stays null and nothing is returned.
                    if (certBytes != null && gzip != null || parser.getRemaining() == null || parser.getRemaining().length <= 0) {
                        return gzip != null && gzip ? SCUtils.gunzip(certBytes) : certBytes;
                    }
                    // Each pass reads one TLV and then re-parses what follows it. Tags other than
                    // 0x70 and 0x71 are skipped this way, in any order.
                    parser = new TlvParser(parser.getRemaining());
                }
            } catch (Exception ex) {
                // Any TLV parsing or gunzip failure gives null, so callers treat the container as
                // having no certificate.
                return null;
            }
        }
        return null;
    }

    private boolean readFipsFlag(JSONObject obj) {
        boolean mode = false;
        try {
            if (obj != null && obj.has("fips")) {
                // A fips value that is not a boolean is logged and treated as false.
                mode = obj.getBoolean("fips"); 
            }
        } catch (Exception ex) {
            LogHelper.logError(ex, "VirtualSmartCard", "JSON error reading FIPS mode required: {}", ex.getMessage());
        }
        return mode;
    }


    /**
     * Get the retired certificates in the application when data containers are known.
     * @return list of certificates, or null if the applet state has no data containers.
     */
    private List<byte[]> getRetiredCertificates() {
        List<byte[]> certs = new ArrayList<byte[]>();
        try {
            JSONObject apstate = findAppletState(new JSONObject(getStateJson()));
            // Returns null rather than an empty list when there is no applet state or data
            // container manager. An empty list means the containers exist but hold no readable
            // retired certificate.
            if (apstate == null || !apstate.has("dataContainerManager")) {
                return null;
            }
            JSONObject containerManager = apstate.getJSONObject("dataContainerManager");
            if (containerManager.has("containers")) {
                JSONArray containers = containerManager.getJSONArray("containers");
                // This local list shadows the static containerTags field and holds the retired
                // tags only.
                List<byte[]> containerTags = getRetiredContainerTags();
                if (!containerTags.isEmpty()) {
                    for (int i = 0; i < containers.length() ; i++) {
                        JSONObject container = containers.getJSONObject(i);
                        byte[] tag = SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t"));
                        // Certificates are collected in the order of the data container array, not
                        // in tag order.
                        for (byte[] t : containerTags) {
                            if (Arrays.equals(tag, t)) {
                                String hash = container.getString("h");
                                byte[] do70 = dataManager.getData(hash);
                                byte[] certInner = extractCertificate(do70);
                                if (certInner != null) {
                                    certs.add(certInner);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving certificate");
        }
        return certs;
    }

    /**
     * Checks if the smart credential allows unblocking the PIN.
     * 
     * @param apstate
     *            The applet state, specific to PIV
     * @return Whether the smart credential allows unblocking the PIN.
     */
    private boolean checkUnblockSupported(JSONObject apstate) { 
        try {
            JSONArray containers = getKeyManagerContainers(apstate);
            if (containers == null) {
                return false;
            }
            for (int i = 0; i < containers.length(); i++) {
                JSONObject container = containers.getJSONObject(i);
                int registered = 3;
                // Unblocking counts as supported only when the container with reference 0 is in
                // the registered state. A JSON error gives false.
                if (container.getInt("r") == 0 && container.getInt("s") == registered) {
                    return true;
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving unblock supported status: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Load the certificates from the VC state.
     * 
     * @param apstate the application state.
     */
    private void loadCertificates(JSONObject apstate) {
        byte[] certInner;
        byte[] do70;
        try {
            if (apstate == null) {
                return;
            }
            if (apstate.has("dataContainerManager")) {
                JSONObject containerManager = apstate.getJSONObject("dataContainerManager");
                if (containerManager.has("containers")) {
                    JSONArray containers = containerManager.getJSONArray("containers");
                    for (int i = 0; i < containers.length() ; i++) {
                        JSONObject container = containers.getJSONObject(i);
                        byte[] tag = SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t"));
                        if (Arrays.equals(tag, containerTags.get(0))) {
                            String hash = container.getString("h");
                            do70 = dataManager.getData(hash);
                            certInner = extractCertificate(do70);
                            pivAuthCert = certInner;
                            // The certificate is added even when extraction returned null. This
                            // keeps the list non-empty, so computeExpiryDates still runs and
                            // records null dates.
                            certificates.add(certInner);
                        }
                        if (Arrays.equals(tag, containerTags.get(1))) {
                            String hash = container.getString("h");
                            do70 = dataManager.getData(hash);
                            certInner = extractCertificate(do70);
                            digitalSignCert = certInner;
                            certificates.add(certInner);
                        }
                        if (Arrays.equals(tag, containerTags.get(2))) {
                            String hash = container.getString("h");
                            do70 = dataManager.getData(hash);
                            certInner = extractCertificate(do70);
                            keyManagementCert = certInner;
                            certificates.add(certInner);
                        }
                        if (Arrays.equals(tag, containerTags.get(3))) {
                            String hash = container.getString("h");
                            do70 = dataManager.getData(hash);
                            certInner = extractCertificate(do70);
                            cardAuthCert = certInner;
                            certificates.add(certInner);
                        }
                        if (Arrays.equals(tag, containerTags.get(4))) {
                            String hash = container.getString("h");
                            do70 = dataManager.getData(hash);
                            // The facial image is kept apart from certificates, so it never
                            // contributes an expiry date.
                            facialImage = extractFacialImage(do70);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving certificate: {}", e.getMessage());
        }
    }

    /**
     * Retrieves the certificate expiry date.
     * 
     * @param x509bytes the byte arrays of the X509 certificate.
     * @return date of the cert expiry.
     */
    private Date getCertificateExpiry(byte[] x509bytes) {
        if (x509bytes == null || x509bytes.length == 0) {
            return null;
        }
        X509Certificate x509;
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            x509 = (X509Certificate) fact
                    .generateCertificate(new ByteArrayInputStream(x509bytes));
            // Only the notAfter date is used. Bytes that do not parse as X.509 give null.
            return x509.getNotAfter();
        } catch (CertificateException e) {
            LogHelper.logError(e, "VirtualSmartCard", "Error retrieving certificate expiry date");
        }
        return null;
    }

    /**
     * Convert the value of the pin rule (either 0, 1 or 2) for Digit Policy, Special
     * Characters Policy or Uppercase Policy to corresponding PinRulesValue enum value
     * 
     * @param value value
     * @return a PinRulesValue enum.
     */
    private PinRulesValue toPinRulesValue(int value) {
        if (value == 0) {
            return PinRulesValue.NOT_ALLOWED;
        }
        
        if (value == 1) {
            return PinRulesValue.ALLOWED;
        }
        
        // any other value maps to REQUIRED
        return PinRulesValue.REQUIRED;
    }

    /**
     * Randomly generates new CPLC data.
     * 
     * @return new CPLC data.
     */
    private byte[] generateCplcData() {
        
        LogHelper.logInfo("VirtualSmartCard", "Generating new CPLC data.");
        
        // The array is 42 bytes and starts as all zeros. Only bytes 0-3 and 10-17 are set below,
        // so bytes 4-9 and 18-41 stay zero.
        byte[] cplcData = new byte[42];

        cplcData[0] = (byte) 0xFF;

        cplcData[1] = (byte) 0x01;

        fillRandom(cplcData, 2, 2);
        
        // Date bytes: loop until the 2 random bytes form a valid BCD day number
        while(true) {
            // Retries until bytes 10 and 11 form a valid BCD day of year. The loop ends only when
            // a random draw passes both checks below.
            fillRandom(cplcData, 10, 2);

            // Clear bits 2 and 3 of the first date byte
            cplcData[10] = (byte) (cplcData[10] & 0xF3);
            
            // Check that all 3 BCD digits are valid and the day is within 1..365
            if (((cplcData[10] & 0xF0) >> 4 < 10)) {
                // After the 0xF3 mask the low nibble of byte 10 is 0 to 3, so d1 is the hundreds
                // digit and the day can be at most 399 before the range check.
                int d1 = (cplcData[10] & 0x0F);
                int d2 = (cplcData[11] & 0xF0) >> 4;
                int d3 = (cplcData[11] & 0x0F);

                if (d2 < 10 && d3 < 10) {
                    // For example, bytes 0x12 0x45 pass the nibble checks and give d1=2, d2=4,
                    // d3=5, so day 245 is accepted. Bytes 0x03 0x70 give day 370, which is
                    // rejected and drawn again. The high nibble of byte 10 has to be a decimal
                    // digit but is not part of the day.
                    int day = d1 * 100 + d2 * 10 + d3;
                    if (day >= 1 && day <= 365) {                        
                        break;
                    }
                }
            }
        }
        
        // Bytes 12 to 17 are random. They are filled only after the date loop so the retries never
        // overwrite them.
        fillRandom(cplcData, 12, 6);
        
        return cplcData;
    }

    /**
     * Loads the state of the Virtual Smart Card from its data file.
     * 
     * The JavaScript state of the VC is in 'javascript' of the file;
     * the key and data manager state is in 'native'.
     */
    private void loadStateFromFile() {
        
        JSONObject vcState = null;
        try {
            vcState = FileUtils.readOrgJSONObjectFromFile(context, fileName);
        } catch (FileNotFoundException e) {
            LogHelper.logInfo("VirtualSmartCard", "Virtual Smart Card data file not found. Creating a new one.");
        } catch (Exception e) {
            LogHelper.logError(e, "VirtualSmartCard", "Error decrypting Virtual Smart Card data file {}", fileName);
        }
        
        if (vcState != null) {
            // Key and data managers are restored before the JavaScript state, because saveState
            // below serializes both managers into the file.
            JSONObject keyStore = vcState.optJSONObject("native");
            loadKeyAndDataManagers(keyStore);

            JSONObject vcJsState = vcState.optJSONObject("javascript");
            if (vcJsState != null) {
                // A state saved without CPLC data gets new CPLC data, is written back at once, and
                // saveState sets stateJson.
                if (!vcJsState.has("cplcData")) {
                    try {
                        vcJsState.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                        saveState(vcJsState.toString());
                    } catch (JSONException e) {
                        LogHelper.logDebug("VirtualSmartCard", "Unable to set CPLC data for pre-existing Virtual Smart Card: {}", e.getMessage());
                    }
                } else {
                    stateJson = vcJsState.toString();
                }
            }
        }
        
        // This also runs when the file was missing or could not be read. A new state containing
        // only CPLC data is then written over fileName.
        if (stateJson == null || stateJson.length() == 0) {
            // Create an empty Virtual Smart Card with just CPLC data
            vcState = new JSONObject();
            try {
                vcState.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                saveState(vcState.toString());
            } catch (JSONException e) {
                LogHelper.logDebug("VirtualSmartCard", "Unable to create a new Virtual Smart Card with CPLC data: {}", e.getMessage());
            }
        }
    }
    
    /**
     * Get an array of key containers from JSON.
     * 
     * @param apstate
     *            The state of the smart credential application.
     * @return an array of the smart credential key containers.
     */
    private JSONArray getKeyManagerContainers(JSONObject apstate) {
        if (apstate == null) {
            return null;
        }
        JSONArray containers = null;
        try {
            JSONObject containerManager = null;
            if (apstate.has("keyContainerManager")) {
                containerManager = apstate.getJSONObject("keyContainerManager");
            }
            
            if (containerManager != null && containerManager.has("containers")) {
                containers = containerManager.getJSONArray("containers");
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error getting key manager containers: {}", e.getMessage());
        }
        return containers;
    }

    /**
     * Extract the JPEG image only from data.
     * 
     * @param data
     *      Data to extract JPEG from.
     * @return 
     *      JPEG image.
     */
    private byte[] extractJpeg(byte[] data) {
        String dataHex = HexUtils.toHexString(data, true);
        String jpegHex = "FFD8";
        int index = dataHex.indexOf(jpegHex);
        if (index == -1) {
            return null;
        }
        // The search starts at the first FFD8 and drops the last 4 hex characters, that is the
        // final 2 bytes of data. For a 10-byte input with FFD8 at byte 3, the hex indexes are 6 to
        // 16, giving bytes 3 to 7.
        dataHex = dataHex.substring(index, dataHex.length() - 4);
        return HexUtils.fromHexString(dataHex);
    }
    
    /**
     * Parse the PIN rules from the state JSON.
     * 
     * @param apstate
     *            The applet state, specific to PIV
     * @return the parsed pin rules.
     */
    private SmartCredentialPinRules parsePinRules(JSONObject apstate) {
        if (apstate == null) {
            return null;
        }
        try {
            JSONObject pinManager = null;
            if (apstate.has("pinManager")) {
                pinManager = apstate.getJSONObject("pinManager");
            }
            if (pinManager != null) {
                // A missing policy object or any missing field (dp, pu, lap, ml, scp, uap) throws.
                // The whole rule set is then null rather than partly filled.
                JSONObject applicationPin2 = pinManager.getJSONObject("applicationPINPolicy");
                if (applicationPin2 != null) {
                    SmartCredentialPinRules pinRules = new SmartCredentialPinRules();
                    // toPinRulesValue is also used for the lowercase policy below, not only digit,
                    // special and uppercase.
                    pinRules.setDigitPolicy(toPinRulesValue(applicationPin2.getInt("dp")));
                    pinRules.setIsPinUpdateAllowed(applicationPin2.getBoolean("pu"));
                    pinRules.setLowercasePolicy(toPinRulesValue(applicationPin2.getInt("lap")));
                    pinRules.setMinimumLength(applicationPin2.getInt("ml"));
                    pinRules.setSpecialCharactersPolicy(toPinRulesValue(applicationPin2.getInt("scp")));
                    pinRules.setUppercasePolicy(toPinRulesValue(applicationPin2.getInt("uap")));
                    return pinRules;
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving pin rules: {}", e.getMessage());
        }
        return null;
    }
    
    /**
     * Gets a certificate based on the specified index into the container tag array.
     * 
     * Index 0 is the PIV Authentication certificate:
     *      container: 5FC105 
     * Index 1 is the Digital Signature certificate:
     *      container: 5FC10A
     * Index 2 is the Key Management certificate:
     *      container: 5FC10B
     * Index 3 is the Card Authentication certificate:
     *      container: 5FC101
     * Index 4 is the Facial image:
     *      container: 5FC108
     * 
     * @param apstate
     *      The applet state.
     * @param index
     *      Index into the list of container tags.
     *
     * @return 
     *      X509 Certificate.
     */
    private byte[] findCertificateByIndex(JSONObject apstate, int index) {
        try {
            if (apstate == null) {
                return null;
            }
            if (apstate.has("dataContainerManager")) {
                JSONObject containerManager = apstate.getJSONObject("dataContainerManager");
                if (containerManager.has("containers")) {
                    JSONArray containers = containerManager.getJSONArray("containers");
                    
                    for (int i = 0; i < containers.length() ; i++) {
                        JSONObject container = containers.getJSONObject(i);
                        byte[] tag = SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t"));
                        // The first data container with the matching tag wins. The index must be
                        // within the five container tags.
                        if (Arrays.equals(tag, containerTags.get(index))) {
                            String hash = container.getString("h");
                            byte[] do70 = dataManager.getData(hash);
                            return extractCertificate(do70);
                        }                        
                    }
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving certificate: {}", e.getMessage());
        }
        return null;
    }
    
    /**
     * Compute the expiry dates for all the certs.
     */
    private void computeExpiryDates() {
        // The four dates are always added in PIV auth, digital signature, key management, card
        // auth order. Any of them may be null.
        if (!certificates.isEmpty() ) {
            pivAuthExpiry = getCertificateExpiry(pivAuthCert);
            expiryDates.add(pivAuthExpiry);
            digitalSignExpiry = getCertificateExpiry(digitalSignCert);
            expiryDates.add(digitalSignExpiry);
            keyManagementExpiry = getCertificateExpiry(keyManagementCert);
            expiryDates.add(keyManagementExpiry);
            cardAuthExpiry = getCertificateExpiry(cardAuthCert);
            expiryDates.add(cardAuthExpiry);
        }
    }
    
    /**
     * Reads the JavaScript state and computes the values for various smart card properties: 
     * {@link #pinRules}, {@link #pinRetries}, {@link #unblockSupported},
     * {@link #activationStatus}, {@link #pivAuthCert}, {@link #pivAuthExpiry}, 
     * {@link #digitalSignCert}, {@link #digitalSignExpiry},
     * {@link #keyManagementCert}, {@link #keyManagementExpiry},
     * {@link #cardAuthCert}, {@link #cardAuthExpiry}, {@link #facialImage},
     * {@link #fipsRequired}
     * 
     */
    private synchronized void refreshState() {
        if (loaded) {
            return;
        }
        JSONObject secureChannelValues = null;
        JSONObject apstate = null;
        // Every derived field is reset first, so values from a previous state never survive when
        // the new state lacks them.
        pinRules = null;
        pinRetries = 0;
        unblockSupported = false;
        activationStatus = SmartCredentialActivationStatus.UNKNOWN;
        pivAuthCert = null;
        pivAuthExpiry = null;
        digitalSignCert = null;
        digitalSignExpiry = null;
        keyManagementCert = null;
        cardAuthCert = null;
        cardAuthExpiry = null;
        keyManagementExpiry = null;
        facialImage = null;
        certificates = new ArrayList<byte[]>();
        expiryDates = new ArrayList<Date>();
        fipsRequired = false;

        try {
            JSONObject stateJson = new JSONObject(getStateJson());
            
            if (stateJson.has("secureChannelState")) {
                secureChannelValues = stateJson.getJSONObject("secureChannelState");
            }
            if (secureChannelValues == null) {
                activationStatus = SmartCredentialActivationStatus.NOT_ACTIVATED;
                // This early return, and the one below, leave loaded false. The state is then
                // parsed again on every getter call until an applet state appears.
                return;
            }

            int amdCipherVersion = -1;
            if (secureChannelValues.has("keyVersion")) {
                amdCipherVersion = secureChannelValues.getInt("keyVersion");
            }
            // A keyVersion of 0x03 is the only value treated as not v2. A missing keyVersion
            // leaves -1 and counts as v2.
            boolean isV2 = (amdCipherVersion != 0x03);

            apstate = findAppletState(stateJson);
            if (apstate == null) {
                activationStatus = isV2 ? SmartCredentialActivationStatus.NOT_ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
                return;
            }

            // loadCertificates must run before computeExpiryDates, because the expiry step reads
            // the certificate fields and the certificates list it fills.
            activationStatus = computeActivationStatus(apstate, isV2);
            unblockSupported = checkUnblockSupported(apstate);
            pinRetries = getPinRetriesFromState(apstate);
            pinRules = parsePinRules(apstate);
            loadCertificates(apstate);
            fipsRequired = readFipsFlag(apstate);
            computeExpiryDates();
      
        } catch (JSONException jex) {
            // this can happen if the state was empty
        }

        // A JSONException still reaches this line. The defaults set above are then cached until
        // saveState clears loaded.
        loaded = true;
    }

    /**
     * Find the application state for the specified AID of the applet from the full state.
     * 
     * @param vcJsState 
     *      The VC state as JSON.
     * @return
     *      The applet state as JSON.
     */
    private JSONObject findAppletState(JSONObject vcJsState) {
        try {
            if (!vcJsState.has("appletStates")) {
                return null;
            }        
            JSONArray appletStates = vcJsState.getJSONArray("appletStates");
            for (int i = 0; i < appletStates.length(); i++) {
                JSONObject apstate = appletStates.getJSONObject(i);
                // The aid array is turned into bytes and compared exactly with appletAid. An
                // applet entry without "aid" throws and ends the whole search with null.
                if (Arrays.equals(SCUtils.jsonIntArrayToByteArray(apstate.getJSONArray("aid").toString()), appletAid)) {
                    return apstate;
                }
            }
        } catch (JSONException jex) {
        }
        return null;
    }
    
    /**
     * Extract the Facial Image from data.
     * 
     * @param data
     *      Data to extract Facial Image from.
     * @return 
     *      Facial Image.
     * 
     */
    private byte[] extractFacialImage(byte[] data) {
        try {
            if (data != null && data.length != 0) {
                TlvParser parser = new TlvParser(data);
                int tag188 = 0xBC;
                // Only the first TLV is inspected. The mask compares just the low 8 bits, so a
                // sign-extended value such as -68 still matches 188.
                if ((parser.getTag() & 0x00FF) == tag188) {
                    LogHelper.logInfo("VirtualSmartCard", "Found Facial Image in Smart Credential");
                    // The whole data object is passed on, not the TLV value, and the JPEG is
                    // located by its FFD8 marker.
                    return extractJpeg(data);
                }
            }
        } catch (Exception e) {  
        }
        return null;
    }

    /**
     * Retrieves the amount of pin retries left from the virtual card state.
     * 
     * @param apstate the card state retrieved
     * @return remaining pin retries.
     */
    private int getPinRetriesFromState(JSONObject apstate) {
        if (apstate == null) {
            return -1;
        }
        JSONObject pinManager = null;
        try {
            if (apstate.has("pinManager")) {
                pinManager = apstate.getJSONObject("pinManager");
            }
            if (pinManager != null) {
                JSONObject applicationPin = pinManager.getJSONObject("applicationPIN");
                if (applicationPin != null) {
                    // This is the retries count stored in the state. It returns -1, not 0, when
                    // the applet state, pin manager or field is missing.
                    int maxAttempts = applicationPin.getInt("retries");
                    return maxAttempts;
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving pin attempts remaining: {}", e.getMessage() );
        }
        return -1;
    }

    /**
     * determine activation status of this virtual card.
     * 
     * @param isV2 
     *          if the card is v2 or not.
     * @return activation status.
     */
    private SmartCredentialActivationStatus computeActivationStatus(JSONObject apstate, boolean isV2) {
        try {
            JSONArray containers = getKeyManagerContainers(apstate);
            if (containers == null) {
                return SmartCredentialActivationStatus.UNKNOWN;
            }
            for (int i = 0; i <containers.length() ; i++) {
                JSONObject container = containers.getJSONObject(i);
                if (container.has("keyType")) {
                    // Two container layouts are accepted: long keys (keyType, containerState) and
                    // short keys (t, s). A container of type 1 in state 3 means fully activated.
                    if (container.getInt("keyType") == 1 && container.getInt("containerState") == 3) {
                        return SmartCredentialActivationStatus.ACTIVATED;
                    }
                } else {
                    if (container.getInt("t") == 1 && container.getInt("s") == 3) {
                        return SmartCredentialActivationStatus.ACTIVATED;
                    }
                }
            }
            // If no container matches, a v2 card counts as activated and any other version as only
            // partially activated. A container missing the expected keys throws and yields
            // UNKNOWN.
            return isV2 ? SmartCredentialActivationStatus.ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving activation status: {}", e.getMessage());
        }
        return SmartCredentialActivationStatus.UNKNOWN;
    }

    /**
     * Load the key managers state.
     */
    private void loadKeyAndDataManagers(JSONObject nativeState) {
        // A missing section leaves the corresponding manager as constructed.
        if (nativeState == null) {
            return;
        }
        JSONObject keyObjects = nativeState.optJSONObject("keyManager");
        if (keyObjects != null) {
            keyManager.fromJSON(keyObjects);
        }
        
        JSONObject dataObjects = nativeState.optJSONObject("dataManager");
        if (dataObjects != null) {
            dataManager.loadFromJson(dataObjects);
        }
    }
    
    
    /**
     * Decode a virtual smart card state json, and setup the state stores.   
     *
     * @param statejson 
     *      the json encoding of the virtual smart card Navigator + applet state.
     */
    private void loadFromJson(JSONObject statejson) {
        
        if (statejson != null) {
            LogHelper.logInfo("VirtualSmartCard", "Loading existing smart credential state.");

            JSONObject nativeState = statejson.optJSONObject("native");
            loadKeyAndDataManagers(nativeState);

            JSONObject vcJsState = statejson.optJSONObject("javascript");
            if (vcJsState != null) {
                if (!vcJsState.has("cplcData")) {
                    try {
                        vcJsState.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                        saveState(vcJsState.toString());
                    } catch (JSONException e) {
                        LogHelper.logDebug("VirtualSmartCard", "Unable to set CPLC data for pre-existing Virtual Smart Card: {}", e.getMessage());
                    }
                } else {
                    stateJson = vcJsState.toString();
                }
            }
        }

        // If the input was null or had no javascript section, a new state with only CPLC data is
        // created and saved.
        if (stateJson == null || stateJson.length() == 0) {
            // Create an empty Virtual Smart Card with just CPLC data
            JSONObject vcState = new JSONObject();
            try {
                vcState.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                saveState(vcState.toString());
            } catch (JSONException e) {
                LogHelper.logDebug("VirtualSmartCard", "Unable to create a new Virtual Smart Card with CPLC data: {}", e.getMessage());
            }
        }
    }
    
    /**
     * Gets the JSON containing the authorized Browser info
     * 
     * @return the browser manager of the applet state
     */
    private JSONObject getBrowserManager() {
        try {
            JSONObject stateJson = new JSONObject(getStateJson());
            JSONArray appletStates = stateJson.optJSONArray("appletStates");
            if (appletStates == null) {
                return null;
            }
            for (int i = 0; i < appletStates.length(); i++) {
                JSONObject apstate = appletStates.getJSONObject(i);
                if (Arrays.equals(SCUtils.jsonIntArrayToByteArray(apstate
                        .getJSONArray("aid").toString()), appletAid)) {
                    // A matching applet without a browserManager throws and ends with null.
                    return apstate.getJSONObject("browserManager");
                }
            }
            LogHelper.logWarn("VirtualSmartCard", "getApplicationPin() was called on an invalid card.");
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON Error trying to retrieve the application PIN");
        }
        return null;
    }
    
    // ---------- public API for the virtual credential ----------

    /**
     * Gets the activation status of this virtual card.
     * 
     * @return activation status
     */
    public synchronized SmartCredentialActivationStatus getActivationStatus() {
        refreshState(); 
        return activationStatus;
    }

    /**
     * Build string version of the native state and the incoming JS part of the state.
     * @param stateJson 
     *      the java script portion of the state.
     * @return String version of json.
     */
    public String buildStateJson(String stateJson) {
        StringBuffer statebuf = new StringBuffer();
        statebuf.append("{");
        statebuf.append("\"").append("native").append("\"").append(":");
        statebuf.append("{");
        statebuf.append("\"").append("keyManager").append("\"").append(":").append(keyManager.asJSON()).append(",");
        statebuf.append("\"").append("dataManager").append("\"").append(":").append(dataManager.toJson());
        statebuf.append("}");
        statebuf.append(",");
        // The JavaScript state is inserted raw and must already be valid JSON. A null string is
        // appended as the literal null. The layout matches what loadStateFromFile and loadFromJson
        // read back.
        statebuf.append("\"").append("javascript").append("\"").append(":").append(stateJson);
        statebuf.append("}");
        return statebuf.toString();
    }
    
    /**
     * Store a key using the key manager from a an array of numbers.
     * 
     * @param refdata 
     *          password based string to protect imported key
     * @param keyLength 
     *          the length of the key to import
     * @param keybytes 
     *          array of numbers to convert to bytes
     * @return
     *          keyid the encoding of the imported key.
     */
    public String storeKeyFromArray(String refdata, int keyLength, JSONArray keybytes) {
        return keyManager.importKeyPair(refdata, keyLength, keybytes);
    }

    /**
     * Store a key using the key manager from a an array of bytes.
     * 
     * @param refdata 
     *          password based string to protect imported key
     * @param keyLength 
     *          the length of the key to import
     * @param keydata 
     *          array of bytes
     * @return
     *          keyid the encoding of the imported key.
     */
    public String storeKeyBytes(String refdata, int keyLength, byte[] keydata) {
        return keyManager.importSymmetricKey(keydata);
    }
    
    /**
     * Convert binary key data to a string using the key manager.
     * 
     * @param keyBytes key data.
     * @return string.
     */
     public String encodeKeyData(byte[] keyBytes) {
         return SCUtils.asHex(keyBytes);
     }
    
    /**
     * return the key and certs for any of the PIV key and types specified in pivTypes.
     * @param pivTypes the requested pivTypes
     * @return Map ----> Key = the pivType, Value = map of certificates to encoded private keys
     */
    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getCertificatesAndKeys(List<PIVKeyAndCertType> pivTypes) {
        Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairs = new HashMap<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>>();
        for (PIVKeyAndCertType pivType : pivTypes) {
            Map<List<byte[]>, List<byte[]>> pair = new HashMap<List<byte[]>, List<byte[]>>();
            if (pivType.equals(PIVKeyAndCertType.RETIRED_CERTS)) {
                List<byte []> certs = getRetiredCertificates();
                
                if (certs == null || certs.isEmpty()) {
                    LogHelper.logInfo("VirtualSmartCard", "Retired Certs Not Found");
                    continue;
                }
                List<byte[]> encodedkeys = getRetiredPrivateKeys();
                // Retired certificates and keys are paired only by count, in the order of their
                // containers, not by matching reference. A certificate that fails to extract is
                // dropped from the list, which can make the counts differ and skip the whole
                // RETIRED_CERTS entry.
                if (encodedkeys.isEmpty() || encodedkeys.size() != certs.size()) {
                    LogHelper.logWarn("VirtualSmartCard", "The number of retired certs and keys does not match");
                    continue;
                }
                pair.put(certs, encodedkeys);
            } else {
                // get the corresponding cert
                byte[] cert = getCertificateByIndex(pivType.getTypeCode());
                // get the corresponding private key
                PrivateKey privateKey = getPrivateKeyByRef(pivType.getTypeCode());
                // Types without both a certificate and a private key are left out of the result
                // rather than mapped to null.
                if (cert == null || privateKey == null) {
                    continue;
                }
                byte[] encodedPivKey = privateKey.getEncoded();
                // Each inner map holds one entry keyed by a List of byte arrays. Because arrays
                // compare by identity, only this same list instance finds the entry again.
                pair.put(Arrays.asList(new byte[][] { cert }), Arrays.asList(new byte[][] { encodedPivKey }));
            }
            pairs.put(pivType, pair);
        }
        return pairs;
    }

    /**
     * Fill the buffer with random bytes.
     * @param buf the buffer to fill.
     * @param offset offset into the buffer to fill.
     * @param length number of bytes to fill.
     */
    public void fillRandom(byte[] buf, int offset, int length) {
        byte[] rand = new byte[length];
        random.nextBytes(rand);
        // offset plus length must fit within buf, or System.arraycopy throws.
        System.arraycopy(rand, 0, buf, offset, length);
    }
    
    /**
     * Retrieves an X509 certificate from the virtual smart card application.
     * 
     * @param certIndex
     *            Numeric value specifying an enumerated certificate type.
     *            
     * @return X509 certificate.
     */
    public byte[] getCertificateByIndex(int certIndex) {
        try {
            JSONObject apstate = findAppletState(new JSONObject(getStateJson()));
            if (apstate == null) {
                return null;
            }
            // This reads the current state directly each time and does not use the values cached
            // by refreshState.
            return findCertificateByIndex(apstate, certIndex);
        } catch (JSONException jex) {
        }
        return null;
    }

    /**
     * Gets the certificate of the smart credential with the specified type.
     * 
     * @param certType The certificate type
     * @return byte[] the X509 certificate if found, otherwise null
     */
    public byte[] getCertificate(PIVKeyAndCertType certType) {
        refreshState();
        // RETIRED_CERTS and any other type not listed fall through to null.
        switch (certType) {
            case PIV_AUTH:
                return pivAuthCert;
            case DIGITAL_SIGN:
                return digitalSignCert;
            case CARD_AUTH:
                return cardAuthCert;
            case ENCRYPT:
                return keyManagementCert;    
        }
        return null;
    }

    /**
     * Decrypt cipher text outside of SC
     * @param keyid
     *            the key id
     * @param cipherName
     *            the cipher to use for decryption
     * @param ciphertext
     *            the ciphertext to decrypt
     */
    public byte[] decryptData(String keyid, String cipherName, byte[] ciphertext) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.decryptData()");
        return keyManager.decryptData(keyid, cipherName, ciphertext);
    }
    
    /**
     * Calculate the CMAC of an input
     * @param keyid
     *            the symmetric key id
     * @param cipherName
     *            the symmetric key and block cipher to use, eg. AESwith256
     * @param macSize
     *            the size of the calculated cryptographic check value
     * @param data
     *            data to be MACed
     * @return mac of data input
     */
    public byte[] cmacData(String keyid, String cipherName, byte[] macSize, byte[] data) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.cmacData()");
        return keyManager.cmacData(keyid, cipherName, macSize, data);
    }

    /**
     * Calculate the MAC of an input using the 3xTDES algorithm
     * @param keyid
     *            the symmetric key id
     * @param data
     *            data to be MACed
     * @return mac of data input
     */
    public byte[] mac3DesData(String keyid, byte[] data) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.mac3Ot3TDES()");
        return keyManager.generateCryptogram(keyid, data);
    }
    
    /**
     * Calculate the retail MAC of an input using the 3xTDES algorithm
     * @param keyid
     *            the symmetric key id
     * @param iv
     *            the initial iv for the first round
     * @param data
     *            data to be MACed
     * @return mac of data input
     */
    public byte[] mac3DesRetailData(String keyid, byte[] iv, byte[] data) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.mac3Ot3DESRetail()");
        return keyManager.macApdus(keyid, data, iv);
    }

    /**
     * Write data into data object.
     * 
     * @param data
     *            the data to put into a DO.
     *            
     * @return handle of imported data.
     */
    public String putData(byte[] data) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.putData()");
        return dataManager.store(data);
    }

    /**
     * Retrieve a private key from the mobile smart credential using the smart credential key reference
     * 
     * @param index index corresponding to keyrefs and containertags
     * @return the private key
     */
    public PrivateKey getPrivateKeyByRef(int index) {
        try {
            // The index must be 0 to 3, the size of keyReferences. Any other value throws
            // IndexOutOfBoundsException, and only JSONException is caught here.
            int keyRef = keyReferences.get(index);
            JSONObject appletState = new JSONObject(getStateJson());
            JSONArray containers = getKeyManagerContainers(findAppletState(appletState));
            if (containers != null) {
                if (containers.length() > 0) {
                    for (int i = 0; i < containers.length(); i++) {
                        JSONObject container = containers.getJSONObject(i);
                        // The first key container with the matching reference wins. A container
                        // without "h" passes an empty key id to the key manager.
                        if (container.getInt("r") == keyRef) {
                            String keyId = container.optString("h", "");
                            return keyManager.getPrivateKey(keyId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }
    
    /**
     * Retrieve a container tag from the key container mapping when only the type is known
     * 
     * @param certType one of the PIVKeyAndCertType
     * @return the container data object tag
     */
    public HashMap<String, String> getContainerTags(PIVKeyAndCertType certType) {
        return SCUtils.getPivContainerTags(certType);
    }

    /**
     * Save the state into the smart credential
     * @param stateStr
     *      Smart credential state in string format.
     */
    public synchronized void saveState(String stateStr) {
        if (stateStr != null) {
            // stateJson is updated before the write, so the in-memory state changes even if
            // writing fails.
            stateJson = stateStr;
            // Clearing loaded makes the next getter re-derive certificates, PIN data and
            // status from the new state.
            loaded = false;
            String jsonStr = buildStateJson(stateStr);
            if (jsonStr != null) {
                try {
                    FileUtils.writeStringToFile(context, fileName, jsonStr);
                } catch (Exception e) {
                    LogHelper.logError(e, "VirtualSmartCard", "VirtualSmartCard key management failure on saveState");
                }
            }
        }
    }

    /**
     * Returns the smart credential PIV authentication certificate.
     * 
     * @return X509 certificate if found, otherwise null
     */
    public byte[] getPivAuthCertificate() {
       refreshState();
       return pivAuthCert;
    }

    /**
     * Encrypt plain text outside of SC
     * @param keyid
     *            the key id
     * @param cipherName
     *            the cipher to use for encryption
     * @param plaintext
     *            the plaintext to encrypt
     */
    public byte[] encryptData(String keyid, String cipherName, byte[] plaintext) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.encryptData()");
        return keyManager.encryptData(keyid, cipherName, plaintext);
    }

    /**
     * Calculate the HMAC of an input
     * @param keyid
     *            the symmetric key id
     * @param cipherName
     *            the symmetric key and block cipher to use, eg. AESwith256
     * @param macSize
     *            the size of the calculated cryptographic check value
     * @param data
     *            data to be MACed
     * @return mac of data input
     */
    public byte[] hmacData(String keyid, String cipherName, byte[] macSize, byte[] data) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.hmacData()");
        return keyManager.hmacData(keyid, cipherName, macSize, data);
    }
    
    /**
     * Return the expiry date of the PIV authentication certificate.
     * @return date
     *  The date the certificate expires. 
     */
    public Date getPivAuthExpiry() {
        refreshState();
        return pivAuthExpiry;
    }

    /**
     * Checks if there is a key in the Smart Credential with the specified keyid.
     * @param keyId
     *            the id of the key
     * @return true if the key is present, false otherwise
     */
    public boolean isKeyAvailable(String keyId) {
        return keyManager.isKeyAvailable(keyId);
    }
    
    /**
     * decrypt the ciphertext with the cipher, key id and iv supplied.
     * @param keyId
     *            the key id
     * @param cipherName
     *            the cipher to use for decryption
     * @param iv
     *            the initialization vector
     * @param ciphertext
     *            ciphertext to be decrypted
     * @return the decrypted plaintext output
     */
    public byte[] decryptDataIv(String keyId, String cipherName, byte[] iv,
            byte[] ciphertext) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.decryptDataIv()");
        return keyManager.decryptDataIv(keyId, cipherName, ciphertext, iv);
    }
    
    /**
     * Gets the Digital Signature Certificate expiry date.
     * 
     * @return date
     *  The date digital signature certificates expire.
     */
    public Date getDigitalSignExpiry() {
        refreshState();
        return digitalSignExpiry;
    }

    /**
     * Return true if the cert identified by keyId is present; otherwise false.
     * @param keyId
     *            the id of the key
     * @return true if the cert is present, false otherwise
     */
    public boolean isCertAvailable(String keyId) {
        return keyManager.getPublicKey(keyId) != null;
    }

    /**
     * Encrypt using the cipher, key id and iv supplied.
     * @param keyid
     *            the key id
     * @param cipherName
     *            the cipher to use for encryption
     * @param iv
     *            the initialization vector
     * @param plaintext
     *            plaintext to be encrypted
     * @return the output ciphertext
     */
    public byte[] encryptDataIv(String keyid, String cipherName, byte[] iv,
            byte[] plaintext) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.encryptDataIv()");
        return keyManager.encryptDataIv(keyid, cipherName, plaintext, iv);
    }
    
    /**
     * Return the public key identified by the keyIdentifier held on the VC.
     * @param keyIdentifier
     *          the key id of the key.
     * @return the public key for the key id.
     */
    public PublicKey getPublicKey(String keyIdentifier) {
        return keyManager.getPublicKey(keyIdentifier);
    }

    /**
     * Get the key management cert expiry date.
     * @return expiry. 
     *      date.
     */
    public Date getKeyManagementExpiry() {
        refreshState();
        return keyManagementExpiry;
    }
    
    /**
     * Gets the Card Authentication Certificate expiry date.
     * 
     * @return date
     *  The date card authentication certificates expire.
     */
    public Date getCardAuthExpiry() {
        refreshState();
        return cardAuthExpiry;
    }
    
    /**
     * Retrieve a Data Object (DO) identified by the handle.
     * 
     * @param handle
     *            The HANDLE of the DO.
     * @return Requested DO.
     */
    public byte[] getData(String handle) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.getData()");
        return dataManager.getData(handle);
    }
    
    /**
     * Checks if the smart credential allows unblocking.
     * 
     * @return Whether the smart credential allows unblocking.
     */
    public synchronized boolean isUnblockSupported() {
        refreshState();
        return unblockSupported;
    }

    /**
     * Remove the indicated DO from the data object store.
     * 
     * @param handle
     *            The HANDLE of the DO.
     * @return true if successful
     */
    public boolean removeData(String handle) {
        LogHelper.logInfo("VirtualSmartCard", "VirtualSmartCard.removeData()");
        return dataManager.remove(handle);
    }

    /**
     * Gets the pin rules of the smart credential application PIN.
     * 
     * @return the application pin rules.
     */
    public SmartCredentialPinRules getPinRules() {
        refreshState();
        return pinRules;
    }
    
    /**
     * Checks whether FIPS mode is required.
     * 
     * @return true if FIPS mode is required, false otherwise.
     */
    public synchronized boolean isFipsRequired() {
        refreshState();
        return fipsRequired;
    }
    
    /**
     * Gets the smart credential ApplicationPin.
     * 
     * @return The pin
     */
    public synchronized String getApplicationPin2() {
        try {
            JSONObject stateJson = new JSONObject(getStateJson());
            JSONArray appletStates = stateJson.optJSONArray("appletStates");
            if (appletStates == null) {
                return null;
            }
            for (int i = 0; i < appletStates.length(); i++) {
                JSONObject apstate = appletStates.getJSONObject(i);
                if (Arrays.equals(SCUtils.jsonIntArrayToByteArray(apstate.getJSONArray("aid").toString()), appletAid)) {
                    // getJSONObject throws when pinManager or applicationPIN is missing, so a card
                    // without them ends in the catch and returns null.
                    JSONObject pinManager = apstate.getJSONObject("pinManager");
                    if (pinManager != null) {
                        JSONObject applicationPin = pinManager.getJSONObject("applicationPIN");
                        if (applicationPin != null) {
                            JSONArray jsArr = applicationPin.getJSONArray("pin");
                            if (jsArr != null) {
                                byte[] pinBytes = SCUtils.jsonIntArrayToByteArray(jsArr.toString());
                                // the PIN is padded with 0xFF bytes
                                int len = 0;
                                // The PIN ends at the first 0xFF padding byte. For example, 31 32
                                // 33 34 FF FF gives "1234", and a PIN with no 0xFF uses every
                                // byte. The bytes are decoded with the platform default charset.
                                for (int j = 0; j < pinBytes.length; j++) {
                                    if (pinBytes[j] != (byte) 0xFF) {
                                        len++;
                                    } else {
                                        break;
                                    }
                                }
                                return new String(pinBytes, 0, len);
                            }
                        }
                    }
                }
            }
            LogHelper.logWarn("VirtualSmartCard", "getApplicationPin() was called on an invalid card.");
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON Error trying to retrieve the application PIN");
        }
        return null;
    }
    
    /**
     * Gets the remaining pin retries of the smart credential application PIN.
     * 
     * @return  The pin retries.
     */
    public synchronized int getPinRetries() {
        refreshState();
        return pinRetries;
    }
    
    /**
     * Gets the Card Production Life Cycle (CPLC) data.
     * 
     * @return CPLC data.
     */
    public synchronized byte[] getCplcData() {
        try {
            JSONObject stateJson = new JSONObject(getStateJson());
            // The CPLC data sits at the top level of the JavaScript state. If it is missing, null
            // is returned.
            JSONArray cplcData = stateJson.getJSONArray("cplcData");
            return SCUtils.jsonIntArrayToByteArray(cplcData.toString());
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving CPLC data");
        }
        return null;
    }

    /**
     * Convert the virtual smart card to json for use by the client.
     * 
     * @return the json string of the native and javascript state
     */
    public String toJson() {
        StringBuffer statebuf = new StringBuffer();
        statebuf.append("{");
        statebuf.append("\"").append("native").append("\"").append(":");
        statebuf.append("{");
        statebuf.append("\"").append("keyManager").append("\"").append(":").append(keyManager.asJSON()).append(",");
        statebuf.append("\"").append("dataManager").append("\"").append(":").append(dataManager.toJson());
        statebuf.append("}");
        statebuf.append(",");
        // Unlike buildStateJson, this uses the stored stateJson rather than an argument.
        statebuf.append("\"").append("javascript").append("\"").append(":").append(stateJson);
        statebuf.append("}");
        return statebuf.toString();
    }
    
    /**
     * Returns the state of the JavaScript portion of the virtual smart card.
     */
    public String getStateJson() {
        return stateJson;
    }
    
        
    /**
     * Get the earliest expiry date for this VC.
     * 
     * @return earliest expiry date of the certs.
     */
    public Date getEarliestExpiry() {
        refreshState();
        if (expiryDates != null) {
            // This removes the null dates from the cached list in place, so later callers see the
            // list without them.
            expiryDates.removeAll(Collections.singleton(null));
            if (!expiryDates.isEmpty()) {
                return Collections.min(expiryDates);
            }
        }
        return null;
    }
    
    /**
     * Get the facial image.
     * 
     * @return facial image bytes 
     */
    public byte[] getFacialImage(){
        // Returns the facial image loaded by refreshState.
        refreshState();
        return facialImage;
    }

    /**
     * Get a map containing a display string and expiry date.
     * 
     * @return map of display strings to dates.
     */
    public Map<String, Date> getExpiryDates() {
        refreshState();
        // LinkedHashMap keeps the display order of insertion. Values may be null for certificates
        // that are missing or cannot be parsed.
        final Map<String, Date> expiries = new LinkedHashMap<String, Date>();
        expiries.put("PIV Authentication", getPivAuthExpiry());
        expiries.put("Digital Signature", getDigitalSignExpiry());        
        expiries.put("Key Management", getKeyManagementExpiry());        
        expiries.put("Card Authentication", getCardAuthExpiry());
        return expiries;
    }
    
    /**
     * Get the container tags for holding retired certificates.
     * @return list of tags.
     */
    public List<byte[]> getRetiredContainerTags() {
        // The range is inclusive, giving 20 tags from 5F C1 0D to 5F C1 20. This matches the 20
        // key references 0x82 to 0x95 used for retired keys.
        int startHex = 0x0D;
        int endHex = 0x20;
        List<byte[]> containerTags = new ArrayList<byte[]>();
        for (int i = startHex; i <= endHex; i++) {
            containerTags.add(new byte[] { 
                    0x5F, (byte) 0xC1, (byte) i
            });
        }
        return containerTags;
    }

    /**
     * Get the private keys to be used with the retired certs on this vc.
     * @return encoded private keys
     */
    public List<byte[]> getRetiredPrivateKeys() {
        List<byte[]> keys = new ArrayList<byte[]>();
        try {
            JSONObject vcstate = new JSONObject(getStateJson());
            JSONObject apstate = findAppletState(vcstate);
            JSONArray containers = getKeyManagerContainers(apstate);
            if (containers != null) {
                for (int j = 0; j < containers.length(); j++) {
                    JSONObject container = containers.getJSONObject(j);
                    final int referenceKey = container.getInt("r");
                    final int startKeyRef = 0x82;
                    final int endKeyRef = 0x95;
                    // The inner loop only tests whether the reference falls in 0x82..0x95
                    // inclusive. Each container adds at most one key.
                    for (int i = startKeyRef; i <= endKeyRef; i++) {
                        if (referenceKey == i) {
                            String keyId = container.optString("h", "");
                            if (keyManager.getPrivateKey(keyId) != null) {
                                keys.add(keyManager.getPrivateKey(keyId).getEncoded());
                            }
                        }
                    }
                }
            }
        } catch (JSONException exe) {
            LogHelper.logError(exe, "VirtualSmartCard", "JSON error retrieving retired private keys");
        }
        return keys;
    }

    /**
     * Gets the smart credential authorized Browser count.
     * 
     * @return authorized browser count.
     */
    public synchronized int getAuthorizedBrowserCount() {
        try {
            JSONObject browsersjson = getBrowserManager();
            if (browsersjson != null && browsersjson.has("browsers")) {
                JSONArray browsers = browsersjson.getJSONArray("browsers");
                LogHelper.logDebug("VirtualSmartCard", "Auth browser count is: {}", browsers.length());
                return browsers.length();
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving authorized browsers");
        }
        return 0;
    }
    
    /**
     * Get the browsers that have been authorized for use by the user.
     *
     * @return authorized browsers for use by user.
     */
    public synchronized List<AuthorizeBrowserParams> getAuthorizedBrowsers() {
        List<AuthorizeBrowserParams> browsersList = new ArrayList<AuthorizeBrowserParams>();
        try {
            // An entry missing type, date, name or id throws. The whole list is then replaced by
            // an empty one.
            if (getAuthorizedBrowserCount() > 0) {
                JSONObject browsersjson = getBrowserManager();
                if (browsersjson != null && browsersjson.has("browsers")) {
                    JSONArray browsers = browsersjson.getJSONArray("browsers");
                    for (int i = 0; i < browsers.length(); i++) {
                        LogHelper.logInfo("VirtualSmartCard", browsers.getJSONObject(i).toString());
                        AuthorizeBrowserParams authBrowser = new AuthorizeBrowserParams();
                        JSONObject browser = browsers.getJSONObject(i);
                        String type = browser.getString("type");
                        long date = browser.getLong("date");
                        String name = browser.getString("name");
                        int id = browser.getInt("id");
                        authBrowser.setComputerName(name);
                        authBrowser.setBrowserType(type);
                        authBrowser.setDate(date);
                        authBrowser.setID(id);
                        browsersList.add(authBrowser);
                    }
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "VirtualSmartCard", "JSON error retrieving pin attempts remaining");
            return new ArrayList<AuthorizeBrowserParams>();
        }
        return browsersList;
    }
}
