package logging;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Singleton that writes one file per day into the configured directory. It starts a new numbered
 * file past 1 MB and trims the directory once it exceeds 6 MB. configure must run before the first
 * write, because a null directory makes every write fail inside logSafely.
 */
public class ReportLogger {
    protected static volatile ReportLogger instance;
    /**
     * SimpleDateFormat keeps mutable state, so the rotation path formats through a clone from
     * getDateFormat.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public static final Level errorLevel = Level.SEVERE;
    public static final Level warningLevel = Level.WARNING;
    public static final Level infoLevel = Level.INFO;
    public static final Level debugLevel = Level.FINE;
    public static final Level verboseLevel = Level.FINER;

    public static final Level ERROR = errorLevel;
    public static final Level WARNING = warningLevel;
    public static final Level INFO = infoLevel;
    public static final Level DEBUG = debugLevel;
    public static final Level VERBOSE = verboseLevel;

    private final Object lock = new Object();
    private File logDirectory;
    private boolean reportEnabled;
    private boolean debugEnabled;
    private Logger logger;
    private String currentDate = dateFormat.format(new Date());
    /**
     * 0 means no suffix. A value n above 0 gives "(n+1)", so the second file of a day ends in
     * "(2).log".
     */
    private int logIndex = 0;

    protected ReportLogger() {
    }

    /**
     * Gets the current Java logger instance.
     *
     * @return the current Java logger instance.
     */
    private Logger currentLogger() {
        return logger;
    }

    /**
     * Checks properties of the current log file and determines
     * if the logger needs to be rotated, then performs whatever
     * rotation is needed.
     *
     * @return the logger for the current file.
     */
    private Logger rotateLogger() {
        ensureLogDirectory();

        boolean changeLogger = false;

        DateFormat formatter = getDateFormat();
        String newDate = formatter.format(new Date());

        // A new day restarts numbering at the unsuffixed file.
        if (!currentDate.equals(newDate)) {
            changeLogger = true;
            currentDate = newDate;
            logIndex = 0;
        }

        // Only the file for the current index is checked, and the index moves by at most one per
        // call. 1 MB is 1,048,576 bytes.
        if (new File(getLogFilePath()).length() > 1 * 1024 * 1024) {
            changeLogger = true;
            logIndex++;
        }

        // Logger.getLogger returns the same named logger every time. The switch to a new file
        // comes from getLogFilePath, which writeToFile reads after this call.
        if ((currentLogger() == null) || changeLogger) {
            synchronized (this.lock) {
                setLogger(Logger.getLogger("UEMClient"));
                this.logger.setLevel(verboseLevel);
            }
        }

        // Runs on every write and deletes at most one file per call.
        cleanupOldLogs();

        return currentLogger();
    }

    private String levelName(Level l) {
        if (Level.SEVERE == l) {
            return "ERROR";
        } else if (Level.FINE == l) {
            return "DEBUG";
        } else if (Level.FINER == l || Level.FINEST == l) {
            return "VERBOSE";
        } else {
            return l.getName();
        }
    }

    /**
     * Copies the most recently modified file in the log directory into the
     * given directory.
     *
     * @return the duplicated file, or null if the duplication failed.
     */
    private File prepareMostRecentLog(File tempLogUploadDirectory) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        File dupFile = null;

        File[] files = getLogDirectory().listFiles();
        if (files == null) {
            return dupFile;
        }

        // listFiles guarantees no order, so the entry with the latest modification time is chosen.
        File logFile = files[files.length - 1];
        for (File file : files) {
            if (file.lastModified() > logFile.lastModified()) {
                logFile = file;
            }
        }

