/*
 * Stores typed profiles as one row in the Profile table plus name/value rows in ProfileProperty,
 * keyed by ProfileId, through a DatabaseAccess that the subclass picks for each profile type;
 * geopoints and screenshots live in tables of their own. Reads turn the first or every matching
 * Profile row into a Profile object and load its properties; saving updates or inserts the Profile
 * row, then replaces all of its properties. The backup and restore methods move data between the
 * current, re-enrol and destination profiles of four data groups through copyProfile, which
 * clears, copies and saves the target. Public methods are synchronized on the instance and call
 * each other, so transactions begin while others are still open.
 */
package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import state.ActivationState;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Subclasses decide which DatabaseAccess serves each profile type, whether the store is ready, and
 * where logs go; everything else here is built on those three methods.
 */
abstract public class Db
{
    /**
     * Two loggers are kept: this shared instance writes only the ActiveSync delete messages, while
     * the one passed to the constructor writes the client version messages in
     * writeProfileProperties.
     */
    protected ReportLogger logger = ReportLogger.getInstance();
    private final ReportLogger reportLogger;

    // Profile types removed by clearSyncProfiles.
    private static final EnumSet<DbEnum> allSyncTypes = EnumSet.of(DbEnum.APP_HANDLER,
            DbEnum.DEVICE_BREACH, DbEnum.ENROL_DATA,  DbEnum.ENROL_DATA_REENROL, DbEnum.EULA,
            DbEnum.IT_POLICY, DbEnum.MACONFIG_DATA, DbEnum.MISC_DATA, DbEnum.MISC_DATA_REENROL,
            DbEnum.PLATFORM_DATA, DbEnum.PROXY_DATA, DbEnum.PROXY_DATA_REENROL,
            DbEnum.GEOLOCATION_PROFILE, DbEnum.SECRET_DATA, DbEnum.DIRECT_BOOT_DATA,
            DbEnum.DIRECT_BOOT_DATA_REENROL, DbEnum.USER_IDENTITY, DbEnum.PERMISSIONS_DATA );

    // Profile types holding the re-enrolment copies, removed by clearReenrolProfiles.
    private static final EnumSet<DbEnum> reenrolTypes = EnumSet.of(
            DbEnum.PROXY_DATA_REENROL, DbEnum.MISC_DATA_REENROL, DbEnum.ENROL_DATA_REENROL,
            DbEnum.DIRECT_BOOT_DATA_REENROL );

    /**
     * Only the report logger is stored; the context and test flag are not kept by this class.
     */
    protected Db(Context context, boolean testMode, ReportLogger reportLogger)
    {
        this.reportLogger = reportLogger;
    }

    public abstract boolean isReady();

    /**
     * A null type is passed for screenshots and for deleteDatabase, so the subclass must accept
     * null here.
     */
    protected abstract DatabaseAccess getDatabaseAccess(DbEnum profileType);

    /**
     * Returns the Id of the first row with this name and type, or 0 when none matches; callers
     * treat 0 as "not stored". The lookup always goes through the access chosen for the type, not
     * through an access the caller may hold.
     */
    private int findProfileId(String profileName, DbEnum type)
    {
        int profileId = 0;
        //get profile id
        String queryString = "Name = ? AND Type = ? ";
        try (Cursor cursor = getDatabaseAccess(type).query("Profile", new String[]{"Id"}, queryString, new String[]{profileName, type.getProfileType()}, null, null, null))
        {
            if (cursor.moveToNext())
            {
                int profileIdIndex = cursor.getColumnIndex("Id");
                profileId = cursor.getInt(profileIdIndex);
            }
        }
        return profileId;
    }

