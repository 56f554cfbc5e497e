/*
 * Holds one session's keys: an RSA public key and a random 256-bit AES key with a 16-byte IV. The
 * RSA key is taken from a stored or peer-supplied modulus, or freshly generated.
 * encryptSessionKeyWith sends the AES key to the peer by RSA-encrypting the IV followed by the
 * key. encryptData then uses that same key and IV as a counter-mode keystream, advancing the IV
 * after every block so the counter carries across calls. getPublicKeyHash and computeKeyHash give
 * four-byte SHA-1 prefixes, and failures surface as EntBTSessionException.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

public class BtSessionCrypto {
    public static boolean DEBUG = true;
    /** Passed to BtSessionCrypto(boolean) when no public key is stored: a fresh session key, the key to follow. */
    public static final boolean DEFAULT_KEY = true;
    private static final String LOG_TAG = "b";
    /**
     * This is 65537, the same value as the RSAKeyGenParameterSpec.F4 used by the byte-array
     * constructor.
     */
    private static byte[] PUBLIC_EXPONENT = new byte[]{0x01, 0x00, 0x01};  //Default public exponent

    private RSAPrivateKey privateKey = null;
    private RSAPublicKey publicKey = null;
    private SecretKeySpec aesKey = null;
    /**
     * Counter block: encryptData reads it and incrementIv changes it in place, so each call
     * continues where the previous one stopped.
     */
    private byte[] iv = null;

    private boolean logging = false;
    private boolean useFixedKeys = false;
    private byte[] FIXED_AES_KEY = HexUtil.fromHexString("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
    private byte[] FIXED_IV = HexUtil.fromHexString("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

    /**
     * Rebuilds the public key from a stored modulus, then creates a new session key. Key-building
     * failures become EntBTSessionException; a null or empty array fails earlier, with a runtime
     * exception from the sign check.
     */
    public BtSessionCrypto(byte[] key) throws EntBTSessionException {
        if (logging) {
            LogHelper.logError(LOG_TAG, "Phone: Reusing public key passed into constructor:");
            LogHelper.logError(LOG_TAG, "Public: {}", HexUtil.toHexString(key));
        }

        // BigInteger reads bytes as two's complement, so a set top bit would give a negative
        // modulus; a 0x00 prefix keeps it positive, so 80 01 becomes 00 80 01.
        if ((key[0] & 0x80) == 128) {
            byte[] result = new byte[key.length + 1];
            System.arraycopy(key, 0, result, 1, key.length);
            result[0] = 0;
            key = result;
        }

        try {
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(key), RSAKeyGenParameterSpec.F4);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
            initSessionKey();

            if (logging) {
                LogHelper.logError(LOG_TAG, "Phone: Reusing public key (reconstituted):");
                LogHelper.logError(LOG_TAG, "Public: {}", HexUtil.toHexString(this.publicKey.getModulus().toByteArray()));
            }

        } catch (Exception e) {
            LogHelper.logWarn(LOG_TAG, "EntBTSession() exception: {}", e.toString());
            throw new EntBTSessionException(e.toString());
        }
    }

    /**
     * With true, creates only an AES key and IV, leaving the RSA key to encryptSessionKeyWith.
     * With false, generates a 2048-bit RSA pair but no session key, so aesKey stays null and
     * encryptData and encryptSessionKeyWith then fail with EntBTSessionException.
     */
    public BtSessionCrypto(boolean isEncrypted) throws EntBTSessionException {
        if (isEncrypted) {
            initSessionKey();
        } else {
            if (this.privateKey != null) {
                return;
            }

            try {
                KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
                RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(2048, new BigInteger(PUBLIC_EXPONENT));
                keyPairGen.initialize(rsaSpec);
                KeyPair keyPair = keyPairGen.generateKeyPair();

                publicKey = (RSAPublicKey) keyPair.getPublic();
                privateKey = (RSAPrivateKey) keyPair.getPrivate();

                if (logging) {
                    LogHelper.logError(LOG_TAG, "Creating new KeyPair.");

                    byte[] pubEnc = this.publicKey.getModulus().toByteArray();
                    byte[] privEnc = this.privateKey.getPrivateExponent().toByteArray();

                    LogHelper.logError(LOG_TAG, "Public: {}", HexUtil.toHexString(pubEnc));
                    LogHelper.logError(LOG_TAG, "Private: {}", HexUtil.toHexString(privEnc));

                    ////Test key creation and reconstruction
                    RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(pubEnc), RSAKeyGenParameterSpec.F4);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    RSAPublicKey pubRebuilt = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);

                    RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(new BigInteger(pubEnc), new BigInteger(privEnc));
                    KeyFactory keyFactory2 = KeyFactory.getInstance("RSA");
                    RSAPrivateKey privRebuilt = (RSAPrivateKey) keyFactory2.generatePrivate(rsaPrivateKeySpec);

                    LogHelper.logError(LOG_TAG, "Newly-created KeyPair Reconstituted:");
                    pubEnc = pubRebuilt.getModulus().toByteArray();
                    privEnc = privRebuilt.getPrivateExponent().toByteArray();
                    LogHelper.logError(LOG_TAG, "Public: {}", HexUtil.toHexString(pubEnc));
                    LogHelper.logError(LOG_TAG, "Private: {}", HexUtil.toHexString(privEnc));
                }
            } catch (Exception e) {
                LogHelper.logWarn(LOG_TAG, "EntBTSession() exception: {}", e.toString());
                throw new EntBTSessionException("Could not create keypair");
            }
        }
    }

    /**
     * Trims leading and trailing zero bytes, returning the same array when there are none. For
     * example, 00 AB 00 CD 00 gives AB 00 CD, and an all-zero array gives an empty one.
     * getPublicKeyHash uses this to drop the sign byte that toByteArray may add.
     */
    private static byte[] stripZeros(byte[] inArray) {
        int lastZero = 0;

        // count leading zero bytes
        for (int i = 0; i < inArray.length && inArray[i] == 0; i++) {
            lastZero = lastZero + 1;
        }

        // index of the last non-zero byte
        int endLength = inArray.length - 1;
        for (int i = inArray.length - 1; i > lastZero && inArray[i] == 0; i--) {
            endLength = endLength - 1;
        }

        if (lastZero == 0 && endLength == inArray.length - 1) {
            return inArray;
        }

        byte[] newArray = new byte[(endLength - lastZero) + 1];

        System.arraycopy(inArray, lastZero, newArray, 0, newArray.length);

        return newArray;
    }

    /**
     * Adds one to the IV as a 16-byte big-endian counter, carrying into the next higher byte only
     * when a byte wraps to zero; for example, ...00 FF becomes ...01 00.
     */
    private void incrementIv() {

        for (int i = 15; i > -1; i = i - 1) {

            byte[] tmp = this.iv;

            tmp[i]= (byte) (tmp[i] + 1);

            if (this.iv[i] != 0)
                break;
        }
    }

    /**
     * Encrypts the 48 bytes of IV followed by AES key under RSA with PKCS#1 v1.5 padding; mode 1
     * is Cipher.ENCRYPT_MODE. A 2048-bit key gives 256 bytes of output, the minimum body size
     * BtMessage requires for types 2 and 3. Any failure, including a missing key, becomes
     * EntBTSessionException.
     */
    private byte[] encryptSessionKey() throws EntBTSessionException {
        try {
            byte[] aesRawBytes = this.aesKey.getEncoded();

            byte[] aesData = new byte[this.iv.length + aesRawBytes.length];

            System.arraycopy(this.iv, 0, aesData, 0, this.iv.length);
            System.arraycopy(aesRawBytes, 0, aesData, this.iv.length, aesRawBytes.length);

            if (this.logging) {
                LogHelper.logError(LOG_TAG, "AES Key + IV: {}", HexUtil.toHexString(aesData));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(1, this.publicKey);

            return cipher.doFinal(aesData);
        } catch (Exception e) {
            LogHelper.logWarn(LOG_TAG, "encryptSessionKey exception: {}", e.toString());
            throw new EntBTSessionException(e.toString());
        }
    }

    /**
     * Replaces the public key with the given modulus, using the same sign-byte fix as the
     * byte-array constructor and exponent 65537. A null or empty array throws a runtime exception
     * before the try.
     */
    private void setPublicKey(byte[] modulus) throws EntBTSessionException {
        if ((modulus[0] & (byte) 0x80) == (byte) 0x80) {
            byte[] result = new byte[modulus.length + 1];
            System.arraycopy(modulus, 0, result, 1, modulus.length);
            result[0] = 0;
            modulus = result;
        }

        try {
            BigInteger bigModulus = new BigInteger(modulus);
            BigInteger pubExp = new BigInteger(PUBLIC_EXPONENT);
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(bigModulus, pubExp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (InvalidKeySpecException e) {
            LogHelper.logWarn(LOG_TAG, "Supplied public key bytes were invalid: {}", e.getMessage());
            throw new EntBTSessionException(e.toString());
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logWarn(LOG_TAG, "Unable to import RSA public key: {}", e.getMessage());
            throw new EntBTSessionException(e.toString());
        }

    }

    /**
     * Draws a 32-byte AES key and a 16-byte IV from a new SecureRandom, unless useFixedKeys
     * selects the built-in pair. Either way the previous key and IV are replaced and the counter
     * restarts.
     */
    private void initSessionKey() {
        byte[] rawAesKey;
        byte[] rawIv;

        if (this.useFixedKeys) {
            rawAesKey = this.FIXED_AES_KEY;
            rawIv = this.FIXED_IV;
        } else {
            SecureRandom rnd = new SecureRandom();

            rawAesKey = new byte[32];
            rawIv = new byte[16];

            rnd.nextBytes(rawAesKey);
            rnd.nextBytes(rawIv);
        }

        this.aesKey = new SecretKeySpec(rawAesKey, "AES");
        this.iv = rawIv;

        if (this.logging) {
            LogHelper.logError(LOG_TAG, "AES key: {}", HexUtil.toHexString(rawAesKey));
            LogHelper.logError(LOG_TAG, "IV: {}", HexUtil.toHexString(this.iv));
        }
    }

    /**
     * Callers pass a length of at most 16, the size of keybytes.
     */
    private byte[] xorBlock(byte[] keybytes, byte[] buffer, int offset, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (keybytes[i] ^ buffer[offset + i]);
        }
        return result;
    }

    /**
     * toByteArray returns minimal two's complement, so a full 2048-bit modulus comes back as 257
     * bytes with a leading 0x00.
     */
    public byte[] getPublicKeyModulus() {
        if (this.publicKey == null)
            return null;
        return this.publicKey.getModulus().toByteArray();
    }

    public byte[] encrypt(byte[] buffer) throws EntBTSessionException {
        return encryptData(buffer);
    }

    /**
     * Returns an empty array when there is no public key; otherwise returns the first four bytes
     * of SHA-1 over the modulus, with zero bytes trimmed at both ends. If SHA-1 is unavailable,
     * the public key is also cleared before throwing.
     */
    public byte[] getPublicKeyHash() throws EntBTSessionException {
        try {
            if (this.publicKey == null)
                return new byte[0];

            byte[] modulus = this.publicKey.getModulus().toByteArray();
            byte[] workBytes = stripZeros(modulus);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(workBytes);
            byte[] result = new byte[4];

            System.arraycopy(digest, 0, result, 0, 4);
            return result;
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logWarn(LOG_TAG, "Unable to create SHA-1 hash of public key: {}", e.toString());
            this.publicKey = null;
            throw new EntBTSessionException(e.toString());
        }
    }

    /**
     * Counter-mode stream: each 16-byte block is XORed with the AES encryption of the current IV,
     * which then increments. Output length therefore equals input length, and the same call
     * decrypts given the same key and counter position. For example, 20 bytes take 2 blocks, the
     * second using only 4 keystream bytes, and the IV ends 2 higher. Null returns null, and empty
     * returns the input unchanged.
     */
    public byte[] encryptData(byte[] buffer) throws EntBTSessionException {
        if (buffer == null)
            return null;

        if (buffer.length == 0)
            return buffer;

        byte[] output = new byte[buffer.length];

        int blockCount = buffer.length / 16;

        if ((buffer.length % 16) != 0)
            blockCount = blockCount + 1;

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NOPADDING");
            cipher.init(1, this.aesKey);

        } catch (Exception e) {
            throw new EntBTSessionException(e.getMessage());
        }

        int remairemainingBytes = buffer.length;

        // keystream: encrypt the IV block by block, incrementing it after each block
        for (int blockNumber = 0; blockNumber < blockCount; blockNumber++) {
            byte[] keybytes;
            int index;

            try {
                keybytes = cipher.doFinal(this.iv);
                // The final block may be short, so only the remaining bytes are XORed.
                index = (remairemainingBytes < 16) ? remairemainingBytes : 16;
            } catch (Exception e) {
                LogHelper.logWarn(LOG_TAG, "Crypto.encrypt exception: {}", e.toString());
                throw new EntBTSessionException(e.getMessage());
            }

            byte[] result = xorBlock(keybytes, buffer, blockNumber * 16, index);
            System.arraycopy(result, 0, output, blockNumber * 16, result.length);
            // Advances even after a short last block, so the next call starts on a new counter
            // value.
            incrementIv();
            remairemainingBytes -= 16;
        }

        return output;
    }

    /**
     * A non-null key becomes the new public key; null reuses the current one and throws when none
     * exists. Returns the RSA-encrypted IV and AES key.
     */
    public byte[] encryptSessionKeyWith(byte[] key) throws EntBTSessionException {
        byte[] pubKeyModulus = getPublicKeyModulus();
        if (key == null && pubKeyModulus == null) {
            throw new EntBTSessionException("No public key available");

        } else if (key != null) {
            setPublicKey(key);
        }

        return encryptSessionKey();
    }

    /**
     * Hashes key exactly as given, without the zero trimming that getPublicKeyHash applies, so the
     * two agree only for a modulus with no leading or trailing zero bytes. Returns an empty array
     * when this instance has no public key, whatever key holds.
     */
    public byte[] computeKeyHash(byte[] key) throws EntBTSessionException {
        try {
            if (this.publicKey == null)
                return new byte[0];

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(key);
            byte[] result = new byte[4];

            System.arraycopy(digest, 0, result, 0, 4);
            return result;

        } catch (NoSuchAlgorithmException e) {
            LogHelper.logWarn(LOG_TAG, "Unable to create SHA-1 hash of public key: {}", e.toString());
            this.publicKey = null;
            throw new EntBTSessionException(e.toString());
        }
    }
}
