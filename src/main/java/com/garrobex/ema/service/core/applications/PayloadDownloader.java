/*
 * Downloads the byte range startOffset to endOffset of a remote file through the MDM interface,
 * appending it to a local file and reporting whole-percent progress. The output stream counts each
 * written block into a ProgressTracker that starts at startOffset, so a resumed download reports
 * progress against the full file size. An IOException becomes a DownloadException carrying a
 * localized message; the stream is closed in finally, and a close failure is only logged.
 */
package com.garrobex.ema.service.core.applications;

import app.ServiceContainer;
import errors.DownloadException;
import app.device2.NetworkException;

import com.garrobex.emalib.util.EmaUtilException;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mobilefusion.client.R;
import logging.ReportLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PayloadDownloader {

    public static void download(String uri, File file,long startOffset, long endOffset , long fileSize, ProgressListener progressListener)
            throws DownloadException, NetworkException, EmaUtilException, MdmException {

        final ProgressTracker tracker = new ProgressTracker(startOffset, fileSize, progressListener);

        OutputStream fileOutputStream = null;

        try {
            try {
                // Append mode keeps bytes already in the file, matching the tracker's starting
                // count of startOffset. Only the three-argument write is counted; bytes passed
                // through write(int) or write(byte[]) bypass the tracker.
                fileOutputStream = new FileOutputStream(file, true) {
                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        super.write(buffer, offset, length);
                        tracker.onBytesWritten(length);
                    }
                };

                ServiceContainer.getInstance().getMdmFactory().getInterface().downloadFile(uri, fileOutputStream, startOffset, endOffset);
            } catch (IOException e) {
                throw new DownloadException(ServiceContainer.getInstance().getPlatformManager().getContext().getString(R.string.error_cannot_install_application), e);
            }

        } finally {
            // close all resources as applicable
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ReportLogger.getInstance().logException(ex);
                }
            }
        }
    }

    private static final class ProgressTracker {

        private final long totalBytes;
        private final ProgressListener listener;
        private long bytesDone;
        private int lastPercent = -1;

        ProgressTracker(long initialBytes, long totalBytes, ProgressListener listener) {
            this.totalBytes = totalBytes;
            this.listener = listener;
            // A negative start offset is counted as zero bytes already done.
            this.bytesDone = Math.max(initialBytes, 0L);
        }

        void onBytesWritten(int length) {
            if (length <= 0) {
                return;
            }
            bytesDone += length;

            if (listener == null) {
                return;
            }
            // An unknown or zero total size disables reporting, which also avoids dividing by zero
            // below.
            if (totalBytes <= 0) {
                return;
            }

            // Example: total 2000 and 1010 bytes done gives 50; further writes that still round
            // down to 50 are not reported again.
            final int percent = (int) ((bytesDone * 100) / totalBytes);
            if (percent == lastPercent) {
                return;
            }
            listener.onProgress(percent);
            lastPercent = percent;
        }
    }
}
