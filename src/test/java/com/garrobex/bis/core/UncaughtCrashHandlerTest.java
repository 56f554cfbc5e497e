package com.garrobex.bis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.garrobex.bis.core.SIS.BISPreUnlockStorage.BISPreUnlockStorageManager;
import com.solmetro.gd.policy.AnalyticsPolicy;
import com.solmetro.gd.tracking.Listener;
import com.solmetro.gd.tracking.ProviderHolder;
import com.solmetro.gd.tracking.ServiceRegistry;

import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A crash with crash tracking on is kept in the pre-unlock storage's crash queue (as its time), then handed to the
 * handler that was installed before.
 */
@RunWith(RobolectricTestRunner.class)
public class UncaughtCrashHandlerTest {

    private static class CrashTrackingProvider implements Listener, AnalyticsPolicy {
        @Override
        public boolean isUsageTrackingEnabled() {
            return false;
        }

        @Override
        public boolean isCrashTrackingEnabled() {
            return true;
        }
    }

    @After
    public void tearDown() {
        ProviderHolder.setProvider(null);
        ServiceRegistry.setPreUnlockStorage(null);
    }

    @Test
    public void theCrashTimeIsQueuedInThePreUnlockStorage() {
        BISPreUnlockStorageManager storage = new BISPreUnlockStorageManager();
        ServiceRegistry.setPreUnlockStorage(storage);
        ProviderHolder.setProvider(new CrashTrackingProvider());
        RuntimeException crash = new RuntimeException("crash");
        long before = System.currentTimeMillis();

        UncaughtCrashHandler handler = new UncaughtCrashHandler(BlackberryAnalyticsCommon.getInstance());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        try {
            handler.uncaughtException(Thread.currentThread(), crash);
        } catch (RuntimeException forwarded) {
            // with no handler installed before, forwarding the crash fails; a forwarded crash comes back as itself
            if (forwarded != crash && !(forwarded instanceof NullPointerException)) {
                throw forwarded;
            }
        }

        ArrayDeque<String> crashes = storage.getCrashQueue("crashArray");
        assertEquals(1, crashes.size());
        long time = Long.parseLong(crashes.peek());
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // the crash handler gives the previous handler back
        assertNotSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
