/*
 * Downloads the Play Store APK through DownloadManager into the app's external files directory,
 * then gives the listener an open stream to it. startDownload registers this receiver for
 * download-complete broadcasts. It then picks a download URI by matching the installed Play
 * Store's signatures, schedules a timeout, enqueues the request and starts polling progress once a
 * second on the handler. Each broadcast is reposted to the handler, and checkDownloadStatus
 * ignores ids other than the one enqueued. The completed flag lets only the first outcome
 * (success, download failure, lookup failure or timeout) reach the listener, and that outcome then
 * triggers cleanup.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps DownloadManager and provides some functionality like progress updates and caching
 */
class PlayStoreDownloader extends BroadcastReceiver {
    /**
     * Download link used when an installed Play Store signature equals Constants.PLAY_STORE_PRIMARY_SIGNATURE.
     */
    static final Uri primaryDownloadUri
            = Uri.parse("https://play.google.com/managed/downloadManagingApp?identifier"
                    + "=o1u2mkmd6taq");
    /**
     * Download link used when a Play Store signature equals Constants.PLAY_STORE_SECONDARY_SIGNATURE instead.
     */
    static final Uri fallbackDownloadUri
            = Uri.parse("https://play.google.com/managed/downloadManagingApp?identifier="
                    + "ljhflno0k3nm");

