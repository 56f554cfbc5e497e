/*
 * Builds the app's database handle. create opens one encrypted store at once and passes it, with a
 * DirectBootHelper and the direct flag, to LazyDb. The helper can open a second store later, and
 * only while the user is unlocked.
 */
package com.garrobex.ema.service.persistence;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.core.os.UserManagerCompat;

import android.database.sqlite.SQLiteException;

import logging.ReportLogger;

public class ApplicationRules {
    @SuppressLint("NewApi")
    public static Db create(Context context, boolean direct, boolean zapi, ReportLogger report){
        // When direct is true the first store goes in device-protected storage. The annotation
        // above only silences the API-level lint check for that call, so direct should be true
        // only where the API exists.
        Context sut = direct ? context.createDeviceProtectedStorageContext() : context;
        DatabaseAccess db = new SqlCipherDatabaseAccess(sut, "MobileFusionDesDBEncrypted", "random_file_des", zapi);
        // The helper gets the caller's context, not sut, so its store never lands in the
        // device-protected context.
        DirectBootHelper directBootHelper = new DirectBootHelper(context, zapi);
        return new LazyDb(context, directBootHelper, db, direct, report);
    }

    /**
     * Encapsulate database creation mechanism based on current state of device
     */
    static class DirectBootHelper {

        private final Context context;
        private final boolean encrypted;

        private DirectBootHelper(Context context, boolean encrypted) {
            this.context = context;
            this.encrypted = encrypted;
        }

        public DatabaseAccess createDatabase() {
            // The check runs on every call, so a locked user always gets the SQLiteException
            // instead of a database.
            if (!isUnlocked()) {
                throw new SQLiteException("CES DB can't be created in Direct boot mode, follow stack trace to find place where it called");
            }
            return new SqlCipherDatabaseAccess(context, "MobileFusionDBEncrypted", "random_file", encrypted);
        }

        /**
         * Checks if the device user is unlocked.
         *
         * @return true if the device user is unlocked, otherwise false
         */
        public boolean isUnlocked() {
            return UserManagerCompat.isUserUnlocked(this.context);
        }
    }


}
