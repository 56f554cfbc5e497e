package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an EncryptedSharedPreferences file. Every write commits synchronously through one shared
 * editor and returns the commit result.
 */
public class EncryptedSharedPreference {

    private static final String logTag = "EncryptedSharedPreference";

    public static final String DEFAULT_FILE_NAME = "secret_shared_prefs";

    /**
     * Holds one wrapper per file name, so every caller of the same file shares a single editor.
     */
    private static Map<String, EncryptedSharedPreference> instances = new HashMap<String, EncryptedSharedPreference>(2);

    // Create an AES 256-bit key set for AES-256-SIV key (used for Key
    // encryption) & AES-256-GCM (used for value encryption)

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private final Gson gson;

    private EncryptedSharedPreference(Context context, String fileName) throws IOException,
            GeneralSecurityException {
        gson = new Gson();

        MasterKey masterKey;

        // Value encryption uses AES-256-GCM. Key names use AES-256-SIV, which is deterministic, so
        // the same name always encrypts to the same stored key and lookups by name work.
        masterKey = new MasterKey.Builder(context).setKeyScheme(
                MasterKey.KeyScheme.AES256_GCM).build();

        prefs = EncryptedSharedPreferences.create(context, fileName, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        LogHelper.logDebug(logTag,"Save data using SecuredSharedPreference for Android 6+ devices.");

        editor = prefs.edit();
    }

    public static EncryptedSharedPreference getInstance(Context context) {
        return EncryptedSharedPreference.getInstance(context, DEFAULT_FILE_NAME);
    }

    public static synchronized EncryptedSharedPreference getInstance(Context context, String fileName) {
        if (!instances.containsKey(fileName)) {
            try {
                EncryptedSharedPreference prefs = new EncryptedSharedPreference(context, fileName);
                instances.put(fileName, prefs);
                return prefs;
            } catch (Exception e) {
                LogHelper.logError(e, logTag,"Secured shared preference Exception");
                return null;
            }
        } else {
            return instances.get(fileName);
        }
    }

    /**
     * Returns true only after a creation for this file name has succeeded.
     */
    public static synchronized boolean hasInstance(String fileName) {
        return instances.containsKey(fileName);
    }

    private SecretKey decodeKey(String encoded) {
        // Base64.DEFAULT decoding also accepts the NO_WRAP text that encodeKey writes. The key
        // length is whatever length was decoded.
        byte[] encodedKey = Base64.decode(encoded, Base64.DEFAULT);
        SecretKey decodedKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
        return decodedKey;
    }

    private String encodeKey(SecretKey key) {
        byte[] encoded = key.getEncoded();
        String encodedString = Base64.encodeToString(encoded, Base64.NO_WRAP);
        return encodedString;
    }

    public boolean addToJSON(String object, String objId, Object objValue) throws JSONException {
        // The preference named by object holds a JSON object. Each member is the Gson JSON of a
        // value, stored as a string. For example, addToJSON("x", "a", 5) leaves {"a":"5"}. A
        // missing preference starts from {}.
        String objString = prefs.getString(object, new JSONObject().toString());
        JSONObject jsonObj = new JSONObject(objString);
        jsonObj.put(objId, gson.toJson(objValue));
        editor.putString(object, jsonObj.toString());
        return editor.commit();
    }

    /**
     * Checks if preference already contain the tag
     *
     * @param tag
     * @return
     */
    public boolean contains(String tag) {
        return prefs.contains(tag);
    }

    /**
     * Retrieves a key pair from the SharedPreferences object associated with
     * this stub context and for the specified tag.
     *
     * @param tag identifies the resource.
     * @return the key pair related to the tag or null if it could not be rebuilt.
     */
    public KeyPair getKeyPair(String tag, String defaultValue) {
        // defaultValue is used for both halves when they are missing. Only algorithm and key-spec
        // errors return null. A Base64 decoding error is not caught here.
        byte[] privateKeyEncoded = Base64.decode(getString(tag + "_Private", defaultValue), Base64.DEFAULT);
        byte[] publicKeyEncoded = Base64.decode(getString(tag + "_Public", defaultValue), Base64.DEFAULT);
        try {
            // Generate KeyPair.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyEncoded));
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyEncoded));
            KeyPair keyPair = new KeyPair(publicKey, privateKey);
            return keyPair;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LogHelper.logWarn(logTag,"Error while getting the getKeyPair for tag: {}", tag);
            return null;
        }
    }

    /**
     * Retrieves a long that was previously stored with the given tag.
     *
     * @param tag          identifies the resource.
     * @param defaultValue the value to return if this method fails.
     * @return the long associated with the tag.
     */
    public long getLong(String tag, long defaultValue) {
        return prefs.getLong(tag, defaultValue);
    }

    /**
     * Retrieves a SecretKey from the SharedPreferences object associated with
     * this stub context and for the specified tag.
     *
     * @param tag          identifies the resource.
     * @param defaultValue the value to return if this method fails.
     * @return the SecretKey.
     */
    public SecretKey getSecretkey(String tag, String defaultValue) {
        String encoded = getString(tag, defaultValue);
        return decodeKey(encoded);
    }

    /**
     * Retrieves an array of SecretKey from the SharedPreferences object
     * associated with this stub context and for the specified tag.
     *
     * @param tag          identifies the resource.
     * @param defaultValue the value to return if this method fails.
     * @return the array of SecretKey.
     * @throws JSONException
     */
    public SecretKey[] getSecretkeys(String tag, String defaultValue) throws JSONException {
        String encodedArray = getString(tag, defaultValue);

        // Expects the layout written by putSecretKeys, where element i is an object whose single
        // member is named i.
        JSONArray jsonArray = new JSONArray(encodedArray);
        SecretKey[] sks = new SecretKey[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject rObj = jsonArray.getJSONObject(i);
            String key = "" + i;
            String value = rObj.getString(key);
            sks[i] = decodeKey(value);
        }
        return sks;
    }

    /**
     * Retrieves a String that was previously stored with the given tag.
     *
     * @param tag          identifies the resource.
     * @param defaultValue the value to return if this method fails.
     * @return the String associated with the tag.
     */
    public String getString(String tag, String defaultValue) {
        return prefs.getString(tag, defaultValue);
    }

    /**
     * Retrieves a byte array that was previously stored with the given tag.
     *
     * @param tag          identifies the resource.
     * @param defaultValue the value to return if this method fails.
     * @return the byte array associated with the tag.
     */
    public byte[] getkey(String tag, String defaultValue) {
        String keyEncoded = getString(tag, defaultValue);
        return Base64.decode(keyEncoded, Base64.DEFAULT);
    }

    /**
     * Save a byte array value with the given tag.
     *
     * @param tag   identifies the resource.
     * @param value an array of bytes to be stored.
     */
    public boolean putKey(String tag, byte[] value) {
        String valueAsString = Base64.encodeToString(value, Base64.NO_WRAP);
        return putString(tag, valueAsString);
    }

    /**
     * Places the given key pair in the SharedPreferences object
     * associated to this stub context and for the specified tag.
     * The public key is only stored if storing the private key succeeded.
     *
     * @param tag     identifies the resource.
     * @param keyPair to be stored associated to the tag.
     */
    public boolean putKeyPair(String tag, KeyPair keyPair) {
        boolean success = true;

        // && skips the public half when committing the private half failed. If the public commit
        // fails, the private entry stays stored.
        success &= putString(tag + "_Private", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        success = success && putString(tag + "_Public", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
        return success;
    }

    /**
     * Stores a long with the given tag.
     *
     * @param tag identifies the resource.
     */
    public boolean putLong(String tag, long value) {
        editor.putLong(tag, value);
        return editor.commit();
    }

    /**
     * Stores a SecretKey with the given tag. The SecretKey is a AES SecretKey
     *
     * @param tag identifies the resource.
     * @param key to be stored associated to the tag.
     */
    public boolean putSecretKey(String tag, SecretKey key) {
        return putString(tag, encodeKey(key));
    }

    /**
     * Places the given array of SecretKeys in the SharedPreferences
     * object associated to this stub context and for the specified tag.
     * The SecretKey is a AES SecretKey
     *
     * @param tag   identifies the resource.
     * @param value the keys to be stored associated to the tag.
     * @throws JSONException
     */
    public boolean putSecretKeys(String tag, SecretKey[] value) throws JSONException {
        // We will convert the secret key array to a JSON array

        JSONArray jArray = new JSONArray();
        // An array of three keys is stored as [{"0":…},{"1":…},{"2":…}]. An empty array is stored
        // as "[]" and reads back as length zero.
        for (int i = 0; i < value.length; i++) {
            SecretKey key = value[i];
            JSONObject jObj = new JSONObject();
            jObj.put("" + i, encodeKey(key));
            jArray.put(jObj);

        }
        return putString(tag, jArray.toString());
    }

    /**
     * Places the given String in the SharedPreferences object
     * associated to this stub context and for the specified tag.
     *
     * @param tag      identifies the resource.
     * @param valueStr to be stored associated to the tag.
     */
    public boolean putString(String tag, String valueStr) {
        editor.putString(tag, valueStr);
        return editor.commit();
    }

    /**
     * Remove an item from shared preference.
     *
     * @param tag - removed from shared preference.
     */
    public boolean remove(String tag) {
        // An absent tag returns false without committing.
        if (this.contains(tag)) {
            editor.remove(tag);
            return editor.commit();
        }
        return false;
    }

    /**
     * Clear/Remove all items from shared preference.
     */
    public boolean removeAll() {
        // Removes every entry in this file, not just the entries this class wrote.
        editor.clear();
        return editor.commit();
    }

    public boolean removeFromJSON(String object, String objId) throws JSONException {
        String objString = prefs.getString(object, null);
        if (objString == null)
            return false;
        // The member is removed, and the whole preference is deleted once its object is empty. The
        // result is the commit result even when objId was not present.
        JSONObject jsonObj = new JSONObject(objString);
        jsonObj.remove(objId);
        if (jsonObj.length() > 0) {
            editor.putString(object, jsonObj.toString());
        } else {
            editor.remove(object);
        }
        return editor.commit();
    }

    /**
     * Removes a key from the shared preferences associated with
     * this stub context and for the specified tag.
     *
     * @param tag identifies the resource.
     */
    public boolean removeKey(String tag) {
        return remove(tag);
    }

    public Object retrieveFromJson(String object, String objId) throws JSONException {
        String objString = prefs.getString(object, null);

        if (objString == null)
            return null;
        else {
            JSONObject jsonObj = new JSONObject(objString);
            // Returns the stored Gson string as it was written, not a deserialized object. Returns
            // null when either the preference or the member is missing.
            return jsonObj.has(objId) ? jsonObj.get(objId) : null;
        }
    }
}
