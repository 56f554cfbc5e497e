/*
 * Keeps secrets, private keys and CA certificates in two KeyStore instances that subclasses
 * supply: a client store for keys and secrets, and a trusted store for CA certificates. A secret
 * of any length is split into 850-byte secret-key entries, plus one entry that holds the total
 * length as decimal text, and the getters rebuild it from the same alias scheme. A certificate
 * config is saved as two such secrets, one for the encoded data and one for the password. Every
 * operation reopens its store through openClientKeyStore or getTrustedKeyStore and, after a
 * change, passes the store to the matching persist hook.
 */
package securestorage;

import app.device2.CertificateConfig;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.KeyStoreManager;
import keystore.SecureStorageException;
import logging.ReportLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses supply the two stores and may override the persist hooks and the store password; all
 * other logic here is built on those hooks.
 */
public abstract class AbstractSecureStorage implements KeyStoreManager {

   private static final ReportLogger logger = ReportLogger.getInstance();



   /**
    * Subclasses also use this helper to encode and decode whole stores.
    */
   protected final KeyStoreUtils keyStoreUtil = new KeyStoreUtils();

   AbstractSecureStorage() {

   }

   /**
    * Suffix for chunk aliases. Each chunk alias is the chunk index, an underscore and this value,
    * so key "pin" gives "0_pin_sd", "1_pin_sd" and so on.
    */
   private String dataAlias(String certNickName) {
      return certNickName + "_sd";
   }

   /**
    * Certificate configs are stored through setPassword under "gp_" plus the nickname for the
    * password and "gd_" plus the nickname for the data. Nickname "vpn" therefore ends up with
    * aliases such as "gp_vpn_sl" and "0_gd_vpn_sd".
    */
   private String certPasswordAlias(String certNickName) {
      return "gp_" + certNickName;
   }

   private String certDataAlias(String certNickName) {
      return "gd_" + certNickName;
   }

