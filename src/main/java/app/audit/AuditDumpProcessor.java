/*
 * Turns gzip audit dumps into lists of AuditRecord objects one batch of lines at a time, keeping a
 * separate resume offset for the parent directory and for the other one. prepareNextDumpFile gets
 * the next dump name from AuditLogManager, inflates that dump into auditFileProcess.txt and
 * deletes the gzip. readProfiles then reads up to 1000 lines from the line number it is given,
 * through readLogBatch and readLogLines, and parses each line with parseProfile. After each batch
 * readLogLines advances the matching offset. At end of file it deletes the text file and resets
 * the offset to 0, so the next prepareNextDumpFile call inflates a fresh dump.
 */
package app.audit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.solmetro.gd.storage.StreamUtils;

import logging.ReportLogger;

public class AuditDumpProcessor {
    private final ReportLogger logger;
    /* Container offset */
    private int containerOffset;

    /* Persona offset */
    private int personalOffset;

    public AuditDumpProcessor() {
        this.logger = ReportLogger.getInstance();
        this.personalOffset = 0;
        this.containerOffset = 0;
    }

    /**
     * isParent picks which offset is written: true sets containerOffset and false sets
     * personalOffset, so the two directories are paged independently.
     */
    private void setLineOffset(boolean isParent, int offset) {
        if (isParent) {
            containerOffset = offset;
        } else {
            personalOffset = offset;
        }
    }

    public int getContainerOffset() {
        return containerOffset;
    }

    public int getPersonalOffset() {
        return personalOffset;
    }

    /**
     * Returns true only when the gzip was read, inflated, written to auditFile and then deleted;
     * each failing step logs and returns false. The whole dump sits in memory as compressed bytes
     * and again as the inflated String, and its length is cast to int for the array size.
     */
    protected boolean uncompressDumpFile(File gzip, File auditFile) {
        String dumpzipfilename = gzip.getName();

        if (!gzip.exists()) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Dump zip file " + dumpzipfilename + " doesn't exist to uncompress.");
            return false;
        }

        int size = (int) gzip.length();

        byte[] bytes = new byte[size];

        BufferedInputStream buf = null;
        try {
            buf = openInputStream(gzip);
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Dump zip file " + dumpzipfilename + " not found.");
            return false;
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Dump zip file " + dumpzipfilename + " read IO exception.");
            return false;
        } finally {
            // closeQuietly repeats the close for the exception paths, where the explicit close
            // above is skipped.
            StreamUtils.closeQuietly(buf);
        }

        String dump = null;

        try {
            dump = decompressGzip(bytes);
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Dump zip " + dumpzipfilename + " decompress exception.");
            return false;
        }

        BufferedOutputStream buf2 = null;
        try {
            buf2 = openOutputStream(auditFile);
            // getBytes encodes with the platform default charset, the same charset decompressGzip
            // decoded with.
            buf2.write(dump.getBytes());
            buf2.flush();
            buf2.close();
        } catch (FileNotFoundException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Audit log file not exist for write.");
            return false;
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Audit log file IO exception when try to write.");
            return false;
        } finally {
            StreamUtils.closeQuietly(buf2);
        }