    /**
     * The query has no ORDER BY, so "first" is whatever row the database returns first. Returns
     * null when no row has this type. The cast is unchecked: if T does not match the class the
     * type creates, the ClassCastException surfaces at the caller's assignment.
     */
    protected synchronized <T extends Profile> T findFirstProfile(DatabaseAccess databaseAccess, DbEnum type)
    {
        databaseAccess.beginTransaction();
        try (Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id", "Name", "Type", "Signature"}, "Type = ?", new String[]{type.getProfileType()}, null, null, null))
        {
            Profile profile = null;
            if(cursor.moveToNext())
            {
                profile = createProfileFromCursor(cursor);
            }

            databaseAccess.setTransactionSuccessful();
            return (T)profile;
        }
        finally
        {
            databaseAccess.endTransaction();
        }
    }

    /**
     * Same as findFirstProfile but also matches the name; null when no row has both the name and
     * the type.
     */
    protected synchronized <T extends Profile> T findProfileByName(DatabaseAccess databaseAccess, String profileName, DbEnum type)
    {
        databaseAccess.beginTransaction();
        try (Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id", "Name", "Type", "Signature"}, "Name = ? AND Type = ? ", new String[]{profileName, type.getProfileType()}, null, null, null))
        {
            Profile profile = null;
            if(cursor.moveToNext())
            {
                profile = createProfileFromCursor(cursor);
            }

            databaseAccess.setTransactionSuccessful();
            return (T)profile;
        }
        finally
        {
            databaseAccess.endTransaction();
        }
    }

    /**
     * Needs a cursor positioned on a row that has the Id, Type, Name and Signature columns.
     * Returns null when the stored Type string is not recognised by valueOfProfileType, and the
     * callers skip or return that null.
     */
    private Profile createProfileFromCursor(Cursor cursor)
    {
        int profileIdIndex = cursor.getColumnIndex("Id");
        int profileId = cursor.getInt(profileIdIndex);
        DbEnum profileType = DbEnum.valueOfProfileType(cursor.getString(cursor.getColumnIndex("Type")));
        if(profileType == null)
        {
            return null;
        }

        int profileNameIndex = cursor.getColumnIndex("Name");
        String profileName = cursor.getString(profileNameIndex);

        int profileSignatureIndex = cursor.getColumnIndex("Signature");
        String profileSignature = cursor.getString(profileSignatureIndex);

        // Properties are read through the access of the stored type; for example, a row with Id 7
        // loads every ProfileProperty row whose ProfileId is "7".
        Map<String, String> properties = loadProfileProperties(getDatabaseAccess(profileType), profileId);

        return profileType.createProfile(profileId, profileName, profileSignature, properties);
    }

    /**
     * The id is bound as text. If two rows share a Name, the later one read wins because the map
     * overwrites it. No rows gives an empty map, not null.
     */
    private synchronized Map<String, String> loadProfileProperties(DatabaseAccess databaseAccess, long profileId)
    {
        Map<String, String> properties = new HashMap<>();

        String queryString = "ProfileId = ?";

        try(Cursor cursor =  databaseAccess.query("ProfileProperty", new String[]{"Name", "Value"}, queryString, new String[]{"" + profileId}, null, null, null))
        {
            while (cursor.moveToNext())
            {
                int nameIndex = cursor.getColumnIndex("Name");
                String name = cursor.getString(nameIndex);

                int valueIndex = cursor.getColumnIndex("Value");
                String value = cursor.getString(valueIndex);

                properties.put(name, value);
            }
        }

        return properties;
    }

    /**
     * Id 0 means "not found", so nothing is deleted and false is returned. Properties are removed
     * first; the result reflects only whether the Profile row itself was deleted.
     */
    private boolean deleteProfileById(DatabaseAccess databaseAccess, int profileId)
    {
        boolean success = false;
        if(profileId != 0)
        {
            //remove Profile Properties
            databaseAccess.delete("ProfileProperty", "ProfileId = ?", new String[]{"" + profileId});
            //remove Profile Record
            int rowsChanged = databaseAccess.delete("Profile", "Id = ?", new String[]{"" + profileId});
            success = (rowsChanged > 0);
        }
        return success;
    }

    /**
     * Before writing, a MiscDataProfile may not lower the stored client version. For example,
     * stored "12" and incoming "9" logs "From 12 to 9" and puts "12" back on the incoming profile;
     * a null incoming version is logged as 0 and replaced too. If a version does not parse as an
     * int, the exception is caught, logged at INFO, and the incoming value is written unchanged.
     * This method always returns true.
     */
    private boolean writeProfileProperties(Profile profile)
    {
        if(profile instanceof MiscDataProfile)
        {
            try
            {
                MiscDataProfile currentProfile = getFirstProfile(DbEnum.MISC_DATA);
                if(currentProfile != null && currentProfile.getClientVersion() != null)
                {
                    int currentClientVersion = Integer.parseInt(currentProfile.getClientVersion());
                    MiscDataProfile incomingProfile = (MiscDataProfile)profile;
                    if(incomingProfile.getClientVersion() == null || Integer.parseInt(incomingProfile.getClientVersion()) < currentClientVersion)
                    {
                        String incomingClientVersion = incomingProfile.getClientVersion() == null ? "0" : String.valueOf(Integer.parseInt(incomingProfile.getClientVersion()));
                        reportLogger.log(Level.WARNING, getClass(), "WARNING - attempt to upgrade to older client version.  From " + currentClientVersion + " to " + incomingClientVersion);
                        incomingProfile.setClientVersion(currentProfile.getClientVersion());
                    }
                }
            }
            catch(Exception ex)
            {
                reportLogger.log(Level.INFO, getClass(), "Problem getting current client version");
            }
        }
        // Depends on insertOrUpdateProfile having set the profile id first; every old property row
        // for that id is deleted, so properties no longer on the profile disappear.
        DatabaseAccess databaseAccess = getDatabaseAccess(profile.type);
        //remove old properties
        databaseAccess.delete("ProfileProperty", "ProfileId = ?", new String[]{"" + profile.getProfileId()});
        for(ContentValues contentValues : profile.getContentValues())
        {
            databaseAccess.insert("ProfileProperty", null, contentValues);
        }

        return true;
    }

    /**
     * Returns the stored profile with its properties, or a new profile object when none matches;
     * the new one is not written until saveProfile is called.
     */
    public synchronized <T extends Profile> T getOrCreateProfile(String profileName, DbEnum profileType)
    {
        return findOrCreateProfile(getDatabaseAccess(profileType), profileName, profileType);
    }

    protected synchronized <T extends Profile> T findOrCreateProfile(DatabaseAccess databaseAccess, String profileName, DbEnum profileType)
    {
        Profile retVal;
        databaseAccess.beginTransaction();
        try (Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id",
            "Name", "Type", "Signature"}, "Name = ? AND Type = ? ", new String[]{profileName, profileType.getProfileType()}, null, null, null))
        {
            if (cursor.moveToNext())
            {
                retVal = createProfileFromCursor(cursor);
            }
            else
            {
                // Nothing is inserted here, so each call for a name that has never been saved
                // gives a separate fresh object.
                retVal = profileType.createProfile(profileName);
            }
            databaseAccess.setTransactionSuccessful();
        }
        finally
        {
            databaseAccess.endTransaction();
        }
        return (T)retVal;
    }

