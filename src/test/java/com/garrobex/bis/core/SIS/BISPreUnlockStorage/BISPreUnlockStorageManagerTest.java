package com.garrobex.bis.core.SIS.BISPreUnlockStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The in-memory side of the pre-unlock storage; the file itself is read and written by native
 * methods of the GD library, which is not available.
 */
@RunWith(RobolectricTestRunner.class)
public class BISPreUnlockStorageManagerTest {

    @Test
    public void storesFlagsAndConsentUntilPrunedToThePreUnlockKeys() {
        BISPreUnlockStorageManager storage = new BISPreUnlockStorageManager();
        assertEquals(-1, storage.getConsentStatus());

        storage.putBoolean("BISEntitlementStatus", true);
        storage.putBoolean("someOtherFlag", true);
        storage.putConsentStatus(1);
        storage.addCrash("1700000000000");

        assertTrue(storage.getBoolean("BISEntitlementStatus"));
        assertEquals(1, storage.getConsentStatus());

        storage.pruneStorage();

        assertTrue(storage.getBoolean("BISEntitlementStatus"));
        assertEquals(1, storage.getConsentStatus());
        assertFalse(storage.hasKey("someOtherFlag"));
        assertFalse(storage.hasKey("crashArray"));
        assertNull(storage.getCrashQueue("crashArray"));
    }

    @Test
    public void keepsTheFiveNewestCrashesUntilTheKeyIsRemoved() {
        BISPreUnlockStorageManager storage = new BISPreUnlockStorageManager();
        assertNull(storage.getCrashQueue("crashArray"));
        for (int i = 1; i <= 7; i++) {
            storage.addCrash("crash" + i);
        }

        ArrayDeque<String> crashes = storage.getCrashQueue("crashArray");
        assertEquals(Arrays.asList("crash3", "crash4", "crash5", "crash6", "crash7"), Arrays.asList(crashes.toArray()));

        storage.removeKey("crashArray");
        assertNull(storage.getCrashQueue("crashArray"));
        assertFalse(storage.hasKey("crashArray"));
    }

    @Test
    public void aKeyWithoutNameIsBlocked() {
        BISPreUnlockStorageManager storage = new BISPreUnlockStorageManager();
        storage.putBoolean("", true);
        assertFalse(storage.hasKey(""));
        assertFalse(storage.getBoolean(""));
    }
}