        // The gzip is deleted only after the text file is written; on an earlier failure it stays,
        // and prepareNextDumpFile deletes it when moving on.
        boolean success = gzip.delete();
        if (success) {
            logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                    "Dump zip file " + dumpzipfilename + " is processed and deleted");
        } else {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Dump zip file " + dumpzipfilename + " delete failed");
        }
        return success;
    }

    /**
     * size is the file line to start from. Returns null when readLogBatch found nothing to read,
     * and otherwise the parsed records, which may be empty. A line that throws while parsing, such
     * as one with too few slash fields, is logged and skipped. A line that parseProfile rejects is
     * dropped without a log.
     */
    public List<AuditRecord> readProfiles(File dumpfile, int size, boolean inPersona, boolean isParent) {
        logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                (inPersona ? "Container" : "Personal") + ": Retrieving KNOX Audit log profiles from line " + size);

        /* Read and process n number of log entries from the audit log file */
        List<String> lines = readLogBatch(dumpfile, size, isParent);
        if (lines == null) {
            return null;
        }

        List<AuditRecord> profiles = new ArrayList<AuditRecord>();

        // lineno counts accepted records, not file lines: for the lines valid, invalid, valid the
        // two records get 0 and 1.
        int lineno = 0;
        for (String line : lines) {
            try {
                AuditRecord profile = parseProfile(lineno, line, inPersona, isParent);
                if (profile != null) {
                    profiles.add(profile);
                    lineno++;
                }
            } catch (Exception ex) {
                logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                        (inPersona ? "Container" : "Personal") + ": Process Audit log failed : " + line);
            }
        }
        return profiles;
    }

    protected BufferedReader openReader(File dumpfile) throws FileNotFoundException {
        return new BufferedReader(new FileReader(dumpfile));
    }

    protected BufferedOutputStream openOutputStream(File dumpfile) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(dumpfile));
    }

    protected List<String> readLogLines(File auditFile, int offset, int batchsize, boolean isParent) {
        List<String> lines = new ArrayList<String>();
        logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class, "Processing logs from " + offset);


        BufferedReader reader = null;
        int lines_read = 0;
        try {
            reader = openReader(auditFile);
        } catch (FileNotFoundException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class, "Log file not found");
            return null;
        }

        try {
            String thisLine;
            // readLine runs before the count check, so when a batch fills, one more line is read
            // and dropped; that non-null thisLine is how the code below knows lines remain. A file
            // that ends exactly at the batch boundary leaves thisLine null.
            while ((thisLine = reader.readLine()) != null && lines_read < offset + batchsize) {
                if (lines_read >= offset) {
                    lines.add(thisLine);
                }
                lines_read++;
            }

            /* Store the offset for the file */
            if (thisLine == null) {
                logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                        "Fully processed the log file : " + lines_read);
                deleteLogFile(auditFile);
                setLineOffset(isParent, 0);
            } else {
                logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                        "Process logs up to " + lines_read);
                setLineOffset(isParent, lines_read);
            }
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                    "Log file process IO exception");
            return null;
        } finally {
            StreamUtils.closeQuietly(reader);
        }

        return lines;
    }

    /**
     * Expects a line like '<digits> f0/f1/f2/f3/f4/f5/f6': a timestamp of 12 or more digits before
     * the first space, then at least seven fields split on '/'. A bad timestamp returns null.
     * Fewer than seven fields, or a timestamp too large for long, throws, and readProfiles catches
     * that. Fields after the seventh are ignored.
     */
    protected AuditRecord parseProfile(int lineno, String line, boolean inPersona, boolean isParent) {
        int at = line.indexOf(" ");
        String timestamp = null;

        // at > 0 rejects lines with no space and lines that start with one; both leave timestamp
        // null.
        if (at > 0) {
            timestamp = line.substring(0, at);
        }

        // Check for valid timestamp
        if (timestamp == null || timestamp.length() < 12 || !timestamp.matches("\\d*")) {
            return null;
        }

        // isParent takes precedence over inPersona; with neither set the type is DO.
        String type = "DO";
        if (isParent) {
            type = "PO_Parent";
        } else if (inPersona) {
            type = "PO";
        }
        AuditRecord profile = new AuditRecord(type);
        String cLine = line.substring(at + 1);
        profile.setTimestamp(this.formatTimestamp(Long.parseLong(timestamp)));
        profile.setLineNumber(lineno);
        Map<String, String> attributes = new HashMap<String, String>();

        // split drops trailing empty strings, so a line that ends in empty fields can yield fewer
        // than seven entries and throw below.
        String[] entries = cLine.split("/");
        // Add name value pairs to attributes map
        attributes.put("Severity Level", entries[0]);
        attributes.put("Group", entries[1]);
        attributes.put("Outcome", entries[2]);
        attributes.put("PID", entries[3]);
        attributes.put("USERID", entries[4]);
        attributes.put("Subject Identity", entries[5]);
        attributes.put("Reason", entries[6]);
        attributes.put("Log Version", "1.0");
        profile.setAttributes(attributes);
        return profile;
    }

    protected BufferedInputStream openInputStream(File auditFile) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(auditFile));
    }

    /**
     * Returns true when the file is gone afterwards, whether it was deleted or never existed;
     * false only when an existing file could not be deleted.
     */
    protected boolean deleteLogFile(File auditFile) {
        if (auditFile.exists()) {
            boolean status = auditFile.delete();
            if (status) {
                logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                        "Deleted audit log file : " + auditFile.getName());
                return true;
            } else {
                logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                        " Delete log file failed: " + auditFile.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Batches are a fixed 1000 lines. An empty or failed read also removes the text file, so the
     * next prepareNextDumpFile call moves on to another dump.
     */
    protected List<String> readLogBatch(File auditfile, int size, boolean isParent) {
        int batchsize = 1000;
        List<String> lines = readLogLines(auditfile, size, batchsize, isParent);

        if (lines == null || lines.isEmpty()) {
            deleteLogFile(auditfile);
            return null;
        } else {
            logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                    "Number of log lines processed " + lines.size());
        }
        return lines;
    }

    /**
     * If auditFileProcess.txt is still present it is returned as is, so an unfinished dump
     * continues from the stored offset. Otherwise the lowest-numbered dump is inflated into it.
     * Returns null when no dump remains or none of the remaining ones inflates.
     */
    public File prepareNextDumpFile(boolean inPersona, boolean isParent) {
        AuditLogManager logMgr = new AuditLogManager();
        File dumpuncompressFile = new File(logMgr.getAuditDir(isParent), "auditFileProcess.txt");

        // Prepare the uncompressed audit log if not exists
        if (!dumpuncompressFile.exists()) {
            // Prepare compressed audit file and uncompressed audit log file
            logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                    "Uncompressed audit log file doesn't exist");
            String gzname = logMgr.getNextAuditLogName(isParent);

            if (gzname == null) {
                logger.log(ReportLogger.debugLevel, AuditDumpProcessor.class,
                        "No more dump file to process.");
                return null;
            }
            logger.log(ReportLogger.infoLevel, AuditDumpProcessor.class,
                    (inPersona ? "Container" : "Personal") + ": Processing dump file: " + gzname);

            // Reset the audit line offset for the next file
            setLineOffset(isParent, 0);

            File gzfile = new File(logMgr.getAuditDir(isParent), gzname);

            boolean status = uncompressDumpFile(gzfile, dumpuncompressFile);
            if (!status) {
                logger.log(ReportLogger.errorLevel, AuditDumpProcessor.class,
                        "Uncompressing audit log file failed. Moving to next file");
                // Each failing dump and any partial text file are deleted before the next name is
                // asked for; the manager lists the directory again on each call, so a deleted gzip
                // no longer appears.
                while (gzname != null) {
                    deleteLogFile(gzfile);
                    deleteLogFile(dumpuncompressFile);
                    dumpuncompressFile = new File(logMgr.getAuditDir(isParent), "auditFileProcess.txt");
                    gzname = logMgr.getNextAuditLogName(isParent);
                    if (gzname == null) {
                        break;
                    }
                    gzfile = new File(logMgr.getAuditDir(isParent), gzname);
                    logger.log(ReportLogger.infoLevel, AuditDumpProcessor.class,
                            (inPersona ? "Container" : "Personal") + ": Processing next dump file : " + gzname);
                    status = uncompressDumpFile(gzfile, dumpuncompressFile);
                    if (status) {
                        break;
                    }
                }
                if (!status) {
                    return null;
                }
            }
        }

        return dumpuncompressFile;
    }

    /**
     * Inflates the whole array in memory, 1024 bytes per read. Non-gzip or corrupt input throws
     * IOException, which uncompressDumpFile reports.
     */
    protected String decompressGzip(byte[] zipBytes) throws IOException {
        ByteArrayInputStream bIs = new ByteArrayInputStream(zipBytes);
        GZIPInputStream gzipIn = new GZIPInputStream(bIs);
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = gzipIn.read(buf)) != -1) {
            // Bytes are collected and decoded with the platform default charset once at the end.
            outStr.write(buf, 0, len);
        }
        gzipIn.close();
        bIs.close();
        return outStr.toString();
    }

    /**
     * Reads the value as milliseconds since the epoch and formats it in the default time zone and
     * locale. A new SimpleDateFormat per call means no instance of that non-thread-safe class is
     * shared.
     */
    protected String formatTimestamp(Long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }
}
