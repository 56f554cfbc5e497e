package logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReportLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String todaysLog(File dir) throws Exception {
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + ".log");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void reportModeWritesLevelSourceAndMessageToTheDatedFile() throws Exception {
        File dir = new File(folder.getRoot(), "logs");
        ReportLogger logger = ReportLogger.getInstance();
        logger.configure(dir, true, false);

        logger.log(ReportLogger.infoLevel, ReportLoggerTest.class, "service started");
        logger.log(ReportLogger.verboseLevel, ReportLoggerTest.class, "verbose detail");

        String log = todaysLog(dir);
        assertTrue(log.contains("INFO] ("));
        assertTrue(log.contains("\"ReportLoggerTest\": service started"));
        assertTrue(log.contains("VERBOSE] ("));
    }

    @Test
    public void debugModeNamesTheLevelInTheMessageAndDropsVerbose() throws Exception {
        File dir = folder.newFolder("debug");
        ReportLogger logger = ReportLogger.getInstance();
        logger.configure(dir, false, true);

        logger.log(ReportLogger.debugLevel, ReportLoggerTest.class, "checking poll");
        logger.log(ReportLogger.verboseLevel, ReportLoggerTest.class, "noise");
        logger.log(ReportLogger.errorLevel, ReportLoggerTest.class, "failed", new IllegalStateException("boom"));

        String log = todaysLog(dir);
        assertTrue(log.contains("INFO] [DEBUG]: ("));
        assertTrue(log.contains("checking poll"));
        assertFalse(log.contains("noise"));
        assertTrue(log.contains("[ERROR]: ("));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void unwritableDirectoryDoesNotThrow() throws Exception {
        File notADir = folder.newFile("plain-file");
        ReportLogger logger = ReportLogger.getInstance();
        logger.configure(notADir, true, false);

        logger.log(ReportLogger.errorLevel, ReportLoggerTest.class, "lost");
        assertTrue(notADir.isFile());
    }

    @Test
    public void logsOverSixMegabytesLoseTheOldestFile() throws Exception {
        File dir = folder.newFolder("full");
        File oldest = new File(dir, "2020-01-01.log");
        File older = new File(dir, "2020-01-02.log");
        try (RandomAccessFile big = new RandomAccessFile(oldest, "rw")) {
            big.setLength(7L * 1024 * 1024);
        }
        assertTrue(older.createNewFile());
        assertTrue(oldest.setLastModified(1000000L) && older.setLastModified(2000000L));
        ReportLogger logger = ReportLogger.getInstance();
        logger.configure(dir, true, false);

        logger.log(ReportLogger.infoLevel, ReportLoggerTest.class, "service started");

        assertFalse(oldest.exists());
        assertTrue(older.exists());
    }
}
