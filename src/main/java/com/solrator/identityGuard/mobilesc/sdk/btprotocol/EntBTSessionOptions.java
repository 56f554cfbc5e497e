/*
 * Keeps up to three public-key strings in a small map, saved as one serialized object through
 * FileUtils under a fixed file name. The constructor loads that object and falls back to an empty
 * map, written out at once, when the file is missing, unreadable or of another type. Each setter
 * then writes the whole map back. Public accessors are synchronized on the instance, and write
 * failures are only logged, so the map in memory and the file can drift apart.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class EntBTSessionOptions
{

    private static final String TAG = "EntBTSessionOptions";
    private Context context;
    private BTOptionsTable options;

    public EntBTSessionOptions(Context context)
    {
        this.context = context;
        LogHelper.logError(TAG, "Unserializing BlueTooth session options.");
        try
        {
            // A file holding some other type fails this cast and lands in the generic handler, so
            // it is replaced by an empty table.
            options = (BTOptionsTable) FileUtils.readObjectFromFile(this.context, getBTOptionsStorageFileName());
        }
        catch (FileNotFoundException e)
        {
            LogHelper.logError(TAG, "BlueTooth session options data file not found. Creating an initial one.");
        }
        catch (Exception e)
        {
            LogHelper.logError(e, TAG, "Problem reading BlueTooth session options data file: {}", e.getMessage());
        }

        if (options == null)
        {
            options = new BTOptionsTable();
            persist();
        }
    }

    public static String getBTOptionsStorageFileName()
    {
        return "bt_options_file";
    }

    /**
     * The stored object must be of this class for the constructor's cast to succeed.
     */
    private static class BTOptionsTable extends HashMap<String, String>
    {
        BTOptionsTable()
        {
            super(3);
        }
    }

    /**
     * A null value removes the option, so later reads return the caller's default.
     */
    private void putOption(String key, String value)
    {
        if (value == null)
        {
            this.options.remove(key);
        }
        else
        {
            this.options.put(key, value);
        }
        persist();
    }

    private void persist()
    {
        LogHelper.logError(TAG, "Serializing BlueTooth session options.");
        try
        {
            FileUtils.writeObjectToFile(this.context, getBTOptionsStorageFileName(), this.options);
        }
        catch (Exception e)
        {
            LogHelper.logWarn(TAG, "Unable to store BlueTooth session options: {}", e.getMessage());
        }
    }

    private String getOption(String name, String defaultValue)
    {
        String value = this.options.get(name);
        if (value != null)
        {
            return value;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Separate instances hold separate maps over the same file, so whichever instance persists
     * last overwrites the other's changes.
     */
    public synchronized String getBLEPublicKey()
    {
        return getOption("BLE_PUBLIC_KEY", null);
    }

    public synchronized String getBLEPublicKeyModulus()
    {
        return getOption("BLE_PUBLIC_KEY_MODULUS", null);
    }

    public synchronized String getBTPublicKey()
    {
        return getOption("BT_PUBLIC_KEY", null);
    }

    public synchronized void setBLEPublicKey(String hexEncPublicKey)
    {
        putOption("BLE_PUBLIC_KEY", hexEncPublicKey);
    }

    public synchronized void setBLEPublicKeyModulus(String hexEncPublicKeyModulus)
    {
        putOption("BLE_PUBLIC_KEY_MODULUS", hexEncPublicKeyModulus);
    }

    public synchronized void setBTPublicKey(String hexEncPublicKey)
    {
        putOption("BT_PUBLIC_KEY", hexEncPublicKey);
    }
}