   /**
    * Opens the client store afresh for every check, so callers that loop over chunks reread the
    * store each time.
    */
   private boolean containsAlias(String alias) throws SecureStorageException {
      try {
         return this.openClientKeyStore().containsAlias(alias);
      } catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot find secret with alias " + alias + " from the client keystore", e);
      }
   }

   /**
    * Removes certificate entries from the trusted store through KeyStoreUtils, then writes the
    * result back via the persist hook.
    */
   private void clearTrustedEntries() throws SecureStorageException {
      try {
         KeyStore driverTrustStore = getTrustedKeyStore();
         this.keyStoreUtil.removeCertificateEntries(driverTrustStore);
         this.persistTrustedKeystore(driverTrustStore);
      }  catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot clear keystore trusted CA entries", e);
      }
   }

   /**
    * Alias of the entry that holds a secret's total byte length as decimal text. Its presence is
    * what removeSecret and the getters treat as the secret existing.
    */
   private String lengthAlias(String name) {
      return name + "_sl";
   }

   /**
    * Wraps the key material of one secret-key entry, read with no protection parameter.
    * removeSecret calls this only after containsAlias has confirmed the alias.
    */
   private SecureCharValue getSecretFromKeystore(String alias) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         Entry entry = keyStore.getEntry(alias, null);

         SecretKeyEntry secretKeyEntry = (SecretKeyEntry)entry;
         SecretKey key = secretKeyEntry.getSecretKey();
         return new SecureCharValue(key.getEncoded());

      } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
         throw new SecureStorageException( "Cannot get secret with alias " + alias + " from the client keystore directly", e);
      }
   }

   /**
    * Reads from the trusted store. KeyStore.getCertificate returns null for an absent alias, and
    * that null is passed through to the caller.
    */
   @Override
   public Certificate getCertificate(String alias) throws SecureStorageException {
      try {
         KeyStore trustedKeyStore = getTrustedKeyStore();
         return trustedKeyStore.getCertificate(alias);
      } catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot get CA certificate with alias " + alias + " from the trusted keystore", e);
      }
   }

   /**
    * The boolean argument is not used; the key is written with no password via storePrivateKey.
    */
   @Override
   public void setKeyEntry(String alias, Key key, Certificate[] certificateChain, boolean flag) throws SecureStorageException {
      storePrivateKey(alias, key, certificateChain);
   }

   /**
    * Loading here means emptying both stores: client key entries first, then trusted certificate
    * entries, each persisted through its own hook.
    */
   @Override
   public void load() throws SecureStorageException {
      clearClientEntries();
      clearTrustedEntries();
   }

   /**
    * Both parts must have been written by saveConfig. getPassword throws if either length
    * alias is missing.
    */
   @Override
   public final CertificateConfig getEntry2(String nickName) throws SecureStorageException {
      String dataKey = certDataAlias(nickName);
      String passwordKey = certPasswordAlias(nickName);
      byte[] certData = getPassword(dataKey).getUtf8Bytes();
      SecureCharValue storedPassword = getPassword(passwordKey);
      // A null byte result can come from the zero-length case in getPassword, which saveConfig
      // produces for an empty password; it becomes an empty-string password here instead of being
      // passed on as null.
      SecureCharValue password = storedPassword.getUtf8Bytes() != null ? new SecureCharValue(storedPassword.getUtf8Bytes(), "UTF-8") : new SecureCharValue("");
      return new CertificateConfig(nickName, certData, CertType.USER, password, false);
   }

   /**
    * Stores the secret in parts of 850 bytes; the total length is stored under a separate alias.
    */
   @Override
   public void setPassword(String key, SecureCharValue secret) throws SecureStorageException {
      try {
         // All length and chunk entries go into this one store object and are persisted together
         // after the loop, so a failure before persistClientKeystore leaves a persisting subclass
         // with none of them saved.
         KeyStore keyStore = this.openClientKeyStore();
         byte[] secretData = secret.getUtf8Bytes();
         if(secretData == null) {
            throw new SecureStorageException("Cannot store secret with alias " + key + " in the client keystore");
         } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(secretData);
            String lengthKey = lengthAlias(key);
            String filterKey = dataAlias(key);
            // The length entry is written first as decimal digits, e.g. "2000" for a 2000-byte
            // secret. An empty secret stores "0" and no chunks, because the loop below never runs.
            this.storeChunk(keyStore, lengthKey, String.valueOf(secretData.length).getBytes());
            int pieceCount = 850;
            int pieceNum = 0;

            // The remaining length is recomputed from the chunk count on each pass. For 2000 bytes
            // it goes 2000, 1150, 300, then -550, giving chunks of 850, 850 and 300 bytes under
            // indices 0, 1 and 2.
            for(int length = secretData.length; length > 0; length = secretData.length - pieceNum * pieceCount) {
               String pieceKey = pieceNum + "_" + filterKey;
               // Each chunk holds at least one byte here. This matters because SecretKeySpec
               // rejects an empty key array.
               int currentPieceSize = Math.min(length, pieceCount);
               byte[] pieceData = new byte[currentPieceSize];
               int read = bais.read(pieceData, 0, currentPieceSize);
               if (read == -1) {
                  logger.log(ReportLogger.debugLevel, this.getClass(), "Reached to the end of the stream, " + key);
               }

               this.storeChunk(keyStore, pieceKey, pieceData);
               pieceNum++;
            }

            bais.close();
            this.persistClientKeystore(keyStore);
            logger.log(ReportLogger.infoLevel, this.getClass(), "Successfully stored secret with alias " + key + " in the client keystore. SecureStorage = " + this.getStoreType());
         }
      } catch (KeyStoreException | IOException e) {
         throw new SecureStorageException("Cannot store secret with alias " + key + " in the client keystore. SecureStorage = " + this.getStoreType(), e);
      }
   }


   @Override
   public void removeEntry(String alias) throws SecureStorageException {
      try {
         KeyStore keyStore = getTrustedKeyStore();
         keyStore.deleteEntry(alias);
         this.persistTrustedKeystore(keyStore);
      } catch (KeyStoreException e) {
         throw new SecureStorageException(
            "Cannot delete CA entry with alias " + alias + " from the trusted keystore. SecureStorage = " + this
               .getStoreType(), e);
      }
   }

   /**
    * Reads the stored length to learn how many chunks to delete. A key with no length entry is
    * only logged and does not raise an error.
    */
   public void removeSecret(String key) throws SecureStorageException {
      String lstck = this.lengthAlias(key);
      if(!this.containsAlias(lstck)) {
         logger.log(ReportLogger.debugLevel, this.getClass(), key + " doesn't exist in client keystore.");
      } else {
         SecureCharValue secret = this.getSecretFromKeystore(lstck);
         String filterKey = dataAlias(key);
         // The length entry is deleted first. If a chunk deletion then fails, the secret already
         // reads as absent. Each removeKey reopens and persists the store once.
         this.removeKey(lstck);
         byte[] secretData = secret.getUtf8Bytes();

         int length;
         // A null byte result from the length entry is treated as zero chunks.
         if(secretData == null) {
            length = 0;
         } else {
            length = Integer.parseInt(new String(secret.getUtf8Bytes()));
         }

         int pieceCount = 850;
         int pieceNum = 0;

         // Uses the same index arithmetic as the writers, so a length of 2000 visits chunks 0, 1
         // and 2. Chunks that are already gone are skipped rather than causing a failure.
         for(int remaining = length; remaining > 0; remaining = length - pieceNum * pieceCount) {
            String pieceKey = pieceNum + "_" + filterKey;
            if(this.containsAlias(pieceKey)) {
               this.removeKey(pieceKey);
            }

            pieceNum++;
         }

      }
   }

   @Override
   public void setCertificate(String alias, Certificate certificate) throws SecureStorageException {
      try {
         KeyStore trustedKeyStore = getTrustedKeyStore();
         trustedKeyStore.setCertificateEntry(alias, certificate);
         this.persistTrustedKeystore(trustedKeyStore);
         logger.log(ReportLogger.infoLevel, this.getClass(),
            "Successfully stored CA certificate with alias " + alias + " in the trusted keystore. SecureStorage = " + this
               .getStoreType());
      } catch (KeyStoreException e) {
         throw new SecureStorageException(
            "Cannot store CA certificate with alias " + alias + " in the trusted keystore. SecureStorage = " + this
               .getStoreType(), e);
      }
   }

   /**
    * Wraps arbitrary bytes as a secret-key entry so a KeyStore can hold them. The HmacSHA1 name
    * only labels the key, and the data becomes its key material. The second parameter is the
    * alias, and the entry gets no protection parameter. SecretKeySpec throws
    * IllegalArgumentException for an empty array.
    */
   final void storeChunk(KeyStore keyStore, String pieceNum, byte[] data) throws KeyStoreException {
      SecretKeySpec secretKeySpec = new SecretKeySpec(data, "HmacSHA1");
      SecretKeyEntry keyEntry = new SecretKeyEntry(secretKeySpec);
      keyStore.setEntry(pieceNum, keyEntry, null);
   }

   /**
    * Writes the key with a null password, replacing any entry under the alias, then persists the
    * client store.
    */
   public void storePrivateKey(
      String alias,
      Key key,
      Certificate[] certificateChain) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         keyStore.setKeyEntry(alias, key, null, certificateChain);
         persistClientKeystore(keyStore);
         logger.log(ReportLogger.infoLevel, this.getClass(),
            "Successfully stored private key with alias " + alias + " in the client keystore. SecureStorage = " + this
               .getStoreType());
      } catch (KeyStoreException e) {
         throw new SecureStorageException(
            "Cannot store private key with alias " + alias + " in the client keystore. SecureStorage = " + this
               .getStoreType(), e);
      }
   }

   /**
    * KeyStore.getCertificateChain gives null for a missing alias or for an entry that is not a
    * private-key entry; that null is returned unchanged.
    */
   @Override
   public Certificate[] getCertificateChain(String alias) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         return keyStore.getCertificateChain(alias);
      } catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot get certificate chain with alias " + alias + " from the client keystore", e);
      }
   }

   /**
    * The data is removed before the password. removeSecret quietly skips a part whose length entry
    * is already gone, so removing an unknown nickname only logs.
    */
   @Override
   public final void removeCertificate(String certNickName) throws SecureStorageException {
      String hgd = this.certDataAlias(certNickName);
      String hgp = this.certPasswordAlias(certNickName);
      this.removeSecret(hgd);
      this.removeSecret(hgp);
      logger.log(ReportLogger.infoLevel, this.getClass(),
                     "Removed user certificate " + certNickName + " data and password from the private section. SecureStorage = " + this
                        .getStoreType());
   }

   /**
    * Rebuilds bytes written by setSecret or setPassword. Both setters use the same length and
    * chunk aliases.
    */
   @Override
   public SecureByteValue getSecret(String key) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         ProtectionParameter protParam = null;
         Entry entry = keyStore.getEntry(lengthAlias(key), protParam);
         // A missing length entry, or an entry of another type, makes this method throw rather
         // than return null.
         if(!(entry instanceof SecretKeyEntry)) {
            throw new SecureStorageException("The secret with alias " + key + " doesn\'t exist  in the client keystore");
         } else {
            SecretKeyEntry secretEntry = (SecretKeyEntry)entry;
            SecureByteValue secretFirst = new SecureByteValue(secretEntry.getSecretKey().getEncoded());
            ByteArrayOutputStream secretDataStream = null;
            // The length entry holds decimal digits. A non-numeric value throws
            // NumberFormatException, which the catch below does not wrap.
            int secretLength = Integer.parseInt(new String(secretFirst.getData()));
            // A zero length, which is how an empty secret is stored, yields a value built from
            // null rather than from an empty array.
            if(secretLength == 0) {
               logger.log(ReportLogger.debugLevel, this.getClass(), "No secret data for " + key);
               return new SecureByteValue(null);
            } else {
               String partSuffix = this.dataAlias(key);
               secretDataStream = new ByteArrayOutputStream();
               int counter = 0;

               // Reads chunk indices 0, 1, 2 and so on, using the writer's arithmetic, until the
               // remaining length is no longer positive. Every expected chunk must exist or the
               // method throws.
               for(int length = secretLength; length > 0; length = secretLength - counter * 850) {
                  String partAlias = counter + "_" + partSuffix;
                  Entry partEntry = keyStore.getEntry(partAlias, null);
                  if(!(partEntry instanceof SecretKeyEntry)) {
                     throw new SecureStorageException("Partial data alias " + partAlias + " doesn\'t exist in the client keystore");
                  }

                  SecretKeyEntry partKeyEntry = (SecretKeyEntry)partEntry;
                  SecureCharValue secretByteValue = new SecureCharValue(partKeyEntry.getSecretKey().getEncoded());
                  secretDataStream.write(secretByteValue.getUtf8Bytes());
                  // Each chunk's wrapper is wiped once its bytes have been copied into the stream.
                  secretByteValue.wipe();
                  ++counter;
               }

               byte[] secretData = secretDataStream.toByteArray();
               // The caller receives a copy of the assembled array.
               byte[] secretCopy = secretData.clone();
               secretDataStream.close();
               return new SecureByteValue(secretCopy);
            }
         }
      } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | IOException e) {
         throw new SecureStorageException("Cannot get secret with alias " + key + " from the client keystore", e);
      }
   }

   /**
    * Same rebuild as getSecret, except that the length is parsed through SecureCharValue and the
    * result is returned as a SecureCharValue. getEntry2 reads both certificate data and passwords
    * through this method.
    */
   @Override
   public SecureCharValue getPassword(String key) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         ProtectionParameter protParam = null;
         Entry entry = keyStore.getEntry(lengthAlias(key), protParam);
         if(!(entry instanceof SecretKeyEntry)) {
            throw new SecureStorageException("The secret with alias " + key + " doesn\'t exist  in the client keystore");
         } else {
            SecretKeyEntry secretEntry = (SecretKeyEntry)entry;
            SecureCharValue secretFirst = new SecureCharValue(secretEntry.getSecretKey().getEncoded());
            ByteArrayOutputStream secretDataStream = null;
            int secretLength = Integer.parseInt(new String(secretFirst.getUtf8Bytes()));
            if(secretLength == 0) {
               logger.log(ReportLogger.debugLevel, this.getClass(), "No secret data for " + key);
               return new SecureCharValue((byte[])null);
            } else {
               String partSuffix = this.dataAlias(key);
               secretDataStream = new ByteArrayOutputStream();
               int counter = 0;

               for(int length = secretLength; length > 0; length = secretLength - counter * 850) {
                  String partAlias = counter + "_" + partSuffix;
                  Entry partEntry = keyStore.getEntry(partAlias, null);
                  if(!(partEntry instanceof SecretKeyEntry)) {
                     throw new SecureStorageException("Partial data alias " + partAlias + " doesn\'t exist in the client keystore");
                  }

                  SecretKeyEntry partKeyEntry = (SecretKeyEntry)partEntry;
                  SecureCharValue partValue = new SecureCharValue(partKeyEntry.getSecretKey().getEncoded());
                  secretDataStream.write(partValue.getUtf8Bytes());
                  partValue.wipe();
                  ++counter;
               }

               byte[] secretData = secretDataStream.toByteArray();
               byte[] secretCopy = secretData.clone();
               secretDataStream.close();
               return new SecureCharValue(secretCopy);
            }
         }
      } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | IOException e) {
         throw new SecureStorageException("Cannot get secret with alias " + key + " from the client keystore", e);
      }
   }

   /**
    * Does nothing by default. Changes then last only if openClientKeyStore hands back the same
    * live store each time; a subclass that reopens from storage overrides this to write the store
    * back.
    */
   protected void persistClientKeystore(KeyStore keyStore) throws SecureStorageException {
   }

   @Override
   public void restoreKeyStore(KeyStore keyStore) throws SecureStorageException {
      try {
         if(keyStore.size() > 0) {
            Enumeration aliases = keyStore.aliases();

            while(aliases.hasMoreElements()) {
               String alias = (String)aliases.nextElement();
               if(keyStore.isKeyEntry(alias)) {
                  Entry entry = null;

                  // Each entry is first read without protection. The store password is tried only
                  // if that read fails as unrecoverable; a second failure aborts the copy, and
                  // entries copied earlier stay stored.
                  try {
                     entry = keyStore.getEntry(alias, null);
                  } catch (UnrecoverableEntryException e) {
                     entry = keyStore.getEntry(alias, new PasswordProtection(this.getKeyStorePassword()));
                  }

                  if(entry instanceof PrivateKeyEntry) {
                     PrivateKeyEntry privateKeyEntry = (PrivateKeyEntry)entry;
                     this.storePrivateKey(alias, privateKeyEntry.getPrivateKey(), privateKeyEntry.getCertificateChain());
                  } else if(entry instanceof SecretKeyEntry) {
                     this.storeSecretKey(alias, ((SecretKeyEntry)entry).getSecretKey());
                  }
               }
            }
         }

      } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
         throw new SecureStorageException("Cannot copy the key entries from keystore", e);
      }
   }

   @Override
   public void setSecret(String key, SecureByteValue secret) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         byte[] secretData = secret.getData();
         if(secretData == null) {
            throw new SecureStorageException("Cannot store secret with alias " + key + " in the client keystore");
         } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(secretData);
            String lengthKey = lengthAlias(key);
            String filterKey = dataAlias(key);
            this.storeChunk(keyStore, lengthKey, String.valueOf(secretData.length).getBytes());
            int pieceCount = 850;
            int pieceNum = 0;

            for(int length = secretData.length; length > 0; length = secretData.length - pieceNum * pieceCount) {
               String pieceKey = pieceNum + "_" + filterKey;
               int currentPieceSize = Math.min(length, pieceCount);
               byte[] pieceData = new byte[currentPieceSize];
               int read = bais.read(pieceData, 0, currentPieceSize);
               if (read == -1) {
                  logger.log(ReportLogger.debugLevel, this.getClass(), "Reached to the end of the stream, " + key);
               }

               this.storeChunk(keyStore, pieceKey, pieceData);
               pieceNum++;
            }

            bais.close();
            this.persistClientKeystore(keyStore);
            logger.log(ReportLogger.infoLevel, this.getClass(), "Successfully stored secret with alias " + key + " in the client keystore. SecureStorage = " + this.getStoreType());
         }
      } catch (KeyStoreException | IOException e) {
         throw new SecureStorageException("Cannot store secret with alias " + key + " in the client keystore. SecureStorage = " + this.getStoreType(), e);
      }
   }

   /**
    * getKey2 can return null for a missing alias. A null result, a key that is not a private key,
    * or a key with no encoded form all throw here.
    */
   @Override
   public PrivateKey getPrivateKey(String alias) throws SecureStorageException {
      Key entry = this.getKey2(alias);
      if(!(entry instanceof PrivateKey) || entry.getEncoded() == null) {
         throw new SecureStorageException("Cannot retrieve raw material for private key with alias " + alias);
      } else {
         return (PrivateKey)entry;
      }
   }

   /**
    * Each certificate goes through setCertificate, so the trusted store is reopened and
    * persisted once per entry.
    */
   @Override
   public void loadKeyStore(KeyStore keyStore) throws SecureStorageException {
      try {
         if(keyStore.size() > 0) {
            Enumeration aliases = keyStore.aliases();

            while(aliases.hasMoreElements()) {
               String alias = (String)aliases.nextElement();
               // Only trusted-certificate entries are copied, and key entries in the source are
               // ignored. Reading a certificate entry needs no protection parameter.
               if(keyStore.isCertificateEntry(alias)) {
                  TrustedCertificateEntry certificateEntry = (TrustedCertificateEntry)keyStore.getEntry(alias, null);
                  this.setCertificate(alias, certificateEntry.getTrustedCertificate());
               }
            }
         }

      } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
         throw new SecureStorageException("Error storing ca certificates from key store", e);
      }
   }

   /**
    * Tries the client store with a null password first. Any exception, including a failure to open
    * the store, triggers a second attempt with getKeyStorePassword on a freshly opened store. Only
    * errors from that second attempt are wrapped.
    */
   @Override
   public Key getKey2(String alias) throws SecureStorageException {
      try {
         KeyStore e = this.openClientKeyStore();
         return e.getKey(alias, null);
      } catch (Exception e) {
         try {
            KeyStore e1 = this.openClientKeyStore();
            return e1.getKey(alias, this.getKeyStorePassword());
         } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e2) {
            throw new SecureStorageException("Cannot get private key with alias " + alias + " from the client keystore", e2);
         }
      }
   }

   /**
    * Writes the certificate data first and the password second, as two independent secrets. If the
    * second write fails, the data part is already stored.
    */
   @Override
   public final void saveConfig(CertificateConfig object) throws SecureStorageException {
      String hgd = this.certDataAlias(object.alias);
      // The encoded bytes are cloned so that wiping this temporary value cannot reach the config's
      // own array.
      SecureCharValue secretData = new SecureCharValue(object.encoded.clone());
      this.setPassword(hgd, secretData);
      secretData.wipe();
      String hgp = this.certPasswordAlias(object.alias);
      SecureCharValue passData = object.getPassword();
      // An empty password is stored as a zero-length array, which gives a length entry of "0" and
      // no chunks.
      SecureCharValue pass = new SecureCharValue(passData.isEmpty()?"".getBytes():passData.getUtf8Bytes().clone());
      this.setPassword(hgp, pass);
      pass.wipe();
      logger.log(ReportLogger.infoLevel, this.getClass(),
                     "Stored user certificate " + object.alias + " data and password in the private section. SecureStorage = " + this
                        .getStoreType());
   }

   /**
    * Clears key entries through KeyStoreUtils and persists the client store; trusted certificates
    * are untouched.
    */
   protected void clearClientEntries() throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         this.keyStoreUtil.removeKeyEntries(keyStore);
         this.persistClientKeystore(keyStore);
      } catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot clear client keystore entries", e);
      }
   }

   /**
    * Deletes one alias and persists. Each call opens and writes the whole store, so deleting many
    * chunks repeats that cost once per chunk.
    */
   @Override
   public void removeKey(String alias) throws SecureStorageException {
      try {
         KeyStore keyStore = this.openClientKeyStore();
         keyStore.deleteEntry(alias);
         this.persistClientKeystore(keyStore);
      } catch (KeyStoreException e) {
         throw new SecureStorageException(
            "Cannot delete key entry with alias " + alias + " from the client keystore. SecureStorage = " + this
               .getStoreType(), e);
      }
   }

   /**
    * Returns null unless a subclass overrides it. getKey2 and restoreKeyStore fall back to this
    * value when an unprotected read fails.
    */
   protected char[] getKeyStorePassword() {
      return null;
   }

   /**
    * Must return the store that holds CA certificates. Callers change the returned object and then
    * pass it to persistTrustedKeystore.
    */
   protected abstract KeyStore getTrustedKeyStore() throws SecureStorageException;

   /**
    * Called for every read and write of keys and secrets, often several times in one public call,
    * so its cost repeats with each call.
    */
   protected abstract KeyStore openClientKeyStore() throws SecureStorageException;

   /**
    * No-op by default, with the same consequence for trusted-store changes as
    * persistClientKeystore has for the client store.
    */
   protected void persistTrustedKeystore(KeyStore keyStore) throws SecureStorageException {
   }

   /**
    * Stores an existing key's encoded bytes as one direct entry under the alias, without a length
    * entry or chunks. It is read back by looking up the alias itself, not through the length
    * entry.
    */
   protected void storeSecretKey(String alias, Key key) throws SecureStorageException {
      SecureCharValue keyValue = new SecureCharValue(key.getEncoded());

      try {
         KeyStore keyStore = this.openClientKeyStore();
         this.storeChunk(keyStore, alias, keyValue.getUtf8Bytes());
         this.persistClientKeystore(keyStore);
         logger.log(ReportLogger.infoLevel, this.getClass(), "Stored secret with alias " + alias + " to the client keystore directly. SecureStorage = " + this.getStoreType());
      } catch (KeyStoreException e) {
         throw new SecureStorageException("Cannot store secret with alias " + alias + " to the client keystore directly", e);
      } finally {
         // The temporary copy is wiped whether or not the store write succeeded.
         keyValue.wipe();
      }

   }
}
