package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.device2.DeviceInfo;
import app.device2.HmacSigner;
import app.device2.DeviceIdHelper;

import com.garrobex.emalib.util.CryptoHelper;

import logging.ReportLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Implements encryption of database and transparent access to it
 *
 */
public class EncryptedDatabaseHelper extends SQLiteOpenHelper {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private final String databaseName;
    private final boolean debugBuild;
    private final String passphraseFileName;
    private SQLiteDatabase database;

    EncryptedDatabaseHelper(Context context, String databaseName, String passphraseFileName, boolean debugBuild) {
        // Version 9 is the schema level that onUpgrade steps up to.
        super(context, databaseName, null, 9);
        this.context = context;
        this.databaseName = databaseName;
        this.debugBuild = debugBuild;
        this.passphraseFileName = passphraseFileName;

        // The SQLCipher native libraries must load before any database is opened.
        SQLiteDatabase.loadLibs(context.getApplicationContext());
    }

    /**
     * Gets UUID derived from the device Serial Number
     *
     * @return device UUID from Serial Number, or an empty string if it is not available
     */
    private String getSerialNumber() {
        String serialNumber = DeviceInfo.getSerialNumber();

        final String deviceId;

        // An invalid serial yields an empty device id. getHashedSerialPassphrase then hashes the
        // file passphrase alone.
        if (DeviceIdHelper.isValidDeviceId(serialNumber)) {
            logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Using Serial Number for UUID: " + serialNumber);
            deviceId = DeviceIdHelper.getSecureDeviceId(serialNumber);
        } else {
            logger.log(ReportLogger.warningLevel, EncryptedDatabaseHelper.class, "Can not request Serial Number: " + serialNumber);
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Generates new passphrase and write it to file
     *
     * @param file Where to save generated passphrase
     */
    private void generatePassphrase(File file) {
        logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Generate new passphrase and write it to file");

        SecureRandom secureRandom = new SecureRandom();
        // 260 random bits written in base 32 give at most 52 characters from 0-9 and a-v (260 / 5
        // = 52). Leading zero digits are dropped, so the string can be shorter.
        BigInteger token = new BigInteger(260, secureRandom);
        String passphrase = token.toString(32);
        byte[] encryptedPassphrase;
        try {
            encryptedPassphrase = new CryptoHelper().encrypt(passphrase.getBytes());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot encrypt passphrase", e);
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(encryptedPassphrase);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write passphrase to file", e);
        }
    }

    /**
     * Delete copy of database used during encryption
     */
    private void deleteTempDatabase() {
        final File file = context.getDatabasePath("tempDBName");
        boolean result = file.delete();
        if (!result) {
            throw new RuntimeException("Temp Database deletion failed.");
        }
    }

    /**
     * Move passphrase file from old location to new
     */
    private void migratePassphraseFile() {
        byte[] oldPassphrase;
        try {
            // A missing or unreadable old file counts as nothing to migrate. readFileBytes reports
            // it as a RuntimeException, which this broad catch absorbs.
            oldPassphrase = readFileBytes(context.getFileStreamPath(passphraseFileName));
        } catch (Exception ex) {
            logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Old passphrase file does not exist");
            return;
        }
        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Found random file in old location, move it to new file");

        try (FileOutputStream fileOutputStream = new FileOutputStream(getPassphraseFile())) {
            fileOutputStream.write(oldPassphrase);
        } catch (IOException e) {
            throw new RuntimeException("Cannot move passphrase from old file");
        }

        // The old copy is deleted only after the new file was written without an IOException.
        context.deleteFile(passphraseFileName);
    }

    /**
     * Delete file with passphrase, used only during encryption
     */
    private void deletePassphraseFile() {
        final File passphraseFile = getPassphraseFile();
        final boolean isDeleted = passphraseFile.delete();
        if (!isDeleted) {
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Failed to remove passphrase file");
        }
    }

    /**
     * Encrypt current database copying data to encrypted database
     *
     * @return newly created database
     */
    private SQLiteDatabase exportToEncrypted(SQLiteDatabase currentDb, String passphrase) {
        final File databasePath = context.getDatabasePath(databaseName);

        // ATTACH with KEY creates an encrypted file at the original path, which moveDatabaseToTemp
        // freed. sqlcipher_export copies the schema and data into it.
        currentDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", databasePath.getAbsolutePath(), passphrase));
        currentDb.rawExecSQL("select sqlcipher_export('encrypted')");
        currentDb.rawExecSQL("DETACH DATABASE encrypted");

        // The temp copy is closed so that deleteTempDatabase can remove it.
        currentDb.close();

        return SQLiteDatabase.openOrCreateDatabase(databasePath, passphrase, null);
    }

    /**
     * The first attempt ignores the passphrase argument and always tries the hash of the
     * old-format file passphrase. Only if that fails, after a 10 second pause, is the given
     * passphrase used with PassphraseHook.
     */
    private SQLiteDatabase openWritableWithHook(String passphrase) {
        try {
            // getOldHashedFilePassphrase also rewrites the passphrase file under the current
            // encryption, through readOldPassphrase.
            return getWritableDatabase(getOldHashedFilePassphrase());
        } catch (RuntimeException e) {
            logger.log(ReportLogger.warningLevel, EncryptedDatabaseHelper.class, "Failed to get writable database, trying to apply hook to migrate.", e);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e1) {
                logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "DB retry sleep interrupted");
            }
            return openWithHook(passphrase);
        }
    }

