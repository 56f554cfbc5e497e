package com.garrobex.ema.service.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import state.ActivationState;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.ReportLogger;

/**
 * Db's stores over the app's SQLite database. The program reaches the file through
 * SqlCipherDatabaseAccess, whose SQLCipher native library does not load on the JVM; here the same
 * schema (EncryptedDatabaseHelper.onCreate) is opened with the platform SQLite instead.
 */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

    private Db db;
    private SQLiteDatabase sqlite;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sqlite = SQLiteDatabase.create(null);
        sqlite.execSQL("CREATE TABLE Profile (Id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT,Type TEXT,Signature TEXT)");
        sqlite.execSQL("CREATE TABLE ProfileProperty (ProfileId INTEGER,Name TEXT,Value TEXT,FOREIGN KEY(ProfileId) REFERENCES Profile(Id))");
        sqlite.execSQL("CREATE TABLE Geopoints (ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,Type TEXT,GPSTime INTEGER,Tzoffset TEXT,Latitude REAL,Longitude REAL,Altitude REAL,Speed REAL,Direction REAL,Accuracy REAL)");
        final DatabaseAccess access = new PlainAccess(sqlite);
        db = new Db(context, false, ReportLogger.getInstance()) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            protected DatabaseAccess getDatabaseAccess(DbEnum profileType) {
                return access;
            }

            @Override
            public LogStore getLogAccess() {
                return new LogStore(access);
            }
        };
    }

    @After
    public void tearDown() {
        sqlite.close();
    }

    @Test
    public void lookupsTellStoredFromNew() {
        assertNull(db.getProfile(DbEnum.EULA));
        assertNull(db.getProfileByName("none", DbEnum.COMMANDS));
        EULAProfile fresh = db.loadProfile(DbEnum.EULA);
        assertEquals(0, fresh.getProfileId());
        assertFalse(fresh.getIsAccepted());
    }

    @Test
    public void saveReplacesPropertiesAndDeleteRemovesProfile() {
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        eula.setLatestSelectedLanguage(3);
        db.saveProfile(eula);

        EULAProfile again = db.loadProfile(DbEnum.EULA);
        again.clearParams();
        again.setLatestSelectedLanguage(5);
        db.saveProfile(again);

        List<EULAProfile> all = db.getProfiles(DbEnum.EULA);
        assertEquals(1, all.size());
        assertEquals(5, all.get(0).getLatestSelectedLanguage());
        assertFalse(all.get(0).getIsAccepted());

        assertTrue(db.deleteProfile(new EULAProfile(DbEnum.EULA.getProfileType())));
        assertNull(db.getProfile(DbEnum.EULA));
        assertFalse(db.deleteProfile(new EULAProfile(DbEnum.EULA.getProfileType())));
        // A copy loaded before the delete is refused and leaves no properties behind.
        assertFalse(db.saveProfile(again));
        assertEquals(0, DatabaseUtils.queryNumEntries(sqlite, "ProfileProperty"));
    }

    @Test
    public void clientVersionNeverMovesBackwards() {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setClientVersion("12");
        db.saveProfile(misc);

        MiscDataProfile older = db.loadProfile(DbEnum.MISC_DATA);
        older.setClientVersion("9");
        db.saveProfile(older);
        assertEquals("12", ((MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA)).getClientVersion());

        older.setClientVersion("13");
        db.saveProfile(older);
        assertEquals("13", ((MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA)).getClientVersion());
    }

    @Test
    public void activatedStandardManagementTypeTurnsToUserPrivacy() {
        assertEquals("", db.getActivationType());

        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("standard");
        db.saveProfile(directBoot);
        assertEquals("standard", db.getManagementMode());

        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        assertEquals("standard", db.getDirectBootManagementType());
        assertEquals("USER_PRIVACY", db.getDeviceMode());
    }

    @Test
    public void geopointsKeepTheirBearing() {
        Geopoint point = new Geopoint();
        point.setType("GPS");
        point.setGpsTime(1000L);
        point.setBearing(90f);
        point.setAccuracy(25f);
        assertTrue(db.addGeopoint(point));

        List<Geopoint> read = db.getGeopoints(10);
        assertEquals(1, read.size());
        assertEquals(90f, read.get(0).getBearing(), 0f);
        assertEquals(25f, read.get(0).getAccuracy(), 0f);
        db.deleteGeopoints(read);
        assertTrue(db.getGeopoints(10).isEmpty());

        // A send batch reads at most its limit.
        assertTrue(db.addGeopoint(point) && db.addGeopoint(point));
        assertEquals(1, db.getGeopoints(1).size());
    }

    @Test
    public void rowOfUnknownTypeIsSkipped() {
        db.saveProfile(db.loadProfile(DbEnum.EULA));
        ContentValues cv = new ContentValues();
        cv.put("Name", "x");
        cv.put("Type", "NO_SUCH_TYPE");
        assertNotEquals(-1, ((PlainAccess) db.getDatabaseAccess(DbEnum.EULA)).insert("Profile", null, cv));
        assertEquals(1, ((List<?>) db.getProfiles(DbEnum.EULA)).size());
    }

    /** DatabaseAccess over a platform SQLite handle. */
    private static final class PlainAccess implements DatabaseAccess {
        private final SQLiteDatabase database;

        PlainAccess(SQLiteDatabase database) {
            this.database = database;
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }

        @Override
        public void endTransaction() {
            database.endTransaction();
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            return database.rawQuery(sql, selectionArgs);
        }

        @Override
        public void setTransactionSuccessful() {
            database.setTransactionSuccessful();
        }

        @Override
        public boolean isOpen() {
            return database.isOpen();
        }

        @Override
        public long insert(String table, String nullColumnHack, ContentValues values) {
            return database.insert(table, nullColumnHack, values);
        }

        @Override
        public int delete(String table, String whereClause, String[] whereArgs) {
            return database.delete(table, whereClause, whereArgs);
        }

        @Override
        public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            return database.update(table, values, whereClause, whereArgs);
        }

        @Override
        public void beginTransaction() {
            database.beginTransaction();
        }
    }
}
