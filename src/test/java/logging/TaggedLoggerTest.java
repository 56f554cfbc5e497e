package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import logconfig.LogConfiguration;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @Test
    public void taggedEntriesReachTheLogWithLevelTagAndFormattedArguments() {
        ShadowLog.clear();
        TaggedLogger logger = AppLog.getLogger("smartcredential");

        logger.warn("Loaded {} of {} credentials", 2, 3);
        logger.errorWithThrowable(new IllegalStateException("locked"), "Import failed");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("smartcredential");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("Loaded 2 of 3 credentials", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.startsWith("Import failed\njava.lang.IllegalStateException: locked"));
    }

    @Test
    public void loggersAreSharedPerTagSetAndEmptyTagsGiveTheDefault() {
        assertSame(AppLog.getLogger("a", "b"), AppLog.getLogger("b", "a", "a"));
        assertSame(AppLog.getLogger(), AppLog.getLogger(null, ""));
        assertSame(AppLog.getLogger(), AppLog.getLoggerByName(""));
    }

    @Test
    public void configurationIsFixedOnceLoggingHasStarted() {
        AppLog.getLogger("x").info("started");
        try {
            LogConfiguration.set("writer1.level", "ERROR");
            fail("configuration changed after use");
        } catch (UnsupportedOperationException expected) {
            // SmartCredentialManager catches this and reports it through AppLog.error.
        }
    }
}
