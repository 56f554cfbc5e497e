/*
 * Holds the progress and outcome of one application's download and install: a required package
 * name, an optional description, byte counts, state, error code and a cancel flag. Most fields are
 * package-private, so code in this package updates them and outside code reads them through the
 * getters.
 */
package com.garrobex.ema.service.core.applications;

import android.text.TextUtils;

import com.garrobex.emalib.util.ErrorCode;

public class ApplicationInstallInfo {

    public final String packageName;
    String description;
    int downloadedBytes;
    int totalBytes;
    long lastUpdateTime;
    /**
     * A new record starts INITIALIZED with UNKNOWN_ERROR as its error until code in this package
     * sets other values.
     */
    State state=State.INITIALIZED;
    ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
    boolean cancelRequested;
    String label;
    long size;
    String downloadPath;


    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public State getState() {
        return state;
    }


    public ErrorCode getError() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null or empty package name throws IllegalArgumentException. A null description is stored
     * as an empty string, so getDescription never returns null.
     */
    ApplicationInstallInfo(String packageName, String description) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("Application package name is empty");
        }
        this.packageName = packageName;
        this.description = description != null ? description : "";
    }

    public enum State {
        INITIALIZED,           // Initialized
        DOWNLOAD_IN_PROGRESS, // Download in progress
        INSTALL_IN_PROGRESS,  // Installation in progress
        COMPLETE
    }
}
