package com.garrobex.ema.service.components.logs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garrobex.ema.service.platform.PlatformManager;
import logging.ReportLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * All files live under "logs_download" in the app files directory, and each name is stored as
 * "<name>.zip" inside it.
 */
public class LogSnapshotManager {
    protected static final ReportLogger logger = ReportLogger.getInstance();
    private final PlatformManager platformManager;

    public LogSnapshotManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    /**
     * Prepares a log snapshot and renames it to the given name.
     *
     * @param name The name of the output file
     */
    public void finishSnapshot(String name)  {

        // The folder is created here if missing; the read and delete methods never create it.
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists() || gistDirectory.mkdir()) {

            File tempLogFile = ReportLogger.getInstance().createLogArchive(gistDirectory);
            if (null != tempLogFile) {

                // A name resolving outside the download folder yields null and the temporary
                // snapshot is left under its prepared name.
                File gistLogFile = getLogFile(gistDirectory, name);

                if (gistLogFile == null) {
                    logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                            "Failed to rename log file " + tempLogFile.getAbsolutePath());
                } else if (tempLogFile.renameTo(gistLogFile)) {
                    logger.log(ReportLogger.DEBUG, LogSnapshotManager.class,
                            "Successfully rename log file " + tempLogFile.getAbsolutePath() +
                                    " to " + gistLogFile.getAbsolutePath());
                } else {
                    logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                            "Failed to rename log file " + tempLogFile.getAbsolutePath() +
                                    " to " + gistLogFile.getAbsolutePath());
                }

            } else {
                logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                        "Failed to prepare the log snapshot.");
            }
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "Failed to create the log snapshot download folder.");
        }
    }

    /**
     * Saves file from uri to a temporary folder with the specified name
     *
     * @param uri  file uri
     * @param name output file name
     * @throws IOException if reading or writing the file fails
     */
    public void saveLogFromUri(Uri uri, String name) throws IOException {
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists() || gistDirectory.mkdir()) {
            // Rejects names that would place the file outside the download folder before anything
            // is written.
            File gistLogFile = getLogFile(gistDirectory, name);
            if (gistLogFile == null) {
                throw new IOException("Invalid log file name " + name);
            }
            // Both streams are closed by try-with-resources even if the copy throws, and an
            // existing file with the same name is overwritten.
            try (
                    InputStream is = platformManager.getContext().getContentResolver().openInputStream(uri);
                    OutputStream output = new FileOutputStream(gistLogFile)) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            }
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "Failed to create the log snapshot download folder.");
        }
    }

    /**
     * Saves file from FD to a temporary folder with the specified name
     *
     * @param fileDescriptor The FD of the zip file
     * @param name The name of the downloaded file
     * @throws IOException if reading or writing the file fails
     */
    public void saveLogFromDescriptor(ParcelFileDescriptor fileDescriptor, String name) throws IOException {
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists() || gistDirectory.mkdir()) {

            File gistLogFile = getLogFile(gistDirectory, name);
            if (gistLogFile == null) {
                throw new IOException("Invalid log file name " + name);
            }

            // Both streams are try resources here.
            try (
                    // Closing an AutoCloseInputStream also closes the descriptor it wraps.
                    InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor);
                    OutputStream out = new FileOutputStream(gistLogFile)) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }

        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "Failed to create the log snapshot download folder.");
        }
    }

    /**
     * Get the specified bytes of the log file.
     *
     * @param logFileName The name of the log file to be read
     * @param offset Where to start reading the file
     * @param length How many bytes to read
     * @return the bytes read, or null if they could not be read
     */
    public byte[] readLogChunk(String logFileName, long offset, long length) {
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists()) {
            RandomAccessFile file = null;
            byte[] data = null;
            try {
                File logFile = getLogFile(gistDirectory, logFileName);
                if (logFile == null) {
                    return null;
                }
                // A name resolving outside the folder returns null before any file is opened.
                file = new RandomAccessFile(logFile, "r");
                file.seek(offset);
                // A negative length throws NegativeArraySizeException here and the method returns
                // null. Lengths above Integer.MAX_VALUE wrap when cast to int.
                byte[] bytes = new byte[(int)length];
                int read = file.read(bytes, 0, (int) length);
                // The result may be shorter than requested: at offset 100 of a 150-byte file, a
                // length of 100 returns 50 bytes. At or past the end, read returns -1, copyOf
                // throws NegativeArraySizeException, and null is returned.
                data = Arrays.copyOf(bytes, read);
            }
            catch (IOException | NegativeArraySizeException e) {
                logger.logWithException(ReportLogger.ERROR, getClass(), "Failed to read the specified log chunk from log file " + logFileName, e);
            }
            finally {
                if(file != null) {
                    try {
                        file.close();
                    } catch (IOException ignored) { }
                }
            }
            return data;
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "Unable to find the logs temp folder");
            return null;
        }
    }

    /**
     * Get the size of the specified log file
     * @param logFileName The name of the log file
     * @return The size of the log file, or -1 if it cannot be found
     */
    public long getLogFileSize(String logFileName) {
        // -1 covers a missing folder, a missing file and a name resolving outside the folder, so
        // callers cannot tell these apart.
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists()) {
            File file = getLogFile(gistDirectory, logFileName);

            if (file == null) {
                return -1;
            }

            if (file.exists()) {
                return file.length();
            } else {
                logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                        "The specified log file doesn't exist.");
            }
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "The specified log folder doesn't exist.");
        }

        return -1;
    }

    /**
     * Delete the specified log file
     *
     * @param logFileName The name of the log file to remove
     */
    public void deleteLog(String logFileName) {
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists()) {
            File file = getLogFile(gistDirectory, logFileName);
            if (file == null) {
                return;
            }
            if (file.exists()) {
                if (!file.delete()) {
                    logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                            "Failed to delete log file " + file.getAbsolutePath());
                }
            } else {
                logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                        "Cannot find log file " + file.getAbsolutePath());
            }
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "No log folder detected, nothing to delete.");
        }
    }

    /**
     * Returns the zip file with the given name inside the given directory,
     * or null if the name resolves to a location outside of it.
     */
    private File getLogFile(File directory, String name) {
        File file = new File(directory, name + ".zip");
        try {
            String base = directory.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            logger.logWithException(ReportLogger.ERROR, LogSnapshotManager.class,
                    "Failed to resolve log file " + name, e);
            return null;
        }
        logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                "Invalid log file name " + name);
        return null;
    }

    /**
     * Remove all log files from the download directory
     */
    public void deleteAllLogs() {
        File gistDirectory = new File(platformManager.getContext().getFilesDir(), "logs_download");

        if (gistDirectory.exists()) {

            // Deletes only the direct entries of the folder, without recursing into subfolders.
            File[] files = gistDirectory.listFiles();
            for (File f : files) {
                if (!f.delete()) {
                    logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                            "Unable to delete " + f.getAbsolutePath());
                }
            }

            // The folder is removed only if it is empty, so any file that failed to delete above
            // makes this fail too.
            if (!gistDirectory.delete()) {
                logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                        "Failed to remove the logs snapshots folder.");
            } else {
                logger.log(ReportLogger.DEBUG, LogSnapshotManager.class,
                        "Successfully removed the logs snapshots folder.");
            }
        } else {
            logger.log(ReportLogger.ERROR, LogSnapshotManager.class,
                    "No log folder detected, nothing to delete.");
        }
    }
}
