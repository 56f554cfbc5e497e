/*
 * Wraps a tracker so that running this Runnable calls ActivityTracker.handleDeferred on it, on
 * whatever thread or executor runs it.
 */
package com.solmetro.gd.runnables;

final class DeferredOwnerRunnable implements Runnable {
    final ActivityTracker tracker;

    DeferredOwnerRunnable(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        ActivityTracker.handleDeferred(this.tracker);
    }
}