        try {
            dupFile = new File(tempLogUploadDirectory, "UEMClient.txt");
            out = new BufferedOutputStream(new FileOutputStream(dupFile));
            in = new BufferedInputStream(new FileInputStream(logFile));

            int readBytes = 0;
            byte[] buffer = new byte[4096];

            // Write bytes to the output stream in 4K long chunks.
            while (readBytes < logFile.length()) {
                int len = in.read(buffer, 0, 4096);

                if (len == -1) {
                    break;
                }

                out.write(buffer, 0, len);
                readBytes += len;
            }
        } catch (FileNotFoundException fnfe) {
            logSafely(errorLevel, "unable to copy log to temporary location");
            return null;
        } catch (IOException ioe) {
            logSafely(errorLevel, "error writing log file to temporary location");
            return null;
        } catch (Exception e) {
            logSafely(errorLevel, "unable to create log file in temporary location");
            logException(e);
            return null;
        } finally {
            // A failed input close is ignored. A failed output close is logged, but the file is
            // still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //do nothing
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logSafely(errorLevel, "error to preparing log file for sending");
                }
            }
        }

        return dupFile;
    }


    public File getLogDirectory() {
        return this.logDirectory;
    }

    /**
     * Gets the instance of this singleton class, creating it on first use.
     *
     * @return the instance of the reporting class
     */
    public static ReportLogger getInstance() {
        // The volatile field makes the constructed instance visible to threads that pass the
        // unsynchronized check.
        if (instance == null) {
            synchronized (ReportLogger.class) {
                if (instance == null) {
                    instance = new ReportLogger();
                }
            }
        }

        return instance;
    }

    /**
     * Ensure that the log output directory exists
     */
    private void ensureLogDirectory() {
        File outDir = getLogDirectory();
        if (!outDir.exists()) {
            boolean logDir = outDir.mkdirs();

            if (!logDir) {
                // Only reported to the console. Later writes then fail and are absorbed by
                // logSafely.
                System.out.println("Cannot create log output directory");
            }
        }
    }

    /**
     * Logs a message if its level is loggable, reporting write failures
     * to the console instead of throwing.
     *
     * @param level   the Java logger level to log at.
     * @param message the message to log.
     */
    private synchronized void logSafely(Level level, String message) {
        // Catches every exception so that logging never throws into callers.
        try {
            if (isLoggable(level)) {
                writeToFile(level, message);
            }
        } catch (Exception e) {
            System.out.println("Can't write log. Storage unavailable");
        }
    }

    /**
     * Synchronized retrieval of date format to avoid challenging thread safety
     *
     * @return a copy of our static DateFormat instance.
     */
    private synchronized DateFormat getDateFormat() {
        return (DateFormat) dateFormat.clone();
    }

    /**
     * Method which gets the stacktrace from failures to be written to a log as
     * opposed to generic catch and log solutions that are used.
     *
     * @param e the exception to convert to a stacktrace.
     * @return a string including the stack trace from the given exception.
     */
    private String stackTraceToString(Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Builds the path of the current log file from the current date and
     * rotation index, including the log file suffix.
     *
     * @return the log file path.
     */
    private String getLogFilePath() {
        File outDir = getLogDirectory();
        // Index 0 gives "<dir>/<date>.log" and index 2 gives "<dir>/<date>(3).log".
        return outDir.getAbsoluteFile()
                + "/"
                + currentDate
                + (logIndex == 0 ? "" : "(" + (logIndex + 1) + ")")
                + ".log";
    }

    /**
     * Converts a java logging level to an Android logging level.
     *
     * @param level the Java level to convert.
     * @return the converted Android equivalent.
     */
    private int toAndroidLogLevel(Level level) {
        // Levels between the named thresholds round down. CONFIG (700) falls between FINE (500)
        // and INFO (800), so it maps to DEBUG.
        int l = level.intValue();
        if (l >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (l >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (l >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (l >= Level.FINE.intValue()) {
            return Log.DEBUG;
        } else {
            return Log.VERBOSE;
        }
    }

    /**
     * Writes a message to the default log file.
     *
     * @param level   the level to log at.
     * @param message the message to log.
     */
    private void writeToFile(Level level, String message) throws IOException {
        // In debug-only mode every record is written at INFO with the real level name inside the
        // message.
        if (isDebugEnabled() && !isReportEnabled()) {
            message =   "[" + levelName(level) + "]: " + message;
            level = Level.INFO;
        }

        Logger logger = rotateLogger();

        // A fresh appending handler is used per message and closed right after. No file stays open
        // between writes, and a rotated path takes effect on the next message.
        FileHandler fh = new FileHandler(getLogFilePath(), true);
        fh.setFormatter(LogFormatter.getInstance());
        logger.addHandler(fh);
        // The formatter adds no line terminator, so each record supplies its own.
        logger.log(level, message + "\r\n");
        fh.close();
        logger.removeHandler(fh);
    }

    private void setLogger(Logger logger) {
        this.logger = logger;
    }

    private void cleanupOldLogs() {
        File[] files = getLogDirectory().listFiles();
        if (files != null && files.length > 0) {
            // Sums every entry in the directory. The limit of 6 MB is 6,291,456 bytes.
            long totalSize = 0;
            int oldestFileIndex = 0;
            long oldestFileTime;
            for (File file : files) {
                totalSize += file.length();
            }
            // set the max size to be 6 MB for all logs.
            if (totalSize > 6 * 1024 * 1024) {
                // loop over to find and delete the oldest log
                oldestFileTime = files[0].lastModified();
                // Strict less-than keeps the earlier index when modification times tie.
                for (int i = 1; i < files.length; i++) {
                    if (files[i].lastModified() < oldestFileTime) {
                        oldestFileTime = files[i].lastModified();
                        oldestFileIndex = i;
                    }
                }
                boolean wasDeleted = files[oldestFileIndex].delete();
                if (!wasDeleted) {
                    System.out.println("error deleting old logs");
                }
            }
        }
    }

    /**
     * Logs an exception to a log file, or if the log file is unavailable logs
     * an error to the console.
     *
     * @param e the exception to log.
     */
    public synchronized void logException(Throwable e) {
        logSafely(errorLevel, stackTraceToString(e));
    }

    public synchronized void setDebugEnabled(boolean status) {
        this.debugEnabled = status;
    }

    public boolean isLoggable(Level level) {
        // Report mode logs every level. Debug mode logs FINE and above. Otherwise FINER is dropped
        // and the Android log level for the tag decides.
        if (isReportEnabled()) {
            // if REPORT is enabled we want to log
            return true;
        }

        if (isDebugEnabled()) {
            // only level fine or above
            return !(level.intValue() < Level.FINE.intValue());
        }

        // if nothing enabled, skip FINER and defer to the Android log level
        if (level.intValue() == Level.FINER.intValue()) {
            return false;
        }

        // Android's default level for a tag is INFO, so FINE passes only if that tag's level is
        // lowered.
        return Log.isLoggable("UEMClient", this.toAndroidLogLevel(level));
    }

    public synchronized boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Compresses all log files into a zip archive in the given directory,
     * falling back to a copy of the last log file when that fails.
     *
     * @return the archive, the fallback copy, or null.
     */
    public File createLogArchive(File tempLogUploadDirectory) {
        // Returns null when no directory is given or it cannot be created.
        if (tempLogUploadDirectory == null ||
                (!tempLogUploadDirectory.exists() && !tempLogUploadDirectory.mkdir())) {
            logSafely(errorLevel, "Unable to create logs download directory for sending bug report");
            return null;
        }

        File zipFile = null;
        ZipOutputStream zipOut = null;
        BufferedInputStream in = null;
        File[] files = getLogDirectory().listFiles();
        if (files == null) {
            return zipFile;
        }

        try {
            zipFile = new File(tempLogUploadDirectory, "UEMClient.zip");
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (File file : files) {
                in = new BufferedInputStream(new FileInputStream(file));
                byte data[] = new byte[4096];

                // Entries use bare file names, so the archive is flat.
                ZipEntry entry = new ZipEntry(file.getName());
                zipOut.putNextEntry(entry);
                int readBytes = 0;
                while (readBytes < file.length()) {
                    int len = in.read(data, 0, 4096);

                    if (len == -1) {
                        break;
                    }
                    zipOut.write(data, 0, len);
                    readBytes += len;
                }

                // The stream is closed per file. If an exception hits mid-file, the finally block
                // closes that stream.
                zipOut.closeEntry();
                try {
                    in.close();
                } catch (IOException ioe) {
                    //do nothing
                }
            }
        } catch (FileNotFoundException fnfe) {
            logSafely(errorLevel, "unable to create log file archive. falling back to most recent log in uncompressed form");
            return prepareMostRecentLog(tempLogUploadDirectory);
        } catch (IOException ioe) {
            logSafely(errorLevel, "error writing log file archive. falling back to most recent log in uncompressed form");
            return prepareMostRecentLog(tempLogUploadDirectory);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            logSafely(errorLevel, "error populating log file archive. falling back to most recent log in uncompressed form");
            return prepareMostRecentLog(tempLogUploadDirectory);
        } catch (Exception e) {
            logSafely(errorLevel, "unable to create log file archive");
            logException(e);
            return prepareMostRecentLog(tempLogUploadDirectory);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //do nothing
                }
            }

            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    // A failed close replaces any result with the uncompressed fallback.
                    logSafely(errorLevel, "unable to complete compressing the log, falling back to most recent log in uncompressed form");
                    return prepareMostRecentLog(tempLogUploadDirectory);
                }
            }
        }

        return zipFile;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * @param logDirectory the directory to store logs in.
     * @param reportEnabled the flag to indicate whether every level is logged,
     *                      prefixed with the source class name.
     * @param debugEnabled the flag to indicate whether levels from FINE up are
     *                     logged, written at info level with the level name
     *                     as prefix.
     */
    public void configure(File logDirectory, boolean reportEnabled, boolean debugEnabled) {
        // No validation is done. The directory itself is created on the first write.
        this.logDirectory = logDirectory;
        this.reportEnabled = reportEnabled;
        this.debugEnabled = debugEnabled;


    }

    /**
     * Wrapper to log an exception and a message at a given level of importance.
     *
     * @param level   the level of importance.
     * @param source  the class the logger was called from.
     * @param message the message to log.
     * @param e       the exception to log.
     */
    public synchronized void logWithException(Level level, Class<?> source, String message, Throwable e) {
        logMessage(level, source, message);
        logException(e);
    }

    /**
     * Logs a message at a given level of importance from a class.
     *
     * @param level   the level of importance.
     * @param source  the class the logger was called from.
     * @param message the message to log.
     */
    public synchronized void logMessage(Level level, Class<?> source, String message) {
        // In report mode this yields for example `(12): "Foo": text`. Otherwise it yields `(12):
        // text`, where 12 is the thread id.
        String sourceClass = isReportEnabled() ? "\"" + source.getSimpleName() + "\": " : "";

        logSafely(level, "(" + Thread.currentThread().getId() + "): " + sourceClass + message);
    }

    public void log(Level level, Class<?> source, String message) {
        logMessage(level, source, message);
    }

    public void log(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logEvent(Level level, Class<?> source, String message) {
        logMessage(level, source, message);
    }

    public void logError(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logEventWithCause(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logWithThrowable(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logThrowable(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logWithCause(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logWithError(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }

    public void logException(Level level, Class<?> source, String message, Throwable e) {
        logWithException(level, source, message, e);
    }
}
