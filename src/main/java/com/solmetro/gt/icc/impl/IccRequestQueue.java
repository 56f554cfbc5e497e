package com.solmetro.gt.icc.impl;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Holds ICC requests that arrive while the IccManager is busy with another exchange, and hands
 * them back once it is free.
 */
public interface IccRequestQueue {
    void addToQueue(Intent intent, ComponentName componentName);

    boolean isIccRequestQueueEmpty();

    boolean isIccRequestQueueLocked();

    void processQueue();
}
