/*
 * Static file helpers: reading a text file into lines, emptying and removing a directory, copying
 * bytes between files, and deleting a temporary file once it is older than an age limit. Most
 * failures are reported through the logger and boolean results instead of exceptions; readLines is
 * the exception and propagates IOException. deleteDirectory builds on deleteDirectoryContents,
 * which removes only direct children.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class FileUtils {

    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Decodes with the platform default charset and drops line terminators; an empty file gives an
     * empty list. Closing the BufferedReader also closes the underlying stream.
     */
    public static List<String> readLines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        InputStreamReader is = new InputStreamReader(new FileInputStream(path), Charset.defaultCharset());
        BufferedReader br = new BufferedReader(is);
        String read;
        try {
            while ((read = br.readLine()) != null) {
                lines.add(read);
            }
        } finally {
            br.close();
        }
        return lines;
    }

    /**
     * listFiles is null for a non-directory or an I/O error, which yields false. Only direct
     * children are deleted: a non-empty subdirectory fails to delete and makes the result false,
     * but the remaining siblings are still tried.
     */
    public static boolean deleteDirectoryContents(File dir) {
        boolean success = true;
        if (dir.listFiles() == null) {
            logger.log(ReportLogger.warningLevel, FileUtils.class, dir + " is not a directory");
            return false;
        }
        for (File file : dir.listFiles()) {
            if (!file.delete()) {
                success = false;
            }
        }
        return success;
    }

    /**
     * A missing path counts as success. A directory with nested subdirectories is not removed,
     * because emptying it goes only one level deep.
     */
    public static boolean deleteDirectory(String filePath) {
        File fileOrDirectory = new File(filePath);
        if (fileOrDirectory.exists()) {    // check if folder exists or not
            if (!deleteDirectoryContents(fileOrDirectory)) {
                logger.log(ReportLogger.warningLevel, FileUtils.class, "could not empty and delete " + fileOrDirectory);
                return false;
            }
            if (!fileOrDirectory.delete()) {
                return false;
            }
            logger.log(ReportLogger.debugLevel, FileUtils.class, "removed " + fileOrDirectory);
        } else {
            logger.log(ReportLogger.warningLevel, FileUtils.class, "directory " + fileOrDirectory + " does not exist");
        }
        return true;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Errors are only logged, so the caller
     * cannot detect a failed or partial copy. Each stream is closed in its own try block, so a
     * failure to close one still lets the other close.
     */
    public static void copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);

            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        } catch (IOException e) {
            logger.logException(ReportLogger.warningLevel, FileUtils.class, "Fails to copy file for " + source.getAbsolutePath(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.logException(ReportLogger.warningLevel, FileUtils.class, "Fails to close source file for " + source.getAbsolutePath(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.logException(ReportLogger.warningLevel, FileUtils.class, "Fails to close target file for " + target.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Returns false only when the file is older than pruneTime milliseconds and was deleted.
     * Example: modified 600000 ms ago with pruneTime 300000, so it is deleted and false is
     * returned. A failed delete keeps the result true.
     */
    public static boolean shouldRetain(File tempFile, long pruneTime) {
        long now = System.currentTimeMillis();
        if (now - tempFile.lastModified() > pruneTime) {
            if (!tempFile.delete()) {
                logger.log(ReportLogger.warningLevel, FileUtils.class, "problem cleaning up temporary file");
            } else {
                return false;
            }
        }
        return true;
    }

}
