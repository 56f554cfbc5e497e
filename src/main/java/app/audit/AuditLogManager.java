/*
 * Manages gzip audit dumps kept in one of two cache directories, chosen by the boolean that each
 * public method takes. getNextDumpFileName gives a pendingauditLog name one above the highest
 * auditLog number, and openDumpFile opens a named file for writing. renamePendingFile drops the
 * pending prefix, so the dump joins the auditLog files that getNextAuditLogName returns lowest
 * number first. trimStorage deletes from the lowest number while those files total at least
 * 50,000,000 bytes. processedFiles, the only mutable state, holds names that failed to delete
 * during that loop and is emptied when the loop ends.
 */
package app.audit;

import app.ServiceContainer;
import app.device.DeviceInfo;
import logging.ReportLogger;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class AuditLogManager {
    private final ReportLogger logger;
    private final List<String> processedFiles;
    private final DeviceInfo deviceInfo;

    /**
     * DeviceInfo is fetched once here, and every getAuditDir call builds its path from it.
     */
    public AuditLogManager() {
        this.logger = ReportLogger.getInstance();
        this.processedFiles = new ArrayList<>();
        this.deviceInfo = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo();
    }

    /**
     * Returns the first pendingauditLog file in listFiles order, which is unspecified, or null
     * when there is none.
     */
    private File findPendingFile(boolean inContainer) {
        for (File file : getAuditDir(inContainer).listFiles()) {
            if (file.isFile() && file.getName().startsWith("pendingauditLog")) {
                logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                        "matching files: " + file.getName());

                return file;
            }
        }
        return null;
    }

    /**
     * Only auditLog files count toward the total; pending dumps and any other files are logged but
     * not added.
     */
    private long calculateStorageUsed(boolean inContainer) {
        long totalSize = 0;
        for (File file : getAuditDir(inContainer).listFiles()) {
            logger.log(ReportLogger.debugLevel, AuditLogManager.class, "File=" + file.getName() + ", size="
                    + file.length() + " bytes");
            if (file.isFile() && file.getName().startsWith("auditLog")) {
                totalSize += file.length();
            }
        }
        logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                "Audit log storage space used=" + totalSize + " bytes");
        return totalSize;
    }

    /**
     * Picks the file whose digits form the smallest number. For example, auditLog3.gz and
     * auditLog12.gz give 3 and 12, so auditLog3.gz is picked. A name without digits makes parseInt
     * throw. Names already in processedFiles are passed over and do not lower currl. An empty list
     * returns null.
     */
    private String nextAuditLogName(File[] fList) {
        File nextl = null;
        int currl = 0;

        for (File f : fList) {
            int log = Integer.parseInt(f.getName().replaceAll("[^0-9]", ""));

            if (!processedFiles.contains(f.getName()) && (currl == 0 || currl > log)) {
                currl = log;
                nextl = f;
            }

        }
        /* Process the file that has the smallest number as the name */
        if (currl == 0) {
            return null;
        }

        String filename = nextl.getName();
        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Next audit log filename to process: " + filename + " number of files left: " + fList.length);
        return filename;
    }

    /**
     * Takes the highest number among the auditLog files and adds one. For example, auditLog3.gz
     * and auditLog12.gz give pendingauditLog13.gz, and an empty array gives pendingauditLog1.gz.
     * Pending files are not in the array, so a pending dump that has not been renamed does not
     * raise the number. A name without digits makes parseInt throw.
     */
    private String nextDumpFileName(File[] fList) {
        // Get the last file name processed
        if (fList == null)
            return null;

        int currf = 0;
        for (File f : fList) {
            int dumpf = Integer.parseInt(f.getName().replaceAll("[^0-9]", ""));
            if (currf < dumpf) {
                currf = dumpf;
            }
        }

        // Increment the counter
        currf++;

        String filename = "pendingauditLog" + currf + ".gz";
        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Next file name to audit log: " + filename + " number of files in there:" + fList.length);

        return filename;
    }

    /**
     * Deletes the current lowest-numbered dump. If the delete fails, its name goes into
     * processedFiles, so nextAuditLogName passes over it and the next call targets the following
     * number. Does nothing when no dump is left.
     */
    private void skipUndeletableFile(boolean personal) {
        String undeletableFile = getNextAuditLogName(personal);
        if (undeletableFile == null) {
            return;
        }

        boolean status = deleteAuditFile(new File(getAuditDir(personal), undeletableFile));

        if (!status) {
            processedFiles.add(undeletableFile);
        }
    }

    /**
     * Returns the regular files whose names start with auditLog, which excludes pending dumps; the
     * size total is only logged.
     */
    private File[] listAuditLogFiles(boolean inContainer) {
        long auditLogSize = 0;

        File dir = getAuditDir(inContainer);
        File[] files = dir.listFiles();
        List<File> dumpFile = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("auditLog")) {
                dumpFile.add(file);
                auditLogSize += file.length();
            }
        }
        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Number of files: " + dumpFile.size() + " and total size " + auditLogSize);
        return dumpFile.toArray(new File[0]);
    }

    /**
     * Unlike AuditDumpProcessor.deleteLogFile, a file that does not exist gives false here, as
     * does a failed delete.
     */
    private boolean deleteAuditFile(File file) {
        boolean status = false;

        if (file.exists()) {
            status = file.delete();

            if (status) {
                logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                        "Successfully deleted audit log file: " + file.getName());
            } else {
                logger.log(ReportLogger.errorLevel, AuditLogManager.class,
                        "Failed to delete audit log file: " + file.getName());
            }
        }
        return status;
    }

    public String getNextDumpFileName(boolean inContainer) {
        File[] fList = listAuditLogFiles(inContainer);
        return nextDumpFileName(fList);
    }

    public boolean hasPendingFile(boolean inContainer) {
        return findPendingFile(inContainer) != null;
    }

    /**
     * Opens the file read-write, creating it if absent and truncating it to empty, and returns the
     * descriptor still open, so closing it is up to the caller. A null name or an open failure
     * returns null.
     */
    public ParcelFileDescriptor openDumpFile(String filename, boolean isParent) {
        if (filename == null) {
            return null;
        }

        File dumpFile = new File(getAuditDir(isParent), filename);
        if (isParent) {
            logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                    "Parent Audit log dump file: " + dumpFile.getAbsolutePath());
        } else {
            logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                    "Audit log dump file: " + dumpFile.getAbsolutePath());
        }
        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Audit log dump file: " + dumpFile.getAbsolutePath());
        ParcelFileDescriptor fd = null;
        try {
            fd = ParcelFileDescriptor.open(dumpFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (FileNotFoundException e) {
            logger.log(ReportLogger.errorLevel, AuditLogManager.class,
                    "Audit log dump file is not found when try to dump");
        }
        return fd;
    }

    /**
     * true selects auditlogParent and false selects auditlog, both under the device cache
     * directory. The directory is created on first use so callers can list and write in it.
     */
    public File getAuditDir(boolean isParent) {
        File dir;
        if (isParent) {
            dir = new File(deviceInfo.getCacheDir(), "auditlogParent");
        } else {
            dir = new File(deviceInfo.getCacheDir(), "auditlog");
        }
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Recomputes the total after each deletion. For example, three files of 20,000,000 bytes total
     * 60,000,000, so the lowest-numbered one is deleted and the loop stops at 40,000,000.
     * processedFiles is cleared afterwards, so names skipped in this run are tried again by the
     * next one.
     */
    public void trimStorage(boolean isParent) {
        long maxSize = 50000000;
        long auditLogSize = calculateStorageUsed(isParent);
        while (auditLogSize >= maxSize) {
            logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                    "Audit log storage is over the " + maxSize + " bytes limit. Deleting the oldest dump file");
            skipUndeletableFile(isParent);
            auditLogSize = calculateStorageUsed(isParent);
        }
        processedFiles.clear();

    }

    /**
     * Only the true directory decides the result; a pending file in the other directory is just
     * logged.
     */
    public boolean hasPendingDumps() {
        boolean hasPendingDumps = false;

        File container = findPendingFile(false);

        if (container != null && container.exists()) {
            logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                    "Pending file exists");
        }

        File persona = findPendingFile(true);
        if (persona != null && persona.exists()) {
            hasPendingDumps = true;
            logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                    "Pending parent file exists");
        }
        return hasPendingDumps;
    }

    public String getNextAuditLogName(boolean inContainer) {
        // List the audit log files
        File[] fList = listAuditLogFiles(inContainer);
        return nextAuditLogName(fList);
    }

    /**
     * Stripping 'pending' turns pendingauditLog5.gz into auditLog5.gz in the same directory, which
     * getNextAuditLogName and the storage count then include. Returns false when no pending file
     * exists or renameTo fails.
     */
    public boolean renamePendingFile(boolean isParent) {
        boolean status = false;
        File pendingFile = findPendingFile(isParent);

        if (pendingFile == null) {
            logger.log(ReportLogger.errorLevel, AuditLogManager.class,
                    "No file found to rename for pending dump");
            return status;
        }

        String auditname = pendingFile.getName();

        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Renaming pending dump: " + pendingFile.getName());
        File auditFile = new File(getAuditDir(isParent), auditname.replace("pending", ""));
        logger.log(ReportLogger.debugLevel, AuditLogManager.class,
                "Audit log renamed to: " + auditFile.getName());
        status = pendingFile.renameTo(auditFile);
        return status;
    }

    /**
     * Deletes only the first pending file found; any others remain.
     */
    public void deletePendingFile(boolean inContainer) {
        // Delete the pending file
        File pendingFile = findPendingFile(inContainer);
        if (pendingFile != null && pendingFile.exists()) {
        boolean success = pendingFile.delete();
            if (success) {
                logger.log(ReportLogger.infoLevel, AuditLogManager.class,
                        "Deleted the pending dump file.");
            } else {
                logger.log(ReportLogger.errorLevel, AuditLogManager.class,
                        "Delete pending dump file failed.");
            }
        }
    }
}
