/*
 * Manages zipped log snapshots kept in a logs_download folder under the logger's log directory.
 * Snapshots are created from a log archive or imported from a content URI or a file descriptor;
 * they can then be read back in chunks, sized and deleted. Every method that takes a name passes
 * it through resolveSnapshotFile, which appends .zip and rejects names that resolve outside the
 * folder. Failures are logged and reported as null, -1 or a plain return. The exception is the
 * import methods, which throw IOException for a rejected name or a failed copy.
 */
package activation;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garrobex.ema.service.platform.PlatformManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import logging.ReportLogger;

public class LogSnapshotManager {

	protected final static ReportLogger logger = ReportLogger.getInstance();
	private final PlatformManager platformManager;

	public LogSnapshotManager(PlatformManager platformManager) {
		this.platformManager = platformManager;
	}

	/**
	 * Canonical paths resolve "..", so "../x" lands outside the folder and is rejected. The
	 * trailing separator stops a sibling folder whose name merely starts with logs_download from
	 * passing the prefix test.
	 */
	private static File resolveSnapshotFile(File folder, String name) throws IOException {
		File file = new File(folder, name + ".zip");
		String basePath = folder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Log file name outside of the log snapshot folder: " + name);
		}
		return file;
	}

	public void renameLogSnapshot(String logFileName) {
		File logsDownloadFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (!logsDownloadFolder.exists()) {
			// mkdir creates only this last level, so the log directory itself must already exist.
			if (!logsDownloadFolder.mkdir()) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to create the log snapshot download folder.");
				return;
			}
		}
		File snapshotNewPath;
		// The name is checked before the archive is built, so a rejected name leaves no archive
		// behind.
		try {
			snapshotNewPath = resolveSnapshotFile(logsDownloadFolder, logFileName);
		} catch (IOException e) {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Invalid log snapshot name " + logFileName, e);
			return;
		}
		File fileToZip = ReportLogger.getInstance().createLogArchive(logsDownloadFolder);
		if (fileToZip != null) {
			// renameTo signals failure by returning false rather than throwing, hence the explicit
			// branch.
			if (fileToZip.renameTo(snapshotNewPath)) {
				logger.log(ReportLogger.infoLevel, LogSnapshotManager.class, "Successfully rename log file " + fileToZip.getAbsolutePath() + " to " +
						snapshotNewPath.getAbsolutePath());
			} else {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to rename log file " + fileToZip.getAbsolutePath() + " to " +
						snapshotNewPath.getAbsolutePath());
			}
		} else {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to prepare the log snapshot.");
		}
	}

	/**
	 * An existing snapshot with the same name is overwritten. Bytes are copied in 1 KB blocks
	 * until end of stream, and try-with-resources closes both streams even when the copy fails.
	 */
	public void importLogSnapshot(Uri uri, String logFileDestination) throws IOException {

		File logsDownladFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (!logsDownladFolder.exists()) {
			if (!logsDownladFolder.mkdir()) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to create the log snapshot download folder.");
				return;
			}
		}
		File snapshotNewPath = resolveSnapshotFile(logsDownladFolder, logFileDestination);
		try (InputStream in = platformManager.getContext().getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(snapshotNewPath)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
	}

	public void importLogSnapshot(ParcelFileDescriptor parcelFileDescriptor, String logFileDestination) throws IOException {

		File logsDownladFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (!logsDownladFolder.exists()) {
			if (!logsDownladFolder.mkdir()) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to create the log snapshot download folder.");
				return;
			}
		}
		File snapshotNewPath = resolveSnapshotFile(logsDownladFolder, logFileDestination);
		// Closing this stream also closes the given descriptor.
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
			 OutputStream out = new FileOutputStream(snapshotNewPath)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * Returns up to size bytes starting at offset start, or null on any failure. Only one read
	 * call is made, so near the end of the file the chunk is shorter: a 100-byte file with start
	 * 90 and size 20 gives 10 bytes. At or past the end, read returns -1 and copyOf throws
	 * NegativeArraySizeException, which is caught, so the result is null. A negative size fails
	 * the same way.
	 */
	public byte[] readLogChunk(String fileName, long start, long size) {
		byte[] chunk = null;
		File logsDownladFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (logsDownladFolder.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(resolveSnapshotFile(logsDownladFolder, fileName), "r");
				raf.seek(start);
				byte[] buffer = new byte[(int) size];
				int read = raf.read(buffer, 0, (int) size);
				chunk = Arrays.copyOf(buffer, read);
			} catch (IOException | NegativeArraySizeException ex) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to read the specified log chunk from log file " + fileName, ex);
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ignored) {
					}
				}
			}
		} else {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Unable to find the logs temp folder");
		}
		return chunk;
	}

	/**
	 * -1 marks a rejected name, a missing folder or a missing file, so an existing empty file can
	 * still be told apart by its 0.
	 */
	public long getLogFileSize(String logFileDestination) {
		long length;
		File logsDownladFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (logsDownladFolder.exists()) {
			File file;
			try {
				file = resolveSnapshotFile(logsDownladFolder, logFileDestination);
			} catch (IOException e) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Invalid log file name " + logFileDestination, e);
				return -1;
			}
			if (file.exists()) {
				length = file.length();
			} else {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "The specified log file doesn't exist.");
				length = -1;
			}
		} else {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "The specified log folder doesn't exist.");
			length = -1;
		}
		return length;
	}

	/**
	 * Every failure is logged only; the caller gets no signal.
	 */
	public void deleteLogSnapshot(String fileName) {
		File logsDownloadFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (logsDownloadFolder.exists()) {
			File file;
			try {
				file = resolveSnapshotFile(logsDownloadFolder, fileName);
			} catch (IOException e) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Invalid log file name " + fileName, e);
				return;
			}
			if (file.exists()) {
				if (!file.delete()) {
					logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to delete log file " + file.getAbsolutePath());
				}
			} else {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Cannot find log file " + file.getAbsolutePath());
			}
		} else {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "No log folder detected, nothing to delete.");
		}
	}

	public void deleteAllLogSnapshots() {
		File logsDownloadFolder = new File(ReportLogger.getInstance().getLogDirectory(), "logs_download");
		if (logsDownloadFolder.exists()) {
			// Each entry is deleted before the folder itself, because File.delete fails on a
			// non-empty directory. Any entry left behind makes the folder removal fail and get
			// logged.
			for (File file : logsDownloadFolder.listFiles()) {
				if (!file.delete()) {
					logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Unable to delete " + file.getAbsolutePath());
				}
			}
			if (!logsDownloadFolder.delete()) {
				logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "Failed to remove the logs snapshots folder.");
			} else {
				logger.log(ReportLogger.infoLevel, LogSnapshotManager.class, "Successfully removed the logs snapshots folder.");
			}
		} else {
			logger.log(ReportLogger.errorLevel, LogSnapshotManager.class, "No log folder detected, nothing to delete.");
		}
	}
}
