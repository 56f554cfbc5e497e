package com.garrobex.ema.service.core.applications;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import exceptions.ApplicationInstallException;
import exceptions.EncryptionException;
import app.device2.NetworkException;

import com.garrobex.emalib.util.CryptoUtils;
import com.garrobex.emalib.util.EmaUtilException;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.ReportLogger;

/**
 * Utility for application installs.
 */
public final class ApkFileUtils {
    /**
     * Application logger instance.
     */
    private static final ReportLogger logger = ReportLogger.getInstance();

    private ApkFileUtils() {}

    /**
     * Check whether the application uri points to the play store.
     *
     * @param applicationUri application uri.
     * @return true if apk should be retrieved from play store, false otherwise.
     */
    public static boolean isPlayStoreUrl(final String applicationUri) {
        // This is a substring match anywhere in the uri, not a host check. Null and empty give
        // false.
        return !TextUtils.isEmpty(applicationUri)
                && applicationUri.contains("play.google.com");
    }

    /**
     * Build the apk file path.
     *
     * @param tempFileFolder   folder where the temp file will be.
     * @param appPackageId     app package id.
     * @param appVersionId     app version id.
     * @param appVersionCode   app version code.
     * @return the path of the apk download temp file.
     */
    @NonNull
    public static String buildApkFilePath(final String tempFileFolder,
                                          final String appPackageId,
                                          final String appVersionId,
                                          final long appVersionCode) {
        File targetFolder = getDownloadFolder(tempFileFolder);
        // The name key is package id, version id and version code joined with no separator. The
        // version code is dropped when zero or negative: "com.example" + "12" + 7 gives
        // "com.example127", and with code 0 gives "com.example12".
        String packageName = appPackageId
                + appVersionId
                + (appVersionCode > 0 ? appVersionCode : "");

        String encrypted = packageName;
        try {
            encrypted = CryptoUtils.encryptToHex(packageName);
        } catch (EncryptionException e) {
            logger.log(ReportLogger.warningLevel, ApkFileUtils.class,
                    "Error encrypting application package id and version into a file name: " + e.getMessage());
            // Fallback name uses URL-safe Base64 without padding or line breaks, so it holds no
            // '/', '+', '=' or newline and stays a single path segment.
            encrypted = new String(Base64.encode(encrypted.getBytes(CryptoUtils.charset), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
        String apkFilePath = (targetFolder != null ? targetFolder.getPath() : tempFileFolder)
                + File.separator + encrypted;
        return apkFilePath + ".apk";
    }

    /**
     * Returns null when apk_download under tempFileFolder can't be created. mkdir's result is
     * ignored because it is also false when the folder already exists, so existence is checked
     * instead.
     */
    public static File getDownloadFolder(final String tempFileFolder) {
        File targetFolder = new File(tempFileFolder, "apk_download");
        targetFolder.mkdir();
        // check that the directory really was created
        if (!targetFolder.exists()) {
            logger.log(ReportLogger.errorLevel, ApkFileUtils.class,
                    "error creating apk download temp folder");
            return null;
        }

        return targetFolder;
    }

    /**
     * Download the apk in a temp directory, before installing it.
     * Each call downloads the next chunk of the file, appending to what is
     * already downloaded.
     *
     * @param localPath        local file to write to.
     * @param appName          app name.
     * @param totalSize        total app size.
     * @param downloadUri      download uri.
     * @param isSingleDownload flag to indicate if apk is downloaded in a single chunk.
     * @param downloadListener listener for success/failure and progress.
     * @return true if the whole file is downloaded, false otherwise.
     * @throws ApplicationInstallException the local file can't be deleted or created.
     * @throws NetworkException            error downloading file.
     * @throws EmaUtilException            error getting communication manager from
     *                                     client factory.
     * @throws MdmException                the server refused the download.
     */
    public static boolean downloadApk(@NonNull String localPath,
                                      @NonNull String appName,
                                      long totalSize,
                                      @NonNull String downloadUri,
                                      boolean isSingleDownload,
                                      @NonNull ProgressListener downloadListener)
            throws ApplicationInstallException,
            NetworkException,
            EmaUtilException,
            MdmException {
        // Sizes are counted in units of 1024. The threshold is 40 * 1024 * 1024 = 41,943,040
        // bytes, and chunks are 1536 * 1024 = 1,572,864 or 1024 * 1024 = 1,048,576 bytes.
        final int downloadChunkThreshold = 40;
        final int downloadChunkMax = 1536;
        final int downloadChunkMin = 1024;
        boolean isDownloadComplete = false;
        /*
         * Step 0: Figure out what we still need to download.
         * Part of the file may already be downloaded.
         */
        File localFile = new File(localPath);
        long offset = 0;
        /* delete the local file when the size is unknown */
        if (totalSize <= 0 && localFile.exists() && !localFile.delete()) {
            throw new ApplicationInstallException(
                    ErrorCode.ERROR_APPLICATION_CANT_INSTALL,
                    "Error deleting temporary file", new String[0]);
        }
        // The empty file makes length() below yield offset 0 on the first call.
        if (!localFile.exists()) {
            logger.log(ReportLogger.infoLevel,
                    ApkFileUtils.class,
                    appName + " creating local file...");
            FileOutputStream outputstream;
            try {
                outputstream = new FileOutputStream(localFile);
                // just create the file - we will write later
                outputstream.close();
            } catch (IOException e) {
                throw new ApplicationInstallException(
                        ErrorCode.ERROR_APPLICATION_CANT_INSTALL,
                        "Can't install application: " + downloadUri,
                        new String[0],
                        e);
            }
        }

        // Size can be 0
        if (totalSize > 0) {
            // A file at least as long as totalSize counts as complete with no network request.
            if (localFile.length() >= totalSize) {
                offset = totalSize;
                isDownloadComplete = true;
            } else {
                offset = localFile.length();
            }

            /*
             * Calculate the bytes left to download.
             * If the total size is bigger than 40mb, we download it in chunks of 1.5mb, else of 1mb.
             */
            if (offset < totalSize && !isDownloadComplete) {
                long downloadChunk;
                if (isSingleDownload) {
                    logger.log(ReportLogger.infoLevel,
                            ApkFileUtils.class,
                            "Received request for single data chunk download for hosted application "
                                    + appName);
                    downloadChunk = totalSize;
                } else {
                    // For example, a 50 MiB app (52,428,800 bytes) is fetched in 1,572,864-byte
                    // chunks, while a 10 MiB app uses 1,048,576-byte chunks.
                    if (totalSize > (long) downloadChunkThreshold * downloadChunkMin * downloadChunkMin) {
                        downloadChunk = (long) downloadChunkMax * downloadChunkMin;
                    } else {
                        downloadChunk = (long) downloadChunkMin * downloadChunkMin;
                    }
                }
                long left = totalSize - offset;
                // The last chunk shrinks to what is left. With totalSize 2,500,000 and offset
                // 2,097,152, left is 402,848 and the end index passed is 2,499,999.
                long blockSize = Math.min(left, downloadChunk);
                PayloadDownloader.download(downloadUri,
                        localFile,
                        offset,
                        offset + blockSize - 1,
                        totalSize,
                        downloadListener);
                // Advances by the full block without re-reading the file length, so completion
                // below assumes the chunk was written whole.
                offset += blockSize;
            }
            // Callers keep calling until this returns true, each call fetching one chunk.
            if (offset >= totalSize) {
                isDownloadComplete = true;
            }
        } else {
            // Invalid size to download from server
            logger.log(ReportLogger.warningLevel,
                    ApkFileUtils.class,
                    "Application size is not available for " + appName);
            // download the whole file at once
            PayloadDownloader.download(downloadUri,
                    localFile,
                    -1,
                    -1,
                    totalSize,
                    downloadListener);
            isDownloadComplete = true;
        }
        return isDownloadComplete;
    }
}