    public synchronized boolean saveProfile(Profile profile)
    {
        return insertOrUpdateProfile(getDatabaseAccess(profile.type), profile);
    }

    /**
     * With id 0, the row is found by name and type; a found row must update exactly one row, and
     * otherwise a new row is inserted. On either failure, false is returned before
     * setTransactionSuccessful, so the transaction ends without being marked successful.
     */
    protected synchronized boolean insertOrUpdateProfile(DatabaseAccess databaseAccess, Profile profile)
    {
        boolean result;
        databaseAccess.beginTransaction();
        try
        {
            //extract values
            ContentValues cv = new ContentValues();
            cv.put("Name", profile.getProfileName());
            cv.put("Type", profile.getType().getProfileType());
            cv.put("Signature", profile.getSignature());

            int profileId = profile.getProfileId();
            //check for profile id
            if(profileId == 0)
            {
                //we have to append an Id by looking up the profile name
                profileId = findProfileId(profile.getProfileName(), profile.getType());
            }
            // Example: a new profile "X" has id 0 and no row exists, so findProfileId gives 0 and
            // the insert returns, say, 5; that id is then put on the profile and used for its
            // properties.
            if (profileId != 0)
            {
                //update
                int rowsChanged = databaseAccess.update("Profile", cv, "Id = ?", new String[]{"" + profileId});
                if (rowsChanged != 1)
                {
                    return false;
                }
            }
            else
            {
                //insert
                profileId = (int) databaseAccess.insert("Profile", null, cv);
                if (profileId == -1)
                {
                    return false;
                }
            }
            // This must come before writeProfileProperties, which deletes and inserts properties
            // by the profile's id.
            profile.setProfileId(profileId);

            //insert all properties still remaining in profile
            result = writeProfileProperties(profile);
            databaseAccess.setTransactionSuccessful();
        }
        finally
        {
            databaseAccess.endTransaction();
        }
        return result;
    }

    public synchronized boolean deleteProfile(Profile profile)
    {
        return deleteProfileRecord(getDatabaseAccess(profile.type), profile);
    }

    /**
     * The profile's own id is ignored; the row is found again by name and type, and false comes
     * back when none exists.
     */
    protected synchronized boolean deleteProfileRecord(DatabaseAccess databaseAccess, Profile profile)
    {
        if(profile.getType() == DbEnum.ACTIVE_SYNC)
        {
            logger.log(ReportLogger.infoLevel, getClass(), "Calling delete on Active_sync profile");
        }
        //get profile id
        int profileId = findProfileId(profile.getProfileName(), profile.getType());
        return deleteProfileById(databaseAccess, profileId);
    }

    /**
     * Each matching row is deleted while the cursor is still being read. For ActiveSync, the log
     * line is written once per row, not once per call.
     */
    protected synchronized void deleteProfilesOfType(DatabaseAccess databaseAccess, DbEnum profileType)
    {
        databaseAccess.beginTransaction();
        try
        {
            String searchString = "Type = ?";
            //get all matches
            try (Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id", "Name"}, searchString, new String[]{profileType.getProfileType()}, null, null, null))
            {
                while(cursor.moveToNext())
                {
                    if(profileType == DbEnum.ACTIVE_SYNC)
                    {
                        logger.log(ReportLogger.infoLevel, getClass(), "Removing all ActiveSync profiles");
                    }
                    int idIndex = cursor.getColumnIndex("Id");
                    int profileId = cursor.getInt(idIndex);
                    deleteProfileById(databaseAccess, profileId);
                }

                databaseAccess.setTransactionSuccessful();
            }
        }
        finally
        {
            databaseAccess.endTransaction();
        }
    }

    /**
     * Keeps only the rows whose Name is in the list, compared with equals. For example, stored A,
     * B and C with the list [A, C] removes B; an empty list removes every profile of the type.
     */
    private synchronized void deleteProfilesNotIn(DatabaseAccess databaseAccess, DbEnum profileType, List<String> profileNames)
    {
        databaseAccess.beginTransaction();
        try
        {
            String searchString = "Type = ?";
            //get all matches
            try(Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id", "Name"}, searchString, new String[]{profileType.getProfileType()}, null, null, null))
            {
                while (cursor.moveToNext())
                {
                    int idIndex = cursor.getColumnIndex("Id");
                    int profileId = cursor.getInt(idIndex);

                    int nameIndex = cursor.getColumnIndex("Name");
                    String name = cursor.getString(nameIndex);
                    if(!profileNames.contains(name))
                    {
                        if(profileType == DbEnum.ACTIVE_SYNC)
                        {
                            logger.log(ReportLogger.infoLevel, getClass(), "Removing ActiveSync profile");
                        }
                        //then the profile has been deleted
                        deleteProfileById(databaseAccess, profileId);
                    }
                }

                databaseAccess.setTransactionSuccessful();
            }
        }
        finally
        {
            databaseAccess.endTransaction();
        }
    }

    /**
     * Rows are matched by GPSTime alone, so every stored geopoint with the same time is deleted,
     * whatever its other fields are. All deletes share one transaction.
     */
    private synchronized void deleteGeopointsFrom(DatabaseAccess access, List<Geopoint> geopoints)
    {
        access.beginTransaction();
        try
        {
            for(Geopoint geopoint : geopoints)
            {
                String whereClause = "GPSTime = ?";
                access.delete("Geopoints", whereClause, new String[]{String.valueOf(geopoint.getGpsTime())});
            }
            access.setTransactionSuccessful();
        }
        finally
        {
            access.endTransaction();
        }
    }

    /**
     * Same as getOrCreateProfile: never stored until saved.
     */
    public synchronized <T extends Profile> T getProfile(String profileName, DbEnum profileType)
    {
        return getOrCreateProfile( profileName, profileType);
    }

    /**
     * Uses the type's own profile type string as the name, so this returns the single profile kept
     * under that name for the type.
     */
    public synchronized <T extends Profile> T getProfileByType(DbEnum typeKey)
    {
        return getOrCreateProfile(typeKey.getProfileType(), typeKey);
    }

    /**
     * Returns null when no profile with this name and type is stored.
     */
    public synchronized <T extends Profile> T getProfileByName(String profileName, DbEnum type)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(type);
        return findProfileByName(databaseAccess, profileName, type);
    }

    /**
     * Returns null when nothing of this type is stored.
     */
    public synchronized <T extends Profile> T getFirstProfile(DbEnum type)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(type);
        return findFirstProfile(databaseAccess, type);
    }