    /**
     * The end goal of this function is to determine corresponding passphrase and database version to be re-encrypted.
     * <p>
     * This function iterates over all the potential passphrases that need to be tested to determine if we can do
     * re-encryption on database: no passphrase, getHashedFilePassphrase, getHashedSerialPassphrase, getFilePassphrase,
     * getHashedPackagePassphrase and getPackagePassphrase.
     * <p>
     * If none of the passphrase are valid and able access the database an exception is thrown.
     *
     * @return passphrase
     */
    private String detectPassphrase() {
        // This must run first. Otherwise getFilePassphrase would find no file in the new location
        // and generate a fresh passphrase that cannot open the existing database.
        migratePassphraseFile();
        SQLiteDatabase db = null;
        String passphrase = "";

        // The candidates are tried in a fixed order, and the first one that opens the database
        // wins. Each failed attempt goes through openWritable's fallback chain, which includes a
        // 10 second sleep. So a passphrase found late in the list can cost about a minute of
        // waiting.
        try {
            try {
                db = openWritable("");
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got non encrypted db");
                return passphrase;
            } catch (SQLiteException e) { //NOPMD
                // don't do anything
            }

            try {
                passphrase = getHashedFilePassphrase();
                db = openWritable(passphrase);
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got db - ob");
                return passphrase;
            } catch (SQLiteException e) { //NOPMD
                // don't do anything
            }

            try {
                passphrase = getHashedSerialPassphrase();
                db = openWritable(passphrase);
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got db - ob with deviceId");
                return passphrase;
            } catch (SQLiteException e) { //NOPMD
                // don't do anything
            }

            try {
                passphrase = getFilePassphrase();
                db = openWritable(passphrase);
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got db - non ob");
                return passphrase;
            } catch (SQLiteException e) { //NOPMD
                // don't do anything
            }

            try {
                passphrase = getHashedPackagePassphrase();
                db = openWritable(passphrase);
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got db - other1");
                return passphrase;
            } catch (SQLiteException e) { //NOPMD
                // don't do anything
            }

            try {
                passphrase = getPackagePassphrase();
                db = openWritable(passphrase);
                logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Got db - other2");
                return passphrase;
            } catch (SQLiteException e) {
                final String msg = "Unable to open database - invalid passphrase.";
                throw new RuntimeException(msg, e);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Move our current database to a temp file. This is necessary because we cannot open a database,
     * re-encrypt, and put in its place a file which is already in use.
     * So instead, we must open the original one and create and populate and re-encrypted copy in its place.
     */
    private synchronized void moveDatabaseToTemp() {
        final File file = context.getDatabasePath(databaseName);
        File tempFile = context.getDatabasePath("tempDBName");
        // A rename, not a copy, so the original path is empty until exportToEncrypted recreates
        // it.
        boolean result = file.renameTo(tempFile);
        if (!result) {
            throw new RuntimeException("Copying Database to temp file failed.");
        }
    }

    /**
     * Check length of passphrase
     *
     * @param encryptedPassphrase Passphrase stored in file
     * @return possible that this is valid passphrase
     */
    private boolean isValidPassphraseLength(final byte[] encryptedPassphrase) {
        // helpful for debugging to know that we're seeing the expected length
        return 80 == encryptedPassphrase.length;
    }

    private boolean hasMobileFusionDb() {
        String fusionDbPath = context.getDatabasePath("MobileFusionDB").getAbsolutePath();
        return new File(fusionDbPath).exists();
    }

    /**
     * Reads the encrypted passphrase from file and decrypt it.
     *
     * @return passphrase for database
     */
    private String readPassphrase(File file) {
        logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Read passphrase from file");
        byte[] encryptedPassphrase = readFileBytes(file);

        // A length mismatch is only logged. Decryption is still attempted.
        if (!isValidPassphraseLength(encryptedPassphrase)) {
            final int length = encryptedPassphrase.length;
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Passphrase not expected length: " + length);
        }
        String passphrase;
        try {
            // Files written by generatePassphrase or readOldPassphrase decrypt here. If the file
            // decrypts only the older way, readOldPassphrase converts it in place, so later reads
            // succeed on this path.
            passphrase = new String(new CryptoHelper().decryptGcm(encryptedPassphrase));
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Trying to read using old encryption");
            passphrase = readOldPassphrase(file);
        }
        return passphrase;
    }

    /**
     * Drop table deletes all data, therefore runs create table.
     */
    private void recreateTables() {
        database.execSQL("DROP TABLE IF EXISTS ProfileProperty");
        database.execSQL("DROP TABLE IF EXISTS Profile");
        database.execSQL("DROP TABLE IF EXISTS Screenshots");
        database.execSQL("DROP TABLE IF EXISTS Geopoints");
        database.execSQL("DROP TABLE IF EXISTS MiscLoggingProperties");
        database.execSQL("DROP TABLE IF EXISTS LogProperty");
        database.execSQL("DROP TABLE IF EXISTS Log");
        // Recreate tables
        database.execSQL("CREATE TABLE Profile (Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Type TEXT,Signature TEXT)");
        database.execSQL("CREATE TABLE ProfileProperty (ProfileId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(ProfileId) REFERENCES Profile(Id))");
        database.execSQL("CREATE TABLE Screenshots (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,URL TEXT,Image BLOB)");
        database.execSQL("CREATE TABLE Geopoints (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Type TEXT,GPSTime INTEGER,Tzoffset TEXT,Latitude REAL,Longitude REAL,Altitude REAL,Speed REAL,Direction REAL,Accuracy REAL)");
        database.execSQL("CREATE TABLE MiscLoggingProperties (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Value TEXT)");
        database.execSQL("CREATE TABLE Log (Id INTEGER PRIMARY KEY AUTOINCREMENT,EventTime TEXT,AppName TEXT)");
        database.execSQL("CREATE TABLE LogProperty (LogId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(LogId) REFERENCES Log(Id))");
    }

    /**
     * Copies profiles and their properties from the old MobileFusionDB database into this database.
     */
    private void migrateOldData() {
        if (!hasMobileFusionDb()) {
            return;
        }

        final MobileFusionDbHelper oldDatabase = MobileFusionDbHelper.getInstance(context);
        if (oldDatabase != null && oldDatabase.isAvailable()) {
            try (final Cursor oldCursor = oldDatabase.getProfiles()) {

                if (null != oldCursor) {
                    while (oldCursor.moveToNext()) {
                        // id is autoincrement, so get current id and use it with sub-tables with profile properties
                        final int id = oldCursor.getInt(oldCursor.getColumnIndex("Id"));
                        // One transaction per profile, so a failure mid-loop leaves the earlier
                        // profiles committed.
                        database.beginTransaction();
                        try {
                            final int typeIndex = oldCursor.getColumnIndex("Type");
                            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Copying old database data (" + oldCursor.getString(typeIndex) + ") over to new database.");

                            final ContentValues values = new ContentValues();
                            values.put("Name", oldCursor.getString(oldCursor.getColumnIndex("Name")));
                            values.put("Type", oldCursor.getString(typeIndex));
                            values.put("Signature", oldCursor.getString(oldCursor.getColumnIndex("Signature")));

                            // Id is autoincrement, so the new row may get an id different from the
                            // old one. Properties are linked to dbId, while the old id is used
                            // only to read them.
                            int dbId = (int) database.insert("Profile", null, values);

                            // insert was successful, therefore proceed to properties
                            if (dbId != -1) {
                                final Map<String, String> profileProperties = oldDatabase.getProfileProperties(id);
                                for (final Map.Entry<String, String> property : profileProperties.entrySet()) {
                                    final ContentValues cValues = new ContentValues();
                                    cValues.put("ProfileId", dbId);
                                    cValues.put("Name", property.getKey());
                                    cValues.put("Value", property.getValue());
                                    database.insert("ProfileProperty", null, cValues);
                                }
                            }

                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                }

            } catch (android.database.sqlite.SQLiteException ex) {
                logger.log(ReportLogger.warningLevel, EncryptedDatabaseHelper.class, "Failed to get data from old database");
            } finally {
                // The old database is closed whether or not copying succeeded.
                oldDatabase.closeDatabase();
            }

        }
    }

    /**
     * Reads the encrypted passphrase from file and decrypt it.
     * It will then encrypt it using the new encryption process and write it to file.
     *
     * @return passphrase for database
     */
    private String readOldPassphrase(File file) {
        logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Read old passphrase from file");
        byte[] encryptedPassphrase = readFileBytes(file);

        if (!isValidPassphraseLength(encryptedPassphrase)) {
            final int length = encryptedPassphrase.length;
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Passphrase not expected length: " + length);
        }
        try {
            final String passphrase = new String(new CryptoHelper().decryptCbc(encryptedPassphrase));

            // re-encrypt with new encryption
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Re-encrypting and updating file");

            byte[] newEncryptedPassphrase = new CryptoHelper().encrypt(passphrase.getBytes());

            // The file is overwritten, not appended to, so it holds only the new ciphertext.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                fileOutputStream.write(newEncryptedPassphrase);
            }

            return passphrase;
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.warningLevel, EncryptedDatabaseHelper.class, "Cannot decrypt passphrase");
            throw new RuntimeException("Cannot decrypt passphrase", e);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write re-encrypted passphrase to file", e);
        }
    }

    /**
     * A failure here is retried through openWritableWithHook. A SQLiteException reaches the caller
     * only if every fallback also fails.
     */
    private SQLiteDatabase openWritable(String passphrase) {

        try {
            return getWritableDatabase(passphrase);
        } catch (SQLiteException e) {
            logger.log(ReportLogger.warningLevel, EncryptedDatabaseHelper.class, "Failed to get writable database, trying again", e);
            return openWritableWithHook(passphrase);
        }
    }

    /**
     * Get passphrase file, it will be used to store the encrypted passphrase
     */
    private File getPassphraseFile() {
        // getDir places the file in the app-private "db" directory and creates that directory if
        // needed.
        final File dir = context.getDir("db", Context.MODE_PRIVATE);
        return new File(dir, passphraseFileName);
    }

    /**
     * A single read of at most 80 bytes, which is the expected encrypted passphrase length. Any
     * bytes past 80 are not returned. The result is trimmed to the count actually read.
     */
    private byte[] readFileBytes(File file) {
        int arraySize = 80;
        byte[] bufferWithSize = new byte[arraySize];
        int bytesRead;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            bytesRead = fileInputStream.read(bufferWithSize);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read passphrase from file", e);
        }
        byte[] buffer = new byte[bytesRead];
        System.arraycopy(bufferWithSize, 0, buffer, 0, bytesRead);
        return buffer;
    }

    /**
     * The hook keys the connection before SQLCipher reads the file. It then asks SQLCipher to
     * migrate a file written in an older SQLCipher format.
     */
    private SQLiteDatabase openWithHook(String passphrase) {
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(databaseName), passphrase, null, new PassphraseHook(passphrase));
    }

    /**
     * @return hash of file passphrase
     */
    protected String getHashedFilePassphrase() {
        HmacSigner signer = new HmacSigner();
        signer.update(getFilePassphrase());
        return signer.sign();
    }

    /**
     * @return passphrase from file, generated first if the file does not exist
     */
    protected String getFilePassphrase() {
        File file = getPassphraseFile();

        if (!file.exists()) {
            logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Passphrase file not found. Generating new passphrase");
            generatePassphrase(file);
        }
        return readPassphrase(file);
    }

    /**
     * Encrypt the database.
     * In debug builds the database is not encrypted and is only opened.
     * <p>
     * In order to not lock the database file while performing encryption we do the following:
     * 1. detect the passphrase that protects the existing database
     * 2. move the database to a temporary database
     * 3. open the temporary database and export it to the original path, encrypted with the new passphrase
     * 4. delete the temporary database
     * <p>
     * Then the method returns the opened (and encrypted) database instance.
     *
     * @return The newly encrypted database
     */
    public synchronized SQLiteDatabase encryptDatabase() {
        // The order below is fixed. The old passphrase must be found before its file is deleted.
        // The file must be deleted before getHashedFilePassphrase, so that a fresh passphrase is
        // generated and the new key differs from the old one. The database must be renamed before
        // the export, so the original path is free to take the encrypted copy.
        if (debugBuild) {
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "It is Debug build, do not encrypt database.");
            return openDatabase();
        }

        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Start encrypting database...");

        // close this db before encrypting
        if (null != database) {
            database.close();
        }

        final String oldPassphrase = detectPassphrase();

        // With the file gone, the next getFilePassphrase call writes a new random passphrase. From
        // here until the export, the old key exists only in oldPassphrase.
        deletePassphraseFile();

        moveDatabaseToTemp();

        // open database copy with old passphrase
        final SQLiteDatabase oldDatabase = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tempDBName"), oldPassphrase, null, new PassphraseHook(oldPassphrase));
        final int currentVersion = oldDatabase.getVersion();

        // create new encrypted database
        String newPassphrase = getHashedFilePassphrase();
        SQLiteDatabase encryptedDatabase = exportToEncrypted(oldDatabase, newPassphrase);
        // The version read from the temp copy is written onto the new file, so the helper sees the
        // same schema version after the swap.
        encryptedDatabase.setVersion(currentVersion);

        // Assigned before deleteTempDatabase, so the field already holds the new database if that
        // deletion throws.
        database = encryptedDatabase;

        deleteTempDatabase();

        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Database is successfully encrypted.");

        return database;
    }

