package launcherutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdLoggerTest {

    @Test
    public void taggedLinesGoToTheGdLogWithCallerThreadAndTag() {
        // the Application's start initializes the launcher library and its log
        ShadowLog.clear();

        int written = GdLogger.logWarningTagged(this, "sync", "policy refreshed");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GD");
        assertEquals(1, logs.size());
        String expected = "LAUNCHER_LIB:GdLoggerTest:" + Thread.currentThread().getId() + ":sync: policy refreshed\n";
        assertEquals(expected, logs.get(0).msg);
        assertEquals(android.util.Log.INFO, logs.get(0).type);
        assertEquals(expected.length(), written);
    }

    @Test
    public void exceptionsCarryTheirStackTraceAndNullTagLeavesAnEmptyField() {
        GdLogger.init(RuntimeEnvironment.getApplication());
        ShadowLog.clear();

        GdLogger.logErrorWithException(GdLoggerTest.class, "tag", "upload failed", new RuntimeException("timeout"));
        GdLogger.logSevere(GdLoggerTest.class, "fatal");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GD");
        assertTrue(logs.get(0).msg.contains("StackTrace:\njava.lang.RuntimeException: timeout"));
        assertEquals("LAUNCHER_LIB:GdLoggerTest:" + Thread.currentThread().getId() + ":: fatal\n", logs.get(1).msg);
    }
}
