package com.garrobex.emalib.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


/**
 * Encryption and hashing for the client's secrets. Local secrets are sealed with AES-GCM under a key kept in the
 * Android key store (the 12-byte IV leads the output); data sealed by older clients with AES-CBC (16-byte IV first)
 * can still be opened. Also digests, HMAC, RSA key pairs and string-derived AES keys.
 */
public class CryptoHelper {

    public enum DigestAlgorithm {
        SHA256("SHA-256"),
        SHA512("SHA-512");

        private final String name;

        DigestAlgorithm(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum CipherAlgorithm {
        ALGORITHM_AES_GCM_NOPADDING("AES/GCM/NoPadding"),
        ALGORITHM_AES_CBC_PKCS7PADDING("AES/CBC/PKCS7Padding");

        private final String transformation;

        CipherAlgorithm(String transformation) {
            this.transformation = transformation;
        }

        public String getTransformation() {
            return transformation;
        }
    }

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String GCM_KEY_ALIAS = "ema_gcm_key";
    private static final String CBC_KEY_ALIAS = "ema_cbc_key";
    private static final String ECB_KEY_ALIAS = "ema_ecb_key";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int CBC_IV_LENGTH = 16;
    private static final int RANDOM_KEY_LENGTH = 32;

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return encryptGcm(data);
    }

    public byte[] encryptToken(byte[] token) throws GeneralSecurityException {
        return encryptGcm(token);
    }

    public byte[] encryptGcm(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CipherAlgorithm.ALGORITHM_AES_GCM_NOPADDING.getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(GCM_KEY_ALIAS, KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(data);
        byte[] result = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(sealed, 0, result, iv.length, sealed.length);
        return result;
    }

    /**
     * AES-ECB under a key store key of its own, with no IV: the same data always gives the same bytes, for names
     * that must stay the same from one call to the next (the downloaded APKs' file names).
     */
    public byte[] encryptStable(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(ECB_KEY_ALIAS, KeyProperties.BLOCK_MODE_ECB, KeyProperties.ENCRYPTION_PADDING_PKCS7));
        return cipher.doFinal(data);
    }

    public byte[] decryptGcm(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CipherAlgorithm.ALGORITHM_AES_GCM_NOPADDING.getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(GCM_KEY_ALIAS, KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE),
                new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
        return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
    }

    public byte[] decryptCbc(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CipherAlgorithm.ALGORITHM_AES_CBC_PKCS7PADDING.getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(CBC_KEY_ALIAS, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7),
                new IvParameterSpec(data, 0, CBC_IV_LENGTH));
        return cipher.doFinal(data, CBC_IV_LENGTH, data.length - CBC_IV_LENGTH);
    }

    public byte[] decryptLegacy(byte[] data) throws GeneralSecurityException {
        return decryptCbc(data);
    }

    public SecureByteValue generateSecureRandomKey() {
        byte[] key = new byte[RANDOM_KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        SecureByteValue value = new SecureByteValue(key.clone());
        Arrays.fill(key, (byte) 0);
        return value;
    }

    public Cipher getCipher(CipherAlgorithm algorithm, int mode, Key key, AlgorithmParameterSpec params)
            throws NoSuchAlgorithmException, NoSuchPaddingException, java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(algorithm.getTransformation());
        cipher.init(mode, key, params);
        return cipher;
    }

    /**
     * AES-256 key derived from a shared string: the SHA-256 of its UTF-8 bytes.
     */
    public SecretKey createAesKey(String secret) throws NoSuchAlgorithmException {
        return new SecretKeySpec(hashBytes(secret.getBytes(StandardCharsets.UTF_8), DigestAlgorithm.SHA256), "AES");
    }

    /**
     * GCM parameters derived from the same string: the first 12 bytes of its SHA-512.
     */
    public GCMParameterSpec createGcmParameterSpec(String secret) throws NoSuchAlgorithmException {
        return new GCMParameterSpec(GCM_TAG_BITS, hashBytes(secret.getBytes(StandardCharsets.UTF_8), DigestAlgorithm.SHA512), 0, GCM_IV_LENGTH);
    }

    public byte[] hashBytes(byte[] data, DigestAlgorithm algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm.getName()).digest(data);
    }

    /**
     * Digest applied rounds times, each round hashing the previous result.
     */
    public byte[] hashBytes(byte[] data, DigestAlgorithm algorithm, int rounds) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm.getName());
        byte[] result = data;
        for (int i = 0; i < rounds; i++) {
            result = digest.digest(result);
        }
        return result;
    }

    public byte[] digest(byte[] data, DigestAlgorithm algorithm) throws NoSuchAlgorithmException {
        return hashBytes(data, algorithm);
    }

    public byte[] hashWithDefault(byte[] data) throws NoSuchAlgorithmException {
        return hashBytes(data, DigestAlgorithm.SHA256);
    }

    /**
     * SHA-256 of the string's UTF-8 bytes; an empty array when the digest is unavailable.
     */
    public byte[] hash(String input) {
        try {
            return hashBytes(input.getBytes(StandardCharsets.UTF_8), DigestAlgorithm.SHA256);
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }

    public byte[] hmac(String algorithm, byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }

    /**
     * Lower-case hex SHA-512 of a file's content, or null when the file can't be read; callers only log it.
     */
    public String computeSha512(String filePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance(DigestAlgorithm.SHA512.getName());
            try (InputStream in = new FileInputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    public PrivateKey decodePrivateKey(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public KeyPairGenerator getRsaKeyPairGenerator() throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance("RSA");
    }

    /**
     * Generator for a SCEP key pair: keyType 2 gives an EC key, any other type an RSA key, of keyStrength bits.
     */
    public KeyPairGenerator getKeyPairGenerator(int keyType, int keyStrength, SecureRandom random)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType == 2 ? "EC" : "RSA");
        AlgorithmParameterSpec spec = keyType == 2 ? new ECGenParameterSpec("secp" + keyStrength + "r1")
                : new RSAKeyGenParameterSpec(keyStrength, RSAKeyGenParameterSpec.F4);
        if (random == null) {
            generator.initialize(spec);
        } else {
            generator.initialize(spec, random);
        }
        return generator;
    }

    /**
     * RSA key pair kept in the Android key store under alias, for decrypting what the server seals to it.
     */
    public KeyPair generateKeyPair(int keySize, String alias)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(keySize)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        return generator.generateKeyPair();
    }

    public void deleteKeyPair(String alias)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        keyStore.deleteEntry(alias);
    }

    /**
     * Decrypts a Base64 seed that the server sealed to the public half of a generateKeyPair key pair, with the
     * cipher transformation the server names (e.g. RSA/ECB/PKCS1Padding).
     */
    public byte[] decryptOtpSeed(String encodedSeed, PrivateKey key, String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(android.util.Base64.decode(encodedSeed, android.util.Base64.DEFAULT));
    }

    private SecretKey getOrCreateKey(String alias, String blockMode, String padding) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot load the key store", e);
        }
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setEncryptionPaddings(padding)
                .setRandomizedEncryptionRequired(!KeyProperties.BLOCK_MODE_ECB.equals(blockMode))
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