    /**
     * @return serial number of device, or the package name if it is empty
     */
    protected String getPackagePassphrase() {
        String serialNumber = DeviceInfo.getSerialNumber();
        String packagePassPharse = "com.brarovia.mobilefusion.client";
        // This test only checks for empty, unlike DeviceIdHelper.isValidDeviceId in getSerialNumber. With no
        // serial number, the fixed package string becomes the passphrase.
        if (!TextUtils.isEmpty(serialNumber)) {
            packagePassPharse = serialNumber;
        }
        return packagePassPharse;
    }

    /**
     * @return hash of serial number of device, or of the package name if it is empty
     */
    protected String getHashedPackagePassphrase() {
        String serialNumber = DeviceInfo.getSerialNumber();
        String packagePassPharse = "com.brarovia.mobilefusion.client";
        if (!TextUtils.isEmpty(serialNumber)) {
            packagePassPharse = serialNumber;
        }
        HmacSigner signer = new HmacSigner();
        signer.update(packagePassPharse);
        return signer.sign();
    }

    /**
     * Open this database for Read/Write.
     * In non-debug builds, if the database cannot be opened with the hashed file passphrase,
     * it is re-encrypted (see {@link #encryptDatabase}).
     *
     * @return The opened database
     */
    public SQLiteDatabase openDatabase() {
        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Open database - " + databaseName);

        // Debug builds open with an empty passphrase and never re-encrypt.
        if (debugBuild) {
            database = openWritable("");
        } else {
            try {
                database = openWritable(getHashedFilePassphrase());

                logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Database is opened with ob passphrase.");
            } catch (SQLiteException e) {
                logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Failed to open database with ob passphrase", e);

                database = encryptDatabase();

                logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Database is opened re-encrypted with new ob passphrase.");
            }
        }

        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Database is successfully opened.");

        return database;
    }