    /**
     * Returns null when no profile of this type is stored.
     */
    public synchronized <T extends Profile> T getProfile(DbEnum type)
    {
        return getFirstProfile(type);
    }

    /** Keeps the policy version of this session in the direct boot data. */
    public synchronized void savePolicyVersion(int policyVersion)
    {
        // On first use this creates the direct boot profile and saving inserts it, so the call
        // also works before any direct boot data exists.
        DirectBootProfile profile = getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        profile.setPolicyVersion(policyVersion);
        saveProfile(profile);
    }

    /**
     * Same as getProfile(DbEnum): null when none is stored.
     */
    public synchronized <T extends Profile> T findProfile(DbEnum type)
    {
        return getFirstProfile(type);
    }

    /**
     * Never null: a profile not yet stored comes back new and unsaved.
     */
    public synchronized <T extends Profile> T loadProfile(DbEnum type)
    {
        return getProfileByType(type);
    }

    /**
     * Returns null when no profile of this name is stored.
     */
    public synchronized <T extends Profile> T findProfile(String profileName, DbEnum type) { return getProfileByName(profileName, type); }

    /**
     * Never null, like loadProfile(DbEnum).
     */
    public synchronized <T extends Profile> T loadProfile(String profileName, DbEnum type) { return getProfile(profileName, type); }

    /**
     * Identical to loadProfile(DbEnum).
     */
    public synchronized <T extends Profile> T loadProfileOrCreate(DbEnum type)
    {
        return getProfileByType(type);
    }

    /**
     * Same list as getProfilesOfType.
     */
    public synchronized <T extends List<? extends Profile>> T getProfiles(DbEnum type)
    {
        return getProfilesOfType(type);
    }

    /**
     * Same lookup as getProfileByType, but returns the plain Profile type.
     */
    public synchronized Profile getProfileOfType(DbEnum type)
    {
        return getOrCreateProfile(type.getProfileType(), type);
    }

    /**
     * Rows whose type cannot be resolved are left out, so the list can be shorter than the row
     * count; it is empty, never null, when nothing matches.
     */
    protected synchronized <T extends List<? extends Profile>> T findProfilesOfType(DatabaseAccess databaseAccess, DbEnum profileType)
    {
        List<Profile> retVal = new ArrayList<>();

        databaseAccess.beginTransaction();
        try(Cursor cursor = databaseAccess.query( "Profile", new String[]{"Id", "Name", "Type", "Signature"}, "Type = ?", new String[]{profileType.getProfileType()}, null, null, null))
        {
            while(cursor.moveToNext())
            {
                Profile profile = createProfileFromCursor(cursor);
                if(profile != null)
                {
                    retVal.add(profile);
                }
            }
            databaseAccess.setTransactionSuccessful();
        }
        finally
        {
            databaseAccess.endTransaction();
        }
        return (T)retVal;
    }