    /**
     * Matches completion broadcasts for every download on the device, so the id check in
     * checkDownloadStatus does the filtering.
     */
    private static final IntentFilter downloadCompleteFilter = new IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * 10 hours × 3,600,000 ms = 36,000,000 ms, the delay before scheduleTimeout reports a timeout.
     */
    static final long downloadTimeoutMillis = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.HOURS);

    /**
     * Gives each downloader instance its own cache file name.
     */
    static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * At most one of onSuccess or onFailure is called per download. onProgress may be called many
     * times before that with values from 0 to 1.
     */
    interface DownloadCompleteListener {
        void onSuccess(InputStream downloadStream);
        void onFailure(WorkingEnvironmentCallback.Error error);
        void onProgress(float progress);
    }

    /**
     * Appended to the external files directory. The counter makes the first instance use
     * play-store-0.apk and the next play-store-1.apk, so two downloaders never share a file.
     */
    private final String apkPath;

    private final Context context;
    private final DownloadManager downloadManager;
    private final Handler handler;
    private final PackageManager packageManager;
    /**
     * Null until enqueue and again after cleanup, so broadcasts that arrive late never match and
     * are ignored.
     */
    private Long downloadId;
    /**
     * Set by the first of notifySuccess or failWith. Later outcomes return early, and the progress
     * runnable stops rescheduling itself.
     */
    private boolean completed;

    private DownloadCompleteListener listener;
    private File apkFile;

    PlayStoreDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.packageManager = context.getPackageManager();
        this.apkPath = String.format("/dpcsupport_download_cache/play-store-%s.apk",
                instanceCounter.getAndIncrement());
    }

    /**
     * Unregistering removes the broadcast registration made in startDownload.
     * DownloadManager.remove stops the download and deletes its file, so this runs only after the
     * listener has been handed the stream.
     */
    private void cleanupDownload() {
        Log.i("dpcsupport", "Cleanup Play Store download");
        context.unregisterReceiver(this);
        if (downloadId != null) {
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    /**
     * The listener receives the stream before cleanupDownload removes the download entry.
     */
    private void notifySuccess(InputStream downloadStream) {
        if (completed) {
            return;
        }
        completed = true;
        listener.onSuccess(downloadStream);
        cleanupDownload();
    }

    /**
     * The posted runnable is never cancelled. If it fires after success, failWith sees completed
     * and does nothing.
     */
    private void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchFailure(PlayStoreDownloader.this,
                        WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_TIMEOUT);
            }
        }, downloadTimeoutMillis);
    }

    static void handleDownloadComplete(PlayStoreDownloader downloader, Long downloadId) {
        downloader.checkDownloadStatus(downloadId);
    }

    /**
     * The download id from the broadcast is compared with this.downloadId. A null field, or the -1
     * used when the extra is missing, never matches.
     */
    private void checkDownloadStatus(Long downloadId) {
        if (!downloadId.equals(this.downloadId)) {
            // The download is not ours.
            return;
        }
        Cursor cursor = null;
        int status;
        int reason;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(
                    this.downloadId);
            cursor = downloadManager.query(query);
            // Assumes DownloadManager still has a row for this id, which holds until cleanup
            // removes it.
            cursor.moveToFirst();
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            status = cursor.getInt(statusIndex);
            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            reason = cursor.getInt(reasonIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The complete broadcast is also sent for failed downloads, so any status other than
        // successful is reported as a download failure, and the reason code is logged.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            InputStream downloadStream;
            try {
                downloadStream = new FileInputStream(apkFile);
                Log.i("dpcsupport", "Completed Play Store download.");
            } catch (IOException e) {
                Log.e("dpcsupport", "Failed to open play store apk", e);
                failWith(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
                return;
            }
            notifySuccess(downloadStream);
        } else {
            Log.e("dpcsupport", "Download failed with reason " + reason + ".");
            failWith(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
        }
    }

    /**
     * Returns null after it has already reported the failure through failWith, so startDownload
     * just stops.
     */
    private Uri selectDownloadUri() {
        Signature[] signatures;
        try {
            signatures = packageManager.getPackageInfo("com.android.vending",
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Store was not installed", e);
            failWith(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return null;
        }


        // Within each signature, the primary constant is checked before the secondary one, and the
        // first signature that matches either one decides the URI.
        for (Signature signature : signatures) {
            if (signature.equals(Constants.PLAY_STORE_PRIMARY_SIGNATURE)) {
                return primaryDownloadUri;
            } else if (signature.equals(Constants.PLAY_STORE_SECONDARY_SIGNATURE)) {
                return fallbackDownloadUri;
            }
        }
        Log.e("dpcsupport", "No matching Play Store signature found.");
        failWith(WorkingEnvironmentCallback.Error.PLAY_STORE_SIGNATURE_MISMATCH);
        return null;
    }

    static float getProgress(PlayStoreDownloader downloader) {
        return downloader.queryProgress();
    }

    static void dispatchFailure(PlayStoreDownloader playStoreDownloader,
            WorkingEnvironmentCallback.Error error) {
        playStoreDownloader.failWith(error);
    }

    /**
     * Example: 5,000,000 bytes of 20,000,000 gives 0.25. Like checkDownloadStatus, it assumes the
     * query returns a row for downloadId.
     */
    private float queryProgress() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            cursor.moveToFirst();
            int bytesThusFar = cursor.getInt(
                    cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            float progress = 0;
            // The total size is -1 while unknown, and then the progress stays 0 instead of going
            // negative.
            if (totalSize > 0) {
                progress = (float) bytesThusFar / (float) totalSize;
            }
            return progress >= 0 ? progress : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void failWith(WorkingEnvironmentCallback.Error error) {
        if (completed) {
            return;
        }
        completed = true;
        listener.onFailure(error);
        cleanupDownload();
    }

    /**
     * Call once per instance. The receiver is registered before selectDownloadUri, because that
     * method's failure path runs cleanupDownload, which unregisters it.
     */
    void startDownload(final DownloadCompleteListener listener) {
        this.listener = listener;
        context.registerReceiver(this, downloadCompleteFilter);
        Uri downloadUri = selectDownloadUri();
        if (downloadUri == null) {
            return;
        }
        // The timeout is scheduled only once a URI is known, since earlier failures have already
        // completed the download.
        scheduleTimeout();
        String downloadDestinationPath = context.getApplicationContext().getExternalFilesDir(null) +
                apkPath;
        apkFile = new File(downloadDestinationPath);
        // Creates the cache directory named in apkPath so DownloadManager can write the file
        // there.
        apkFile.getParentFile().mkdirs();

        // The request is hidden from the Downloads UI and from notifications.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                .setDestinationUri(Uri.fromFile(apkFile))
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        downloadId = downloadManager.enqueue(request);
        // Set up a timer to check for progress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first run is posted right away. Each run reports progress and reposts itself
                // 1000 ms later until completed is set.
                if (!completed) {
                    float progress = PlayStoreDownloader.getProgress(PlayStoreDownloader.this);
                    listener.onProgress(progress);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Hands the broadcast to the handler so status checks run on the same handler as the timeout
     * and progress callbacks.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PlayStoreDownloader.handleDownloadComplete(PlayStoreDownloader.this,
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        });
    }
}