    /**
     * A deliberate no-op, so the shared connection held in database stays open. deleteDatabase is
     * the way to close it.
     */
    @Override
    public synchronized void close() {
        // do not use. Database remains opened.
    }

    synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    // Closes and deletes the database file, and its passphrase file if the database was deleted
    boolean deleteDatabase() {
        // database must already be set by openDatabase, encryptDatabase, onCreate or onUpgrade. A
        // null field throws here.
        database.close();

        boolean isDbDeleted = context.getDatabasePath(databaseName).delete();
        // The passphrase file is removed only when the database file is gone, so a remaining
        // database never loses its key.
        if (isDbDeleted) {
            deletePassphraseFile();
        }

        return isDbDeleted;
    }

    /**
     * @return hash of an old version of the file passphrase
     */
    protected String getOldHashedFilePassphrase() {
        HmacSigner signer = new HmacSigner();

        final File file = getPassphraseFile();

        // If the file is missing, a new passphrase is generated and then read back through
        // readOldPassphrase.
        if (!file.exists()) {
            logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "Old Passphrase file not found. Generating new passphrase");
            generatePassphrase(file);
        }

        signer.update(readOldPassphrase(file));

        return signer.sign();
    }

    /**
     * @return hash of the file password and the serial number of device
     */
    protected String getHashedSerialPassphrase() {
        HmacSigner signer = new HmacSigner();
        // The serial part may be empty; see getSerialNumber.
        signer.update(getFilePassphrase() + getSerialNumber());
        return signer.sign();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "OnCreate db");
        // Stored before migrateOldData, which writes through the field, not through the parameter.
        database = sqLiteDatabase;

        sqLiteDatabase.execSQL("CREATE TABLE Profile (Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Type TEXT,Signature TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE ProfileProperty (ProfileId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(ProfileId) REFERENCES Profile(Id))");
        sqLiteDatabase.execSQL("CREATE TABLE Screenshots (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,URL TEXT,Image BLOB)");
        sqLiteDatabase.execSQL("CREATE TABLE Geopoints (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Type TEXT,GPSTime INTEGER,Tzoffset TEXT,Latitude REAL,Longitude REAL,Altitude REAL,Speed REAL,Direction REAL,Accuracy REAL)");
        sqLiteDatabase.execSQL("CREATE TABLE MiscLoggingProperties (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Value TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE Log (Id INTEGER PRIMARY KEY AUTOINCREMENT,EventTime TEXT,AppName TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE LogProperty (LogId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(LogId) REFERENCES Log(Id))");
        migrateOldData();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "OnUpgrade db");
        // Stored first because recreateTables works on the field.
        database = sqLiteDatabase;

        if (oldVersion != newVersion) {
            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "Old version: " + oldVersion + " New version: " + newVersion);

            logger.log(ReportLogger.infoLevel, EncryptedDatabaseHelper.class, "db version: " + sqLiteDatabase.getVersion());
            logger.log(ReportLogger.debugLevel, EncryptedDatabaseHelper.class, "db path: " + sqLiteDatabase.getPath());

            // Steps run in this order for every oldVersion below the target. For example, starting
            // from 4: create Screenshots, delete the password properties, rebuild Profile, create
            // Geopoints, then the version 9 tables. Starting from 6, only the last three steps
            // apply.
            if (4 == oldVersion) {
                sqLiteDatabase.execSQL("CREATE TABLE Screenshots (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,URL TEXT,Image BLOB)");
            }

            // Remove all password and encryption specific properties.
            if (4 == oldVersion || 5 == oldVersion) {
                sqLiteDatabase.execSQL("DELETE FROM ProfileProperty WHERE Name = \"password.length\" OR " + "Name = \"password.length.min\" OR " + "Name = \"password.lock\" OR " + "Name = \"password.lock.auto\" OR " + "Name = \"password.properties.uppercase\" OR " + "Name = \"password.properties.lowercase\" OR " + "Name = \"password.properties.symbol\" OR " + "Name = \"password.properties.numeric\" OR " + "Name = \"password.properties.alphabetic\" OR " + "Name = \"password.wipe\" OR " + "Name = \"password.age\" OR " + "Name = \"password.history\" OR " + "Name = \"encryption\" OR " + "Name = \"restriction\"");
            }

            if (oldVersion < 4) {
                // recreateTables builds the whole current schema, so the steps below do not apply.
                recreateTables();
                return;
            }
            // Recreate the Profile table, keeping its rows
            if (oldVersion < 7) {
                sqLiteDatabase.execSQL("CREATE TEMPORARY TABLE Temp_Database(Id, Name, Type, Signature);");
                sqLiteDatabase.execSQL("INSERT INTO Temp_Database SELECT Id, Name, Type, Signature FROM Profile;");
                sqLiteDatabase.execSQL("DROP TABLE Profile;");
                sqLiteDatabase.execSQL("CREATE TABLE Profile (Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Type TEXT,Signature TEXT)");
                sqLiteDatabase.execSQL("INSERT INTO Profile SELECT Id, Name, Type, Signature FROM Temp_Database;");
                sqLiteDatabase.execSQL("DROP TABLE Temp_Database;");
            }
            if (oldVersion < 8) {
                sqLiteDatabase.execSQL("CREATE TABLE Geopoints (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Type TEXT,GPSTime INTEGER,Tzoffset TEXT,Latitude REAL,Longitude REAL,Altitude REAL,Speed REAL,Direction REAL,Accuracy REAL)");
            }
            if (oldVersion < 9) {
                sqLiteDatabase.execSQL("CREATE TABLE MiscLoggingProperties (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Value TEXT)");
                sqLiteDatabase.execSQL("CREATE TABLE Log (Id INTEGER PRIMARY KEY AUTOINCREMENT,EventTime TEXT,AppName TEXT)");
                sqLiteDatabase.execSQL("CREATE TABLE LogProperty (LogId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(LogId) REFERENCES Log(Id))");
            }
        }
    }

    private static class PassphraseHook implements SQLiteDatabaseHook {
        private final String passphrase;

        PassphraseHook(String passphrase) {
            this.passphrase = passphrase;
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            database.rawExecSQL("PRAGMA cipher_migrate");
        }

        @Override
        public void preKey(SQLiteDatabase database) {
            database.execSQL(String.format("PRAGMA key = '%s'", passphrase));
        }
    }
}
