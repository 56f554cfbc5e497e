/*
 * Decodes a password-protected launch link into activation or update parameters. The base-64
 * "encrypted" value holds an 8-byte salt followed by AES-CBC ciphertext, and "mac" holds a
 * shortened HMAC-SHA256. decryptUsingPassword drives the flow: deriveKeyFromPassword reads the
 * salt and calls deriveAesKey for 64 PBKDF2 bytes. parseDecryptedPayload splits those bytes into a
 * key, an HMAC key and an IV, checks the MAC through buildMacInput and computeMac, and only then
 * decrypts with aesDecrypt and parses JSON. The encrypted value, the MAC and the inherited action
 * must be set before decrypting, and handled failures are logged and returned as null.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.util.Base64;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Pbkdf2KeyDerivation;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedLaunchUrlParams extends LaunchUrlParams {
    /**
     * Base-64 text whose decoded bytes are an 8-byte salt followed by the ciphertext; the same
     * text, URL-encoded, is also part of the MAC input.
     */
    private String encrypted;
    /**
     * Expected MAC as base-64 text, compared exactly against the trimmed computed value.
     */
    private String mac;

    /**
     * Runs PBKDF2 over the password and salt and returns all 64 derived bytes rather than only an
     * AES key, and callers slice them. The string s serves only as a check that the password
     * decodes as UTF-8; when that fails, or when the derivation throws a RuntimeException, the
     * result is null.
     */
    private byte[] deriveAesKey(byte[] passwordBytes, byte[] saltBytes) {
        String s = null;
        try {
            s = new String(passwordBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Unsupported encoding for encoded data");
        }
        byte[] pbkdf2Bytes;
        if(s != null) {
            try {
                //64 = 16 bytes AES + 32 bytes HMAC key  + 16 bytes IV
                pbkdf2Bytes = new Pbkdf2KeyDerivation().deriveKey(passwordBytes, saltBytes, 1000, 64);
                SecretKeySpec aesKey1 = new SecretKeySpec(pbkdf2Bytes, "AES");
                byte[] aesKey = aesKey1.getEncoded();
                return aesKey;

            } catch (RuntimeException e) {
                LogHelper.logError(e, "Entrust SC SDK", "kdf call failed");
                return null;
            }
        }
        return null;
    }

    /**
     * Expects the 64-byte buffer from deriveAesKey and slices it as the AES key (bytes 0-15), the
     * HMAC key (16-47) and the IV (48-63). The MAC is checked before anything is decrypted, so a
     * wrong password fails at the comparison, because the HMAC key changes along with it. A null
     * return covers a MAC mismatch, a decrypt failure and bad JSON.
     */
    private JSONObject parseDecryptedPayload(byte[] key) {
        byte[]   aesKey = Arrays.copyOfRange(key, 0, 16);
        byte[]   hmacSecretKey = Arrays.copyOfRange(key, 16, 48);
        byte[]   iv = Arrays.copyOfRange(key, 48, 64);
        String   stringToMac = buildMacInput();
        String   computedMAC = computeMac(hmacSecretKey, stringToMac);

        if(computedMAC != null) {
            // Base64.DEFAULT ends its output with a newline, which trim strips before the
            // comparison: 12 MAC bytes encode to 16 characters plus that newline.
            computedMAC        = computedMAC.trim();
            computedMAC.replaceAll("\\p{C}", "");

            if(computedMAC.equals(getMac())) {
                //MAC is verified, decrypt the data
                try {
                    byte[] encryptedData = Base64.decode(getEncrypted().getBytes("UTF-8"), Base64.DEFAULT);
                    // Drops the 8 salt bytes that deriveKeyFromPassword read, leaving only the
                    // ciphertext for aesDecrypt.
                    encryptedData        = Arrays.copyOfRange(encryptedData, 8, encryptedData.length);
                    byte[] decryptedData = aesDecrypt(aesKey, iv, encryptedData);
                    if (decryptedData != null) {
                        String jsonStr = new String(decryptedData, "UTF-8");
                        JSONObject escrow = new JSONObject(jsonStr);
                        return escrow;
                    }
                } catch (UnsupportedEncodingException e) {
                    LogHelper.logError(e, "Entrust SC SDK", "Unsupported encoding");
                } catch (JSONException e) {
                    LogHelper.logError(e, "Entrust SC SDK", "Error parsing JSON string");
                }
            } else {
                LogHelper.logInfo("Entrust SC SDK", "Computed MAC does not match the provided MAC.");
                return null;
            }
        } else {
            LogHelper.logInfo("Entrust SC SDK", "Failed to compute MAC based from encrypted URL.");
            return null;
        }
        return null;
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of the input, keeps the first 12 bytes and base-64
     * encodes them. The result is null if the Mac cannot be created or keyed.
     */
    private String computeMac(byte[] hmacSecretKey, String stringToMac) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(hmacSecretKey, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] input = stringToMac.getBytes("UTF-8");
            byte[] mac = sha256_HMAC.doFinal(input);
            mac = Arrays.copyOfRange(mac, 0, 12); //get first 96 bits of the MAC
            mac = Base64.encode(mac, Base64.DEFAULT);
            String macStr = new String(mac);
            return macStr;
        } catch (InvalidKeyException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Invalid HMAC key");
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Invalid algorithm");
        } catch (UnsupportedEncodingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Unsupported encoding.");
        }
        return null;
    }

    /**
     * Decodes the encrypted value only to read its first 8 bytes as the salt, then derives the key
     * from the UTF-8 bytes of the password. Invalid base-64 makes Base64.decode throw
     * IllegalArgumentException, which is logged and turned into null.
     */
    private byte[] deriveKeyFromPassword(String password) {
        byte[] pbkdf2Bytes;
        try {
            pbkdf2Bytes = Base64.decode(getEncrypted().getBytes("UTF-8"), Base64.DEFAULT);
            byte[] saltBytes = Arrays.copyOfRange(pbkdf2Bytes, 0, 8);
            byte[] aesKey = deriveAesKey(password.getBytes("UTF-8"), saltBytes);
            return aesKey;
        } catch (UnsupportedEncodingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Unsupported encoding for encoded data");
        } catch (IllegalArgumentException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Invalid encoded data");
        }

        return null;
    }

    /**
     * Builds the exact text the MAC covers. For example, action otasecregister with enc ab+c/=
     * gives action=otasecregister&enc=ab%2Bc%2F%3D. If URL encoding throws, only the "action=...&"
     * part is returned.
     */
    private String buildMacInput() {
        String stringToMac = "";
        try {
            stringToMac += "action=" + getAction() + "&";
            stringToMac += "enc=" + URLEncoder.encode(getEncrypted(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error encoding string to MAC.");
        }
        return stringToMac;
    }

    public LaunchUrlParams decryptUsingPassword(String password) {
        byte[] key = deriveKeyFromPassword(password);
        // A null key skips the MAC check, so key-derivation failures and payload failures both end
        // in the same log message and null return.
        JSONObject escrow = key != null ? parseDecryptedPayload(key) : null;
        if(escrow == null) {
            LogHelper.logInfo("Entrust SC SDK", "Provided password is incorrect or invalid or the link is corrupt.");
            return null;
        }

        try {
            // Action otasecregister, in any letter case, yields activation parameters with action
            // otaregister. Every other action yields update parameters with action otasecupdate,
            // which also need the sernum key. A missing JSON key makes getString throw and the
            // method return null.
            if (getAction().equalsIgnoreCase("otasecregister")) {
                ActivationLaunchUrlParams params = new ActivationLaunchUrlParams();
                params.setAction("otaregister");
                params.setScheme(getScheme());
                params.setName(escrow.getString("name"));
                params.setRegistrationUrl(escrow.getString("regurl"));
                params.setRegistrationPassword(escrow.getString("regpwd"));
                params.setSmartCredentialId(escrow.getString("scid"));

                return params;
            } else {
                UpdateLaunchUrlParams params = new UpdateLaunchUrlParams();
                params.setAction("otasecupdate");
                params.setScheme(getScheme());
                params.setName(escrow.getString("name"));
                params.setRegistrationUrl(escrow.getString("regurl"));
                params.setRegistrationPassword(escrow.getString("regpwd"));
                params.setSmartCredentialId(escrow.getString("scid"));
                params.setSerialNumber(escrow.getString("sernum"));

                return params;
            }
        } catch (JSONException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error decoding secure launch link");
            return null;
        }

    }

    /**
     * Decrypts with AES in CBC mode with PKCS5 padding. Each listed cipher exception, including a
     * failed padding check on altered ciphertext, is logged and leaves the result null.
     */
    private byte[] aesDecrypt(byte[] key, byte[] iv, byte[] encryptedData) {
        byte[] data = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec params = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
            data = cipher.doFinal(encryptedData);
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Invalid cipher algorithm.");
        } catch (NoSuchPaddingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Invalid padding.");
        } catch (InvalidAlgorithmParameterException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error initializing cipher.");
        } catch (InvalidKeyException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error initializing cipher.");
        } catch (BadPaddingException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error decrypting message.");
        } catch (IllegalBlockSizeException e) {
            LogHelper.logError(e, "Entrust SC SDK", "Error decrypting message.");
        }
        return data;
    }

    /**
     * Package-private, so only code in this package sets the encrypted value and the MAC.
     */
    void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public String getEncrypted() {
        return encrypted;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
