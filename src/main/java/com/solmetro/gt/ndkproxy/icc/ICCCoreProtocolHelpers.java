/*
 * Static helpers for the inter-container protocol. They finish a key exchange and recover an auth
 * key from an encrypted JSON payload, expose local public key data, and send error replies over
 * the side channel. Each error sender builds a small map of body fields (code and message, plus
 * authError and requestId in some cases), wraps the target app details in an IccAppInfo, and
 * passes both, with a version and a command, to sendSideChannelData. sendRemoteErrorMessage picks
 * the command from three flags, and the act, auth and ICC variants fix some of those flags.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.GTBox;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.IccAppInfo;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ICCCoreProtocolHelpers {
    private static final String TAG;

    static {
        TAG = "ICCCoreProtocolHelpers";
    }

    public ICCCoreProtocolHelpers() {
    }

    /**
     * Runs the exchange on dhHelper with the peer key, decrypts the payload with the derived key
     * that results, and extracts the auth key. A failed exchange is only logged, not thrown; a
     * null decryption result gives null.
     */
    public static byte[] extractAuthKey(GTContainerCrypto dhHelper,
                                        byte[] dhRemotePublicKey, byte[] encryptedPayload) {
        byte[] decryptedPackage;
        ICCCoreProtocolHelpers.setRemotePublicDHKey(dhHelper, dhRemotePublicKey);

        decryptedPackage = dhHelper.decryptDataUsingDerivedKey(encryptedPayload, dhHelper.getDerivedKey());
        if (decryptedPackage != null) {
            decryptedPackage = ICCCoreProtocolHelpers.extractAuthKey(decryptedPackage);
        } else {
            decryptedPackage = null;
        }
        return decryptedPackage;
    }

    /**
     * Decodes the bytes with the platform default charset, parses them as a JSON object and
     * Base64-decodes its "authKey" string. Malformed JSON or a missing "authKey" raises
     * JSONException, which is logged and gives null.
     */
    public static byte[] extractAuthKey(byte[] decryptedPackage) {
        byte[] authKey = null;
        String decryptedPackageStr = new String(decryptedPackage);
        try {
            JSONObject jsonPackage = new JSONObject(decryptedPackageStr);
            String base64key = jsonPackage.getString("authKey");
            authKey = Base64.decode(base64key.getBytes(), 0);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12,TAG,"extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
        }
        return authKey;
    }

    /**
     * Returns the box's value cast to Serializable, or null when it is not one; a null value also
     * gives null, since instanceof is false for null.
     */
    public static Serializable getSerializableIfValid(GTBox<Object> box) {
        if (box.getValue() instanceof Serializable) {
            return (Serializable)box.getValue();
        }
        return null;
    }

    public static byte[] returnPublicDHKey(GTContainerCrypto dhHelper) {
        return dhHelper.getPublicKey();
    }

    /**
     * Returns createPublicKeySignature's result for the Base64 hashData, or null if dhHelper holds
     * no public key.
     */
    public static String returnPublicDHKeyHash(GTContainerCrypto dhHelper, String hashData) {
        return dhHelper.createPublicKeySignature(hashData);
    }

    /**
     * Sends an error reply with the version and command the caller chooses. authError is added
     * only when true, whereas sendRemoteErrorMessage always includes it.
     */
    public static void sendErrorMessageByKey(SideChannelSignallingServiceImpl side_channel,
                                             String requestingGetId, String appGuid, String appVendor,
                                             IccVersion gtIccVersion,
                                      int errCode, String errMessage, String requestId, IccCommand gtIccCmd, boolean isAuthError) {
        GTLog.DBGPRINTF(12,TAG,"sendErrorMessage() " + errCode + " " + errMessage + "\n");
        HashMap<String, Object> processedBodyElements = new HashMap<String, Object>(2);

        processedBodyElements.put("code", errCode);
        processedBodyElements.put("message", errMessage);

        if( null != requestId ) {
          processedBodyElements.put("requestId", requestId);
        }
        if (isAuthError) {
          processedBodyElements.put("authError", isAuthError);
        }

        // describe the target app
        IccAppInfo request = new IccAppInfo(true, appGuid, appVendor, appVendor, gtIccVersion, requestingGetId);

        // attempt the call
        side_channel.sendSideChannelData(requestingGetId,
          request,
          "sc2",
          gtIccVersion,
          gtIccCmd,
          processedBodyElements);
    }

    /**
     * A CSR request passes isActivationResponse false and isCSR true; any other request passes
     * activation true and CSR false. With isResponse true the reply is therefore CSR_RESP or
     * ACT_RESP.
     */
    public static void sendRemoteActErrorMessage(SideChannelSignallingServiceImpl side_channel, String requestingGetId, String appGuid,
                                                 String appVendor, int errCode, String errMessage, boolean isResponse, boolean isCSR){
        sendRemoteErrorMessage(side_channel,requestingGetId, appGuid, appVendor, errCode, errMessage, null, true, isResponse, !isCSR, isCSR);
    }

    /**
     * Auth error with the activation and CSR flags both false: CON_RESP when isResponse is true,
     * otherwise INTER_DEVICE_CON_RESP.
     */
    public static void sendRemoteAuthErrorMessage(SideChannelSignallingServiceImpl side_channel, String requestingGetId, String appGuid, String appVendor, int errCode, String errMessage, boolean isResponse){
        sendRemoteErrorMessage(side_channel,requestingGetId, appGuid, appVendor, errCode, errMessage, null, true, isResponse, false, false);

    }

    public static void sendRemoteErrorMessage(SideChannelSignallingServiceImpl side_channel, String requestingGetId, String appGuid, String appVendor, int errCode, String errMessage, String requestId, boolean isAuthError, boolean isResponse, boolean isActivationResponse, boolean isCSR) {
        GTLog.DBGPRINTF(12,TAG,"sendRemoteErrorMessage() " + errCode + " " + errMessage + "\n");
        HashMap<String, Object> processedBodyElements = new HashMap<String, Object>(3);

        processedBodyElements.put("code", errCode);
        processedBodyElements.put("message", errMessage);
        // Always sent in this method, false included.
        processedBodyElements.put("authError", isAuthError);

        if( null != requestId ) {
            processedBodyElements.put("requestId", requestId);
        }

        IccAppInfo rec_app_info = new IccAppInfo(true, appGuid, appVendor, null, null, requestingGetId);
        IccVersion gtIccVersion;
        IccCommand gtIccCmd;

        // The version is V1 in every branch; only the command changes. Example: isResponse true,
        // isActivationResponse false and isCSR true give CSR_RESP. isResponse false, or both flags
        // true, falls through to INTER_DEVICE_CON_RESP.
        if (isResponse && !isActivationResponse && !isCSR) {
            gtIccVersion = IccVersion.V1;
            gtIccCmd =  IccCommand.CON_RESP;

        } else if (isResponse && isActivationResponse && !isCSR) {
            gtIccVersion = IccVersion.V1;
            gtIccCmd =  IccCommand.ACT_RESP;

        } else if (isResponse && !isActivationResponse && isCSR) {
            gtIccVersion = IccVersion.V1;
            gtIccCmd =  IccCommand.CSR_RESP;

        } else {
            gtIccVersion = IccVersion.V1;
            gtIccCmd =  IccCommand.INTER_DEVICE_CON_RESP;
        }

        // attempt the call
        side_channel.sendSideChannelData(requestingGetId,
                rec_app_info,
                "sc2",
                gtIccVersion,
                gtIccCmd,
                processedBodyElements);
    }

    /**
     * ICC-level error: authError false and both the activation and CSR flags false, with requestId
     * passed through.
     */
    public static void sendRemoteIccErrorMessage(SideChannelSignallingServiceImpl side_channel, String requestingGetId, String appGuid, String appVendor, int errCode, String errMessage, String requestId, boolean isResponse){
        sendRemoteErrorMessage(side_channel,requestingGetId, appGuid, appVendor, errCode, errMessage, requestId, false, isResponse, false, false);
    }

    /**
     * Exceptions from setRemotePublicKey, such as a second exchange on the same helper, are logged
     * and swallowed, so callers get no failure signal.
     */
    public static void setRemotePublicDHKey(GTContainerCrypto dhHelper,
                                            byte[] dhRemotePublicKey) {
        try {
            dhHelper.setRemotePublicKey(dhRemotePublicKey);
        }
        catch(Exception e) {
            GTLog.DBGPRINTF(12,TAG,"setRemotePublicDHKey() - failed with exception:" + e.getMessage());
        }
    }
}
