package com.garrobex.ema.service.core.applications;

/**
 * PayloadDownloader sends floored whole percentages, never repeating the previous value.
 */
public interface ProgressListener {

    /**
     * 
     * Called on each percentage change
     * 
     * @param percentage percentage of the total size
     */
    void onProgress(int percentage);
}
