package com.garrobex.ema.service.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ContainerReset;
import app.ServiceContainer;
import app.command.CommandResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;
import logging.ReportLogger;

/**
 * The client database as the program opens it: ServiceContainer.getDb() in safe mode, through
 * ApplicationRules, SqlCipherDatabaseAccess and EncryptedDatabaseHelper (SQLCipher stand-in on the
 * platform's SQLite, unencrypted).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(context, true);
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private static Db reopen(Context context) {
        return ApplicationRules.create(context, false, true, ReportLogger.getInstance());
    }

    @Test
    public void containerOpensSchemaAndStoresReadBackAfterReopen() {
        Db db = ServiceContainer.getInstance().getDb();
        assertTrue(db.isReady());

        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        assertTrue(db.saveProfile(directBoot));
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        assertTrue(db.saveProfile(eula));
        CommandProfile command = db.getOrCreateProfile("cmd-1", DbEnum.COMMANDS);
        command.setState(CommandResult.Status.SUCCESS);
        assertTrue(db.saveProfile(command));

        // Both files are plain SQLite at schema version 9 with the helper's tables.
        for (String name : new String[] {"MobileFusionDBEncrypted", "MobileFusionDesDBEncrypted"}) {
            SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try (Cursor tables = file.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN "
                    + "('Profile','ProfileProperty','Screenshots','Geopoints','MiscLoggingProperties','Log','LogProperty')", null)) {
                assertEquals(name, 7, tables.getCount());
            }
            assertEquals(9, file.getVersion());
            file.close();
        }

        Db again = reopen(context);
        assertEquals(ActivationState.ACTIVATED,
                ((DirectBootProfile) again.getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
        assertTrue(((EULAProfile) again.getProfile(DbEnum.EULA)).getIsAccepted());
        assertEquals(CommandResult.Status.SUCCESS,
                ((CommandProfile) again.getProfileByName("cmd-1", DbEnum.COMMANDS)).getState());
    }

    @Test
    public void platformManagerIsBuiltOnAFreshDatabase() {
        // The Application's start reaches getPlatformManager() before anything has stored the direct boot data.
        assertNotNull(ServiceContainer.getInstance().getPlatformManager());
        assertNull(ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA));
    }

    @Test
    public void upgradeFromVersion5KeepsProfilesDropsPasswordPropertiesAndAddsTables() {
        Db db = ServiceContainer.getInstance().getDb();
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        eula.setLatestSelectedLanguage(4);
        db.saveProfile(eula);

        // Turn the file back into a version 5 database: no Geopoints or log tables, an old password property.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("MobileFusionDBEncrypted").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[] {"Geopoints", "MiscLoggingProperties", "Log", "LogProperty"}) {
            file.execSQL("DROP TABLE " + table);
        }
        file.execSQL("INSERT INTO ProfileProperty (ProfileId, Name, Value) VALUES (" + eula.getProfileId()
                + ", 'password.length', '8')");
        file.setVersion(5);
        file.close();

        Db upgraded = reopen(context);
        EULAProfile read = upgraded.getProfile(DbEnum.EULA);
        assertTrue(read.getIsAccepted());
        assertEquals(4, read.getLatestSelectedLanguage());
        assertEquals(eula.getProfileId(), read.getProfileId());

        upgraded.getLogAccess().setSmsLastSyncTime("1700");
        assertEquals("1700", upgraded.getLogAccess().getSmsLastSyncTime());

        SQLiteDatabase after = SQLiteDatabase.openDatabase(context.getDatabasePath("MobileFusionDBEncrypted").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, after.getVersion());
        try (Cursor password = after.rawQuery("SELECT * FROM ProfileProperty WHERE Name = 'password.length'", null)) {
            assertFalse(password.moveToFirst());
        }
        after.close();
    }

    @Test
    public void upgradeFromVersion3RebuildsTheWholeSchema() {
        assertTrue(ServiceContainer.getInstance().getDb().isReady());
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("MobileFusionDBEncrypted").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        file.setVersion(3);
        file.close();

        assertTrue(reopen(context).isReady());

        SQLiteDatabase after = SQLiteDatabase.openDatabase(context.getDatabasePath("MobileFusionDBEncrypted").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, after.getVersion());
        try (Cursor tables = after.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN "
                + "('Profile','ProfileProperty','Screenshots','Geopoints','MiscLoggingProperties','Log','LogProperty')", null)) {
            assertEquals(7, tables.getCount());
        }
        after.close();
    }

    @Test
    public void logStoreOpensTheDatabaseWhenItIsTheFirstUse() {
        assertTrue(reopen(context).getLogAccess().getLogsByApp("security").isEmpty());
    }

    @Test
    public void profilesOfTheOldUnencryptedDatabaseAreCopiedIntoTheNewOne() {
        // The database an older client left: profiles and their properties in plain MobileFusionDB.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MobileFusionDB"), null);
        old.execSQL("CREATE TABLE Profile (Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Type TEXT,Signature TEXT)");
        old.execSQL("CREATE TABLE ProfileProperty (ProfileId INTEGER,Name TEXT,Value TEXT)");
        old.execSQL("INSERT INTO Profile (Id, Name, Type) VALUES (7, 'DIRECT_BOOT_DATA', 'DIRECT_BOOT_DATA')");
        old.execSQL("INSERT INTO ProfileProperty (ProfileId, Name, Value) VALUES (7, 'ActivationStatus', 'ACTIVATED')");
        old.setVersion(3);
        old.close();
        context.deleteDatabase("MobileFusionDBEncrypted");
        context.deleteDatabase("MobileFusionDesDBEncrypted");

        Db migrated = reopen(context);

        assertEquals(ActivationState.ACTIVATED,
                ((DirectBootProfile) migrated.getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
        // The old database had its schema, so it was not created fresh.
        assertFalse(MobileFusionDbHelper.getInstance(context).isFreshDatabase());
    }
}
