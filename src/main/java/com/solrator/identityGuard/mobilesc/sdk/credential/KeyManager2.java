/*
 * Holds RSA key pairs and raw symmetric keys under random handles, and uses them to encrypt,
 * decrypt, compute MACs and build cryptograms, with the algorithm chosen by a slash-separated
 * transformation string. Every new or imported key goes into an in-memory map and into the
 * EncryptedSharedPreference store. The crypto and lookup methods read keys back from the store,
 * while the maps decide handle uniqueness and which handles asJSON exports. asJSON caches its
 * output in cachedJson, and each method that adds or removes a key clears that cache; fromJSON
 * rebuilds maps and store from asJSON's layout. Most failures are logged and reported as a null
 * return rather than thrown.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.EncryptedSharedPreference;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager2 {

    private static final String ALGORITHM_RSA          = "RSA";
    private static final String ALGORITHM_AES          = "AES";
    private static final String ALGORITHM_DES          = "DES";
    private static final String ALGORITHM_DESEDE       = "DESede";

    /**
     * Persistent store for all keys; the encrypt, decrypt, MAC and key-retrieval methods look keys
     * up here rather than in the maps, so a handle present only in storage still works for them.
     */
    private EncryptedSharedPreference storage;

    /**
     * Whole-name forms of the CMAC transformation that cmacData accepts besides the two-part
     * DES/CMAC and AES/CMAC forms.
     */
    private static final String ALGORITHM_DES_CMAC     = "DESedeCMac";
    private static final String ALGORITHM_AES_CMAC     = "AESCMac";

    private Context context;

    /**
     * Handles of key pairs created, imported or loaded through this instance; storeKeyPair checks
     * it for handle collisions and asJSON exports exactly these handles.
     */
    private Map<String, KeyPair> keyPairs;

    /**
     * Result of the last asJSON call; each method that adds or removes a key sets it to null so
     * the next asJSON rebuilds it.
     */
    private String cachedJson;

    private SecureRandom random;

    /**
     * Symmetric key bytes by handle, filled by importSymmetricKey and fromJSON; asJSON exports
     * these handles.
     */
    private Map<String, byte[]> symmetricKeys;

    /**
     * Starting chaining value for the hand-written CBC loop in generateCryptogram.
     */
    private static final byte[] DEFAULT_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * When hasInstance reports no store under this name yet, the store is created and removeAll
     * wipes its contents before use; constructing again once the instance exists keeps what is
     * stored. The maps start empty, so keys already in storage are reachable by handle but not
     * exported by asJSON until fromJSON or a new import lists them.
     */
    public KeyManager2(Context context) {
        random = new SecureRandom();
        keyPairs = new HashMap<>();
        symmetricKeys = new HashMap<>();
        cachedJson = null;
        this.context = context;

        if (!EncryptedSharedPreference.hasInstance("keymanager_secret_shared_prefs")) {
            EncryptedSharedPreference.getInstance(this.context, "keymanager_secret_shared_prefs").removeAll();
        }
        storage = EncryptedSharedPreference.getInstance(this.context, "keymanager_secret_shared_prefs");
    }

    /**
     * Splits on "/" into exactly three parts, filling missing parts with "" and dropping extra
     * ones: "AES/CBC/NoPadding" gives {AES, CBC, NoPadding}, "DESedeCMac" gives {DESedeCMac, "",
     * ""}. Callers compare the parts case-insensitively, so an absent mode or padding simply
     * matches nothing.
     */
    private String[] parseTransformation(String transformation){
        String[] list = transformation.split("/");
        String index0 = list[0];
        String index1 = "";
        String index2 = "";
        if(list.length > 1){
            index1 = list[1];

            if(list.length > 2){
                index2 = list[2];
            }
        }
        String[] result = new String[]{index0, index1, index2};
        return result;
    }
    // indices into a parsed cipher transformation
    private static int ALGORITHM_INDEX       = 0;
    private static int MODE_INDEX            = 1;
    private static int PADDING_INDEX         = 2;

    // HMAC transformation: <hash>/HMAC/<output size in bits>,
    // hash one of SHA256, SHA384, SHA512, SHA224, SHA1, MD5
    private static int MAC_TYPE_INDEX        = 1;
    /**
     * Example: SHA256/HMAC/64 parses to SHA256 at index 0, HMAC at index 1 and 64 at index 2,
     * which hmacData turns into an 8-byte output.
     */
    private static int HASH_NAME_INDEX       = 0;
    private static int KEY_SIZE_INDEX        = 2;

    // CMAC transformation: DESedeCMac, AESCMac, DES/CMAC, AES/CMAC or AES/CBC/NOPADDING
    private static int CMAC_TYPE_INDEX       = 1;
    /**
     * DES/CMAC parses to DES at index 0 and CMAC at index 1; the single-name forms DESedeCMac and
     * AESCMac match on index 0 alone.
     */
    private static int CMAC_ALGORITHM_INDEX  = 0;

    private static SecretKeySpec md5Key(byte[] key) {
        return new SecretKeySpec(key, "MD5");
    }

    private static SecretKeySpec hmacSha256Key(byte[] key) {
        return new SecretKeySpec(key, "HmacSHA256");
    }

    private static SecretKeySpec hmacSha384Key(byte[] key) {
        return new SecretKeySpec(key, "HmacSHA256");
    }

    private static SecretKeySpec hmacSha512Key(byte[] key) {
        return new SecretKeySpec(key, "HmacSHA512");
    }

    private static SecretKeySpec hmacSha224Key(byte[] key) {
        return new SecretKeySpec(key, "HmacSHA224");
    }

    private static SecretKeySpec hmacSha1Key(byte[] key) {
        return new SecretKeySpec(key, "HmacSHA1");
    }

    private static SecretKeySpec aesKey(byte[] key) {
        return new SecretKeySpec(key, ALGORITHM_AES);
    }

    /**
     * Keys longer than 8 bytes are cut to their first 8 bytes, so a 16- or 24-byte triple DES key
     * yields its first component; shorter keys pass through unchanged and are left for Cipher.init
     * to accept or reject.
     */
    private static SecretKeySpec desKey(byte[] key) {
        if (key.length > 8) {
            byte[] truncKey = new byte[8];
            System.arraycopy(key, 0, truncKey, 0, 8);
            return new SecretKeySpec(truncKey, ALGORITHM_DES);
        } else {
            return new SecretKeySpec(key, ALGORITHM_DES);
        }
    }

    /**
     * A 16-byte key is extended to 24 bytes by appending its first 8 bytes, giving the K1,K2,K1
     * layout: bytes k0..k15 become k0..k15,k0..k7. Keys of any other length pass through
     * unchanged.
     */
    private static SecretKeySpec tripleDesKey(byte[] key) {
        if (key.length == 16)
        {
            byte expandedKeyArray[] = new byte[24];
            java.lang.System.arraycopy( key, 0, expandedKeyArray, 0, 16 );
            java.lang.System.arraycopy( key, 0, expandedKeyArray, 16, 8 );
            key = expandedKeyArray;
        }
        return new SecretKeySpec(key, ALGORITHM_DESEDE);
    }

    /**
     * Eight bytes from the shared SecureRandom, passed through SCUtils.asHex; uniqueness is not
     * checked here but by the callers' retry loops.
     */
    private String generateHandle() {
        byte[] randomBytes = new byte[8];
        random.nextBytes(randomBytes);
        return SCUtils.asHex(randomBytes);
    }

    /**
     * Synchronized together with importSymmetricKey so that handle checks and map writes don't
     * interleave. The retry loop checks collisions against keyPairs only, and the pair is written
     * to both the map and storage before the handle is returned.
     */
    private synchronized String storeKeyPair(KeyPair keyPair) {
        cachedJson = null;
        String handle = generateHandle();
        while (keyPairs.containsKey(handle)) {
            handle = generateHandle();
        }
        keyPairs.put(handle, keyPair);
        storage.putKeyPair( handle, keyPair );
        return handle;
    }

    /**
     * Uses the same handle scheme as storeKeyPair, but checks collisions against symmetricKeys;
     * the bytes go to the map and, through putKey, to storage.
     */
    public synchronized String importSymmetricKey(byte[] symmetricKey) {
        cachedJson = null;
        String handle = generateHandle();
        while (symmetricKeys.containsKey(handle)) {
            handle = generateHandle();
        }
        symmetricKeys.put(handle, symmetricKey);
        storage.putKey( handle, symmetricKey );
        return handle;
    }

    /**
     * True when a symmetric key or key pair is stored under the handle.
     */
    public boolean isKeyAvailable(String handle) {
        return storage.contains(handle);
    }

    /**
     * Reads the pair from storage, not from the map, and returns the public key's algorithm name,
     * such as "RSA"; returns null when storage has no pair under the handle.
     */
    public String getKeyAlgorithm(String handle) {
        KeyPair keyPair = storage.getKeyPair(handle, null);
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPublic().getAlgorithm();
    }

    /**
     * The store entry is removed in every case, but the return value reflects only whether the
     * in-memory map held the handle, so a pair present only in storage is removed yet reported as
     * false.
     */
    public boolean removeKeyPair(String handle) {
        cachedJson = null;
        storage.remove(handle);
        return keyPairs.remove(handle) != null;
    }

    /**
     * Removes the key from both map and storage and returns true whether or not the handle
     * existed.
     */
    public boolean removeSymmetricKey(String handle) {
        cachedJson = null;
        symmetricKeys.remove(handle);
        storage.remove(handle);
        return true;
    }

    /**
     * Retrieves a public key from storage for the given handle
     *
     * @param handle the key handle
     * @return the public key for this handle or null if none exists
     */
    public PublicKey getPublicKey(String handle) {
        if (keyPairs == null) {
            return null;
        }
        // The pair comes from storage, not from keyPairs, so a handle never entered in the map
        // still resolves; the same holds in getPrivateKey.
        KeyPair keyPair =  storage.getKeyPair( handle, null );
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPublic();
    }

    /**
     * Retrieves a private key from storage for the given handle
     *
     * @param handle the key handle
     * @return the private key for this handle or null if none exists
     */
    public PrivateKey getPrivateKey(String handle) {
        if (keyPairs == null) {
            return null;
        }
        KeyPair keyPair =  storage.getKeyPair( handle, null );
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPrivate();
    }

    /**
     * Dispatches on the algorithm segment of the transformation. Symmetric algorithms go through
     * encryptSymmetric2 with no IV, so CBC transformations are refused for lack of one. RSA uses
     * the full transformation string with the stored public key. Any other algorithm, including
     * ECC, returns null.
     */
    public byte[] encryptData(String handle, String info, byte[] plainData) {
        String[] mList = parseTransformation(info);
        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptData() alg=AES");
            return encryptAesSymmetric(handle, info, plainData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptData() alg=DES");
            return encryptSymmetric2(handle, info, plainData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptData() alg=DESede");
            return encryptTripleDesSymmetric(handle, info, plainData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_RSA)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptData() alg=RSA");
            KeyPair keyPair = storage.getKeyPair( handle, null );
            if (keyPair == null) {
                return null;
            }
            try {
                // The whole transformation, such as "RSA/ECB/PKCS1Padding", goes to
                // Cipher.getInstance, so its padding segment selects the RSA padding; any provider
                // or key error becomes null.
                Cipher cipher = Cipher.getInstance(info);
                cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                return cipher.doFinal(plainData);
            } catch (Exception e) {
                LogHelper.logError(e, "KeyManager", "Error while encrypting data");
                return null;
            }
        } else if (mList[0].equalsIgnoreCase("ECC")) {
            LogHelper.logError("KeyManager", "KeyManager.encryptData() alg=ECC");
            return null;
        }
        LogHelper.logWarn("KeyManager", "KeyManager.encryptData() unknown alg={}", mList[ALGORITHM_INDEX]);
        return null;
    }

    /**
     * The three per-algorithm encrypt wrappers forward unchanged to encryptSymmetric2, which
     * re-reads the algorithm from the transformation.
     */
    private byte[] encryptAesSymmetric(String handle, String info, byte[] plainData, byte[] iv) {
        return encryptSymmetric2(handle, info, plainData, iv);
    }

    private byte[] encryptDesSymmetric(String handle, String info, byte[] plainData, byte[] iv) {
        return encryptSymmetric2(handle, info, plainData, iv);
    }

    private byte[] encryptTripleDesSymmetric(String handle, String info, byte[] plainData, byte[] iv) {
        return encryptSymmetric2(handle, info, plainData, iv);
    }

    /**
     * Handles only transformations whose third segment is NoPadding; anything else, including a
     * bare "AES" with no padding segment, logs and returns null. Data length is checked before the
     * key is read: AES needs a multiple of 16 bytes and every algorithm a multiple of 8, so 24
     * bytes pass for DES or DESede but fail for AES. A CBC mode also needs a non-null IV.
     */
    private byte[] encryptSymmetric2(String handle, String info, byte[] plainData, byte[] iv) {
        byte[] key;
        Cipher cipher = null;
        String[] mList = parseTransformation(info);
        if (mList[PADDING_INDEX].equalsIgnoreCase("NoPadding")) {
            if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES) && plainData.length % 16 != 0) {
                LogHelper.logWarn("KeyManager", "encryptSymmetric() AES invalid length {}", plainData.length);
                return null;
            }
            if (plainData.length % 8 != 0) {
                //DES or DESede
                LogHelper.logWarn("KeyManager", "encryptSymmetric() DES/DESede invalid length ", plainData.length);
                return null;
            }
            if (mList[MODE_INDEX].equalsIgnoreCase("CBC") && iv == null) {
                LogHelper.logError("KeyManager", "encryptSymmetric() CBC requested but IV not supplied");
                return null;
            }
            // The key comes from storage with null as the fallback; the segment-0 algorithm then
            // picks how it is shaped, so a 16-byte DESede key is widened to 24 bytes by
            // tripleDesKey.
            key = storage.getkey(handle, null);

            SecretKeySpec spec;

            if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
                spec = tripleDesKey(key);
            } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
                spec = desKey(key);
            } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
                spec = aesKey(key);
            } else {
                return null;
            }
            try {
                // Exceptions from getInstance or init, such as an IV of the wrong length for the
                // block size, are logged and turned into null.
                if (iv != null) {
                    LogHelper.logDebug("KeyManager", "encryptSymmetric() init with IV");
                    cipher = Cipher.getInstance(info);
                    cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
                } else {
                    LogHelper.logDebug("KeyManager", "encryptSymmetric() init without IV");
                    cipher = Cipher.getInstance(info);
                    cipher.init(Cipher.ENCRYPT_MODE, spec);
                }
            } catch (Exception e) {
                LogHelper.logError(e, "KeyManager", "Error while encrypting symmetric data");
                return null;
            }

            LogHelper.logDebug("KeyManager", "encryptSymmetric() encrypting");

            byte[] result = null;
            try {
                result = cipher.doFinal(plainData);
            } catch (Exception e) {
                LogHelper.logError(e, "KeyManager", "Error while encrypting symmetric data");
                return null;
            }

            return result;
        }
        LogHelper.logError("KeyManager", "encryptSymmetric() padding requested but not supported");
        return null;
    }

    /**
     * Mirrors encryptSymmetric2's length, IV and key steps, but ignores the padding segment and
     * accepts only CBC or ECB as the mode; these checks return null without logging. Example:
     * "AES/ECB/NoPadding" on 32 bytes proceeds, while a bare "AES" has an empty mode and returns
     * null once the key spec is built.
     */
    private byte[] decryptSymmetric(String handle, String info, byte[] encryptedData, byte[] iv) {
        byte[] key;
        Cipher cipher = null;
        String[] mList = parseTransformation(info);
        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES) && encryptedData.length % 16 != 0) {
            return null;
        }
        if (encryptedData.length % 8 != 0) {
            //DES or DESede
            return null;
        }
        if (mList[MODE_INDEX].equalsIgnoreCase("CBC") && iv == null) {
            return null;
        }
        key = storage.getkey(handle, null);

        SecretKeySpec spec;

        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
            spec = tripleDesKey(key);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
            spec = desKey(key);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
            spec = aesKey(key);
        } else {
            return null;
        }
        try {
            // A CBC mode was already required to have a non-null IV above, so the IvParameterSpec
            // here gets real bytes; ECB is initialised without parameters.
            if (mList[MODE_INDEX].equalsIgnoreCase("CBC")) {
                cipher = Cipher.getInstance(info);
                cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            } else if (mList[MODE_INDEX].equalsIgnoreCase("ECB")) {
                cipher = Cipher.getInstance(info);
                cipher.init(Cipher.DECRYPT_MODE, spec);
            } else {
              return null;
            }
        } catch (Exception e) {
            LogHelper.logError(e, "KeyManager", "Error decrypting symmetric data");
            return null;
        }

        byte[] result = null;
        try {
            result = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            LogHelper.logError(e, "KeyManager", "Error decrypting symmetric data");
            return null;
        }

        return result;
    }

    private byte[] decryptAesSymmetric(String handle, String info, byte[] encryptedData, byte[] iv) {
        return decryptSymmetric(handle, info, encryptedData, iv);
    }

    private byte[] decryptDesSymmetric(String handle, String info, byte[] encryptedData, byte[] iv) {
        return decryptSymmetric(handle, info, encryptedData, iv);
    }

    private byte[] decryptTripleDesSymmetric(String handle, String info, byte[] encryptedData, byte[] iv) {
        return decryptSymmetric(handle, info, encryptedData, iv);
    }

    /**
     * Same symmetric dispatch as encryptData, but the caller's IV is passed on, which makes CBC
     * modes usable; RSA and any other algorithm return null.
     */
    public byte[] encryptDataIv(String handle, String info, byte[] plainData, byte[] iv) {
        LogHelper.logDebug("KeyManager", "KeyManager.encryptDataIv() transformation={}", info);

        String[] mList = parseTransformation(info);
        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptDataIv() alg=AES");
            return encryptAesSymmetric(handle, info, plainData, iv);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptDataIv() alg=DES");
            return encryptDesSymmetric(handle, info, plainData, iv);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
            LogHelper.logDebug("KeyManager", "KeyManager.encryptDataIv() alg=DESede");
            return encryptTripleDesSymmetric(handle, info, plainData, iv);
        } else {
            LogHelper.logWarn("KeyManager", "KeyManager.encryptDataIv() unknown alg={}", mList[ALGORITHM_INDEX]);
            return null;
        }
    }

    /**
     * Symmetric algorithms are decrypted with no IV, and decryptSymmetric accepts only CBC or ECB
     * with CBC needing an IV, so only ECB can succeed here. RSA decrypts with the stored private
     * key under the full transformation.
     */
    public byte[] decryptData(String handle, String info, byte[] cipherData) {
        String[] mList = parseTransformation(info);
        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.decryptData() alg=AES");
            return decryptSymmetric(handle, info, cipherData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
            LogHelper.logDebug("KeyManager", "KeyManager.decryptData() alg=DES");
            return decryptSymmetric(handle, info, cipherData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
            LogHelper.logDebug("KeyManager", "KeyManager.decryptData() alg=DESede");
            return decryptSymmetric(handle, info, cipherData, null);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_RSA)) {
            KeyPair keyPair = storage.getKeyPair( handle, null );
            if (keyPair == null) {
                LogHelper.logWarn("KeyManager", "Could not find key handle: {}", handle);
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance(info);
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                byte[] result = cipher.doFinal(cipherData);
                // The plaintext is right-aligned in a buffer as long as the modulus: with a
                // 2048-bit modulus the buffer is 256 bytes, and a 20-byte result fills offsets 236
                // to 255 with zeros before it. A result longer than the buffer makes arraycopy
                // throw, which is caught and returned as null.
                RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
                int modLen = pubKey.getModulus().bitLength();
                // left-pad the plaintext to the modulus length
                byte[] temp = new byte[modLen / 8];
                System.arraycopy(result, 0, temp, temp.length - result.length, result.length);
                return temp;
            } catch (Exception e) {
                LogHelper.logError(e, "KeyManager", "Error while decrypting data");
                return null;
            }
        } else if (mList[0].equalsIgnoreCase("ECC")) {
        }
        // The empty ECC branch and any unknown algorithm both end here.
        return null;
    }

    /**
     * IV-carrying counterpart of decryptData for the three symmetric algorithms only; each wrapper
     * ends in decryptSymmetric.
     */
    public byte[] decryptDataIv(String handle, String info, byte[] cipherData, byte[] iv) {
        String[] mList = parseTransformation(info);
        if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES)) {
            return decryptAesSymmetric(handle, info, cipherData, iv);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES)) {
            return decryptDesSymmetric(handle, info, cipherData, iv);
        } else if (mList[ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DESEDE)) {
            return decryptTripleDesSymmetric(handle, info, cipherData, iv);
        } else {
            return null;
        }
    }

    /**
     * Computes an 8-byte MAC over apdus. Every block but the last is chained with single DES CBC
     * under the first 8 key bytes, starting from ivBytes. The last block is encrypted with triple
     * DES CBC under the full key, using the final single-DES output as its IV. Input must be a
     * whole number of 8-byte blocks, at least one; a partial last block makes the final 8-byte
     * read run past the array, and the caught exception yields null.
     */
    public byte[] macApdus(String handle, byte[] apdus, byte[] ivBytes) {
        byte[] keyBytes = storage.getkey(handle, null);

        byte[] singleDesPartBytes = new byte[8];
        System.arraycopy(keyBytes, 0, singleDesPartBytes, 0, 8);

        SecretKeySpec desKey = desKey(singleDesPartBytes);
        SecretKeySpec tripleDesKey = tripleDesKey(keyBytes);

        try {
            // single DES CBC over all blocks but the last, triple DES on the last block
            Cipher singleDesCipher = Cipher.getInstance("DES/CBC/NoPadding");
            singleDesCipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(ivBytes));

            // Example with 24 bytes: the loop runs once over bytes 0–7 and stops with 16 left;
            // doFinal on bytes 8–15 gives ivBytes2; triple DES then encrypts bytes 16–23. The
            // output of update is discarded because only the cipher's chaining state is needed.
            int i = 0;
            while ((apdus.length - i) > 16) {
                singleDesCipher.update(apdus, i, 8);
                i += 8;
            }

            // For a single 8-byte input neither single-DES step runs, so a copy of the caller's IV
            // chains straight into the triple DES block.
            byte[] ivBytes2 = ivBytes.clone();
            if ((apdus.length - i) > 8) {
                ivBytes2 = singleDesCipher.doFinal(apdus, i, 8);
                i += 8;
            }

            Cipher tripleDesCipher = Cipher.getInstance("DESede/CBC/NoPadding");
            tripleDesCipher.init(Cipher.ENCRYPT_MODE, tripleDesKey, new IvParameterSpec(ivBytes2));
            return tripleDesCipher.doFinal(apdus, i, 8);
        } catch (Exception e) {
            LogHelper.logError(e, "KeyManager", "Error MACing APDUs");
            return null;
        }
    }

    /**
     * Runs a triple DES CBC chain over cryptogramKey, padded with 0x80 and then zeros, and returns
     * the last 8-byte block. The CBC is done by hand with an ECB cipher: each block is XORed with
     * the previous output, starting from DEFAULT_IV, and then encrypted.
     */
    public byte[] generateCryptogram(String keyHandle, byte[] cryptogramKey) {
        byte[] keyBytes = storage.getkey(keyHandle, null);

        SecretKeySpec tripleDesKey = tripleDesKey(keyBytes);

        byte[] input = cryptogramKey;
        // Padding always adds at least one byte. A 16-byte input becomes 17 and rounds up to 24,
        // so iterations is 3 and pad is 8, with 0x80 at index 16 and zeros at 17–23. A 5-byte
        // input pads to 8 and is a single block.
        int unpaddedLen = input.length + 1;
        int paddedLen = unpaddedLen;
        while ((paddedLen % 8) != 0) {
            paddedLen++;
        }

        int iterations = paddedLen / 8;
        int pad = paddedLen - input.length;

        // pad with 0x80 followed by zeros up to a multiple of 8 bytes
        byte[] paddedBuf = new byte[paddedLen];
        System.arraycopy(cryptogramKey, 0, paddedBuf, 0, cryptogramKey.length);
        paddedBuf[input.length] = (byte)0x80;
        for (int i = 1; i < pad; i++) {
            paddedBuf[input.length + i] = 0x00;
        }

        byte[] ivBytes = new byte[8];

        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            System.arraycopy(DEFAULT_IV, 0, ivBytes, 0, 8);
            byte[] block = new byte[8];
            for (int i = 0; i < iterations; i++) {
                System.arraycopy(paddedBuf, i * 8, block, 0, 8);
                for (int j = 0; j < 8; j++) {
                    block[j] ^= ivBytes[j];
                }
                // ECB keeps no state between blocks, so initialising before each block gives the
                // same output as a single init; each doFinal output becomes the chaining value for
                // the next block and, after the last, the result.
                cipher.init(Cipher.ENCRYPT_MODE, tripleDesKey);
                ivBytes = cipher.doFinal(block);
            }
            return ivBytes;
        } catch (Exception e) {
            LogHelper.logError(e, "KeyManager", "Error signing authentication cryptograms");
            return null;
        }
    }

    /**
     * Picks a MAC engine from the transformation. DESedeCMac or DES/CMAC use CmacSpi over DESede
     * with the key widened by tripleDesKey, so the DES/CMAC form also runs triple DES. AESCMac or
     * AES/CMAC use CmacSpi over AES. The whole string AES/CBC/NOPADDING, in any case, uses a plain
     * AES CBC cipher. In every path iv is processed before plainData; unknown names and any
     * exception return null.
     */
    public byte[] cmacData(String handle, String transformation, byte[] plainData, byte[] iv) {
        LogHelper.logDebug("KeyManager", "KeyManager.cmacData()");
        Cipher cipher = null;
        CmacSpi cmac = null;
        SecretKeySpec spec;
        String[] mList = parseTransformation(transformation);
        byte[] key = storage.getkey(handle, null);
        try {
            // && binds tighter than ||, so the test reads as DESedeCMac, or DES together with
            // CMAC; the AES branch below is grouped the same way.
            if (mList[CMAC_ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES_CMAC) ||
                    mList[CMAC_ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_DES) && mList[CMAC_TYPE_INDEX].equalsIgnoreCase("CMAC")) {
                LogHelper.logDebug("KeyManager", "KeyManager.cmacData() alg=DESedeCMac");
                spec = tripleDesKey(key);
                cmac = new CmacSpi(ALGORITHM_DESEDE);

            } else if (mList[CMAC_ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES_CMAC) ||
                    mList[CMAC_ALGORITHM_INDEX].equalsIgnoreCase(ALGORITHM_AES) && mList[CMAC_TYPE_INDEX].equalsIgnoreCase("CMAC")) {

                LogHelper.logDebug("KeyManager", "KeyManager.cmacData() alg=AESCMac");
                spec = aesKey(key);
                cmac = new CmacSpi("AES");

            } else if (transformation.equalsIgnoreCase("AES/CBC/NOPADDING")) {
              LogHelper.logDebug("KeyManager", "KeyManager.cmacData() alg=AES/CBC/NOPADDING");
              spec = aesKey(key);
              cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            } else {
                LogHelper.logDebug("KeyManager", "KeyManager.cmacData() unknown algorithm: {}", transformation);
                return null;
            }
        } catch (Exception e) {
            LogHelper.logError(e, "KeyManager", "KeyManager.cmacData() exception getting crypto instance for: {}", transformation);
            return null;
        }
        LogHelper.logDebug("KeyManager", "KeyManager.cmacData() cipher fetched");
        try {
            // The AES CBC path starts from a fresh 16-byte IV array and runs iv through the cipher
            // first. The output of update is not kept, so with a 16-byte iv the result is the CBC
            // encryption of plainData chained after the encrypted iv block, and plainData must be
            // a multiple of 16 bytes.
            if (cipher != null) {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[16]));
                cipher.update(iv);
                return cipher.doFinal(plainData);
            } else if (cmac != null) {
              // The MAC covers iv followed by plainData as one message.
              cmac.engineInit(spec, null);
              cmac.engineUpdate(iv, 0, iv.length);
              cmac.engineUpdate(plainData, 0, plainData.length);
              return cmac.engineDoFinal();
            }
        } catch (Exception ex) {
            LogHelper.logError(ex, "KeyManager", "KeyManager.cmacData() exception calculating CMAC for: {}", transformation);
        }
        return null;
    }

    /*
     * The transformation has the form <hash>/HMAC/<output size in bits>,
     * for example SHA256/HMAC/64. The prefix data is MACed before the input.
     */
    public byte[] hmacData(String handle, String transformation, byte[] input, byte[] userInput) {
        LogHelper.logDebug("KeyManager", "KeyManager.hmacData()");
        Mac mac;
        SecretKeySpec spec;
        int hashBits;
        String[] mList = parseTransformation(transformation);
        // sanity check to see if the input data is
        // missing
        if (handle == null || handle.length() == 0 || input == null || input.length == 0) {
            LogHelper.logError("KeyManager", "KeyManager.hmacData():  Missing required parameters");
            return null;
        }
        // Only HMAC is accepted as the middle segment, so SHA256/CMAC/64 returns null before any
        // key lookup.
        if (!mList[MAC_TYPE_INDEX].equalsIgnoreCase("HMAC")) {
            return null;
        }
        byte[] key = storage.getkey(handle, null);
        // The output length in bytes is the third segment's bit count divided by 8, rounded down:
        // 64 gives 8 and 100 gives 12.
        int byteOutLen = Integer.parseInt(mList[KEY_SIZE_INDEX]) / 8;
        try {
            if (mList[HASH_NAME_INDEX].equalsIgnoreCase("SHA256")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=SHA256");
                spec = hmacSha256Key(key);
                mac = Mac.getInstance("HmacSHA256");
                hashBits = 256;
            } else if (mList[HASH_NAME_INDEX].equalsIgnoreCase("SHA512")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=SHA512");
                spec = hmacSha512Key(key);
                mac = Mac.getInstance("HmacSHA512");
                hashBits = 512;
            } else if (mList[HASH_NAME_INDEX].equalsIgnoreCase("SHA384")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=SHA384");
                spec = hmacSha384Key(key);
                mac = Mac.getInstance("HmacSHA384");
                hashBits = 384;
            } else if (mList[HASH_NAME_INDEX].equalsIgnoreCase("SHA224")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=SHA224");
                spec = hmacSha224Key(key);
                mac = Mac.getInstance("HmacSHA224");
                hashBits = 224;
            } else if (mList[HASH_NAME_INDEX].equalsIgnoreCase("SHA1")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=SHA1");
                spec = hmacSha1Key(key);
                mac = Mac.getInstance("HmacSHA1");
                hashBits = 160;
            } else if (mList[HASH_NAME_INDEX].equalsIgnoreCase("MD5")) {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() alg=MD5");
                spec = md5Key(key);
                mac = Mac.getInstance("HmacMD5");
                hashBits = 128;
            } else {
                LogHelper.logDebug("KeyManager", "KeyManager.hmacData() unknown algorithm: {}", mList[HASH_NAME_INDEX]);
                return null;
            }
        } catch (NoSuchAlgorithmException ex) {
            LogHelper.logError(ex, "KeyManager", "KeyManager.hmacData() exception getting crypto instance for: {}", transformation);
            return null;
        }
        // Example with SHA256: hashBits/16 is 16 and hashBits/8 is 32, so an 8-byte request only
        // logs an error and continues, 20 passes without a message, and 40 returns null.
        if ((byteOutLen) < hashBits / 16) {
            LogHelper.logError("KeyManager", "Requested HMAC output size is less than half of hash length.");
        }
        if ((byteOutLen) > hashBits / 8) {
            LogHelper.logError("KeyManager", "Requested HMAC output size is larger than the hash length.");
            return null;
        }
        byte[] result = new byte[byteOutLen];
        try {
            mac.init(spec);
            // prefix data first
            mac.update(userInput, 0, userInput.length);
            // then the input data
            mac.update(input, 0, input.length);
            byte[] macHash = mac.doFinal();
            for (int index = 0; index < result.length; index++) {
                // truncate to the requested output size
                result[index] = macHash[index];
            }
        } catch (InvalidKeyException ex) {
            LogHelper.logError(ex, "KeyManager", "KeyManager.hmacData() exception calculating HMAC for: {}", transformation);
        }
        return result;
    }

    /**
     * Returns the cached string when one exists. Asymmetric entries cover each handle in keyPairs,
     * with the algorithm and the hex of the encoded public and private keys read back from
     * storage; only RSA pairs are written, and others are logged and skipped. Symmetric entries
     * cover each handle in symmetricKeys. The result has the shape
     * {"asymmetricKeys":[{handle,algorithm,public,private}],"symmetricKeys":[{handle,symmetricKey}]}
     * and includes private key material.
     */
    public String asJSON() {
        if (cachedJson != null) {
            return cachedJson;
        }
        JSONObject outerObj = new JSONObject();
        JSONArray asymmetricKeys = new JSONArray();
        for (String handle : keyPairs.keySet()) {
            String keyAlg = getKeyAlgorithm(handle);
            if (keyAlg.equalsIgnoreCase(ALGORITHM_RSA)) {
                KeyPair keyPair = storage.getKeyPair( handle, null );
                JSONObject jsonKeyPair = new JSONObject();
                try {
                    jsonKeyPair.put("handle", handle);
                    jsonKeyPair.put("algorithm", keyAlg);
                    // For Java RSA keys, getEncoded gives X.509 SubjectPublicKeyInfo for the
                    // public key and PKCS#8 for the private key, the same forms that fromJSON
                    // decodes.
                    jsonKeyPair.put("public", SCUtils.asHex(keyPair.getPublic().getEncoded()));
                    jsonKeyPair.put("private", SCUtils.asHex(keyPair.getPrivate().getEncoded()));
                    asymmetricKeys.put(jsonKeyPair);
                } catch (JSONException ex) {
                    LogHelper.logError(ex, "KeyManager", "Unable to convert asymmetric keys to JSON");
                }
            } else {
                LogHelper.logError("KeyManager", "KeyManager.asJSON(): Only RSA asymmetric keys are currently supported");
            }
        }
        try {
            outerObj.put("asymmetricKeys", asymmetricKeys);
        } catch (JSONException ex) {
            LogHelper.logError(ex, "KeyManager", "Unable to save asymmetric keys in JSON format");
        }
        JSONArray symmetricKeys = new JSONArray();
        for (String handle : this.symmetricKeys.keySet()) {
            // The map's bytes are written back to storage before being read, so storage holds the
            // map's value under this handle at export time.
            storage.putKey( handle, this.symmetricKeys.get(handle) );
            byte[] symmetricKey =  storage.getkey(handle, null);
            JSONObject jsonKeyPair = new JSONObject();
            try {
                jsonKeyPair.put("handle", handle);
                jsonKeyPair.put("symmetricKey", SCUtils.asHex(symmetricKey));
                symmetricKeys.put(jsonKeyPair);
            } catch (JSONException ex) {
                LogHelper.logError(ex, "KeyManager", "Unable to convert symmetric keys to JSON");
            }
        }
        try {
            outerObj.put("symmetricKeys", symmetricKeys);
        } catch (JSONException ex) {
            LogHelper.logError(ex, "KeyManager", "Unable to save symmetric keys in JSON format");
        }
        cachedJson = outerObj.toString();
        return cachedJson;
    }

    /**
     * Merges rather than replaces: existing map entries stay, and an entry whose handle is already
     * in use overwrites it in both map and storage. Missing or non-array sections and non-object
     * elements are skipped. optString turns absent fields into "", so a pair without "algorithm"
     * is logged as unsupported. A malformed entry is logged and skipped while the rest still load.
     */
    public void fromJSON(JSONObject jsonData) {
        cachedJson = null;
        Object jsonAsymmetricKeys = jsonData.opt("asymmetricKeys");
        if (jsonAsymmetricKeys instanceof JSONArray) {
            JSONArray asymmetricKeys = (JSONArray)jsonAsymmetricKeys;
            for (int i = 0; i < asymmetricKeys.length(); i++) {
                Object jsonKeyPairObj = asymmetricKeys.opt(i);
                if (jsonKeyPairObj instanceof JSONObject) {
                    JSONObject jsonKeyPair = (JSONObject)jsonKeyPairObj;
                    String handle = jsonKeyPair.optString("handle");
                    String algorithm = jsonKeyPair.optString("algorithm");
                    if (algorithm.equalsIgnoreCase(ALGORITHM_RSA)) {
                        String publicKeyStr = jsonKeyPair.optString("public");
                        String privateKeyStr = jsonKeyPair.optString("private");
                        try {
                            KeyFactory kf = KeyFactory.getInstance(algorithm);
                            // Both the PKCS#8 private key and the X.509 public key must decode
                            // before either is put in the map or storage.
                            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(SCUtils.fromHex(privateKeyStr)));
                            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(SCUtils.fromHex(publicKeyStr)));
                            KeyPair keyPair = new KeyPair(publicKey, privateKey);
                            keyPairs.put(handle, keyPair);
                            storage.putKeyPair( handle, keyPair );
                        } catch (Exception ex) {
                            LogHelper.logDebug("KeyManager", "Failed to load asymmetric key with handle {}: {}", handle, ex.toString());
                        }
                    } else {
                        LogHelper.logError("KeyManager", "KeyManager.fromJSON(): Only RSA asymmetric keys are currently supported.");
                    }
                }
            }
        }
        Object jsonSymmetricKeys = jsonData.opt("symmetricKeys");
        if (jsonSymmetricKeys instanceof JSONArray) {
            JSONArray symmetricKeys = (JSONArray)jsonSymmetricKeys;
            for (int i = 0; i < symmetricKeys.length(); i++) {
                Object jsonKeyObj = symmetricKeys.opt(i);
                if (jsonKeyObj instanceof JSONObject) {
                    JSONObject jsonKey = (JSONObject)jsonKeyObj;
                    String handle = jsonKey.optString("handle");
                    String symmetricKeyStr = jsonKey.optString("symmetricKey");
                    try {
                        byte[] keyBits = SCUtils.fromHex(symmetricKeyStr);
                        this.symmetricKeys.put(handle, keyBits);
                        storage.putKey( handle, keyBits );
                    } catch (Exception ex) {
                        LogHelper.logError(ex, "KeyManager", "Failed to load symmetric key with handle: {} -> {}", handle, ex.toString());
                    } 
                }
            }
        }
    }

    /**
     * When SmartCredentialSDK reports the key pool enabled, RSA requests of 1024 or 2048 bits
     * first try a pooled pair. If there is no pool instance or it returns no pair, the method
     * falls through to KeyPairGenerator. Every success ends in storeKeyPair, and any exception
     * returns null without logging.
     */
    public String generateKeyPair(String alg, int keyLen, byte[] extra) {
        if (SmartCredentialSDK.isKeyPoolEnabled()) {
            if (alg.equalsIgnoreCase(ALGORITHM_RSA) && (keyLen == 1024 || keyLen == 2048)) {
                LogHelper.logDebug("KeyManager", "Using a cached key pair from the key pool.");
                KeyPair keyPair = null;
                KeyPool keyPool = KeyPool.getInstance();
                if (keyPool != null) {
                    LogHelper.logDebug("KeyManager", "Fetching a key pair of type {} with length {}.", alg, keyLen);
                    keyPair = keyPool.getKeyPair(keyLen);
                }
                if (keyPair != null) {
                    return storeKeyPair(keyPair);
                }
            }
        }

        String extraString = "none";
        // A non-empty extra is used only for RSA, where it becomes the public exponent as a
        // big-endian two's-complement integer, so bytes 01 00 01 give 65537; for other algorithms
        // it only appears in the log.
        if (extra != null && extra.length != 0) {
            extraString = SCUtils.asHex(extra);
        }
        LogHelper.logDebug("KeyManager", "Generate key pair of type {} with length {} and parameter {}", alg, keyLen, extraString);
        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(alg);
            if (alg.equalsIgnoreCase(ALGORITHM_RSA) && !extraString.equals("none")) {
                keyPairGenerator.initialize(new RSAKeyGenParameterSpec(keyLen, new BigInteger(extra)));
            } else {
                keyPairGenerator.initialize(keyLen);
            }
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            return storeKeyPair(keyPair);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * jdata must hold eight JSON arrays in the order n, e, d, p, q, dp, dq, qinv, each converted
     * by SCUtils.jsonIntArrayToBigInteger. The public key is built from n and e, and the private
     * key as a CRT key from all eight. keyLen is only logged. Non-RSA algorithms are logged and
     * return null, as does any parse or key-factory failure.
     */
    public String importKeyPair(String alg, int keyLen, JSONArray jdata) {
        LogHelper.logDebug("KeyManager", "Importing key pair of type {} with key length {}", alg, keyLen);
        try {
            if (alg.equalsIgnoreCase(ALGORITHM_RSA)) {
                BigInteger n = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(0));
                BigInteger e = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(1));
                BigInteger d = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(2));
                BigInteger p = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(3));
                BigInteger q = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(4));
                BigInteger dp = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(5));
                BigInteger dq = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(6));
                BigInteger qinv = SCUtils.jsonIntArrayToBigInteger((JSONArray)jdata.get(7));

                RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(n, e);
                KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
                PublicKey pubKey = keyFactory.generatePublic(pubSpec);

                RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qinv);
                keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
                PrivateKey privKey = keyFactory.generatePrivate(privSpec);

                KeyPair keyPair = new KeyPair(pubKey, privKey);
                String handle = storeKeyPair(keyPair);
                return handle;
            } else {
                LogHelper.logWarn("KeyManager", "Generating key pair of type {} is not supported.", alg);
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

}