    public synchronized <T extends List<? extends Profile>> T getProfilesOfType(DbEnum profileType)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(profileType);
        return (T)findProfilesOfType(databaseAccess, profileType);
    }

    /**
     * For proxy, enrol, misc and direct boot data, the current profile is first saved into the
     * destination and only then overwritten by the re-enrol copy; reversing the order would lose
     * the current values. Missing profiles are created, and copyProfile saves them, so all twelve
     * exist afterwards. Always returns true.
     */
    public synchronized boolean backupToDestination()
    {
        DbEnum srcKey, reEnrolKey, destinationKey;

        // copy from current to destination and then current from re-enrol
        srcKey = DbEnum.PROXY_DATA;
        Profile proxy = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.PROXY_DATA_REENROL;
        Profile reenProxy = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        destinationKey = DbEnum.PROXY_DATA_DESTINATION;
        Profile destProxy = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(proxy, destProxy);
        copyProfile(reenProxy, proxy);

        srcKey = DbEnum.ENROL_DATA;
        Profile enrol = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.ENROL_DATA_REENROL;
        Profile reenEnrol = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        destinationKey = DbEnum.ENROL_DATA_DESTINATION;
        Profile destEnrol = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(enrol, destEnrol);
        copyProfile(reenEnrol, enrol);

        srcKey = DbEnum.MISC_DATA;
        Profile miscData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.MISC_DATA_REENROL;
        Profile reenMiscData = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        destinationKey = DbEnum.MISC_DATA_DESTINATION;
        Profile destMiscData = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(miscData, destMiscData);
        copyProfile(reenMiscData, miscData);

        srcKey = DbEnum.DIRECT_BOOT_DATA;
        Profile directBoot = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.DIRECT_BOOT_DATA_REENROL;
        Profile reenDirectBoot = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        destinationKey = DbEnum.DIRECT_BOOT_DATA_DESTINATION;
        Profile destDirectBoot = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(directBoot, destDirectBoot);
        copyProfile(reenDirectBoot, directBoot);

        return true;
    }

    /**
     * Each destination profile is copied over the current one and then all destination profiles of
     * that type are deleted. A destination that was never stored comes back as a fresh object, and
     * that fresh object is what gets copied.
     */
    public synchronized boolean restoreFromDestination()
    {
        DbEnum srcKey, destinationKey;

        // copy from destination and delete it
        srcKey = DbEnum.PROXY_DATA;
        Profile proxy = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        destinationKey = DbEnum.PROXY_DATA_DESTINATION;
        Profile destProxy = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(destProxy, proxy);
        clearProfiles(destinationKey);

        srcKey = DbEnum.ENROL_DATA;
        Profile enrol = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        destinationKey = DbEnum.ENROL_DATA_DESTINATION;
        Profile destEnrol = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(destEnrol, enrol);
        clearProfiles(destinationKey);

        srcKey = DbEnum.MISC_DATA;
        Profile miscData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        destinationKey = DbEnum.MISC_DATA_DESTINATION;
        Profile destMiscData = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(destMiscData, miscData);
        clearProfiles(destinationKey);

        srcKey = DbEnum.DIRECT_BOOT_DATA;
        Profile directBootData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        destinationKey = DbEnum.DIRECT_BOOT_DATA_DESTINATION;
        Profile destDirectBootData = getOrCreateProfile( destinationKey.getProfileType(), destinationKey);
        copyProfile(destDirectBootData, directBootData);
        clearProfiles(destinationKey);

        return true;
    }

    /**
     * copyProfile takes the source first, so each re-enrol profile is copied over the current one;
     * after that, the re-enrol profiles are deleted. Always returns true.
     */
    public synchronized boolean backupToReenrol()
    {
        DbEnum srcKey, reEnrolKey;

        srcKey = DbEnum.PROXY_DATA;
        Profile proxy = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.PROXY_DATA_REENROL;
        Profile reenProxy = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        copyProfile(reenProxy, proxy);

        srcKey = DbEnum.ENROL_DATA;
        Profile enrol = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.ENROL_DATA_REENROL;
        Profile reenEnrol = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        copyProfile(reenEnrol, enrol);

        srcKey = DbEnum.MISC_DATA;
        Profile miscData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.MISC_DATA_REENROL;
        Profile reenMiscData = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        copyProfile(reenMiscData, miscData);

        srcKey = DbEnum.DIRECT_BOOT_DATA;
        Profile directBootData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        reEnrolKey = DbEnum.DIRECT_BOOT_DATA_REENROL;
        Profile reenDirectBootData = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        copyProfile(reenDirectBootData, directBootData);

        // drop the re-enrolment copies
        clearProfiles(DbEnum.MISC_DATA_REENROL);
        clearProfiles(DbEnum.ENROL_DATA_REENROL);
        clearProfiles(DbEnum.PROXY_DATA_REENROL);
        clearProfiles(DbEnum.DIRECT_BOOT_DATA_REENROL);

        return true;
    }

    /**
     * Each current profile is copied into its re-enrol profile, then cleared and saved with only a
     * few values kept. Proxy keeps nothing, and enrol keeps the two ids read before the copy.
     * Saving a cleared profile deletes its old property rows, so only the re-set values stay
     * stored.
     */
    public synchronized boolean restoreFromReenrol()
    {
        DbEnum srcKey, reEnrolKey;

        reEnrolKey = DbEnum.PROXY_DATA_REENROL;
        Profile reenProxy = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        srcKey = DbEnum.PROXY_DATA;
        Profile proxy = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        copyProfile(proxy, reenProxy);
        // Start over with a clean proxy profile
        proxy.clearParams();
        saveProfile(proxy);

        reEnrolKey = DbEnum.ENROL_DATA_REENROL;
        Profile reenEnrol = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        srcKey = DbEnum.ENROL_DATA;
        EnrolProfile enrol = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        // Keep the FCM sender and registration id for the cleared enrol profile
        String fcmSenderId = enrol.getFCMSenderId();
        String fcmRegistrationId = enrol.getFCMRegistrationId();
        copyProfile(enrol, reenEnrol);
        // Start over with a clean enrol profile
        enrol.clearParams();
        enrol.setFCMSenderId(fcmSenderId);
        enrol.setFCMRegistrationId(fcmRegistrationId);
        saveProfile(enrol);

        reEnrolKey = DbEnum.DIRECT_BOOT_DATA_REENROL;
        Profile reenDirectBoot = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        srcKey = DbEnum.DIRECT_BOOT_DATA;
        DirectBootProfile directBootData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        // Keep these direct boot values; the profile is cleared below
        String management = directBootData.getManagementType();
        ActivationState activationStatus = directBootData.getActivationStatus();
        KnoxLicenseKeyType knoxLicenseType = directBootData.getKnoxLicenseType();
        boolean useKnoxApisForAfwVPN = directBootData.getUseKnoxApisForAfwVpn();
        int knoxContainerId = directBootData.getKnoxContainerId();
        boolean isEnroled = directBootData.isPlatformActivated();
        String directBoot = directBootData.getSecureStorageProviderName();
        String afwDomainType = directBootData.getAfwDomainType();
        String token = directBootData.getToken();

        // The copy must come after the values are read and before clearParams, which drops them
        // from the profile.
        copyProfile(directBootData, reenDirectBoot);
        directBootData.clearParams();
        directBootData.setToken(token);
        directBootData.setManagementType(management);
        directBootData.setActivationStatus(activationStatus);
        directBootData.setKnoxLicenseType(knoxLicenseType);
        directBootData.setUseKnoxApisForAfwVPN(useKnoxApisForAfwVPN);
        directBootData.setKnoxContainerId(knoxContainerId);
        directBootData.setPlatformActivated(isEnroled);
        directBootData.setSecureStorageProviderName(directBoot);
        directBootData.setAfwDomainType(afwDomainType);
        saveProfile(directBootData);


        reEnrolKey = DbEnum.MISC_DATA_REENROL;
        Profile reenMiscData = getOrCreateProfile( reEnrolKey.getProfileType(), reEnrolKey);
        srcKey = DbEnum.MISC_DATA;
        MiscDataProfile miscData = getOrCreateProfile( srcKey.getProfileType(), srcKey);
        // Keep the client and Android OS version details
        String clientVersion = miscData.getClientVersion();
        String androidReleaseVersion = miscData.getAndroidReleaseVersion();
        String androidSdkVersion = miscData.getAndroidSdkVersion();
        String androidPatchVersion = miscData.getAndroidPatchVersion();

        copyProfile(miscData, reenMiscData);
        // Start over with a clean misc data profile
        miscData.clearParams();
        miscData.setClientVersion(clientVersion);
        miscData.setAndroidReleaseVersion(androidReleaseVersion);
        miscData.setAndroidSdkVersion(androidSdkVersion);
        miscData.setAndroidPatchVersion(androidPatchVersion);
        // This save also runs the client version check, so the kept version is compared against
        // the stored one, which is the same value.
        saveProfile(miscData);

        return true;
    }

    /**
     * Removes every profile of the type together with its properties.
     */
    public synchronized void clearProfiles(DbEnum profileType)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(profileType);
        deleteProfilesOfType(databaseAccess, profileType);
    }

    public synchronized void clearGlobalSignatures()
    {
        // Creates the misc data profile if it is missing, so saving may insert a row that held no
        // signatures.
        MiscDataProfile profile = getProfileByType(DbEnum.MISC_DATA);
        profile.clearAllGlobalSignatures();
        saveProfile(profile);
    }

    public synchronized void clearCertificateSignatures()
    {
        MiscDataProfile profile = getProfileByType(DbEnum.MISC_DATA);
        profile.clearAllCertificateSignatures();
        saveProfile(profile);
    }

    /**
     * Each profile is saved on its own, so a failure partway leaves earlier ones already changed.
     */
    public synchronized void resetSignatures(DbEnum profileType)
    {
        List<Profile> profileList = getProfilesOfType(profileType);
        for(Profile profile : profileList)
        {
            profile.setSignature("1");
            saveProfile(profile);
        }
    }

    /**
     * Loads every profile of the type and returns the first whose properties hold this name and
     * value, in the order the database returned the rows; null when none match.
     */
    public synchronized Profile findProfileByParam(String pName, String pValue, DbEnum profileType)
    {
        List<Profile> profs = getProfilesOfType(profileType);

        if(profs != null)
        {
            for(Profile p: profs)
            {
                if(p.hasParamNameAndValue(pName, pValue))
                {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * An empty name list removes every profile of the type.
     */
    public synchronized void removeProfilesNotIn(DbEnum profileType, List<String> profileNames)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(profileType);
        deleteProfilesNotIn(databaseAccess, profileType, profileNames);
    }

    /**
     * The destination is cleared first, so properties that exist only there do not survive. Only
     * the destination is saved; the source is not written.
     */
    private void copyProfile(Profile src, Profile dest)
    {
        dest.clearParams();
        //copy src params to dest
        src.copy(dest);
        //save dest
        saveProfile(dest);
    }

    public synchronized PlatformDataProfile getPlatformData()
    {
        DbEnum profileType = DbEnum.PLATFORM_DATA;
        // Never null in the shown path; a missing platform profile comes back new and unsaved.
        return getOrCreateProfile(profileType.getProfileType(), profileType);
    }

    public synchronized String getDirectBootManagementType() {
        // get the direct boot profile
        DirectBootProfile directBootProfile = getFirstProfile(DbEnum.DIRECT_BOOT_DATA);
        // With no direct boot profile, the result is the empty string and nothing is written.
        String directBootManagementType = "";
        ActivationState activationState = ActivationState.NOT_ACTIVATED;

        if(directBootProfile != null) {
            directBootManagementType = directBootProfile.getManagementType();
            activationState = directBootProfile.getActivationStatus();
        }

        if(activationState.equals(ActivationState.ACTIVATED) && (TextUtils.isEmpty(directBootManagementType)
                || directBootManagementType.equalsIgnoreCase("standard") ||
                directBootManagementType.equalsIgnoreCase("FULL_DEVICE_MANAGEMENT_WITH_SINGLE_WORKSPACE"))){
            // An activated profile without a management type, or with a standard or full device one,
            // is switched to USER_PRIVACY; the previous value is still returned
            directBootProfile.setManagementType("USER_PRIVACY");
            saveProfile(directBootProfile);
        }
        // Example: an activated profile holding "standard" is saved as USER_PRIVACY, this call
        // returns "standard", and the next call returns "USER_PRIVACY".
        return directBootManagementType;
    }

    // The names many callers use for the management type above.
    public synchronized String getActivationType() { return getDirectBootManagementType(); }

    public synchronized String getManagementMode() { return getDirectBootManagementType(); }

    public synchronized String getDeviceMode() { return getDirectBootManagementType(); }

    public synchronized String getManagementType() { return getDirectBootManagementType(); }

    protected synchronized void clearGeopointTable(DatabaseAccess databaseAccess)
    {
        // Null selection arguments delete every row in the table.
        databaseAccess.delete("Geopoints",null, null);
    }

    /**
     * The transaction is marked successful only when the insert returns an id other than -1; the
     * boolean result reports the same thing.
     */
    protected synchronized boolean insertGeopoint(DatabaseAccess databaseAccess, Geopoint geopoint)
    {
        boolean result = false;

        databaseAccess.beginTransaction();
        try
        {
            //extract values
            ContentValues cv = new ContentValues();
            cv.put("Type", geopoint.getType());
            cv.put("GPSTime", geopoint.getGpsTime());
            cv.put("Tzoffset", geopoint.getTzOffset());
            cv.put("Latitude", geopoint.getLatitude());
            cv.put("Longitude", geopoint.getLongitude());
            cv.put("Altitude", geopoint.getAltitude());
            cv.put("Speed", geopoint.getSpeed());
            cv.put("Direction", geopoint.getBearing());
            cv.put("Accuracy", geopoint.getAccuracy());
            long insertId = databaseAccess.insert("Geopoints", null, cv);
            result = insertId != -1;
            if(result)
            {
                databaseAccess.setTransactionSuccessful();
            }
        }
        finally
        {
            databaseAccess.endTransaction();
        }
        return result;
    }

    public synchronized List<Geopoint> getGeopoints(int maxNumGeocodes)
    {
        return loadGeopoints(getDatabaseAccess(DbEnum.GEOLOCATION_PROFILE), maxNumGeocodes);
    }

    /**
     * The count is passed as the query's limit string. With no ORDER BY, which rows come back
     * depends on the database order. Speed, direction and accuracy are read as floats; latitude,
     * longitude and altitude are read as doubles.
     */
    protected synchronized List<Geopoint> loadGeopoints(DatabaseAccess databaseAccess, int maxNumGeocodes)
    {
        List<Geopoint> geopoints = new ArrayList<>();

        try(Cursor cursor = databaseAccess.query("Geopoints",
                                        new String[]{"Type", "GPSTime", "Tzoffset", "Latitude", "Longitude", "Altitude", "Speed", "Direction", "Accuracy"}, null, null, null, null, null,
                String.valueOf(maxNumGeocodes)))
        {
            while (cursor.moveToNext())
            {
                Geopoint geopoint = new Geopoint();
                int colIndex = cursor.getColumnIndex("Type");
                geopoint.setType(cursor.getString(colIndex));

                colIndex = cursor.getColumnIndex("GPSTime");
                geopoint.setGpsTime(cursor.getLong(colIndex));

                colIndex = cursor.getColumnIndex("Tzoffset");
                geopoint.setTzOffset(cursor.getString(colIndex));

                colIndex = cursor.getColumnIndex("Latitude");
                geopoint.setLatitude(cursor.getDouble(colIndex));

                colIndex = cursor.getColumnIndex("Longitude");
                geopoint.setLongitude(cursor.getDouble(colIndex));

                colIndex = cursor.getColumnIndex("Altitude");
                geopoint.setAltitude(cursor.getDouble(colIndex));

                colIndex = cursor.getColumnIndex("Speed");
                geopoint.setSpeed(cursor.getFloat(colIndex));

                colIndex = cursor.getColumnIndex("Direction");
                geopoint.setBearing(cursor.getFloat(colIndex));

                colIndex = cursor.getColumnIndex("Accuracy");
                geopoint.setAccuracy(cursor.getFloat(colIndex));

                geopoints.add(geopoint);
            }

        }
        return geopoints;
    }

    public synchronized void deleteGeopoints(List<Geopoint> geopoints)
    {
        // Geopoints always use the access chosen for the geolocation profile type.
        deleteGeopointsFrom(getDatabaseAccess(DbEnum.GEOLOCATION_PROFILE), geopoints);
    }

    public synchronized boolean addGeopoint(Geopoint geopoint)
    {
        return insertGeopoint(getDatabaseAccess(DbEnum.GEOLOCATION_PROFILE), geopoint);
    }

    public synchronized void clearGeopoints()
    {
        clearGeopointTable(getDatabaseAccess(DbEnum.GEOLOCATION_PROFILE));
    }

    /**
     * Destination profiles and types outside this set, such as ActiveSync and app feedback, are
     * kept.
     */
    public synchronized void clearSyncProfiles()
    {
        for (DbEnum dbEnum : allSyncTypes) {
            clearProfiles(dbEnum);
        }
    }

    public synchronized void clearReenrolProfiles()
    {
        for (DbEnum dbEnum : reenrolTypes) {
            clearProfiles(dbEnum);
        }
    }

    /**
     * Every call inserts a new row, even for a URL already stored; getScreenshot then returns
     * whichever matching row the query gives first. The transaction is marked successful only when
     * the insert succeeds.
     */
    public synchronized void saveScreenshot(String profileURL, byte[] imgBytes)
    {
        DatabaseAccess databaseAccess = getDatabaseAccess(null);

        databaseAccess.beginTransaction();
        try
        {
            //extract values
            ContentValues cv = new ContentValues();
            cv.put("URL", profileURL);
            cv.put("Image", imgBytes);

            //insert
            long newId = databaseAccess.insert("Screenshots", null, cv);
            if (newId != -1)
            {
                databaseAccess.setTransactionSuccessful();
            }
        }
        finally
        {
            databaseAccess.endTransaction();
        }
    }

    /**
     * Returns null when no row has this URL; the transaction is marked successful only when a row
     * is found.
     */
    public synchronized byte[] getScreenshot(String profileURL)
    {
        byte[] blob = null;
        DatabaseAccess databaseAccess = getDatabaseAccess(null);
        databaseAccess.beginTransaction();
        Cursor cursor = null;
        try
        {
            cursor = databaseAccess.query("Screenshots", new String[]{"ProfileId", "URL", "Image"}, "URL = ?", new String[]{profileURL}, null, null, null);
            if (cursor.moveToNext())
            {
                databaseAccess.setTransactionSuccessful();
                int imageIndex = cursor.getColumnIndex("Image");
                blob = cursor.getBlob(imageIndex);
            }
        }
        finally
        {
            // the cursor is only closed once it was obtained
            databaseAccess.endTransaction();
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return blob;
    }

    public abstract LogStore getLogAccess();

    /**
     * Closes and deletes the encrypted database that holds the client's own tables; the shared
     * direct boot store stays.
     */
    public synchronized boolean deleteDatabase() {
        return getDatabaseAccess(null).deleteDatabase();
    }

    /**
     * Reads the ProfileId column only to test whether any row has this URL.
     */
    public synchronized boolean hasScreenshot(String profileURL)
    {
        try (Cursor cursor = getDatabaseAccess(null).query("Screenshots", new String[]{"ProfileId"}, "URL = ?", new String[]{profileURL}, null, null, null))
        {
            if (cursor.moveToNext())
            {
                return true;
            }
            return false;
        }
    }

    public synchronized void clearScreenshots()
    {
        DatabaseAccess dao = getDatabaseAccess(null);
        // Deletes every screenshot row.
        dao.delete("Screenshots",null, null);
    }

    /**
     * Selects feedback profiles whose sentStatus property is NOT_SENT or PENDING, up to limit
     * rows; limit is joined into the SQL text as a number. SELECT * supplies the Id, Name, Type
     * and Signature columns that createProfileFromCursor reads. Rows that do not build an
     * ApplicationFeedbackProfile are skipped, so the list can be shorter than limit.
     */
    public synchronized List<ApplicationFeedbackProfile> getUnsentFeedbackProfiles(int limit)
    {
        DbEnum profileType = DbEnum.APP_FEEDBACK_PROFILE;
        DatabaseAccess db = getDatabaseAccess(profileType);

        List<ApplicationFeedbackProfile> profiles = new ArrayList<>();
        db.beginTransaction();
        try (Cursor cursor = db.rawQuery("SELECT * FROM Profile WHERE Type= ? " +
                "AND Id IN(SELECT ProfileId FROM ProfileProperty WHERE Name= ? AND (Value= ? OR Value= ?)) " + "LIMIT " + limit,
                 new String[]{profileType.getProfileType(), "sentStatus",
                         ApplicationFeedbackProfile.SentStatus.NOT_SENT.name(),
                         ApplicationFeedbackProfile.SentStatus.PENDING.name()}))
        {
            while (cursor.moveToNext())
            {
                Profile profile = createProfileFromCursor(cursor);
                if (profile instanceof ApplicationFeedbackProfile)
                {
                    profiles.add((ApplicationFeedbackProfile) profile);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return profiles;
    }
}
