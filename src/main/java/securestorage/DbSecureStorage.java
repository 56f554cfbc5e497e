/*
 * Keeps both KeyStores as Base64 text inside the enrolment profile of a Db. The whole store is
 * decoded on every open, and the profile is re-encoded and saved on every persist. Each open
 * therefore returns a new KeyStore object, so the persist calls the base class makes after each
 * change are what make that change last. The store password is the direct-boot profile's token,
 * read anew for each encode and decode.
 */
package securestorage;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.SecureStorageException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * Implement the interface to save the secure data/secret in Db.
 */
public class DbSecureStorage extends AbstractSecureStorage {
   /**
    * Source of both profiles. Every store operation goes through it, and this class does no
    * caching.
    */
   private final Db database;

   DbSecureStorage(final Db database) {

      this.database = database;
   }

   /**
    * Fetches the profile just before saving, so the other fields are saved back as fetched and
    * only the trust-store text is replaced.
    */
   private void saveTrustStore(final KeyStore driverTrustStore)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
      final EnrolProfile profile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
      profile.setClientTruststore(keyStoreUtil.storeToBase64(driverTrustStore, getKeyStorePassword()));
      database.saveProfile(profile);
   }

   private void saveClientKeystore(final KeyStore clientKeyStore)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
      final EnrolProfile profile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
      profile.setClientKeystore(keyStoreUtil.storeToBase64(clientKeyStore, getKeyStorePassword()));
      database.saveProfile(profile);
   }

   /**
    * Produces a fresh KeyStore on every call, so two opened copies never share changes unless the
    * first was saved in between.
    */
   private KeyStore readTrustStore()
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
      final EnrolProfile profile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
      return keyStoreUtil.loadFromBase64(profile.getClientTrustStore(), getKeyStorePassword());
   }

   private KeyStore readClientKeystore()
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
      final EnrolProfile profile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
      return keyStoreUtil.loadFromBase64(profile.getClientKeystore(), getKeyStorePassword());
   }

   /**
    * Returns the trusted store here, while getBackupKeyStore returns the client store.
    */
   @Override
   public KeyStore getKeyStore() throws SecureStorageException {
      return getTrustedKeyStore();
   }

   @Override
   public KeyStore getBackupKeyStore() throws SecureStorageException {
      return openClientKeyStore();
   }

   /**
    * If the base lookup yields null, the nickname is read as one direct secret-key entry, the form
    * storeSecretKey writes. If that entry is also absent, null is returned.
    */
   @Override
   public SecureByteValue getSecret(final String nickname) throws SecureStorageException {
      SecureByteValue secretByteValue = super.getSecret(nickname);
      if (secretByteValue != null) {
         return secretByteValue;
      } else {
         try {
            KeyStore keyStore = this.openClientKeyStore();
            Entry entry = keyStore.getEntry(nickname, null);
            if (entry instanceof SecretKeyEntry) {
               SecretKeyEntry secretEntry = (SecretKeyEntry)entry;
               secretByteValue = new SecureByteValue(secretEntry.getSecretKey().getEncoded());
            }
         } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            throw new SecureStorageException("Error retrieving byte secret from key store", e);
         }
      }

      return secretByteValue;
   }

   /**
    * Same fallback as getSecret, building a SecureCharValue from the direct entry's encoded bytes.
    */
   @Override
   public SecureCharValue getPassword(final String s) throws SecureStorageException {
      SecureCharValue secretByteValue = super.getPassword(s);
      if (secretByteValue != null) {
         return secretByteValue;
      } else {
         try {
            KeyStore keyStore = this.openClientKeyStore();
            Entry entry = keyStore.getEntry(s, null);
            if (entry instanceof SecretKeyEntry) {
               SecretKeyEntry secretEntry = (SecretKeyEntry)entry;
               secretByteValue = new SecureCharValue(secretEntry.getSecretKey().getEncoded());
            }
         } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            throw new SecureStorageException("Error retrieving char secret from key store", e);
         }
      }

      return secretByteValue;
   }


   /**
    * Wraps encoding, database and I/O errors as SecureStorageException, so base-class callers see
    * a single exception type.
    */
   @Override
   protected void persistClientKeystore(final KeyStore keyStore) throws SecureStorageException {
      try {
         saveClientKeystore(keyStore);
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
         throw new SecureStorageException("Cannot persist client keystore", e);
      }
   }

   @Override
   public String getStoreType() {
      return "DB";
   }

   @Override
   protected KeyStore getTrustedKeyStore() throws SecureStorageException {
      try {
         return readTrustStore();
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
         throw new SecureStorageException("Cannot get trusted keystore", e);
      }
   }

   /**
    * Reads the token on each call and returns a new char array. A null token gives a null
    * password, the same value the base class uses by default.
    */
   @Override
   protected char[] getKeyStorePassword() {
      final DirectBootProfile profile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
      if(profile.getToken() == null) {
         return null;
      }
      return profile.getToken().toCharArray();
   }

   /**
    * Opening decodes the stored Base64 text; encoding, decoding or I/O failures surface as
    * SecureStorageException.
    */
   @Override
   protected KeyStore openClientKeyStore() throws SecureStorageException {
      try {
         return readClientKeystore();
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
         throw new SecureStorageException("Cannot get client keystore", e);
      }
   }

   @Override
   protected void persistTrustedKeystore(final KeyStore trustStore) throws SecureStorageException {
      try {
         saveTrustStore(trustStore);
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
         throw new SecureStorageException("Cannot persist trusted keystore", e);
      }
   }
}
